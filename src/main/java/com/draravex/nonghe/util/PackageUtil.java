package com.draravex.nonghe.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.talvidex.nonghe.chat.utils.SPUtils;

import java.util.UUID;

/**
 * Facts about this install: version, device id, push client id and the WebView's user agent.
 */
public class PackageUtil {

    /**
     * The IM client id of this install, made from its push device token; "" without a token.
     */
    public static String getClientId(Context context, String deviceToken) {
        if (TextUtils.isEmpty(deviceToken)) {
            return "";
        }
        return "android::" + context.getPackageName() + "::" + deviceToken;
    }

    /**
     * The user agent the WebView sends: the app and its version, the system and the device.
     */
    public static String getHandSetInfo(Context context) {
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " "
                + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Mobile nonghe/" + getPackageVersion(context);
    }

    public static String getPackageVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * ANDROID_ID, or where the system has none an id made once and kept in the preferences.
     */
    public static String getDevId(Context context) {
        String devId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(devId)) {
            devId = SPUtils.getString(context, "devId", "");
            if (TextUtils.isEmpty(devId)) {
                devId = UUID.randomUUID().toString().replace("-", "");
                SPUtils.putString(context, "devId", devId);
            }
        }
        return devId;
    }
}
