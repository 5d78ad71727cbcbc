/*
 * Subclasses the SystemBarTint library's manager without changes, so code in this package builds
 * it from an Activity.
 */
package com.talvidex.nonghe.chat.utils;

import android.app.Activity;

/**
 * 状态栏着色：交给 SystemBarTint 库完成
 */
public class SystemBarTintManager extends com.readystatesoftware.systembartint.SystemBarTintManager {

    public SystemBarTintManager(Activity activity) {
        super(activity);
    }
}
