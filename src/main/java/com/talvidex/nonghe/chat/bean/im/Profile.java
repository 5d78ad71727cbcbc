/*
 * Pairs a contact's details, fetched over rpc, with whether that user supports IM, and carries
 * both as a Parcelable. isIMSupported is kept as text and becomes a boolean only when asked for.
 * Boolean.parseBoolean returns true only for "true" in any letter case, so null, "yes" and "1" all
 * mean false.
 */
package com.talvidex.nonghe.chat.bean.im;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvidex.nonghe.chat.bean.db.Contacts_bean;

/**
 * rpc 取回的用户资料与对方是否支持 IM
 */
public class Profile implements Parcelable {
    private String isIMSupported;
    private Contacts_bean contacts_bean;

    public Profile(String isIMSupported, Contacts_bean contacts_bean) {
        this.isIMSupported = isIMSupported;
        this.contacts_bean = contacts_bean;
    }

    protected Profile(Parcel in) {
        isIMSupported = in.readString();
        // The contact is nested as its own Parcelable, so Contacts_bean's class loader is passed
        // in to rebuild it.
        contacts_bean = in.readParcelable(Contacts_bean.class.getClassLoader());
    }

    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isIMSupported);
        dest.writeParcelable(contacts_bean, flags);
    }

    public Contacts_bean getContacts_bean() {
        return contacts_bean;
    }

    public boolean isIMSupported() {
        return Boolean.parseBoolean(isIMSupported);
    }
}
