/*
 * Pages through the image URLs of the "Preview" extra, building one ImageView per page and filling
 * it through Picasso. It opens at the page whose URL matches current. The pager creates and drops
 * pages on demand, and each page's view is also the key that the adapter returns for it. Tapping
 * any image closes the screen.
 */
package com.draravex.nonghe.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.bean.PreviewBean;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 图片预览: 网页传入的urls逐页显示,从current开始,点击图片关闭
 */
public class PreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // The extra and its URL list are used without a null check, so every caller has to send
        // both.
        PreviewBean previewBean = getIntent().getParcelableExtra("Preview");
        final List<String> urls = previewBean.getUrls();
        ViewPager viewPager = (ViewPager) findViewById(R.id.preview_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so an identity check is
                // enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(PreviewActivity.this);
                // The view has to be added to the container here, because the pager does not add
                // it.
                container.addView(imageView);
                Picasso.with(PreviewActivity.this).load(urls.get(position)).into(imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on any page closes the whole preview.
                        finish();
                    }
                });
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The page's view is dropped, and a new one is built if the user pages back.
                container.removeView((View) object);
            }
        });
        // indexOf gives -1 when current is not in the list, which max turns into the first page;
        // if current equals urls[2], the pager opens on page 2.
        viewPager.setCurrentItem(Math.max(0, urls.indexOf(previewBean.getCurrent())));
    }
}
