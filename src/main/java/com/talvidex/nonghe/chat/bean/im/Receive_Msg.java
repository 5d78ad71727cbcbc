/*
 * Plain mutable holder for one incoming message, with getters and setters for its integer type,
 * topic, id, QoS value and TextPayload; nothing is validated, and unset fields stay 0 or null.
 */
package com.talvidex.nonghe.chat.bean.im;

public class Receive_Msg {
    private int msgType;
    private String topic;
    private String msgId;
    private int QoS;
    private TextPayload payload;

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public int getMsgType() {
        return msgType;
    }

    public String getTopic() {
        return topic;
    }

    public String getMsgId() {
        return msgId;
    }

    public int getQoS() {
        return QoS;
    }

    /**
     * The parameter differs from the field only in case, so the field is assigned without this.
     */
    public void setQoS(int qoS) {
        QoS = qoS;
    }

    public TextPayload getPayload() {
        return payload;
    }

    public void setPayload(TextPayload payload) {
        this.payload = payload;
    }
}
