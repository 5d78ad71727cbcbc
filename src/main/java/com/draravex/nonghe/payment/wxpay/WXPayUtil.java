/*
 * Builds a WeChat PayReq from the order JSON passed in by the page. It registers the order's app
 * id with the WeChat API and sends the request to the WeChat app. The app id comes from the order
 * itself, not from the build.
 */
package com.draravex.nonghe.payment.wxpay;

import android.app.Activity;

import com.apkfuns.logutils.LogUtils;
import com.draravex.nonghe.util.JsonUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the page's WeChat pay order to the WeChat app; the result comes back to WXPayEntryActivity.
 */
public class WXPayUtil {

    public void WXpay(Activity activity, String params) {
        try {
            // Malformed JSON lands in the catch below and is only printed, so no request is sent
            // and the page hears nothing back from here.
            JSONObject jsonObject = new JSONObject(params);
            PayReq req = new PayReq();
            // Each field is copied from the lowercase key of the same meaning in the order JSON.
            req.appId = JsonUtils.getJsonValue(jsonObject, "appid");
            req.partnerId = JsonUtils.getJsonValue(jsonObject, "partnerid");
            req.prepayId = JsonUtils.getJsonValue(jsonObject, "prepayid");
            req.packageValue = JsonUtils.getJsonValue(jsonObject, "package");
            req.nonceStr = JsonUtils.getJsonValue(jsonObject, "noncestr");
            req.timeStamp = JsonUtils.getJsonValue(jsonObject, "timestamp");
            req.sign = JsonUtils.getJsonValue(jsonObject, "sign");
            IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
            // Registration uses the same app id the API object was created with.
            api.registerApp(req.appId);
            // A true result means only that the request was handed to the WeChat app, not that the
            // payment went through.
            boolean sent = api.sendReq(req);
            LogUtils.tag("main").i("WXpay sendReq:" + sent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
