/*
 * Wraps the default SharedPreferences with typed save, read and clear calls that commit
 * synchronously. It also stores UTF-8 text in private files, read back through HttpUtil.readText.
 * clearLoginData drops a fixed set of keys together.
 */
package com.tortetro.sdkcore.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.FileOutputStream;

/**
 * Key/value storage in the app's default SharedPreferences, and small private files.
 */
public class ShareUtil {

	private static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void save(Context context, String key, String value) {
		// commit writes before returning, so a read straight after sees the value.
		getPreferences(context).edit().putString(key, value).commit();
	}

	public static void save(Context context, String key, boolean value) {
		getPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void save(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}

	public static String read(Context context, String key, String defValue) {
		return getPreferences(context).getString(key, defValue);
	}

	public static boolean read(Context context, String key, boolean defValue) {
		return getPreferences(context).getBoolean(key, defValue);
	}

	public static void clear(Context context, String key) {
		getPreferences(context).edit().remove(key).commit();
	}

	/**
	 * 清除登录凭证
	 */
	public static void clearLoginData(Context context) {
		// All eight keys are removed through one editor and one commit, so they disappear
		// together; keys that are absent are simply skipped.
		String[] keys = { "i_em", "c_p", "n_n", "t_k", "s_i", "sso_s_i", "u_d", "sso" };
		SharedPreferences.Editor editor = getPreferences(context).edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	public static String readFile(Context context, String name, String defValue) {
		// Any failure, a missing file included, yields defValue.
		try {
			return HttpUtil.readText(context.openFileInput(name));
		} catch (Exception e) {
			return defValue;
		}
	}

	public static void saveFile(Context context, String name, String text) {
		try {
			// MODE_PRIVATE without MODE_APPEND replaces any earlier contents of the file.
			FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
			out.write(text.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			// Failures are logged through LogUtil, which means only in debug builds, and are not
			// rethrown.
			LogUtil.e("ShareUtil", e.getMessage(), e);
		}
	}
}
