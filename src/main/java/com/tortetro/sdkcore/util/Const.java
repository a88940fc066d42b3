/*
 * Holds the SDK type, GAME unless reassigned, and a fixed signing-key string.
 */
package com.tortetro.sdkcore.util;

import com.tortetro.sdkcore.open.SDKType;

public class Const {

	/** 接入方的SDK类型，由宿主应用设置 */
	public static SDKType curSDKType = SDKType.GAME;

	/** 签名KEY */
	public static final String SIGN = "PLACEHOLDER_SIGN";
}
