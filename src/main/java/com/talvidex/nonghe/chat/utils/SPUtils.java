package com.talvidex.nonghe.chat.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {

	private static SharedPreferences sp;
	private static final String SP_NAME = "version";

	public static String getString(Context context, String version,
			String defVersion) {
		sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		String string = sp.getString(version, defVersion);
		return string;
	}

}
