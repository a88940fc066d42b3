/*
 * Each verifyPut adds the value to the request and appends it to signData with no key or
 * separator; values "1" then "2" are signed as "12". Plain put calls are not signed. Call
 * commitAll or commitVerify last, since they sign only what was put so far.
 */
package com.tortetro.sdkcore.aas.logic;

import com.loopj.android.http.RequestParams;

/**
 * Request params whose values, in the order put, are signed with SdkServerUtil.getSign.
 */
public class BillingRequestParams extends RequestParams {

	private final StringBuilder signData = new StringBuilder();

	public void verifyPut(String key, String value) {
		put(key, value);
		signData.append(value);
	}

	public String getSign() {
		return SdkServerUtil.getSign(new StringBuilder(signData));
	}

	public void commitAll() {
		put("sign", getSign());
	}

	public void commitVerify() {
		put("verify", getSign());
	}
}
