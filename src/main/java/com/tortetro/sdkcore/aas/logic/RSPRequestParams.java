/*
 * signPut only forwards to verifyPut, so its values join the signed string.
 */
package com.tortetro.sdkcore.aas.logic;

public class RSPRequestParams extends BillingRequestParams {

	public void signPut(String key, String value) {
		verifyPut(key, value);
	}
}
