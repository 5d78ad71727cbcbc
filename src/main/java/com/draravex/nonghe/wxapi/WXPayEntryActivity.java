/*
 * An activity that the WeChat app opens with a pay result. handleIntent parses the intent and
 * calls onResp, which posts the result code as a string on the default EventBus and then closes
 * the activity. It shows no screen of its own.
 */
package com.draravex.nonghe.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draravex.nonghe.bean.EventResult;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

/**
 * The WeChat app delivers pay results here; the errCode is posted as EventResult(EVENTACTION_WXPAY).
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading a result needs no app id.
        api = WXAPIFactory.createWXAPI(this, null);
        // An intent that is not a WeChat response is not handled, and the activity closes at once.
        if (!api.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current when a running instance is reused for a new result.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // The code is sent as text, so for example 0 becomes "0", and subscribers compare strings.
        EventBus.getDefault().post(new EventResult(EventResult.EVENTACTION_WXPAY, String.valueOf(resp.errCode)));
        finish();
    }
}
