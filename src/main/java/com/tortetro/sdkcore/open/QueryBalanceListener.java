/*
 * Receives a balance query result: a code, plus counts of coins and tickets.
 */
package com.tortetro.sdkcore.open;

public interface QueryBalanceListener {

	public void onResult(int code, int coins, int tickets);
}
