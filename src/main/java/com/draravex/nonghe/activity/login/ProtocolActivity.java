/*
 * Shows the bundled user agreement page from the app's assets in a WebView and closes itself when
 * the back icon in its action bar is tapped.
 */
package com.draravex.nonghe.activity.login;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.BaseActivity;

public class ProtocolActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        setTranslucentStatus(false);
        initView();

            WebView webview = (WebView) findViewById(R.id.webview);
            assert webview != null;
            WebSettings  setting = webview.getSettings();
            setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
            setting.setAllowFileAccess(true);
            setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            setting.setAppCacheEnabled(true);
            // Wide viewport, overview mode and an initial scale of 100 together fit the page's
            // width to the screen.
            setting.setUseWideViewPort(true);
            setting.setLoadWithOverviewMode(true);
            setting.setDomStorageEnabled(true);
            webview.setInitialScale(100);
             // The page comes from the app's own assets folder, so no network is needed to show
             // it.
             webview.loadUrl("file:///android_asset/protocol.html");
        ImageView actionbar_iv_back = (ImageView) findViewById(R.id.actionbar_iv_back);
        TextView actionbar_tv_title = (TextView) findViewById(R.id.actionbar_tv_title);
        actionbar_iv_back.setOnClickListener(this);
        actionbar_tv_title.setText("用户协议");

    }

    /**
     * view相关操作
     */
    private void initView() {

    }

    @Override
    public void onClick(View v) {
        // Only the back icon registers this listener, so any click here closes the page.
        finish();
    }
}
