package com.pdragon.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

public class BaseActivityHelper {

	public static void setDisplayCutoutMode(Activity act, int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = act.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = mode;
			act.getWindow().setAttributes(lp);
		}
	}

	/**
	 * 当前网络类型："wifi" 或 "mobile"，无网络时为 "none"
	 */
	public static String getNetworkTypeStatic() {
		ConnectivityManager cm = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "none";
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * Stand-in for the analytics service, which is not part of this module: it only logs the event.
	 */
	public static void onEvent(Context ctx, String event, String value) {
		UserApp.LogD("onEvent", event + ":" + value);
	}
}
