package com.draravex.nonghe.bean.login;

import com.alibaba.fastjson.JSON;
import com.draravex.nonghe.http.AESEncrypt;

/**
 * The device's registry credentials as kept on the device, and the request signature made with
 * them.
 */
public class SeckeyBean {
    private String devId;
    private String seckey;
    private long timestamp;

    private SeckeyBean() {
    }

    public SeckeyBean(String devId, String seckey, long timestamp) {
        this.devId = devId;
        this.seckey = seckey;
        this.timestamp = timestamp;
    }

    public static SeckeyBean getSeckeyBean(String json) {
        return JSON.parseObject(json, SeckeyBean.class);
    }

    public static String getSeckeyJson(SeckeyBean bean) {
        return JSON.toJSONString(bean);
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

    public void setDevId(String devId) {
        this.devId = devId;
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
