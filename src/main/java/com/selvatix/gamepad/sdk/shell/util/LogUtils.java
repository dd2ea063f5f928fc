/*
 * Writes printf-style messages to the Android log at a chosen level. Each public level method
 * formats first and then calls log, which walks the current thread's stack to find the calling
 * frame. From that frame it takes the tag and a "(File:line)#method" prefix.
 */
package com.selvatix.gamepad.sdk.shell.util;

import android.text.TextUtils;
import android.util.Log;

public class LogUtils {
	public static void info(String formatStr, Object... parameters) {
		log(Log.INFO, format(formatStr, parameters));
	}
	
	private static void log(int level, String message) {
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		int index = 0;
		// This finds the first LogUtils frame on the stack, which is log itself.
		while (!stes[index].getClassName().equals(LogUtils.class.getName()))
			index++;
		// The frame two above log is the code that called a public wrapper, so this holds only
		// when log is reached through exactly one wrapper.
		StackTraceElement ste = stes[index + 2];
		String className = ste.getClassName();
		// The simple class name becomes the tag; for example com.a.Foo gives "kyx_Foo".
		String tag = "kyx_"+className.substring(className.lastIndexOf('.')+1);
		StringBuilder msg = new StringBuilder();
		msg.append("(")
		.append(ste.getFileName())
		.append(":")
		.append(ste.getLineNumber())
		.append(")")
		.
		append("#")
		.append(ste.getMethodName())
		.append(":[")
		.append(message)
		.append("]");
		switch(level) {
			case Log.VERBOSE:
	        	Log.v(tag, msg.toString());
	        	break;
	        case Log.DEBUG:
	        	Log.d(tag, msg.toString());
	        	break;
	        case Log.INFO:
	        	Log.i(tag, msg.toString());
	        	break;
	        case Log.WARN:
	        	Log.w(tag, msg.toString());
	        	break;
	        case Log.ERROR:
	        	Log.e(tag, msg.toString());
	        	break;
			default:
		}
	}
	
	public static void debug(String formatStr, Object... parameters) {
		log(Log.DEBUG, format(formatStr, parameters));
	}

	public static void logThrowable(Throwable t){
		t.printStackTrace();
	}
	
	public static void error(String formatStr, Object... parameters) {
		log(Log.ERROR, format(formatStr, parameters));
	}

	private static String format(String formatStr, Object... parameters) {
		// A null or empty format gives "". If formatting fails, or no parameters are given, the
		// string is returned unformatted.
		if (TextUtils.isEmpty(formatStr))
			return "";
		if (parameters != null && parameters.length > 0) {
			try {
				return String.format(formatStr, parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return formatStr;
		}

		return formatStr;
	}
}
