package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 应用入口：当前应用、日志、版本信息与共享参数
 */
public class UserApp extends Application {
	private static final String SHARE_PREF_NAME = "UserApp";
	private static UserApp app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}

	public static UserApp curApp() {
		return app;
	}

	public static void LogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LogE(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static int getVersionCode(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getAppPkgName(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * 渠道：清单里的 meta-data CHANNEL
	 */
	public static String getAppChannelStatic() {
		return ContantReader.getMetaData().getString("CHANNEL", "");
	}

	public static String getSharePrefParamValue(Context ctx, String key, String defValue) {
		return getSharePref(ctx).getString(key, defValue);
	}

	public static void setSharePrefParamValue(Context ctx, String key, String value) {
		getSharePref(ctx).edit().putString(key, value).apply();
	}

	public String getSharePrefParamValue(String key, String defValue) {
		return getSharePrefParamValue(this, key, defValue);
	}

	public void setSharePrefParamValue(String key, String value) {
		setSharePrefParamValue(this, key, value);
	}

	private static SharedPreferences getSharePref(Context ctx) {
		return ctx.getSharedPreferences(SHARE_PREF_NAME, Context.MODE_PRIVATE);
	}
}
