/*
 * Callback with two outcomes and no data: onSuccess or onFailure.
 */
package com.tortetro.sdkcore.open;

public interface OnGetGiftListener {

	public void onSuccess();

	public void onFailure();
}
