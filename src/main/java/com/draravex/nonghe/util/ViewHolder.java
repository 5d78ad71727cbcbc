/*
 * Inflates an item layout once and stores itself as the root view's tag, so an adapter can get the
 * holder back from a recycled view. getView keeps each looked-up child in a SparseArray by id, so
 * findViewById runs once per id as long as it finds the view.
 */
package com.draravex.nonghe.util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One inflated item of a CommonAdapter, kept as the item view's tag, with its looked-up views.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<View>();
    private final View mConvertView;

    public ViewHolder(Context context, ViewGroup parent, int layoutId) {
        mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        mConvertView.setTag(this);
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        // The cast is unchecked, so the caller's expected type must match the view that has this
        // id.
        return (T) view;
    }

    public void setImageResource(int viewId, int drawableId) {
        ImageView view = getView(viewId);
        view.setImageResource(drawableId);
    }

    public void setImageByUrl(int viewId, String url) {
        ImageView view = getView(viewId);
        // ImageLoader tags the view with the url, so a late load for an earlier item is not shown
        // on this reused row.
        ImageLoader.getInstance().loadImage(url, view);
    }
}
