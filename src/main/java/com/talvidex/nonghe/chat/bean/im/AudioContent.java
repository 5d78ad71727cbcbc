/*
 * Describes a voice message: playTime is the clip length in seconds and url is the relative
 * address on the voice server. A no-argument constructor and setters let it be built from JSON as
 * well as directly.
 */
package com.talvidex.nonghe.chat.bean.im;

/**
 * 语音消息内容：时长（秒）与语音服务器上的相对地址
 */
public class AudioContent {
    private int playTime;
    private String url;

    public AudioContent() {
    }

    public AudioContent(int playTime, String url) {
        this.playTime = playTime;
        this.url = url;
    }

    public int getPlayTime() {
        return playTime;
    }

    public void setPlayTime(int playTime) {
        this.playTime = playTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
