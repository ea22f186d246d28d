package com.nortadex.echosdk;

import android.util.Log;

/**
 * SDK debug log. Goes to android.util.Log only while
 * EchossManager.debugEnabled is true.
 */
public class EchossLog {
	private static final String TAG = "echosdk";

	/**
	 * Every overload reads the flag per call; when it is false nothing is logged, not even a stack
	 * trace.
	 */
	public static void d(String msg) {
		if(EchossManager.debugEnabled) Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		if(EchossManager.debugEnabled) Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable e) {
		if(EchossManager.debugEnabled) Log.d(tag, msg, e);
	}
}
