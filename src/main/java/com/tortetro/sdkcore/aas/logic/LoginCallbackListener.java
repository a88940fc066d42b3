/*
 * Callback set on LoginDispatcher; end has a one-code form and a type-and-code form.
 */
package com.tortetro.sdkcore.aas.logic;

public interface LoginCallbackListener {

	/** 一键登录流程结束 */
	public void end(int code);

	/** @param type 0 登录，1 注册 */
	public void end(int type, int code);

	public void forwardTo();
}
