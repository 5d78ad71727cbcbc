/*
 * Builds and parses the JSON strings exchanged with a web page hosted by the app. Each bridge
 * reply is built by getWebViewCallbackJson, which wraps an action name, a status, the caller's
 * execution value and a payload into one object. The payment, location and app-config helpers feed
 * that builder. The notify helpers build {"name":..., "data":...} event objects, and the push,
 * network and message events pass through JsonNoFormatting before they are returned. URL checks
 * compare addresses against the web view prefixes held in HttpUtil.
 */
package com.draravex.nonghe.util;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JsonObject转换
 */
public class JsonUtils {
    /**
     * Action names written into the "action" field of a callback, so the page can match a reply to
     * the call it made.
     */
    public final static String ACTION_GETSTORAGEITEM = "getStorageItem";
    public final static String ACTION_SETSTORAGEITEM = "setStorageItem";
    public final static String ACTION_REMOVESTORAGEITEM = "removeStorageItem";
    public final static String ACTION_CHATINFO = "chatInfo";
    public final static String ACTION_CHAT = "chat";
    public final static String ACTION_CHATHISTORY = "chatHistory";
    public final static String ACTION_CHOOSEIMAGE = "chooseImage";
    public final static String ACTION_UPLOADIMAGE = "uploadImage";
    public final static String ACTION_PREVIEW = "preview";
    public final static String ACTION_APPCONFIG = "appConfig";
    public final static String ACTION_SHARE = "share";
    public final static String ACTION_GETDEVICEID = "getDeviceId";
    public final static String ACTION_TEL = "tel";
    public final static String ACTION_CHECKUPDATE = "checkUpdate";
    public final static String ACTION_QUIT = "quit";
    public final static String ACTION_VERSION = "version";
    public final static String ACTION_CLEARSSOTOKEN = "clearSSOToken";
    public final static String ACTION_SETSSOTOKEN = "setSSOToken";
    public final static String ACTION_GETSSOTOKEN = "getSSOToken";
    public final static String ACTION_BINDWECHAT = "bindWechat";
    public final static String ACTION_WECHATPAYMENT = "wechatPayment";
    public final static String ACTION_ALIPAYMENT = "aliPayment";
    public final static String ACTION_GETLOCATION = "getLocation";
    public final static String ACTION_SCAN = "scan";

    /**
     * Values for the "status" field of a callback.
     */
    public final static String CALLBACK_STATUS_PROGRESS = "progress";
    public final static String CALLBACK_STATUS_SUCCESS = "success";
    public final static String CALLBACK_STATUS_CANCEL = "cancel";
    public final static String CALLBACK_STATUS_FAIL = "fail";

    /**
     * Keeps only the text from the first "{" through the last "}", then turns each escaped quote
     * \" back into a plain quote, so a quoted and escaped JSON body becomes parseable JSON.
     */
    public static String JsonFormatting(String offlineConfig) {
        return offlineConfig.substring(offlineConfig.indexOf("{"),
                offlineConfig.lastIndexOf("}") + 1).replaceAll("\\\\\"", "\"");
    }
    /**
     * json中转义的换行符 "\n" 进行特殊处理
     */
    public static String JsonNoFormatting(String data) {
        // The regex matches a literal backslash followed by n, and the replacement writes two
        // backslashes then n. So the two characters \n become the three characters \\n, which
        // keeps the escape intact through one more round of unescaping.
        return data.replaceAll("\\\\n", "\\\\\\\\n");
    }

    /**
     * A null object counts as empty, the same as an object with no keys.
     */
    public static boolean jsonIsEmpty(JSONObject data) {
        return data == null || data.length() == 0;
    }

    /**
     * 获取Url文件名
     */
    public static String urlGetName(String uri) {
        // Returns everything after the last '/'. With no '/', lastIndexOf gives -1 and the whole
        // string is returned.
        return uri.substring(uri.lastIndexOf('/') + 1, uri.length());
    }

