/*
 * Callback that receives a single integer result code.
 */
package com.tortetro.sdkcore.model;

public interface SnailOrdinaryListener {

	public void result(int result);
}
