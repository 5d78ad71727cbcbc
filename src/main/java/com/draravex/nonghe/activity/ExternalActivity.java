/*
 * Shows the page named by the "external_url" extra in an in-app WebView with JavaScript turned on.
 * The back control only finishes the activity.
 */
package com.draravex.nonghe.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draravex.nonghe.R;

/**
 * 外部链接页面
 */
public class ExternalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external);
        setTranslucentStatus(false);
        WebView webview = (WebView) findViewById(R.id.external_webview);
        webview.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load in this WebView rather than being handed
        // to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("external_url"));
        findViewById(R.id.external_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
