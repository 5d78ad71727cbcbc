/*
 * Formats the times shown in chat and decides when two messages are close enough to share one
 * time.
 */
package com.talvidex.nonghe.chat.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 聊天列表的时间显示
 */
public class DateUtils {
    /**
     * 两条消息相隔不到一分钟时只显示一次时间
     */
    private static final long INTERVAL_IN_MILLISECONDS = 60 * 1000;

    /**
     * Chooses the format by calendar distance from now: a different year gives the full date, the
     * same day gives just HH:mm, the day before adds a yesterday prefix, and other days give month
     * and day. For example, Dec 31 seen on Jan 1 counts as a different year. A null date returns
     * null.
     */
    public static String getTimestampString(Date date) {
        if (date == null) {
            return null;
        }
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        String pattern;
        if (now.get(Calendar.YEAR) != then.get(Calendar.YEAR)) {
            pattern = "yyyy年M月d日 HH:mm";
        } else {
            int days = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (days == 0) {
                pattern = "HH:mm";
            } else if (days == 1) {
                pattern = "昨天 HH:mm";
            } else {
                pattern = "M月d日 HH:mm";
            }
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static boolean isCloseEnough(long time1, long time2) {
        // True when the times are strictly less than a minute apart in either order: 59999 ms
        // counts, 60000 does not.
        return Math.abs(time1 - time2) < INTERVAL_IN_MILLISECONDS;
    }
}
