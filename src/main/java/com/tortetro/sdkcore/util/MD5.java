/*
 * Hashes with MessageDigest, hex-encodes through Codecs.toHex and upper-cases the result; a null
 * text throws inside the try and so comes out as IllegalStateException.
 */
package com.tortetro.sdkcore.util;

import java.security.MessageDigest;

public class MD5 {

	/**
	 * MD5 of the UTF-8 bytes as 32 upper-case hex digits.
	 */
	public static String encrypt(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Codecs.toHex(md.digest(text.getBytes("UTF-8"))).toUpperCase();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
