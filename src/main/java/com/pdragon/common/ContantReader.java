/*
 * Reads values from the app's manifest meta-data. getMetaData falls back to an empty bundle when
 * the package lookup fails or no meta-data is declared, so every lookup then returns its default
 * instead of failing.
 */
package com.pdragon.common;

import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 清单里的 meta-data
 */
public class ContantReader {

	public static boolean getAdsContantValueBool(String key, boolean defValue) {
		return getMetaData().getBoolean(key, defValue);
	}

	static Bundle getMetaData() {
		UserApp app = UserApp.curApp();
		try {
			Bundle metaData = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if (metaData != null)
				return metaData;
		} catch (PackageManager.NameNotFoundException e) {
			UserApp.LogE("ContantReader", "读取meta-data失败");
		}
		return Bundle.EMPTY;
	}
}
