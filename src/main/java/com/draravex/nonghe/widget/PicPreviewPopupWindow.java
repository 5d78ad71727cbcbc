/*
 * Shows a list of image URLs as a swipeable preview the height of the visible window, in which
 * every image starts selected and each can be toggled off or on. initView copies the URLs into a
 * parallel selection list, builds the ViewPager with MyPagerAdapter, and wires
 * onPageChangeListener and onClickListener. Each page selection rebinds the tick icon's handler to
 * that page's index. Toggles write the selection list into MyApplication. The ensure button
 * compacts that list to the chosen URLs, sets RESULT_OK and finishes the host activity, while back
 * only dismisses.
 */
package com.draravex.nonghe.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.MainActivity;
import com.draravex.nonghe.app.MyApplication;
import com.draravex.nonghe.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览页面
 */
public class PicPreviewPopupWindow extends PopupWindow
{   
	private View imagePrviewView;
	private ViewPager picpreviewViewPager;
	private RelativeLayout picpreviewMenu;
	private Button picpreviewensure;					//确定
	private ImageView imageisSelect;					//是否为选中
	private TextView imageNum;							//图片序号
	/**
	 * Count of non-null entries in imageselectsURLList. It decides whether the ensure button looks
	 * active and whether it accepts a tap, and it starts at the full list size because everything
	 * begins selected.
	 */
	private int isSelect = 0;							//被选中的数量
	private Animation picpreviewmenu_in,picpreviewmenu_out;
	/**
	 * Tracks whether picpreviewMenu is showing, so a tap on an image knows whether to fade it out
	 * or in.
	 */
	private boolean isMenuAppear = true;
	private List<String> imageUrlList;					//显示的图片列表
	/**
	 * Kept the same length as imageUrlList: index i holds the URL when image i is selected and
	 * null when it is not. This lets the pager position index both lists directly.
	 */
	private List<String> imageselectsURLList = new ArrayList<String>();	//被选中的URL列表
	private Context context;
	private Activity activity;
	private MyApplication application;
	
