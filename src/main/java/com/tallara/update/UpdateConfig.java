/*
 * Runs the update flow in two phases that share the bean field, a serialized copy of it in
 * internal storage and two shared-preference values. updateServerConfig asks the server for a JSON
 * config over Volley, checks its fields, starts DownloadService to fetch the APK into a cache
 * path, then saves and adopts the bean. showUpdateInfo later launches UpdateAct only when that
 * bean names a newer version whose file exists with the expected MD5 and matches the installed
 * app's package and signatures. A 24-hour counter caps how often the prompt appears.
 */
package com.tallara.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleySingleton;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.pdragon.common.BaseActivityHelper;
import com.pdragon.common.UserApp;
import com.pdragon.common.utils.EncryptUtil;
import com.pdragon.common.utils.TypeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;

public class UpdateConfig {
	public static String TAG = "Dobest Update";
	public static final String SHOW_UPDATE_DIALOG_COUNT = "SHOW_UPDATE_DIALOG_COUNT";
	public static final String LAST_SHOW_UPDATE_DIALOG_TIME = "LAST_SHOW_UPDATE_DIALOG_TIME";
	private Context ctx;
	/**
	 * Last accepted server config: loaded from disk in the constructor (null if none can be read)
	 * and replaced after a successful config response.
	 */
	private UpdateBean bean;

	public UpdateConfig(Context ctx) {
		this.ctx = ctx;
		bean = loadLocalUpdateBean(ctx);
	}

	/**
	 * 是否需要弹出下载提示
	 */
	private boolean canShowUpdateInfo() {
		if (bean != null) {
			// Falls back to 100 when the installed version code cannot be converted.
			int curVer = TypeUtil.ObjectToIntDef(UserApp.getVersionCode(ctx), 100);
			int uptVer = bean.getVercode();
			// All must hold: the server version is strictly newer, the file on disk matches its
			// MD5, and it has the same package name and signatures as this app.
			if (curVer < uptVer && checkUpdateFileExits(bean) && isSignedAsInstalledApp(bean.getFile_path()))
				return true;
		}
		return false;
	}

