package com.draravex.nonghe.util;

/**
 * Answer of an HttpUtil request, delivered on the main thread.
 */
public interface ICallBack {
    void getResult(String result);
}