    public PicPreviewPopupWindow(Context context, Activity activity, List<String> imageUrlList)
    {
        super(context);
        this.context = context;
        this.imageUrlList = imageUrlList;
        this.activity = activity;
        initView();
    }
    @SuppressWarnings("deprecation")
	private void initView()
    {
    	// Everything starts selected, so the selection list is a full copy and the count equals
    	// the size. For example, three URLs give [a, b, c] with isSelect 3.
    	imageselectsURLList.addAll(imageUrlList);
    	isSelect = imageUrlList.size();
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
        imagePrviewView = inflater.inflate(R.layout.dialog_picpreview, null);
        application = (MyApplication) activity.getApplication();
        picpreviewViewPager = (ViewPager)imagePrviewView.findViewById(R.id.dialog_picpreview_ViewPager);
        picpreviewMenu = (RelativeLayout)imagePrviewView.findViewById(R.id.dialog_picpreview_RL);
        picpreviewensure = (Button)imagePrviewView.findViewById(R.id.gallery_ensure_button);
        LinearLayout picpreview_back = (LinearLayout)imagePrviewView.findViewById(R.id.dialog_picpreview_back);
        imageisSelect = (ImageView)imagePrviewView.findViewById(R.id.dialog_picpreview_image);
        imageNum = (TextView)imagePrviewView.findViewById(R.id.dialog_picpreview_text);
        Rect frame = new Rect(); 
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame); 
        // Height of the visible window area, which leaves out the status bar; the popup is sized
        // to it so it fills the screen below the bar.
        int mScreenHeight = frame.height();
        // 设置弹出窗体的View 
        this.setContentView(imagePrviewView);
        // 设置弹出窗体的宽 
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // 设置弹出窗体的高 
        this.setHeight(mScreenHeight);
        // 设置弹出窗体可点击 
        this.setFocusable(true);
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.Animation_AppCompat_Dialog);
        // 实例化一个ColorDrawable颜色为透明 
        ColorDrawable dw = new ColorDrawable(Color.argb(0,0,0,0));
        // 设置弹出窗体的背景 
        this.setBackgroundDrawable(dw);
        picpreviewmenu_in = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        picpreviewmenu_out = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        MyPagerAdapter adapter = new MyPagerAdapter();
        picpreviewViewPager.setAdapter(adapter);
    	picpreviewViewPager.setOnPageChangeListener(onPageChangeListener);
    	picpreview_back.setOnClickListener(onClickListener);
    	imageNum.setText("1/"+ imageUrlList.size());
    	// The pager does not report the initial page, so page 0 is selected by hand to set its
    	// tick icon and attach its toggle handler.
    	onPageChangeListener.onPageSelected(0);
    	picpreviewensure.setOnClickListener(onClickListener);
    }
    /**
     * Creates one ImageView per page, loads the URL for that position into it, and removes it from
     * the container when the pager discards the page.
     */
    class MyPagerAdapter extends PagerAdapter{   
        @Override
        public int getCount() {
            return imageUrlList.size();}  
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;       
        }     
        @Override
        public void destroyItem(ViewGroup container, int position, Object object){     
            View view = (View)object;   
            container.removeView(view);
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {              
            //设置要显示的组件的内容并设置事件  
            ImageView imageView = new ImageView(activity);
            ViewGroup parent = (ViewGroup) imageView.getParent();
            if(parent != null){
                parent.removeAllViews();
            }
            container.addView(imageView);
            ImageLoader.getInstance().loadImage(imageUrlList.get(position),imageView);
            // Tapping any image shows or hides the menu bar with the fade animations.
            imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isMenuAppear){
						picpreviewMenu.startAnimation(picpreviewmenu_out);  
						picpreviewMenu.setVisibility(View.GONE);
						isMenuAppear = false;
					}else{
						picpreviewMenu.startAnimation(picpreviewmenu_in);    
						picpreviewMenu.setVisibility(View.VISIBLE);
						isMenuAppear = true;
					}
				}
            });  
            return imageView;
        }
    } 
    ViewPager.OnPageChangeListener  onPageChangeListener = new ViewPager.OnPageChangeListener() {    //页面切换监听
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(final int position) {
			imageNum.setText(position+1 +"/"+ imageUrlList.size());
			if(imageselectsURLList.get(position) != null){			//等于空为未选中状态，否则为选中状态
				imageisSelect.setImageResource(R.drawable.picture_selected);
			}else{
				imageisSelect.setImageResource(R.drawable.picture_unselected);
			}
			imageisSelect.setOnClickListener(new View.OnClickListener() {		//选择与取消选中功能
				public void onClick(View v) {
					if(imageselectsURLList.get(position) != null){
						imageisSelect.setImageResource(R.drawable.picture_unselected);
						// Null marks the slot unselected without shifting later indices. The list
						// is pushed to the application after each change, so it holds the current
						// selection.
						imageselectsURLList.set(position, null);
						application.setSelectPicURL(imageselectsURLList);
						isSelect--;
						// When the last selection is removed, the ensure button switches to its
						// inactive look, and the ensure handler refuses while the count is zero or
						// below.
						if(isSelect <= 0){
							picpreviewensure.setBackgroundResource(R.drawable.gallery_ensure_blank);
							picpreviewensure.setTextColor(activity.getResources().getColor(R.color.gallery_ensure_no));
						}
					}else{
						imageisSelect.setImageResource(R.drawable.picture_selected);
						imageselectsURLList.set(position, imageUrlList.get(position));
						application.setSelectPicURL(imageselectsURLList);
						isSelect++;
						picpreviewensure.setBackgroundResource(R.drawable.gallery_ensure_pitchon);
						picpreviewensure.setTextColor(activity.getResources().getColor(R.color.white));
					}
				}
			});
		}
	};
	View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.gallery_ensure_button:		//确定按钮
				if(isSelect <= 0){
					Toast.makeText(activity, R.string.no_select_picture,Toast.LENGTH_SHORT).show();
					break;
				}else{
					// Copies the application's list before clearing the local one, then keeps only
					// non-null entries. For example, [a, null, c] becomes [a, c], which is stored
					// back into the application.
					List<String> testSelectPicURL = new ArrayList<String>();
					testSelectPicURL.addAll(application.getSelectPicURL());
					imageselectsURLList.clear();
					for(int i = 0; i < testSelectPicURL.size(); i++){
						if(testSelectPicURL.get(i) != null )
							imageselectsURLList.add(testSelectPicURL.get(i));
					}
					application.setSelectPicURL(imageselectsURLList);
					Intent intent = new Intent(activity, MainActivity.class);
					// The intent carries no data; the chosen URLs are passed on through the
					// application's selection list.
					activity.setResult(Activity.RESULT_OK, intent);
					PicPreviewPopupWindow.this.dismiss();
					activity.finish();
				}
				break;
			case R.id.dialog_picpreview_back:
				// Back closes the preview only; the host activity stays open, and toggles already
				// written to the application remain.
				PicPreviewPopupWindow.this.dismiss();
				break;
			default:
				break;
			}
		}
	};
}
