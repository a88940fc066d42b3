package com.tortetro.sdkcore.util;

import android.text.TextUtils;

public class SnailTool {

	public static boolean isMailFormat(String text) {
		return !TextUtils.isEmpty(text) && text.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	}
}