    /**
     * Returns null when the key is absent or holds JSON null. Otherwise it returns getString's
     * value, and on a JSONException it prints the stack trace and returns null.
     */
    public static String getJsonValue(JSONObject data, String key) {
        String resultStr = null;
        try {
            if (!data.isNull(key)) {
                resultStr = data.getString(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Parses the text and then defers to the JSONObject overload. Null input, text that won't
     * parse, a missing key or a JSON null value all give null.
     */
    public static String getJsonValue(String json, String key) {
        String resultStr = null;
        try {
            if (json != null) {
                JSONObject data = new JSONObject(json);
                if (!data.isNull(key)) {
                    resultStr = getJsonValue(data, key);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * Returns null for a missing key or a JSON null value, and also, after printing the stack
     * trace, when the value can't be read as an object.
     */
    public static JSONObject getJSONObject(JSONObject data, String key) {
        JSONObject resultjObj = null;
        try {
            if (!data.isNull(key)) {
                resultjObj = data.getJSONObject(key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultjObj;
    }

    /**
     * The result text must parse as a JSON object. If it doesn't, the exception is printed and
     * null is returned, not a callback.
     */
    public static String getWebViewCallbackJson(String action, String status, String execution, String result) {
        String callbackJson = null;
        try {
            JSONObject resultJsonObj = new JSONObject(result);
            callbackJson = getWebViewCallbackJson(action, status, execution, resultJsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return callbackJson;
    }

    /**
     * Sends an empty object as the payload, so the page gets "result":{"res":{}}.
     */
    public static String getWebViewCallbackJson(String action, String status, String execution) {
        return getWebViewCallbackJson(action, status, execution, new JSONObject());
    }

    /**
     * Output shape: {"action":a,"status":s,"execution":e,"result":{"res":payload}}. The payload
     * always sits one level down, under "res".
     */
    public static String getWebViewCallbackJson(String action, String status, String execution, JSONObject result) {
        String callbackJson = null;
        JSONObject jsonObject = new JSONObject();
        JSONObject resJsonobj = new JSONObject();
        try {
            jsonObject.put("action", action);
            jsonObject.put("status", status);
            jsonObject.put("execution", execution);
            resJsonobj.put("res", result);
            jsonObject.put("result", resJsonobj);
            callbackJson = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return callbackJson;
    }

    /**
     * Uses 2 as the size argument passed to ImageUtils.imageUrlToBaseCode.
     */
    public static JSONObject getChooseImageResult(List<String> imageList) {
        return getChooseImageResult(imageList, 2);
    }

    /**
     * For each path, in list order, it adds {"id":path,"url":encoded} to the "localIds" array. An
     * empty list gives "localIds":[].
     */
    public static JSONObject getChooseImageResult(List<String> imageList, int size) {
        JSONObject resJsonobj = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i=0; i < imageList.size(); i++) {
                String imageurl = imageList.get(i);
                String encodedImage = ImageUtils.imageUrlToBaseCode(imageurl, size);
                JSONObject imageJson = new JSONObject();
                imageJson.put("id", imageurl);
                imageJson.put("url", encodedImage);
                jsonArray.put(imageJson);
            }
            resJsonobj.put("localIds", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resJsonobj;
    }
    /**
     * Maps result code "0" to success, "-1" to fail and "-2" to cancel. Any other code matches no
     * case and returns null.
     */
    public static String getWXPaymentResult(String code, String execution) {
        String callBack = null;
        switch (code) {
            case "0":// 支付成功
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_WECHATPAYMENT, JsonUtils.CALLBACK_STATUS_SUCCESS, execution);
                break;
            case "-1":// 支付错误
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_WECHATPAYMENT, JsonUtils.CALLBACK_STATUS_FAIL, execution);
                break;
            case "-2":// 取消支付
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_WECHATPAYMENT, JsonUtils.CALLBACK_STATUS_CANCEL, execution);
                break;
            default:
                break;
        }
        return callBack;
    }
    /**
     * Unlike the WeChat mapping, this one always returns a callback. "9000" is success, "6001" is
     * cancel, and every other code, "4000" for example, falls to fail.
     */
    public static String getAliPaymentResult(String code, String execution) {
        String callBack;
        switch (code){
            case "9000":
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_ALIPAYMENT, JsonUtils.CALLBACK_STATUS_SUCCESS, execution);
                break;
            case "6001":
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_ALIPAYMENT, JsonUtils.CALLBACK_STATUS_CANCEL, execution);
                break;
            default:
                callBack = JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_ALIPAYMENT, JsonUtils.CALLBACK_STATUS_FAIL, execution);
                break;
        }
        return callBack;
    }

    /**
     * Always reports success. The page receives {"latitude":...,"longitude":...,"accuracy":...}
     * under result.res.
     */
    public static String getLocationResult(double latitude, double longitude, double accuracy, String execution) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("accuracy", accuracy);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonUtils.getWebViewCallbackJson(JsonUtils.ACTION_GETLOCATION, JsonUtils.CALLBACK_STATUS_SUCCESS, execution, jsonObject);
    }

    public static boolean isURL(String url) {
        if (url.indexOf("http") == 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when the scanned text begins with the current web view URL. Null gives false.
     */
    public static boolean isURLConform(String scan) {
        boolean conform = false;
        if (scan != null) {
            if (scan.indexOf(HttpUtil.webViewUrl) == 0) {
                conform = true;

            }
        }

        return conform;

    }

    /**
     * True when the url begins with one of the three environment prefixes, other than the one
     * webViewUrl currently equals. For example, if webViewUrl equals webviewUrl_test, a url
     * starting with webviewUrl_pro gives true and one starting with webviewUrl_test gives false.
     */
    public static boolean isOtherUrl(String url) {
        boolean otherPro = false, otherStage = false, otherTest = false;
        if (url.indexOf(HttpUtil.webviewUrl_pro) == 0
                && !HttpUtil.webViewUrl.equals(HttpUtil.webviewUrl_pro)) {
            otherPro = true;
        }
        if (url.indexOf(HttpUtil.webviewUrl_stage) == 0
                && !HttpUtil.webViewUrl.equals(HttpUtil.webviewUrl_stage)) {
            otherStage = true;
        }
        if (url.indexOf(HttpUtil.webviewUrl_test) == 0
                && !HttpUtil.webViewUrl.equals(HttpUtil.webviewUrl_test)) {
            otherTest = true;
        }
        return otherPro || otherStage || otherTest;
    }

    /**
     * 推送消息
     */
    public static String getMsgNotifyCall(String JsonObj) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "push");
            jsonObject.put("data", new JSONObject(JsonObj));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonNoFormatting(jsonObject.toString());
    }

    /**
     * Event shape: {"name":"netWorkConnect","data":{"status":state,"type":type}}.
     */
    public static String getNetWorkNotifyCall(boolean state, String type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "netWorkConnect");
            JSONObject data = new JSONObject();
            data.put("status", state);
            data.put("type", type);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonNoFormatting(jsonObject.toString());
    }

    /**
     * Event shape: {"name":"message","data":{"contentType":type,"unread":unread}}.
     */
    public static String getIMMsgNotifyCall(String type, int unread) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "message");
            JSONObject data = new JSONObject();
            data.put("contentType", type);
            data.put("unread", unread);
            jsonObject.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return JsonNoFormatting(jsonObject.toString());
    }

    /**
     * 异常消息
     */
    public static String getMsgErrorCall(String cla, String met, String des, String div){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", "error");
            JSONObject inputObj = new JSONObject();
            inputObj.put("class", cla);
            inputObj.put("method", met);
            inputObj.put("des", des);
            inputObj.put("div", div);
            jsonObject.putOpt("input", inputObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * 返回判断
     */
    public static String getBackCall(String name) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * All four values are carried as strings and returned as a successful appConfig callback.
     */
    public static String getAppConfig(String version, String androidSDKVersion, String statusBarHeight, String platform, String execution) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("version", version);
            jsonObject.put("androidSDKVersion", androidSDKVersion);
            jsonObject.put("statusBarHeight", statusBarHeight);
            jsonObject.put("platform", platform);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return getWebViewCallbackJson(ACTION_APPCONFIG, CALLBACK_STATUS_SUCCESS, execution, jsonObject);
    }
}
