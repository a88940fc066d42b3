/*
 * Each getter uses opt and an instanceof check and never converts. For {"n":"5"}, getInt gives the
 * default, and a JSON null or a missing key gives the default too. The single-key overloads
 * default to an empty string, 0 and false.
 */
package com.tortetro.sdkcore.util;

import org.json.JSONObject;

/**
 * Reads a value of the given type, or the default where the key is missing or of another type.
 */
public class JSONHelper {

	public static String getString(JSONObject json, String key) {
		return getString(json, key, "");
	}

	public static String getString(JSONObject json, String key, String defValue) {
		Object value = json.opt(key);
		return value instanceof String ? (String) value : defValue;
	}

	public static int getInt(JSONObject json, String key) {
		return getInt(json, key, 0);
	}

	public static int getInt(JSONObject json, String key, int defValue) {
		Object value = json.opt(key);
		// intValue truncates a decimal, so 5.9 gives 5, and a long too large for an int wraps
		// around.
		return value instanceof Number ? ((Number) value).intValue() : defValue;
	}

	public static boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}

	public static boolean getBoolean(JSONObject json, String key, boolean defValue) {
		Object value = json.opt(key);
		return value instanceof Boolean ? (Boolean) value : defValue;
	}
}
