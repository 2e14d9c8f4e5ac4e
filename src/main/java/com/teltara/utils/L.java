/*
 * Wraps android.util.Log with a fixed default tag and passes each message through String.valueOf,
 * so a null message is logged as the text null rather than handed to Log as null.
 */
package com.teltara.utils;

import android.util.Log;

/**
 * 日志工具，消息为null时也照常打印
 */
public class L {
	private static final String TAG = "teltara";

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void v(String msg) {
		Log.v(TAG, String.valueOf(msg));
	}
}
