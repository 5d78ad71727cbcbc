/*
 * Represents one conversation entry by pairing a message bean with an int read flag, both exposed
 * through plain getters and setters.
 */
package com.talvidex.nonghe.chat.bean.db;

/**
 * 会话
 */

public class Conversation_bean {

    private Message_bean message_bean;//信息内容

    private int seen;//阅读标志

    /**
     * Leaves message_bean null and seen at 0 until the setters run.
     */
    public Conversation_bean() {
    }

    public Conversation_bean(Message_bean message_bean, int seen) {
        this.message_bean = message_bean;
        this.seen = seen;
    }

    public Message_bean getMessage_bean() {
        return message_bean;
    }

    public void setMessage_bean(Message_bean message_bean) {
        this.message_bean = message_bean;
    }

    public int getSeen() {
        return seen;
    }

    public void setSeen(int seen) {
        this.seen = seen;
    }
}
