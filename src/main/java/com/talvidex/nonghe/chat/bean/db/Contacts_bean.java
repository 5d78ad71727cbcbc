/*
 * Holds one row of the ORMLite table Contacts, keyed by user id, and lets it travel in Intents as
 * a Parcelable. The Parcel constructor reads the five strings in exactly the order writeToParcel
 * writes them. A new field therefore has to be added to both at the same position.
 */
package com.talvidex.nonghe.chat.bean.db;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 联系人，id 为用户 id
 */
@DatabaseTable(tableName = "Contacts")
public class Contacts_bean implements Parcelable {
    /**
     * id = true makes user_id the primary key, stored in the column named id, so a second contact
     * with the same user id maps to the same row instead of a new one.
     */
    @DatabaseField(id = true, columnName = "id")
    private String user_id;
    @DatabaseField
    private String realname;
    @DatabaseField
    private String nickname;
    @DatabaseField
    private String headImg;
    @DatabaseField
    private String time;

    /**
     * ORMLite builds objects through this no-argument constructor when it reads rows.
     */
    public Contacts_bean() {
    }

    public Contacts_bean(String user_id, String realname, String nickname, String headImg, String time) {
        this.user_id = user_id;
        this.realname = realname;
        this.nickname = nickname;
        this.headImg = headImg;
        this.time = time;
    }

    protected Contacts_bean(Parcel in) {
        user_id = in.readString();
        realname = in.readString();
        nickname = in.readString();
        headImg = in.readString();
        time = in.readString();
    }

    /**
     * Android rebuilds instances from a Parcel through this creator, which hands the Parcel to the
     * protected constructor.
     */
    public static final Creator<Contacts_bean> CREATOR = new Creator<Contacts_bean>() {
        @Override
        public Contacts_bean createFromParcel(Parcel in) {
            return new Contacts_bean(in);
        }

        @Override
        public Contacts_bean[] newArray(int size) {
            return new Contacts_bean[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(user_id);
        dest.writeString(realname);
        dest.writeString(nickname);
        dest.writeString(headImg);
        dest.writeString(time);
    }

    public String getUser_id() {
        return user_id;
    }

    public String getRealname() {
        return realname;
    }

    public String getNickname() {
        return nickname;
    }

    public String getHeadImg() {
        return headImg;
    }
}
