/*
 * Provides two small string helpers: extracting the last colon-separated segment of an address and
 * generating a random UUID.
 */
package com.talvidex.nonghe.chat.utils;

import android.text.TextUtils;

import java.util.UUID;

public class StringUtils {

    public static String getUserNameByFrom(String from) {
        // Returns the text after the last colon, for example "a::b::42" gives "42". With no colon,
        // lastIndexOf gives -1, so the whole string is returned. Null or empty input gives null.
        return !TextUtils.isEmpty(from) ? from.substring(from.lastIndexOf(":") + 1, from.length()) : null;
    }

    //uuid
    public static String getUUID() {
        // A random version-4 UUID in the usual 36-character hyphenated form, used as message IDs.
        return UUID.randomUUID().toString();
    }
}
