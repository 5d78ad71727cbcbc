/*
 * Stores one chat message as a row of the ORMLite table ChatTranscripts and carries it between
 * components as a Parcelable. The database assigns id on insert, so a bean from the ten-argument
 * constructor has id 0 until it is saved. The message data is kept as strings, next to the flags
 * seen and listened and the int status. The Parcel constructor must read the fields in the same
 * order, and with the same types, as writeToParcel writes them.
 */
package com.talvidex.nonghe.chat.bean.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 聊天记录
 */
@DatabaseTable(tableName = "ChatTranscripts")
public class Message_bean implements Parcelable {
    /**
     * generatedId lets the database pick the key, so neither constructor sets it.
     */
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField
    private String version;
    @DatabaseField
    private String msgId;
    @DatabaseField
    private String msgType;
    @DatabaseField
    private String direction;
    @DatabaseField
    private String topic;
    @DatabaseField
    private String payload;
    @DatabaseField
    private boolean seen;
    @DatabaseField
    private boolean listened;
    @DatabaseField
    private String createdTime;
    @DatabaseField
    private int status;

    public Message_bean() {
    }

    public Message_bean(String version, String msgId, String msgType, String direction, String topic, String payload,
                        boolean seen, boolean listened, String createdTime, int status) {
        this.version = version;
        this.msgId = msgId;
        this.msgType = msgType;
        this.direction = direction;
        this.topic = topic;
        this.payload = payload;
        this.seen = seen;
        this.listened = listened;
        this.createdTime = createdTime;
        this.status = status;
    }

    /**
     * Reads id first, then the strings, then the two flags as bytes compared with != 0, then
     * status. A seen of true is written as byte 1 and read back as true, and any nonzero byte
     * counts as true.
     */
    protected Message_bean(Parcel in) {
        id = in.readInt();
        version = in.readString();
        msgId = in.readString();
        msgType = in.readString();
        direction = in.readString();
        topic = in.readString();
        payload = in.readString();
        seen = in.readByte() != 0;
        listened = in.readByte() != 0;
        createdTime = in.readString();
        status = in.readInt();
    }

    public static final Creator<Message_bean> CREATOR = new Creator<Message_bean>() {
        @Override
        public Message_bean createFromParcel(Parcel in) {
            return new Message_bean(in);
        }

        @Override
        public Message_bean[] newArray(int size) {
            return new Message_bean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written as well, so a saved message keeps its row key after crossing a Parcel and
        // can still be updated.
        dest.writeInt(id);
        dest.writeString(version);
        dest.writeString(msgId);
        dest.writeString(msgType);
        dest.writeString(direction);
        dest.writeString(topic);
        dest.writeString(payload);
        dest.writeByte((byte) (seen ? 1 : 0));
        dest.writeByte((byte) (listened ? 1 : 0));
        dest.writeString(createdTime);
        dest.writeInt(status);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getDirection() {
        return direction;
    }

    public String getTopic() {
        return topic;
    }

    public String getPayload() {
        return payload;
    }

    public boolean isListened() {
        return listened;
    }

    /**
     * Only listened, createdTime and status have setters; the other columns stay as they were when
     * the bean was built.
     */
    public void setListened(boolean listened) {
        this.listened = listened;
    }

    public String getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
