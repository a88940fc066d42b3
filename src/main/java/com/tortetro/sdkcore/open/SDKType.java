/*
 * Kinds of SDK integration; Const.curSDKType holds the current kind, GAME by default.
 */
package com.tortetro.sdkcore.open;

public enum SDKType {
	GAME, O2O, STORE, HAND, OBOX
}
