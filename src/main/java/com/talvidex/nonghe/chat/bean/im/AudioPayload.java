/*
 * Builds and reads the JSON envelope of a voice message. getAudioPayloadMsg writes version, from,
 * to, contentType set to the voice type, the AudioContent under content, and msgId.
 * getAudioPayload parses such a string with fastjson but keeps only from and content, the two
 * properties this class declares.
 */
package com.talvidex.nonghe.chat.bean.im;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvidex.nonghe.chat.bean.IMCon;

/**
 * 语音消息的 payload
 */
public class AudioPayload {
    private String from;
    private AudioContent content;

    public static String getAudioPayloadMsg(AudioContent audioContent, String to, String msgId, String from) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("version", IMCon.VERSION);
        jsonObject.put("from", from);
        jsonObject.put("to", to);
        jsonObject.put("contentType", IMCon.CONTENTTYPE_VOICE);
        // When toJSONString runs, the AudioContent becomes a nested object carrying its playTime
        // and url.
        jsonObject.put("content", audioContent);
        jsonObject.put("msgId", msgId);
        return jsonObject.toJSONString();
    }

    public static AudioPayload getAudioPayload(String json) {
        return JSON.parseObject(json, AudioPayload.class);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public AudioContent getContent() {
        return content;
    }

    public void setContent(AudioContent content) {
        this.content = content;
    }
}
