/*
 * Drives share, payment, account binding and location requests through the page bridge of a shell
 * that is started fresh before each test. It checks what reaches the page through the page's last
 * callback. installApp makes a package visible to the package manager, either with an activity
 * that takes plain-text ACTION_SEND or as a bare install. shareTargets lays out the share popup's
 * target list so its children exist to click. assertCallback checks the head of the last callback
 * and returns it for further reads, while paymentCodesMapToPageStatuses checks the JsonUtils
 * code-to-status mapping directly.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.innerWebView;
import static com.draravex.nonghe.ServerSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import com.draravex.nonghe.R;
import com.draravex.nonghe.util.JsonUtils;
import com.draravex.nonghe.widget.SharePopupWindow;
import com.draravex.nonghe.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** Share, payments, WeChat binding and location, driven through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityServicesTest extends WebShellTestBase {
    /**
     * The package the shell looks for when sharing or binding; installApp makes it present.
     */
    private static final String WECHAT = "com.tencent.mm";

    /**
     * Each test begins with a shell started without a url.
     */
    @Before
    public void startShell() {
        start(null);
    }

    @Test
    public void shareHandsTheContentToWeChat() throws Exception {
        // With an ACTION_SEND receiver in that package, the first share target can hand the
        // content off.
        installApp(WECHAT, true);
        execute("{\"action\":\"share\",\"execution\":\"s1\",\"params\":{\"wechatMessage\":{\"title\":\"T\","
                + "\"link\":\"http://x.example/a\",\"desc\":\"D\",\"imgUrl\":\"http://x.example/i.png\"}}}");
        shareTargets().getChildAt(0).performClick();
        idle();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The share goes out as ACTION_SEND to that package: the title as subject, desc and link
        // joined by a newline as text, and the image url as stream.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(WECHAT, sent.getPackage());
        assertEquals("T", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("D\nhttp://x.example/a", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://x.example/i.png", String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        // The page gets success for s1 only after the hand-off.
        assertCallback("share", "success", "s1");
    }

    @Test
    public void shareFailsWhenNoAppTakesItAndCancels() throws Exception {
        // A package with no ACTION_SEND activity, so nothing can take the share.
        installApp("com.tencent.mobileqq", false);
        // Page calls are URLs loaded into the inner WebView, so an unchanged last URL means the
        // page was told nothing.
        String before = lastPageCall();
        executeOnBridgeThread("{\"action\":\"share\",\"execution\":\"s2\",\"params\":{\"qq\":{\"title\":\"T\",\"desc\":\"D\"}}}");
        // the popup opens with no error to the page
        assertEquals(before, lastPageCall());
        // Target 2 finds no receiver, and the page gets fail.
        shareTargets().getChildAt(2).performClick();
        idle();
        assertCallback("share", "fail", "s2");

        // params the popup cannot read: Moments shares nothing, and cancel still answers
        installApp(WECHAT, false);
        // A popup built with a bare string as params. It shares the shell's listener, so its
        // cancel answers under the last execution id, s2.
        SharePopupWindow unreadable = new SharePopupWindow(activity, "分享", activity.umShareListener);
        unreadable.showAtLocation(activity.findViewById(R.id.main_layout), Gravity.BOTTOM, 0, 0);
        // Target 1 on such a popup starts no activity.
        shareTargets().getChildAt(1).performClick();
        unreadable.getContentView().findViewById(R.id.dialog_share_cancel).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertCallback("share", "cancel", "s2");

        // Empty params still open a popup, and its cancel answers under the new id s3.
        execute("{\"action\":\"share\",\"execution\":\"s3\",\"params\":{}}");
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.dialog_share_cancel).performClick();
        idle();
        assertCallback("share", "cancel", "s3");
    }

    @Test
    public void wechatPaymentResultFromWeChatReachesThePage() throws Exception {
        execute("{\"action\":\"wechatPayment\",\"execution\":\"w1\",\"params\":{\"appid\":\"wx1\",\"partnerid\":\"p\","
                + "\"prepayid\":\"pp\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}}");
        idle();
        // The request only shows the opening-payment toast at this point.
        assertEquals("正在开启支付...", ShadowToast.getTextOfLatestToast());

        // WeChat answers the way it does: a result message for the app's wxapi.WXPayEntryActivity.
        PayResp resp = new PayResp();
        // errCode 0 is the code that the page sees as success, as paymentCodesMapToPageStatuses
        // also checks.
        resp.errCode = 0;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        // Drains activities started earlier, so the next one read is the one that send starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
        MMessageActV2.send(app, args);
        Intent delivered = shadowOf(app).getNextStartedActivity();
        // The entry screen built from the delivered intent reports the result to the page and
        // finishes right away.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, delivered).setup().get();
        assertTrue(entry.isFinishing());
        assertCallback("wechatPayment", "success", "w1");
    }

    @Test
    public void aliPaymentIsAnsweredUnpaid() throws Exception {
        execute("{\"action\":\"aliPayment\",\"execution\":\"a1\",\"params\":{\"orderInfo\":\"o\"}}");
        // The answer arrives later than execute returns, so poll until a page call mentions
        // aliPayment.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lastPageCall().contains("aliPayment");
            }
        });
        assertCallback("aliPayment", "fail", "a1");
    }

    @Test
    public void bindWechatFailsWithoutWeChatAndThroughTheSignInStandIn() throws Exception {
        // With no WECHAT package installed, binding shows a toast and answers fail.
        execute("{\"action\":\"bindWechat\",\"execution\":\"b1\"}");
        idle();
        assertEquals("您没有安装微信", ShadowToast.getTextOfLatestToast());
        assertCallback("bindWechat", "fail", "b1");

        installApp(WECHAT, false);
        // Once the package is present, binding still answers fail but shows no further toast, so
        // the toast count must not change.
        int toasts = ShadowToast.shownToastCount();
        execute("{\"action\":\"bindWechat\",\"execution\":\"b2\"}");
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertCallback("bindWechat", "fail", "b2");
    }

    @Test
    public void getLocationFailsWithoutAFixAndSendsTheFix() throws Exception {
        // Both location permissions are granted, so only the missing fix can make the first
        // request fail.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        execute("{\"action\":\"getLocation\",\"execution\":\"l1\"}");
        idle();
        assertEquals("定位失败,请检查是否开启定位权限…", ShadowToast.getTextOfLatestToast());
        assertCallback("getLocation", "fail", "l1");

        // A GPS fix with known numbers, set as the last known location, is what the second request
        // must report.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        execute("{\"action\":\"getLocation\",\"execution\":\"l2\"}");
        idle();
        JSONObject res = assertCallback("getLocation", "success", "l2").getJSONObject("result").getJSONObject("res");
        assertEquals(30.5, res.getDouble("latitude"), 1e-9);
        assertEquals(114.25, res.getDouble("longitude"), 1e-9);
        assertEquals(8.0, res.getDouble("accuracy"), 1e-9);
        // One-shot: the client is stopped after its first report.
        innerWebView(activity).loadUrl("about:blank");
        // Five seconds on the main looper give a client that is still running time to call back.
        // The last page call must stay about:blank.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertEquals("about:blank", lastPageCall());
    }

    @Test
    public void paymentCodesMapToPageStatuses() throws Exception {
        // WeChat codes 0, -1 and -2 map to success, fail and cancel, and -3 gives null.
        String[][] wx = {{"0", "success"}, {"-1", "fail"}, {"-2", "cancel"}};
        for (String[] c : wx) {
            assertEquals(c[1], new JSONObject(JsonUtils.getWXPaymentResult(c[0], "e")).getString("status"));
        }
        assertNull(JsonUtils.getWXPaymentResult("-3", "e"));
        // Ali codes: 9000 gives success, 6001 gives cancel, and 4000 and 8000 give fail, each with
        // action aliPayment.
        String[][] ali = {{"9000", "success"}, {"6001", "cancel"}, {"4000", "fail"}, {"8000", "fail"}};
        for (String[] c : ali) {
            JSONObject cb = new JSONObject(JsonUtils.getAliPaymentResult(c[0], "e"));
            assertEquals("aliPayment", cb.getString("action"));
            assertEquals(c[1], cb.getString("status"));
        }
    }

    /**
     * Makes pkg visible to the package manager. With takesShares, it also registers
     * pkg.ShareActivity for plain-text ACTION_SEND in the default category, so share intents
     * resolve to it.
     */
    private void installApp(String pkg, boolean takesShares) throws Exception {
        if (takesShares) {
            ComponentName receiver = new ComponentName(pkg, pkg + ".ShareActivity");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiver);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("text/plain");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiver, filter);
        } else {
            // Otherwise only a PackageInfo is installed: the package exists but has no activity to
            // take shares.
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    /**
     * Finds the share target list in the latest popup and gives it a 1080x400 layout. A
     * RecyclerView creates its child views only during layout, so without this getChildAt returns
     * null.
     */
    private RecyclerView shareTargets() {
        RecyclerView targets = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.id_recyclerview_horizontal);
        targets.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        targets.layout(0, 0, 1080, 400);
        return targets;
    }

    /**
     * The last URL loaded into the inner WebView, which includes the javascript: calls made to the
     * page.
     */
    private String lastPageCall() {
        return shadowOf(innerWebView(activity)).getLastLoadedUrl();
    }

    /** The last javascript:app.callback('...') the page received, its head checked. */
    private JSONObject assertCallback(String action, String status, String execution) throws Exception {
        JSONObject callback = lastCall("callback");
        assertEquals(action, callback.getString("action"));
        assertEquals(status, callback.getString("status"));
        assertEquals(execution, callback.getString("execution"));
        return callback;
    }
}
