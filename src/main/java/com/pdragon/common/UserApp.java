/*
 * Application class that stores itself in a static field in onCreate, so static helpers can reach
 * the app without being given a context. It also wraps logging, the version code, the CHANNEL
 * meta-data and string values in the default shared preferences.
 */
package com.pdragon.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

public class UserApp extends Application {
	private static UserApp app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
	}

	/**
	 * Returns null until onCreate has run.
	 */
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
			// A package that cannot be found gives version code 0.
			return 0;
		}
	}

	public static String getAppPkgName(Context ctx) {
		return ctx.getPackageName();
	}

	public static String getAppChannelStatic() {
		return ContantReader.getMetaData().getString("CHANNEL", "");
	}

	public static String getSharePrefParamValue(Context ctx, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, defValue);
	}

	public static void setSharePrefParamValue(Context ctx, String key, String value) {
		// apply writes to disk in the background, but the in-memory value changes at once, so a
		// following get in this process already sees it.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).apply();
	}

	public String getSharePrefParamValue(String key, String defValue) {
		return getSharePrefParamValue(this, key, defValue);
	}

	public void setSharePrefParamValue(String key, String value) {
		setSharePrefParamValue(this, key, value);
	}
}
