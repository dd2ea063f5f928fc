package com.selvatix.gamepad.sdk.shell.util;

import android.content.Context;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

public class DexLauncher {

	/**
	 * Adds the dex elements of the jar to the app's class loader: before the app's own on a forced update, after them otherwise.
	 */
	public static void loadDex(Context context, String dexPath, String optimizedDir, boolean isForced) {
		try {
			ClassLoader appLoader = context.getClassLoader();
			DexClassLoader dexLoader = new DexClassLoader(dexPath, optimizedDir, null, appLoader);

			Object appPathList = ReflectUtils.getField(appLoader, "pathList").get(appLoader);
			Object dexPathList = ReflectUtils.getField(dexLoader, "pathList").get(dexLoader);
			Field elementsField = ReflectUtils.getField(appPathList, "dexElements");
			Object appElements = elementsField.get(appPathList);
			Object dexElements = ReflectUtils.getField(dexPathList, "dexElements").get(dexPathList);

			Object first = isForced ? dexElements : appElements;
			Object second = isForced ? appElements : dexElements;
			int firstLength = Array.getLength(first);
			int secondLength = Array.getLength(second);
			Object elements = Array.newInstance(appElements.getClass().getComponentType(), firstLength + secondLength);
			System.arraycopy(first, 0, elements, 0, firstLength);
			System.arraycopy(second, 0, elements, firstLength, secondLength);
			elementsField.set(appPathList, elements);
			LogUtils.info("dex loaded: " + dexPath);
		} catch (Throwable t) {
			LogUtils.logThrowable(t);
		}
	}
}
