package com.draravex.nonghe.bean.login;

/**
 * Answer of the device registry: result "OK", the device's seckey and the server time.
 */
public class Registry {
    private String result;
    private String seckey;
    private long timestamp;

    public String getResult() {
        return result;
    }

    public String getSeckey() {
        return seckey;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