	/**
	 * 升级包的包名和签名须与当前安装的应用一致
	 */
	private boolean isSignedAsInstalledApp(String apkPath) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// Returns null for a file the package manager cannot parse; a package with no
			// signatures is also rejected.
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0)
				return false;
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the two signature arrays element by element in order, so
			// their count and order must match too.
			return ctx.getPackageName().equals(archive.packageName)
					&& Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e) {
			UserApp.LogD(TAG, "升级文件签名读取失败");
			return false;
		}
	}

	/**
	 * 显示升级提示框
	 */
	public void showUpdateInfo() {
		if (canShowUpdateInfo()) {
			int count = getTodayShowCount();
			UserApp.LogD(TAG, String.format("今天弹框%d次，最多弹%d次。", count, bean.getShow_count()));
			// show_count is the daily cap: with a cap of 3 and count 2 the prompt opens and 3 is
			// stored, and the next call in the same window sees 3 and stops.
			if (count < bean.getShow_count()) {
				UserApp.LogD(TAG, "开始弹出升级框");
				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", bean);
				Intent intent = new Intent(ctx, UpdateAct.class);
				intent.putExtras(bundle);
				ctx.startActivity(intent);
				count++;
				UserApp.curApp().setSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT, String.valueOf(count));
				// Stamping the time on every showing means the 24-hour window in getTodayShowCount
				// runs from the latest showing.
				UserApp.curApp().setSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME, String.valueOf(System.currentTimeMillis()));
			}
		} else {
			UserApp.LogD(TAG, "不需要升级或者没有升级文件。");
		}
	}

	/**
	 * 更新服务器的配置文件
	 */
	public void updateServerConfig(String baseUrl) {
		// Goes on only when the reported network type is a suffix of "wifi", such as "wifi"
		// itself; otherwise it only logs.
		if (!"wifi".endsWith(BaseActivityHelper.getNetworkTypeStatic())) {
			UserApp.LogD(TAG, "升级功能只在wifi下处理。");
		} else {
			VolleySingleton volley = VolleySingleton.getInstance(ctx.getApplicationContext());
			String url = getUpdateUrl(ctx, baseUrl);
			UserApp.LogD(TAG, "开始请求升级配置文件:" + url);
			Response.Listener<String> serverConfigSuccessListener = new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					UserApp.LogD(TAG, "配置文件返回值:" + result);

					Gson gson = new Gson();
					UpdateBean bean = gson.fromJson(result, UpdateBean.class);
					// A zero update flag means no update. The checks run in order (MD5, APK URL,
					// log); the first missing field logs and stops, so nothing is downloaded or
					// saved.
					if (bean != null && bean.getUpdate() != 0) {
						if (bean.getFile_md5() == null || bean.getFile_md5().length() == 0) {
							UserApp.LogD(TAG, "更新缺少md5");
						} else if (bean.getApk_url() == null || bean.getApk_url().length() == 0) {
							UserApp.LogD(TAG, "更新更新文件的URL");
						} else if (bean.getUpdateLog() == null) {
							UserApp.LogD(TAG, "更新缺少日志文件");
						} else {
							// One file per version, e.g. <cache>/<package>_42.apk for vercode 42,
							// so a later config for the same version reuses the same name.
							String savedpath = getExternalCacheDirPath(ctx) + File.separator + UserApp.getAppPkgName(ctx) + "_" + bean.getVercode() + ".apk";
							UserApp.LogD(TAG, String.format("开始下载%s,下载后存放%s", bean.getApk_url(), savedpath));
							Bundle bundle = new Bundle();
							bundle.putString("url", bean.getApk_url());
							bundle.putString("localPath", savedpath);

							Intent it = new Intent().setClass(ctx, DownloadService.class).putExtras(bundle);
							ctx.startService(it);
							// Saved before the download ends; checkUpdateFileExits compares MD5s
							// later, so a partial file does not count as ready.
							bean.setFile_path(savedpath);
							saveLocalUpdateBean(ctx, bean);
							// The outer class must be named because the local bean hides the
							// field.
							UpdateConfig.this.bean = bean;
						}
					}
				}
			};

			Response.ErrorListener serverConfigErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					UserApp.LogD(TAG, "更新配置文件失败:" + error.getMessage());
				}
			};

			StringRequest serverConfigRequest = new StringRequest(url, serverConfigSuccessListener, serverConfigErrorListener);

			volley.addToRequestQueue(serverConfigRequest);
		}
	}

	private String getUpdateUrl(Context ctx, String baseUrl) {
		int curVer = 0;
		//已下载的升级包有效时用其版本，否则用安装版本
		if (bean != null && checkUpdateFileExits(bean)) {
			curVer = bean.getVercode();
		} else curVer = UserApp.getVersionCode(ctx);
		// Gives baseUrl?pkg=<package>&chnl=<channel>&vercode=<version>.
		StringBuffer sb = new StringBuffer(baseUrl + "?");
		sb.append("pkg" + "=" + UserApp.getAppPkgName(ctx) + "&");//包名
		sb.append("chnl" + "=" + UserApp.getAppChannelStatic() + "&");//渠道
		sb.append("vercode" + "=" + curVer);//当前版本
		return sb.toString();
	}

	/**
	 * 判断升级文件是否存在
	 */
	public static boolean checkUpdateFileExits(UpdateBean bean) {
		// True only if the path is set, the file exists, the expected MD5 is non-empty, and the
		// computed MD5 is non-empty and equal by exact string compare; a failure while hashing
		// yields false.
		boolean result = false;
		//判断升级文件是否存在
		String appFullPath = bean.getFile_path();
		if (appFullPath == null)
			return result;
		else {
			File file = new File(appFullPath);
			if (!file.exists())
				return result;
		}
		//文件存在，判断MD5
		String uptMD5 = bean.getFile_md5();
		if (TextUtils.isEmpty(uptMD5))
			return result;
		String fileMD5 = null;
		try {
			fileMD5 = EncryptUtil.getFileMD5String(appFullPath);
		} catch (Exception e) {
			//do nothing
		}
		if (TextUtils.isEmpty(fileMD5)) {
			return result;
		}
		UserApp.LogD(TAG, "服务器MD5:" + uptMD5 + "，本地MD5:" + fileMD5);
		if (uptMD5.equals(fileMD5))
			result = true;
		return result;
	}

	/**
	 * 本地配置文件路径
	 */
	private String getUpdateConfigFilePath(Context ctx) {
		return ctx.getFilesDir().getAbsolutePath() + "/dobest_update_bean.config";
	}

	/**
	 * 保存本地配置文件
	 */
	private void saveLocalUpdateBean(Context ctx, UpdateBean bean) {
		String filePath = getUpdateConfigFilePath(ctx);
		try {
			// Overwrites the whole file; an IOException is only printed, and the caller still
			// adopts the bean in memory.
			ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filePath));
			oos.writeObject(bean);
			oos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取本地配置文件
	 */
	private UpdateBean loadLocalUpdateBean(Context ctx) {
		String filePath = getUpdateConfigFilePath(ctx);
		// Both streams are closed on every path; a missing or unreadable file ends in the
		// IOException branch and null.
		try (FileInputStream fis = new FileInputStream(filePath); ObjectInputStream ois = new ObjectInputStream(fis)) {
			return (UpdateBean) ois.readObject();
		} catch (IOException e) {
			UserApp.LogD(TAG, filePath + "文件不存在");
		} catch (ClassNotFoundException e) {
			UserApp.LogD(TAG, "本地更新的配置文件不存在");
		}
		return null;
	}

	private String getExternalCacheDirPath(Context ctx) {
		String cachePath = ctx.getCacheDir().getPath();
		// Uses external cache when storage is mounted or not removable and the directory is
		// available; otherwise the internal cache.
		if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Environment.isExternalStorageRemovable()) && ctx.getExternalCacheDir() != null) {
			cachePath = ctx.getExternalCacheDir().getPath();
		}
		return cachePath;
	}

	/**
	 * 今天弹框的次数
	 */
	private int getTodayShowCount() {
		int count = 0;
		long now = System.currentTimeMillis();
		long lastTime = TypeUtil.ObjectToLongDef(UserApp.curApp().getSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME, "0"), now);
		// Integer division by one day: 23h59m elapsed gives 0 and keeps the count, 24h gives 1 and
		// resets it to 0, restarting the window at now.
		if ((now - lastTime) / (1000 * 60 * 60 * 24) >= 1) {
			UserApp.curApp().setSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT, "0");
			UserApp.curApp().setSharePrefParamValue(LAST_SHOW_UPDATE_DIALOG_TIME, String.valueOf(now));
		} else {
			count = TypeUtil.ObjectToIntDef(UserApp.curApp().getSharePrefParamValue(SHOW_UPDATE_DIALOG_COUNT, "0"), 0);
		}
		return count;
	}
}
