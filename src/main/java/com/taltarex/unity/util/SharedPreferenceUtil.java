/*
 * Every call opens the same private preferences file by name and reads or writes one boolean;
 * YLActivity keeps its agreement flag here.
 */
package com.taltarex.unity.util;

import android.content.Context;
import android.content.SharedPreferences;

// The plug-in's own preferences, in one file.
public class SharedPreferenceUtil
{
	private static final String FILE_NAME = "AndroidPlugin";

	private static SharedPreferences GetPreferences(Context context)
	{
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	// False when unset.
	public static boolean getBooleanValue(Context context, String key)
	{
		return GetPreferences(context).getBoolean(key, false);
	}

	public static void setBooleanValue(Context context, String key, boolean value)
	{
		// apply writes to disk in the background; a read straight after already sees the new
		// value.
		GetPreferences(context).edit().putBoolean(key, value).apply();
	}
}
