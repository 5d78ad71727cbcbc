/*
 * Tells whether the named Activity class is on top of the most recent task by comparing fully
 * qualified class names. getRunningTasks(1) asks only for the newest task. If no task or no top
 * activity comes back, the answer is false.
 */
package com.talvidex.nonghe.chat.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class ActivityUtils {

    /**
     * 判断 className 是否为当前任务栈顶的 Activity
     */
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        return top != null && className.equals(top.getClassName());
    }
}
