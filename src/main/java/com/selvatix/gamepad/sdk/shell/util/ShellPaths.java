package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import com.selvatix.gamepad.sdk.shell.ShellGlobal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ShellPaths {

	public static String getBaseDir() {
		return DataPathManager.getDataPath("update");
	}

	public static String getVersionedDir() {
		return getBaseDir() + "/" + getVersion(ShellGlobal.mContext);
	}

	public static String getPackPath(Context context) {
		return getVersionedDir() + "/pack";
	}

	public static String getDexJarPath(Context context) {
		return getVersionedDir() + "/classes.jar";
	}

	public static String getDexDir(Context context) {
		return getVersionedDir() + "/dex";
	}

	public static String getDexTempDir(Context context) {
		return getVersionedDir() + "/odex";
	}

	public static int getVersion(Context context) {
		String version = readFile("version");
		return version != null ? Integer.parseInt(version) : readAssetVersion(context);
	}

	public static void writeVersion(int version) {
		writeFile("version", String.valueOf(version));
	}

	public static String readMd5(Context context) {
		String md5 = readFile("md5");
		return md5 != null ? md5 : readAssetMd5(context);
	}

	public static void writeMd5(String md5) {
		writeFile("md5", md5);
	}

	public static void writeConfigVersion() {
		writeFile("config_version", String.valueOf(getVersion(ShellGlobal.mContext)));
	}

	public static int readAssetVersion(Context context) {
		return Integer.parseInt(readAssetConfig(context).getProperty("version"));
	}

	public static String readAssetMd5(Context context) {
		return readAssetConfig(context).getProperty("md5");
	}

	public static String getChannel(Context context) {
		return readAssetConfig(context).getProperty("channel");
	}

	public static boolean checkMd5(String path, String md5) {
		return md5 != null && md5.equals(FileUtils.getFileMd5(new File(path)));
	}

	private static Properties readAssetConfig(Context context) {
		Properties config = new Properties();
		try (InputStream in = context.getAssets().open("kyx_config")) {
			config.load(in);
		} catch (IOException e) {
			LogUtils.logThrowable(e);
		}
		return config;
	}

	private static String readFile(String name) {
		File file = new File(getBaseDir(), name);
		if (!file.exists()) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			FileUtils.copyStream(new FileInputStream(file), out);
			return out.toString("UTF-8").trim();
		} catch (IOException e) {
			LogUtils.logThrowable(e);
			return null;
		}
	}

	private static void writeFile(String name, String value) {
		try {
			FileUtils.copyStream(new ByteArrayInputStream(value.getBytes("UTF-8")),
					FileUtils.openOutputStream(getBaseDir() + "/" + name));
		} catch (IOException e) {
			LogUtils.logThrowable(e);
		}
	}
}
