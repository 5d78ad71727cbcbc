/*
 * Runs the Alipay SDK's PayTask on a new thread, since payV2 blocks until the payment screen
 * closes. The handler then moves the result to the main thread, where it is broadcast as an
 * EventResult on the default EventBus. Listeners get only resultStatus; the rest of the result map
 * is only logged.
 */
package com.draravex.nonghe.payment.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.bean.EventResult;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Pays the page's Alipay order off the main thread and posts its resultStatus on the main thread.
 */
public class AliPayUtil {

    public void AliPay(final Activity activity, final String params) {
        // Bound to the main looper, so the post below reaches the main thread whatever thread
        // calls AliPay.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The true argument asks the SDK to show its loading indicator while paying.
                Map<String, String> result = new PayTask(activity).payV2(params, true);
                LogUtils.tag("main").i("AliPay result:" + result);
                // Null if the result map has no resultStatus entry, and that null is posted as is.
                final String resultStatus = result.get("resultStatus");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new EventResult(EventResult.EVENTACTION_ALIPAY, resultStatus));
                    }
                });
            }
        }).start();
    }
}
