/*
 * Callback with two outcomes, needActive and unwantedActive; neither carries any data.
 */
package com.tortetro.sdkcore.open;

public interface OnActiveResultListener {

	public void needActive();

	public void unwantedActive();
}
