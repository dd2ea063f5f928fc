package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

public class StatusStore {
	private static final String PREFS_NAME = "kyx_status";

	public static final String updateStartKey = "update_start";
	public static final String updateSuccessKey = "update_success";

	public static void saveBoolean(Context context, String key, boolean value) {
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}
}
