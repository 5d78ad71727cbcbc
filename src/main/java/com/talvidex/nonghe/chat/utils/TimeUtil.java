/*
 * Converts between server timestamps, epoch milliseconds and display strings, and shifts dates by
 * days, hours or minutes. Server time is read and written in the pattern
 * yyyy-MM-dd'T'HH:mm:ss.SSS'Z' with the zone set to GMT. Display formats use the device's default
 * zone.
 */
package com.talvidex.nonghe.chat.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Each method creates its own SimpleDateFormat, so no formatter is shared between calls or
 * threads.
 */
@SuppressLint("SimpleDateFormat")
public class TimeUtil {
    /**
     * 功能描述：时间转化
     *
     * @param createdTime
     * @return
     */
    public static Date getTransformDate(String createdTime) {
        // Empty or null input returns null without parsing.
        if (TextUtils.isEmpty(createdTime)) {
            return null;
        }
        // 请求的时间：2015-05-18T09:06:58.166Z 使用这种时间进行转化
        SimpleDateFormat ENGLISH_sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // .SSS'Z'必须加,不加报错 “.SSS”表示 秒后面是3位数”.SSS” “'Z'”表示这是UTC时间
        TimeZone gmtTz = TimeZone.getTimeZone("GMT");// 设置时区
        // Stays null if parsing fails, so callers must check for null.
        Date date = null;
        try {
            ENGLISH_sdf.setTimeZone(gmtTz);
            date = ENGLISH_sdf.parse(createdTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // For example, "2015-05-18T09:06:58.166Z" parses as 09:06:58.166 GMT, which is 17:06:58 in
        // UTC+8.
        return date;
    }

    /**
     * 功能描述：获取yyyy-MM-dd'T'HH:mm:ss.SSS'Z'格式的时间
     *
     * @return
     */
    public static String getNowTransformDateTime() {
        // 请求的时间格式：2015-05-18T09:06:58.166Z
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");// 注意月份是MM
        // A Date is an instant with no zone, so the output is always the current moment written in
        // GMT, whatever zone the calendar was built with.
        TimeZone gmtTz = TimeZone.getTimeZone("GMT");// 设置时区
        TimeZone desTz = TimeZone.getTimeZone("Asia/Shanghai");
        GregorianCalendar rightNow = new GregorianCalendar(desTz);
        Date mydate = rightNow.getTime();
        sdf.setTimeZone(gmtTz);
        return sdf.format(mydate);
    }

    /**
     * Uses the device's default time zone; a null date throws.
     */
    public static String getTransformDateTime(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * 功能描述：时间转化
     *
     * @param timestamp
     * @return (年-月-日 时:分:秒)
     */
    public static String transformDateTime(long timestamp) {
        // Formats epoch milliseconds in the device's default zone, with a 24-hour clock.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return format.format(new Date(timestamp));
    }

    /**
     * 获取当前时间戳
     *
     * @return
     */
    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Returns the 24-hour hour and minute only, for example "09:05".
     */
    public static String getHourAndMin(long time) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");

        return format.format(new Date(time));
    }

    /**
     * Labels a message time relative to today by subtracting yyyyMMdd values read as integers. For
     * example, 20150518 minus 20150517 is 1, which gives "昨天 HH:mm".
     */
    public static String getChatTime(long timesamp) {
        String result = "";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date today = new Date(System.currentTimeMillis());
        Date otherDay = new Date(timesamp);
        // Both days are formatted in the device's default zone, so the day boundary is local
        // midnight.
        int temp = Integer.parseInt(sdf.format(today))
                - Integer.parseInt(sdf.format(otherDay));
        switch (temp) {
            case 0:
                result = "今天 " + getHourAndMin(timesamp);
                break;
            case 1:
                result = "昨天 " + getHourAndMin(timesamp);
                break;
            case 2:
                result = "前天 " + getHourAndMin(timesamp);
                break;

            // Any other difference, including negative values for future times, gives the full
            // date and time.
            default:
                result = transformDateTime(timesamp);
                break;
        }
        return result;
    }

    /**
     * 功能描述：声音显示时间
     *
     * @param recordTime
     * @return
     */

    public static String getVoiceRecorderTime(int recordTime) {
        // Splits whole seconds into minutes and seconds. 45 gives "45", and 65 gives "1:5",
        // because the seconds are not padded to two digits.
        int m = recordTime / 60;
        int s = recordTime % 60;
        String formatStr = "";
        if (m == 0) {
            formatStr = s + "";
        } else {
            formatStr = m + ":" + s;
        }

        return formatStr;
    }

    /**
     * A negative amount moves the date back, for example -1 gives the same time one day earlier.
     */
    public static Date calculateByDate(Date d, int amount) {
        return calculate(d, Calendar.DATE, amount);
    }

    /**
     * For add, Calendar.HOUR moves the time by whole hours, the same as HOUR_OF_DAY would.
     */
    public static Date calculateByHOUR(Date d, int amount) {
        return calculate(d, Calendar.HOUR, amount);
    }

    public static Date calculateByMinute(Date d, int amount) {
        return calculate(d, Calendar.MINUTE, amount);
    }

    /**
     * Shifts a copy of the date by amount units of field in the default zone and calendar, and
     * leaves the passed Date unchanged.
     */
    private static Date calculate(Date d, int field, int amount) {
        // A null date returns null instead of throwing.
        if (d == null)
            return null;
        GregorianCalendar g = new GregorianCalendar();
        g.setTime(d);
        // add carries overflow into larger fields, so adding 90 minutes to 10:45 gives 12:15.
        g.add(field, amount);
        return g.getTime();
    }
}
