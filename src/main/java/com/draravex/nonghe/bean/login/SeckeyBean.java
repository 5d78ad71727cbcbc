package com.draravex.nonghe.bean.login;

import com.draravex.nonghe.http.AESEncrypt;
import com.google.gson.Gson;

/**
 * The device's registry credentials as kept on the device, and the request signature made with
 * them.
 */
public class SeckeyBean {
    private String devId;
    private String seckey;
    private long timestamp;

    public SeckeyBean(String devId, String seckey, long timestamp) {
        this.devId = devId;
        this.seckey = seckey;
        this.timestamp = timestamp;
    }

    public static SeckeyBean getSeckeyBean(String json) {
        return new Gson().fromJson(json, SeckeyBean.class);
    }

    public static String getSeckeyJson(SeckeyBean bean) {
        return new Gson().toJson(bean);
    }

    /**
     * The signature of a verify-code request: devId, nonce and timestamp encrypted with the seckey.
     */
    public static String getAESEncrypt(String seckey, String devId, String nonce, long timestamp) {
        return AESEncrypt.encrypt(seckey, devId + nonce + timestamp);
    }

    public String getDevId() {
        return devId;
    }

    public String getSeckey() {
        return seckey;
    }
}
