/*
 * Writes debug and error lines to Android's log, all under the one tag.
 */
package com.taltarex.unity.util;

import android.util.Log;

public class Logger
{
	public static final String TAG = "AndroidPlugin";

	public static void Log(String message)
	{
		Log.d(TAG, message);
	}

	public static void Error(String message)
	{
		Log.e(TAG, message);
	}
}
