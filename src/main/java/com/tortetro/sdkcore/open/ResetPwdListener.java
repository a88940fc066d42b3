/*
 * Callback with a single method that reports one result code.
 */
package com.tortetro.sdkcore.open;

public interface ResetPwdListener {

	public void result(int code);
}
