/*
 * Static debug, info and error helpers that pass the tag and message unchanged to
 * android.util.Log.
 */
package com.printer.sdk.utils;

import android.util.Log;

/**
 * The SDK's log calls, written through android.util.Log.
 */
public class XLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
