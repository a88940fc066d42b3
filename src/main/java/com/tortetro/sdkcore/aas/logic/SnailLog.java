/*
 * Both methods build a log URL whose query holds the given values, concatenated as given, and hand
 * it to SnailStatistics.commitOneEvent, which sends it or stores it for a later resend.
 */
package com.tortetro.sdkcore.aas.logic;

import android.content.Context;

import com.snail.statistics.SnailStatistics;

/**
 * 登录、进入游戏日志采集
 */
public class SnailLog {

	public static long loginStartTime;

	public static void collectLogin(Context context, long costMs, int result) {
		SnailStatistics.commitOneEvent(context, "http://log.platform.example/sdk/login?cost="
				+ costMs + "&result=" + result);
	}

	public static void collectEnter(Context context, int appId, String sessionId, String uid) {
		SnailStatistics.commitOneEvent(context, "http://log.platform.example/sdk/enter?appId="
				+ appId + "&sessionId=" + sessionId + "&uid=" + uid);
	}
}
