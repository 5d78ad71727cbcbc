/*
 * Base list adapter that serves items straight from the caller's list. getView reuses a row view
 * by reading its ViewHolder back from the view's tag, then calls the subclass's convert to bind
 * the item.
 */
package com.draravex.nonghe.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.draravex.nonghe.util.ViewHolder;

import java.util.List;

/**
 * List adapter over mDatas that inflates itemLayoutId once per recycled view and lets the
 * subclass fill it in convert.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private final Context mContext;
    private final List<T> mDatas;
    private final int mItemLayoutId;

    public CommonAdapter(Context context, List<T> mDatas, int itemLayoutId) {
        this.mContext = context;
        // Kept by reference, so changes to the caller's list show up after notifyDataSetChanged.
        this.mDatas = mDatas;
        this.mItemLayoutId = itemLayoutId;
    }

    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public T getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view's tag must be its ViewHolder, or the cast fails.
        ViewHolder holder = convertView == null
                ? new ViewHolder(mContext, parent, mItemLayoutId) : (ViewHolder) convertView.getTag();
        convert(holder, getItem(position), position);
        return holder.getConvertView();
    }

    /**
     * Called for every row shown, new or recycled, so it has to set every field or old values from
     * the previous item stay visible.
     */
    public abstract void convert(ViewHolder helper, T item, int position);
}
