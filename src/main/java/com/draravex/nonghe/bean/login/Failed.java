/*
 * Turns a sign-in error body into errorCode and reason with fastjson, which fills the fields
 * through the setters; keys missing from the JSON leave their field null.
 */
package com.draravex.nonghe.bean.login;

import com.alibaba.fastjson.JSON;

/**
 * Error body of the sign-in server: {"errorCode": "...", "reason": "..."}.
 */
public class Failed {
    private String errorCode;
    private String reason;

    /**
     * Malformed JSON makes fastjson throw rather than return an empty object.
     */
    public static Failed getFailed(String json) {
        return JSON.parseObject(json, Failed.class);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
