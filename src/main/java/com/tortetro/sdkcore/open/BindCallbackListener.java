/*
 * Result callback with a code, and an overload that also passes a mobile string.
 */
package com.tortetro.sdkcore.open;

public interface BindCallbackListener {

	public void onResult(int code);

	public void onResult(int code, String mobile);
}
