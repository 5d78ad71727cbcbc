/*
 * Holds a send receipt as two strings, the msgId it confirms and the server timestamp, and passes
 * it between components as a Parcelable. The Parcel constructor reads msgId and then timestamp,
 * the same order writeToParcel writes them. Either field may be null, because Parcel's readString
 * and writeString accept null.
 */
package com.talvidex.nonghe.chat.bean.im;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 发送回执（msgType 4）：msgId 与服务器时间
 */
public class Msg_Review implements Parcelable {
    private String msgId;
    private String timestamp;

    public Msg_Review() {
    }

    protected Msg_Review(Parcel in) {
        msgId = in.readString();
        timestamp = in.readString();
    }

    public static final Creator<Msg_Review> CREATOR = new Creator<Msg_Review>() {
        @Override
        public Msg_Review createFromParcel(Parcel in) {
            return new Msg_Review(in);
        }

        @Override
        public Msg_Review[] newArray(int size) {
            return new Msg_Review[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(msgId);
        dest.writeString(timestamp);
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
