/*
 * Parcelable carrier for the preview request: the URL to show first and the full URL list.
 * PreviewActivity reads it back from the "Preview" intent extra. writeToParcel and the Parcel
 * constructor must handle the fields in the same order.
 */
package com.draravex.nonghe.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The page's preview params: the image shown first and all images to page through.
 */
public class PreviewBean implements Parcelable {
    private String current;
    private List<String> urls;

    public PreviewBean() {
    }

    /**
     * Reads current first and then the list, the same order that writeToParcel writes them; if
     * only one of the two orders changes, the fields get mixed up.
     */
    protected PreviewBean(Parcel in) {
        current = in.readString();
        // Gives null if a null list was written, so readers of getUrls can still see null.
        urls = in.createStringArrayList();
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so there are no special contents flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(current);
        dest.writeStringList(urls);
    }

    /**
     * Parcelable needs this static CREATOR to rebuild the bean on the receiving side.
     */
    public static final Creator<PreviewBean> CREATOR = new Creator<PreviewBean>() {
        @Override
        public PreviewBean createFromParcel(Parcel in) {
            return new PreviewBean(in);
        }

        @Override
        public PreviewBean[] newArray(int size) {
            return new PreviewBean[size];
        }
    };
}
