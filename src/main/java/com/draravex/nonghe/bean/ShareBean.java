package com.draravex.nonghe.bean;

/**
 * One share target: its icon (a drawable resource id) and its label.
 */
public class ShareBean {
    private int id;
    private String text;

    public ShareBean(int drawableId, String text) {
        this.id = drawableId;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
