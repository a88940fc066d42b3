/*
 * Both calls open an HttpURLConnection and may POST a form body; readBody then reads the reply as
 * UTF-8 text and disconnects. Errors propagate to the caller.
 */
package com.tortetro.sdkcore.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Synchronous HTTP calls; each throws on failure.
 */
public class HttpUtil {

	/**
	 * No timeouts are set here, so the connection's defaults apply.
	 */
	public static String sendGetRequest(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		return readBody(conn);
	}

	public static String sendPostRequestTime(String url, String formData, int connectTimeoutMs,
			int readTimeoutMs) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		// formData must already be form-encoded. It is written as UTF-8, and the stream is closed
		// before the reply is read.
		out.write(formData.getBytes("UTF-8"));
		out.close();
		return readBody(conn);
	}

	private static String readBody(HttpURLConnection conn) throws Exception {
		try {
			// For an error status, getInputStream throws, so the caller gets an exception instead
			// of the error body; disconnect runs either way.
			return readText(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}

	/** Reads the stream to its end as UTF-8 text, and closes it. */
	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// Decoding once at the end keeps a multi-byte character intact even when it is split
		// across two 1 KB reads.
		return out.toString("UTF-8");
	}
}
