/*
 * Reads, writes and removes string values in a single private SharedPreferences file named
 * "version". Each method opens the file again from the given Context before it acts.
 */
package com.talvidex.nonghe.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

	/**
	 * Only remembers the most recent handle; each call replaces it before use, so no state carries
	 * over between calls.
	 */
	private static SharedPreferences sp;
	private static final String SP_NAME = "version";

	public static String getString(Context context, String key,
			String defValue) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		return sp.getString(key, defValue);
	}

	public static void putString(Context context, String key, String value) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// commit writes to disk synchronously before returning, so the value is saved when this
		// call ends, at the cost of blocking the calling thread.
		sp.edit().putString(key, value).commit();
	}

	public static void removeKey(Context context, String... keys) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

}
