/*
 * A popup listing the given image folders, each row showing the folder's first image, name and
 * picture count. Tapping a row passes that folder to the listener if one is set. The window is
 * built focusable, with a transparent background and outside touch on, so tapping outside it or
 * pressing back dismisses it.
 */
package com.draravex.nonghe.widget;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.adapter.CommonAdapter;
import com.draravex.nonghe.bean.ImageFolder;
import com.draravex.nonghe.util.ViewHolder;

import java.util.List;

/**
 * 相册文件夹列表弹窗
 */
public class ListImageDirPopupWindow extends PopupWindow {
    private OnImageDirSelected mImageDirSelected;

    public ListImageDirPopupWindow(int width, int height, final List<ImageFolder> datas, View convertView) {
        super(convertView, width, height, true);
        // A background drawable, even a fully transparent one, is what lets outside touches and
        // the back key dismiss the window.
        setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        setOutsideTouchable(true);
        ListView listView = (ListView) convertView.findViewById(R.id.id_list_dir);
        listView.setAdapter(new CommonAdapter<ImageFolder>(convertView.getContext(), datas, R.layout.list_dir_item) {
            @Override
            public void convert(ViewHolder helper, ImageFolder item, int position) {
                // The placeholder is set before the load because a recycled row would otherwise
                // show the previous folder's picture until the new one arrives.
                helper.setImageResource(R.id.id_dir_item_image, R.drawable.pictures_no);
                helper.setImageByUrl(R.id.id_dir_item_image, item.getFirstImagePath());
                ((TextView) helper.getView(R.id.id_dir_item_name)).setText(item.getName());
                ((TextView) helper.getView(R.id.id_dir_item_count)).setText(item.getCount() + "张");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Until a listener is set, row clicks are ignored.
                if (mImageDirSelected != null) {
                    // The click position indexes datas directly, which holds only while the list
                    // has no header rows and the adapter shows the same list.
                    mImageDirSelected.selected(datas.get(position));
                }
            }
        });
    }

    public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected) {
        this.mImageDirSelected = mImageDirSelected;
    }

    public interface OnImageDirSelected {
        void selected(ImageFolder folder);
    }
}
