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

    public void setResult(String result) {
        this.result = result;
    }

    public String getSeckey() {
        return seckey;
    }

    public void setSeckey(String seckey) {
        this.seckey = seckey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
