/*
 * Posts chat notifications through one shared NotificationManager and one reused
 * Notification.Builder, held by a lazily created singleton. Each setBuilder call overwrites every
 * field on the builder and then posts it under the caller's ID. A static timestamp makes lights,
 * vibration and sound play only when the previous notification came more than three minutes
 * earlier.
 */
package com.talvidex.nonghe.chat.utils;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.talvidex.nonghe.chat.R;

public class NotifyUtils {
    /**
     * The same builder is reused for every notification, so each call must set every field again,
     * or the old value carries over.
     */
    private NotificationManager nm;
    private Notification.Builder nBuilder;
    private static NotifyUtils notifyUtils;
    /**
     * Time of the last notification posted by setBuilder, shared by the whole process. It starts
     * at 0, so the first notification always alerts.
     */
    private static long lasttime = 0;

    /**
     * Only the first call's Context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static NotifyUtils getNotifyUtils(Context context) {
        if (notifyUtils == null) {
            synchronized (NotifyUtils.class) {
                if (notifyUtils == null) {
                    notifyUtils = new NotifyUtils(context);
                }
            }
        }
        return notifyUtils;
    }

    public NotifyUtils(Context context) {
        nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nBuilder = new Notification.Builder(context);
    }

    /**
     * Posting again with the same NOTIFICATION_ID replaces the earlier notification; a new ID adds
     * another entry to the shade.
     */
    public void setBuilder(PendingIntent pendingIntent, Bitmap icon, String title, String msgContent, int NOTIFICATION_ID) {
        nBuilder.setContentIntent(pendingIntent);
        nBuilder.setSmallIcon(R.drawable.logo);
        nBuilder.setLargeIcon(icon);
        long when = System.currentTimeMillis();
        nBuilder.setWhen(when);// 通知产生的时间，会在通知信息里显示
        nBuilder.setContentTitle(title);// 设置通知栏标题
        nBuilder.setContentText(msgContent);
        nBuilder.setTicker(msgContent); // 通知首次出现在通知栏，带上升动画效果的
        nBuilder.setOngoing(false);// ture，设置他为一个正在进行的通知。他们通常是用来表示一个后台任务,用户积极参与(如播放音乐)或以某种方式正在等待,因此占用设备(如一个文件下载,同步操作,主动网络连接)
        nBuilder.setAutoCancel(true);// 设置这个标志当用户单击面板就可以让通知将自动取消
        int defaults = 0;
        // The alert plays only when the gap is over 180000 ms. For example, with posts at 0 min, 2
        // min and 6 min, the second is silent and the third alerts, because the gap is measured
        // from the previous post, not from the last alert.
        if (when - lasttime > 3 * 60 * 1000) {
            defaults = defaults | Notification.DEFAULT_LIGHTS
                    | Notification.DEFAULT_VIBRATE
                    | Notification.DEFAULT_SOUND;
        }
        // Updated on every call, silent ones included, so a steady stream of messages less than
        // three minutes apart never alerts again.
        lasttime = when;
        nBuilder.setDefaults(defaults);
        // Posts right away; no separate send step is needed.
        sent(NOTIFICATION_ID);
    }

    /**
     * Builder.build is used to create the notification, hence the JELLY_BEAN target annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void sent(int NOTIFICATION_ID) {
        nm.notify(NOTIFICATION_ID, nBuilder.build());
    }

    /**
     * Cancels every notification this app has posted, not just those with one ID.
     */
    public void clear() {
        nm.cancelAll();
    }
}
