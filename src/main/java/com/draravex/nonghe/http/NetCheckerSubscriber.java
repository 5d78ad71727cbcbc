package com.draravex.nonghe.http;

import android.content.Context;

import com.draravex.nonghe.util.HttpUtil;

import java.net.ConnectException;

import rx.Subscriber;

/**
 * Subscriber that looks for a network before the request starts: with none it unsubscribes, so
 * nothing is sent, and reports the failure to onError.
 */
public abstract class NetCheckerSubscriber<T> extends Subscriber<T> {
    private final Context context;

    public NetCheckerSubscriber(Context context) {
        this.context = context;
    }

    @Override
    public void onStart() {
        if (!HttpUtil.isNetWorkConn(context)) {
            unsubscribe();
            onError(new ConnectException("no network"));
        }
    }
}
