/*
 * onEvent is a stand-in for the analytics service: it only logs the event.
 */
package com.pdragon.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.WindowManager;

public class BaseActivityHelper {

	/**
	 * From Android 9 (API 28, VERSION_CODES.P) onward, this applies the mode to the window. On
	 * older releases the cutout field does not exist, so nothing happens there.
	 */
	public static void setDisplayCutoutMode(Activity act, int mode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = act.getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = mode;
			act.getWindow().setAttributes(lp);
		}
	}

	// "wifi"、"mobile" 或 "none"
	public static String getNetworkTypeStatic() {
		ConnectivityManager cm = (ConnectivityManager) UserApp.curApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "none";
		// Any connected type other than Wi-Fi, such as ethernet or Bluetooth, is reported as
		// mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	/**
	 * The message is the event and the value joined by a colon, for example update_info:confirm_2,
	 * which UpdateActTest looks for under the onEvent tag.
	 */
	public static void onEvent(Context ctx, String event, String value) {
		UserApp.LogD("onEvent", event + ":" + value);
	}
}
