/*
 * Wraps android.util.Log so each call logs only when BuildConfig.DEBUG is true and does nothing
 * otherwise; String.valueOf passes a null msg on as the text "null".
 */
package com.tortetro.sdkcore.util;

import android.util.Log;

import com.tortetro.sdkcore.BuildConfig;

public class LogUtil {

	public static void d(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (BuildConfig.DEBUG) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	}

	public static void w(String tag, String msg) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, Throwable tr) {
		if (BuildConfig.DEBUG) {
			Log.w(tag, tr);
		}
	}
}
