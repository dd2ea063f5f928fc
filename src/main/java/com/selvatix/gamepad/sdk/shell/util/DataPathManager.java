/*
 * Resolves relative names to absolute paths under a fixed directory in the app's internal files
 * area. The directory is created once, when the class loads, from the context held in ShellGlobal.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

import java.io.File;

public class DataPathManager {
	/**
	 * Eager creation runs initDir during class loading, so ShellGlobal.mContext must already be
	 * set before the first call to either lookup.
	 */
	private static DataPathManager instance = new DataPathManager();

	private File dataDir;

	private DataPathManager() {
		initDir(ShellGlobal.mContext);
	}

	public static String getPath(String dataPath) {
		// File drops the trailing slash from the stored path, so the separator is added here; for
		// example "a.dat" becomes <filesDir>/selvatix/datas/a.dat.
		return instance.dataDir!=null ? instance.dataDir.getAbsolutePath() + "/" + dataPath : null;
	}

	public static String getDataPath(String dataPath) {
		return instance.dataDir!=null ? instance.dataDir.getAbsolutePath() + "/" + dataPath : null;
	}

	private void initDir(Context context) {
		String path = context.getFilesDir().getAbsolutePath() + "/selvatix/datas/";
		dataDir = new File(path);
		dataDir.mkdirs();
	}
}
