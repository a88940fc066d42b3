/*
 * post fills the url format pattern with the app id and then the params' signature, and posts with
 * a new AsyncHttpClient on each call. getEncodeStr is EncryptUtils.encode, which gives Base64 of
 * the UTF-8 bytes.
 */
package com.tortetro.sdkcore.aas.logic;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tortetro.sdkcore.entry.SnailData;
import com.tortetro.sdkcore.util.EncryptUtils;

/**
 * Posts to the security service, whose URL carries the app id and the params' signature.
 */
public class RSPHttpUtil {

	public static void post(String url, RSPRequestParams params, AsyncHttpResponseHandler handler) {
		String fullUrl = String.format(url, SnailData.getInstance().getAppId(), params.getSign());
		new AsyncHttpClient().post(fullUrl, params, handler);
	}

	public static String getEncodeStr(String text) {
		return EncryptUtils.encode(text);
	}
}
