/*
 * AES in ECB mode with PKCS5 padding, with the ciphertext as lowercase hex. Any failure, such as a
 * key that is not 16, 24 or 32 UTF-8 bytes or bad hex, is rethrown as IllegalStateException.
 */
package com.tortetro.sdkcore.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-character key, PKCS5 padding, cipher text as hex.
 */
public class Codecs {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";

	public static String aesEncryptHex(String text, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			// Padding always adds at least one byte and rounds up to whole 16-byte blocks: 5 bytes
			// of text give 32 hex digits, and 16 bytes give 64.
			return toHex(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String aesDecryptHex(String hex, String key) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
			return new String(cipher.doFinal(fromHex(hex)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff prints a negative byte such as -1 as ff, not as a sign-extended
			// value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// An odd-length input drops its last digit, because length / 2 rounds down.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
