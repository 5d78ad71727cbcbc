package com.draravex.nonghe.bean.login;

import com.google.gson.Gson;

/**
 * Error body of the sign-in server: {"errorCode": "...", "reason": "..."}.
 */
public class Failed {
    private String errorCode;
    private String reason;

    public static Failed getFailed(String json) {
        return new Gson().fromJson(json, Failed.class);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getReason() {
        return reason;
    }
}
