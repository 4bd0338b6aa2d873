/*
 * Gives one process-wide entry point to the update flow, gating it on an "AppUpdate" switch that
 * is read once, when the singleton is built. checkUpdate asks the fixed endpoint for a config and
 * may start a download; showUpdateDialog may open the prompt. Both do nothing while the switch is
 * off.
 */
package com.tallara.update;

import android.content.Context;

import com.pdragon.common.ContantReader;
import com.pdragon.common.UserApp;

public class UpdateManager {
	/**
	 * 默认的升级检查接口
	 */
	private static final String UPDATE_URL = "http://update.vendor.example/UpdateServer/getUpdateInfo.do";
	public final static String TAG = "Dobest Update";
	private static UpdateManager instance = null;
	private UpdateConfig config = null;
	/**
	 * 默认关闭
	 */
	private boolean updateSwitch = false;
	
	public UpdateManager(Context ctx) {
		config = new UpdateConfig(ctx);
		// Falls back to false (off) when the value is absent.
		updateSwitch = ContantReader.getAdsContantValueBool("AppUpdate", false);
		UserApp.LogD(TAG, "升级功能开关:" + updateSwitch);
	}

	/**
	 * Only the first call's context is used to build the instance; later contexts are ignored.
	 */
	public static UpdateManager getInstance(Context ctx) {
		if(instance == null) {
			synchronized (UpdateManager.class) {
				if(instance == null) {
					instance = new UpdateManager(ctx);
				}
			}
		}
		return instance;
	}
	
	/**
	 * 静默检查
	 */
	public void checkUpdate() {
		if (updateSwitch && config != null) {
			config.updateServerConfig(UPDATE_URL);
		}
	}
	
	/**
	 * 显示升级提示框
	 */
	public void showUpdateDialog() {
		if (updateSwitch && config != null) {
			config.showUpdateInfo();
		}
	}
}
