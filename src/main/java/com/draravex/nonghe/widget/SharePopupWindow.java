/*
 * Offers a bottom panel of four share targets and turns a tap into a configured UMeng ShareAction
 * for that platform. The constructor parses the params JSON, then initShareView builds the
 * horizontal list from initDatas and wires cancel, outside-tap and item-click handling. An item
 * tap dismisses the popup, checks that the matching app is installed, and calls one of the init
 * methods. Each init method reads a per-platform sub-object of the JSON and hands the built action
 * to the registered shareCallBack. The popup never launches the share itself, so
 * setOnShareCallBack must be called before a tap for anything to happen.
 */
package com.draravex.nonghe.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.draravex.nonghe.R;
import com.draravex.nonghe.adapter.ShareAdapter;
import com.draravex.nonghe.bean.ShareBean;
import com.draravex.nonghe.util.JsonUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SharePopupWindow extends PopupWindow{
	private View mMenuView;
	private Activity context;
	private TextView share_cancel;
	/**
	 * Stays null until setOnShareCallBack is called; every init method checks it and builds
	 * nothing while it is null.
	 */
	private shareCallBack shareCallBack = null;
	private JSONObject jsonObject;
	UMShareListener umShareListener;
	public SharePopupWindow(Activity context,String params,UMShareListener umShareListener) {
		super();
		try {
			this.context = context;
			this.umShareListener = umShareListener;
			// If params is not valid JSON, the exception is caught and jsonObject stays null. The
			// init methods test for null, so taps then produce no share.
			jsonObject = new JSONObject(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initShareView();
	}

	public void setOnShareCallBack(SharePopupWindow.shareCallBack shareCallBack){
		this.shareCallBack = shareCallBack;
	}


	private void initShareView() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.view_dialog_share, null);
		share_cancel = (TextView) mMenuView.findViewById(R.id.dialog_share_cancel);
		share_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				// Cancel also reports onCancel to the share listener, with null in place of a
				// platform, so the caller learns of a cancel made before any share started.
				umShareListener.onCancel(null);
			}
		});
		RecyclerView mRecyclerView = (RecyclerView) mMenuView
				.findViewById(R.id.id_recyclerview_horizontal);

		//设置布局管理器
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
		mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		mRecyclerView.setLayoutManager(mLayoutManager);
		//设置adapter和数据
		ShareAdapter mAdapter = new ShareAdapter(context, initDatas());

		mRecyclerView.setAdapter(mAdapter);
		// 设置弹出窗体的View
		this.setContentView(mMenuView);

		// 设置弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.anim_popup_bottom);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.argb(0,0,0,0));
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Top edge of the visible panel inside the full-width content view. A finger
				// lifted above it counts as a tap outside the panel and dismisses the popup.
				int height = mMenuView.findViewById(R.id.dialog_share_poplayout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returns true for every event, so touches on the transparent area are consumed
				// here.
				return true;
			}
		});
		//点击事件
		mAdapter.setOnItemClickLitener(new ShareAdapter.OnItemClickLitener()
		{
			@Override
			public void onItemClick(View view, int position)
			{
				dismiss();
				// Positions follow the order of initDatas: 0 WeChat, 1 WeChat timeline, 2 QQ, 3
				// QZone. Reordering that list without changing these cases sends taps to the wrong
				// platform.
				switch (position) {
					case 0: // 微信
						if(UMShareAPI.get(context).isInstall(context,SHARE_MEDIA.WEIXIN)){
							initWX();
						}else{
							Toast.makeText(context,"您没有安装微信",Toast.LENGTH_SHORT).show();
						}
						break;
					case 1: // 朋友圈
						// Timeline shares go through the WeChat app, so this case checks for
						// WeChat.
						if(UMShareAPI.get(context).isInstall(context,SHARE_MEDIA.WEIXIN)){
							initWXCircle();
						}else{
							Toast.makeText(context,"您没有安装微信",Toast.LENGTH_SHORT).show();
						}
						break;

					case 2: // QQ
						if(UMShareAPI.get(context).isInstall(context,SHARE_MEDIA.QQ)){
							initQQ();
						}else{
							Toast.makeText(context,"您没有安装QQ",Toast.LENGTH_SHORT).show();
						}
						break;

					case 3: // QZone
						if(UMShareAPI.get(context).isInstall(context,SHARE_MEDIA.QZONE)){
							initQZone();
						}else{
							Toast.makeText(context,"您没有安装QQ",Toast.LENGTH_SHORT).show();
						}
						break;
					default:
						break;
				}
			}
		});
	}

	private List<ShareBean> initDatas()
	{
		List<ShareBean> shareBeans = new ArrayList<ShareBean>();
		shareBeans.add(new ShareBean(R.drawable.share_wechatmessage, "微信"));
		shareBeans.add(new ShareBean(R.drawable.share_wechattimeline, "朋友圈"));
		shareBeans.add(new ShareBean(R.drawable.share_qq, "QQ"));
		shareBeans.add(new ShareBean(R.drawable.share_qzone, "QQ空间"));
		return shareBeans;
	}

	/**
	 * 微信分享
	 */
	private void initWX()
	{
		try {
			if (jsonObject != null && jsonObject.toString().length() != 0) {
				// getJSONObject throws JSONException when the wechatMessage key is missing or is
				// not an object. That exception is caught below, and no action is built.
				JSONObject wechatMessage = jsonObject.getJSONObject("wechatMessage");
				if (shareCallBack != null) {
					shareCallBack.getResult(new ShareAction(context).setPlatform(SHARE_MEDIA.WEIXIN)
							.setCallback(umShareListener)//回调监听器
							.withTitle(JsonUtils.getJsonValue(wechatMessage, "title"))
							.withTargetUrl(JsonUtils.getJsonValue(wechatMessage, "link"))
							.withText(JsonUtils.getJsonValue(wechatMessage, "desc"))
							.withMedia( new UMImage(context, JsonUtils.getJsonValue(wechatMessage, "imgUrl"))));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 微信朋友圈
	 */
	private void initWXCircle()
	{
		try {
			JSONObject wechatTimeline = jsonObject != null ? jsonObject.getJSONObject("wechatTimeline") : null;
			if (shareCallBack != null && wechatTimeline != null) {
				shareCallBack.getResult(new ShareAction(context).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
						.setCallback(umShareListener)//回调监听器
						.withTitle(JsonUtils.getJsonValue(wechatTimeline, "title"))
						.withTargetUrl(JsonUtils.getJsonValue(wechatTimeline, "link"))
						.withText("凝聚产业力量，打造致富平台。助推现代农业，造福一代农人。")
						.withMedia(new UMImage(context,JsonUtils.getJsonValue(wechatTimeline, "imgUrl"))));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * qq分享
	 */
	private void initQQ()
	{
		// The null check covers both a missing jsonObject and a null result from JsonUtils; in
		// either case no action is built.
		JSONObject qq = jsonObject != null ? JsonUtils.getJSONObject(jsonObject,"qq") : null;
		if (shareCallBack != null && qq != null) {
			shareCallBack.getResult(new ShareAction(context).setPlatform(SHARE_MEDIA.QQ)
					.setCallback(umShareListener)
					.withTitle(JsonUtils.getJsonValue(qq,"title"))
					.withTargetUrl(JsonUtils.getJsonValue(qq,"link"))
					.withText(JsonUtils.getJsonValue(qq,"desc"))
					.withMedia(new UMImage(context, JsonUtils.getJsonValue(qq, "imgUrl"))));
		}
	}

	/**
	 * qq空间分享
	 */
	private void initQZone()
	{
		// QZone content is read from the shareQZone key.
		JSONObject qZone = jsonObject != null ? JsonUtils.getJSONObject(jsonObject,"shareQZone") : null;
		if (shareCallBack != null && qZone != null) {
			shareCallBack.getResult(new ShareAction(context).setPlatform(SHARE_MEDIA.QZONE)
					.setCallback(umShareListener)
					.withTitle(JsonUtils.getJsonValue(qZone,"title"))
					.withTargetUrl(JsonUtils.getJsonValue(qZone,"link"))
					.withText(JsonUtils.getJsonValue(qZone,"desc"))
					.withMedia(new UMImage(context, JsonUtils.getJsonValue(qZone, "imgUrl"))));
		}
	}
	/**
	 * Receives the fully configured ShareAction; the implementer decides whether and when to run
	 * it.
	 */
	public interface shareCallBack{
		public void getResult(ShareAction shareAction);
	}
}
