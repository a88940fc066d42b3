/*
 * Base64 of the UTF-8 bytes; NO_WRAP keeps the result free of line breaks, so "ab" becomes "YWI=".
 */
package com.tortetro.sdkcore.util;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Reversible encoding for values sent to the passport server.
 */
public class EncryptUtils {

	/**
	 * @return Base64 of the UTF-8 bytes, null for null
	 */
	public static String encode(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
