/*
 * Callback with a single method that reports a result code and an array of strings.
 */
package com.tortetro.sdkcore.open;

public interface RoleIdentityListener {

	public void result(int code, String[] data);
}
