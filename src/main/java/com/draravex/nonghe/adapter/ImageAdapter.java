/*
 * Drives an image picker grid in which tapping an image toggles it in or out of a selection capped
 * at limit. The selection is a single list that is darkened and ticked on screen, handed to the
 * application object on every bind, and passed to the preview popup. As the selection goes from
 * empty to non-empty and back, the confirm and preview buttons change their look. When the preview
 * popup closes, the selection is rebuilt from the application's list without nulls, and the grid
 * is redrawn to match.
 */
package com.draravex.nonghe.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.draravex.nonghe.R;
import com.draravex.nonghe.app.MyApplication;
import com.draravex.nonghe.util.ViewHolder;
import com.draravex.nonghe.widget.PicPreviewPopupWindow;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImageAdapter extends CommonAdapter<String> {

    /**
     * Maximum number of selected images; once the selection holds this many, taps on unselected
     * images are ignored.
     */
    private int limit;
    private Activity activity;
    private Button ensure;
    private Button preview;
    /**
     * Selected items in tap order; contains and remove compare items by equals, so equal paths
     * count as one image.
     */
    private List<String> mSelectedImage = new LinkedList<>();
    private MyApplication application;
    private PicPreviewPopupWindow picPreviewPopupWindow ;

    /**
     * The activity's application must be a MyApplication, or the cast below throws
     * ClassCastException.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ImageAdapter(Context context, List<String> mDatas, int itemLayoutId, int limit, Activity activity, Button ensure, Button preview) {
        super(context, mDatas, itemLayoutId);
        this.limit = limit;
        this.activity = activity;
        this.ensure = ensure;
        this.preview = preview;
        this.application = (MyApplication) activity.getApplication();
        // The listener field is initialised after super() returns and before this body runs, so it
        // is already non-null here.
        preview.setOnClickListener(picPreviewOnClickListener);
    }

    /**
     * Rows are recycled, so every bind first resets the placeholder, the tick and the filter, then
     * reapplies the state for this item.
     */
    @Override
    public void convert(ViewHolder helper, final String item, int position) {
        //设置no_pic
        helper.setImageResource(R.id.id_item_image, R.drawable.pictures_no);
        //设置no_selected
        helper.setImageResource(R.id.id_item_select, R.drawable.pictures_unselected);
        //设置图片
        helper.setImageByUrl(R.id.id_item_image, item);
		/*
         * 已经选择过的图片，显示出选择过的效果
		 */
        final ImageView mImageView = helper.getView(R.id.id_item_image);
        final ImageView mSelect = helper.getView(R.id.id_item_select);

        mImageView.setColorFilter(null);
        //设置ImageView的点击事件
        mImageView.setOnClickListener(new View.OnClickListener() {
            //选择，则将图片变暗，反之则反之
            @Override
            public void onClick(View v) {
                // 已经选择过该图片
                if (mSelectedImage.contains(item)) {
                    // When the last image is removed, both buttons return to their no-selection
                    // look.
                    mSelectedImage.remove(item);
                    if (mSelectedImage.size() <= 0) {
                        ensure.setBackgroundResource(R.drawable.gallery_ensure_blank);
                        ensure.setTextColor(activity.getResources().getColor(R.color.gallery_ensure_no));
                        preview.setTextColor(activity.getResources().getColor(R.color.gallery_ensure_no));
                    }
                    mSelect.setImageResource(R.drawable.pictures_unselected);
                    mImageView.setColorFilter(null);
                } else if(mSelectedImage.size()<limit){
                    // 未选择该图片
                    ensure.setBackgroundResource(R.drawable.gallery_ensure_pitchon);
                    ensure.setTextColor(activity.getResources().getColor(R.color.white));
                    preview.setTextColor(activity.getResources().getColor(R.color.nonghe_red));
                    // Adds only while below the limit; with limit 9 and nine images chosen, a
                    // tenth tap does nothing.
                    mSelectedImage.add(item);
                    mSelect.setImageResource(R.drawable.pictures_selected);
                    // A translucent black filter darkens the image to show it is chosen.
                    mImageView.setColorFilter(Color.parseColor("#77000000"));
                }
            }
        });

        // Stores a reference, not a copy, so the application sees later taps without another call.
        application.setSelectPicURL(mSelectedImage);
        // Restores the tick and darkening for an already chosen item when its row is rebound.
        if (mSelectedImage.contains(item)) {
            mSelect.setImageResource(R.drawable.pictures_selected);
            mImageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            mSelect.setImageResource(R.drawable.pictures_unselected);
            mImageView.setColorFilter(null);
        }
    }

    View.OnClickListener picPreviewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With nothing selected there is nothing to preview, so only a toast is shown.
            if (mSelectedImage.size() <= 0) {
                Toast.makeText(activity, R.string.no_select_picture, Toast.LENGTH_LONG).show();
            } else {
                picPreviewPopupWindow = new PicPreviewPopupWindow(activity, activity, mSelectedImage);
                picPreviewPopupWindow.showAtLocation((View) activity.findViewById(R.id.gallery_layout),
                        Gravity.BOTTOM, 0, 0);

                picPreviewPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                    @Override
                    public void onDismiss() {
                        // The copy is taken before clear() because the application may hold this
                        // very list, as convert stores it, and clearing first would empty the
                        // source.
                        List<String> testSelectPicURL = new ArrayList<>();
                        testSelectPicURL.addAll(application.getSelectPicURL());
                        mSelectedImage.clear();
                        for(int i=0;i<testSelectPicURL.size();i++){
                            // Null entries are dropped while the selection is refilled.
                            if(testSelectPicURL.get(i)!=null){
                                mSelectedImage.add(testSelectPicURL.get(i));
                            }
                        }
                        // Redraws every row so the ticks and filters match the rebuilt selection.
                        notifyDataSetChanged();
                        picPreviewPopupWindow = null;
                    }
                });
            }

        }
    };

    /**
     * 户选择的图片
     *
     * @return
     */
    public List<String> getImageSelected() {
        // Returns the live list, so changes made by the caller also change the adapter's
        // selection.
        return mSelectedImage;
    }
}
