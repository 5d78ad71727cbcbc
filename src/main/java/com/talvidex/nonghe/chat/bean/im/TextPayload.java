/*
 * Builds and reads the JSON envelope of a text message in the same shape as the voice one, except
 * that contentType is the text type and content is a plain string. getTextPayload keeps only
 * content, since this class declares no other property; the other keys in the JSON are not kept.
 */
package com.talvidex.nonghe.chat.bean.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvidex.nonghe.chat.bean.IMCon;

/**
 * 文本消息的 payload
 */
public class TextPayload {
    private String content;

    public static String getTextPayloadMsg(String content, String to, String msgId, String from) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", IMCon.VERSION);
        jsonObject.put("from", from);
        jsonObject.put("to", to);
        jsonObject.put("contentType", IMCon.CONTENTTYPE_TEXT);
        jsonObject.put("content", content);
        jsonObject.put("msgId", msgId);
        return jsonObject.toJSONString();
    }

    public static TextPayload getTextPayload(String json) {
        return JSON.parseObject(json, TextPayload.class);
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
