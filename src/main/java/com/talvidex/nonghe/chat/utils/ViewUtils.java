/*
 * Sets TextView text only when given non-empty content; null, empty or literal "null" keep
 * existing text.
 */
package com.talvidex.nonghe.chat.utils;

import android.widget.TextView;

public class ViewUtils {

	/**
	 * 设置text.如果text为""、null或"null",则不设置
	 */
	public static void textViewsetText(TextView textView, String text) {
		if (text != null && text.length() != 0 && !"null".equals(text)) {
			textView.setText(text);
		}
	}

}
