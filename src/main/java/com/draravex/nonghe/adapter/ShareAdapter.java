/*
 * Shows a row of share targets, each an icon and label taken from a ShareBean, in a RecyclerView.
 * Every item is sized to a quarter of the screen width, so four fit across. Taps are forwarded
 * with their position to a listener when one has been set.
 */
package com.draravex.nonghe.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.bean.ShareBean;

import java.util.List;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {

    private LayoutInflater mInflater;
    private List<ShareBean> mDatas;
    /**
     * Screen width in pixels, read once when the adapter is built.
     */
    private final int mWidth;
    private Context context;

    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public ShareAdapter(Context context, List<ShareBean> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        WindowManager windowManager = ((Activity) context).getWindowManager();
        mWidth = windowManager.getDefaultDisplay().getWidth();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passes the parent for layout params but false for attach, since RecyclerView adds the
        // view itself.
        View view = mInflater.inflate(R.layout.view_share_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        // Views are found once per holder, so binding does no lookups.
        viewHolder.mImg = (ImageView) view.findViewById(R.id.mImg);
        viewHolder.mTxt = (TextView) view.findViewById(R.id.mTxt);
        viewHolder.layout = (LinearLayout) view.findViewById(R.id.layout);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        ShareBean shareBean = mDatas.get(position);
        holder.mImg.setImageResource(shareBean.getId());
        holder.mTxt.setText(shareBean.getText());

        ViewGroup.LayoutParams lp = holder.layout.getLayoutParams();
        // Integer quarter of the width, for example 1080 px gives 270 px per item.
        lp.width = mWidth / 4;
        holder.layout.setLayoutParams(lp);

        // 如果设置了回调，则设置点击事件
        if (mOnItemClickLitener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured at bind time.
                    mOnItemClickLitener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView mImg;
        TextView mTxt;
        LinearLayout layout;

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickLitener {
        void onItemClick(View view, int position);
    }
}
