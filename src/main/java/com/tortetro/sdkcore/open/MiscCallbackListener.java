/*
 * Holds one static listener. finishLoginProcess and finishPayProcess forward the code to it, or do
 * nothing when none is set. setListener replaces any earlier listener, and passing null turns
 * forwarding off.
 */
package com.tortetro.sdkcore.open;

/**
 * 登录、支付流程结束时回调宿主应用
 */
public abstract class MiscCallbackListener {

	private static MiscCallbackListener sListener;

	public static void setListener(MiscCallbackListener listener) {
		sListener = listener;
	}

	public static void finishLoginProcess(int code) {
		if (sListener != null) {
			sListener.onFinishLogin(code);
		}
	}

	public static void finishPayProcess(int code) {
		if (sListener != null) {
			sListener.onFinishPay(code);
		}
	}

	public abstract void onFinishLogin(int code);

	public abstract void onFinishPay(int code);
}
