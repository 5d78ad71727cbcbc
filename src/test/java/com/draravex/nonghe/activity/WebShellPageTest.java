/*
 * Checks how the shell loads its page, switches the splash and the retry panel, and routes links
 * and back presses. It also checks that push, chat and network notices reach the page as notify
 * calls. Timed behaviour is driven by idling the main looper for fixed durations. Network state is
 * set on ConnectivityManager's shadow through connectivity() and wifi(). DebuggingRecorder
 * replaces the platform WebView's static debugging switch in the one test that installs it, and
 * records the value the shell asked for.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.bridge;
import static com.draravex.nonghe.ServerSupport.innerWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.draravex.nonghe.R;
import com.draravex.nonghe.util.HttpUtil;
import com.draravex.nonghe.util.PackageUtil;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Page load, panels, links and back, and notices to the page. */
@RunWith(RobolectricTestRunner.class)
public class WebShellPageTest extends WebShellTestBase {
    /**
     * An own-site page; links under webViewUrl stay in the shell.
     */
    private static final String OWN = HttpUtil.webViewUrl + "shop/1";

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Wi-Fi info whose state and detailed state are both connected or both disconnected, marked
     * available.
     */
    private static NetworkInfo wifi(boolean connected) {
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    /** Keeps what the app asked of remote page debugging. */
    @Implements(android.webkit.WebView.class)
    public static class DebuggingRecorder extends ShadowWebView {
        /**
         * The last value passed to the switch; false until something sets it.
         */
        static boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            DebuggingRecorder.enabled = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingRecorder.class)
    public void pageLoadKeepsOwnSiteSendsOtherSitesOutAndHandsBackToThePage() throws Exception {
        start(OWN);
        // a release build: no remote debugging of the page
        assertFalse(DebuggingRecorder.enabled);
        // The inner platform WebView loads OWN and uses the handset info string as its user agent.
        android.webkit.WebView inner = innerWebView(activity);
        assertEquals(OWN, shadowOf(inner).getLastLoadedUrl());
        assertEquals(PackageUtil.getHandSetInfo(app), inner.getSettings().getUserAgentString());

        View splash = activity.findViewById(R.id.splash);
        // h5ready fades the splash out within 100 ms of looper time.
        bridge(activity).trigger("h5ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0f, splash.getAlpha(), 0f);

        WebView web = (WebView) activity.findViewById(R.id.webview);
        WebViewClient client = web.getWebViewClient();
        // Own-site links load in place (false). Links under the test site URL are consumed without
        // starting anything, and other sites open in ExternalActivity.
        assertFalse(client.shouldOverrideUrlLoading(web, HttpUtil.webViewUrl + "cart"));
        assertTrue(client.shouldOverrideUrlLoading(web, HttpUtil.webviewUrl_test + "cart"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "http://news.example/a"));
        Intent external = shadowOf(app).getNextStartedActivity();
        assertEquals(ExternalActivity.class.getName(), external.getComponent().getClassName());
        ExternalActivity page = Robolectric.buildActivity(ExternalActivity.class, external).setup().get();
        android.webkit.WebView pageWeb = (android.webkit.WebView) page.findViewById(R.id.external_webview);
        assertEquals("http://news.example/a", shadowOf(pageWeb).getLastLoadedUrl());
        // ExternalActivity shows the link in its own WebView, and its back button closes it.
        page.findViewById(R.id.external_back).performClick();
        assertTrue(page.isFinishing());

        String next = HttpUtil.webViewUrl + "order/2";
        // A new intent's url is loaded only when it belongs to the own site.
        controller.newIntent(new Intent().putExtra("url", next));
        assertEquals(next, shadowOf(inner).getLastLoadedUrl());
        controller.newIntent(new Intent().putExtra("url", "http://news.example/b"));
        assertEquals(next, shadowOf(inner).getLastLoadedUrl());

        // Back is passed to the page as a notify named back.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("back", lastCall("notify").getString("name"));
    }

    @Test
    public void noNetworkAndTimeOutShowTheRetryPanel() throws Exception {
        // Having no active network at start shows the retry panel.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        start(OWN);
        View panel = activity.findViewById(R.id.layout_timeout);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // Tapping retry while offline keeps the panel after 4.1 s; once Wi-Fi is up, the same tap
        // hides it within that time.
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(connectivity()).setActiveNetworkInfo(wifi(true));
        panel.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertEquals(View.GONE, panel.getVisibility());

        WebView web = (WebView) activity.findViewById(R.id.webview);
        // A page that signals h5ready keeps the panel hidden through 46 s of looper time.
        web.getWebViewClient().onPageStarted(web, OWN, null);
        bridge(activity).trigger("h5ready");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.GONE, panel.getVisibility());

        // A page that starts without h5ready shows the panel again by 46 s.
        controller.newIntent(new Intent().putExtra("url", OWN));
        web.getWebViewClient().onPageStarted(web, OWN, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, panel.getVisibility());

        // a new screen without a url starts not ready, though the last one got h5ready
        bridge(activity).trigger("h5ready");
        // close and start build a new screen, and that screen's page start is timed from scratch.
        close();
        start(null);
        web = (WebView) activity.findViewById(R.id.webview);
        web.getWebViewClient().onPageStarted(web, OWN, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(46));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_timeout).getVisibility());
    }

    @Test
    public void noticesReachThePage() throws Exception {
        SPUtils.putString(app, "_id", "u22");
        start(null);

        // A custom push message reaches the page as notify push, with its JSON as data.
        UMessage push = new UMessage();
        push.custom = "{\"title\":\"sale\"}";
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, push);
        idle();
        JSONObject notice = lastCall("notify");
        assertEquals("push", notice.getString("name"));
        assertEquals("sale", notice.getJSONObject("data").getString("title"));

        // A stored incoming message, broadcast with type 1, reaches the page as notify message
        // with its content type and an unread count of 1.
        Message_bean message = new Message_bean("1.0.0", "m1", "Text", "IN", "u23", "{}", false, false, "2024-01-01 08:00:00", 1);
        // Stored under the user id u22, which was set before start.
        MessageDao.getMessageDao(app, "u22").addMessage(message);
        app.sendBroadcast(new Intent("com.draravex.im.RECEIVER").putExtra("type", 1).putExtra("msg", message));
        idle();
        notice = lastCall("notify");
        assertEquals("message", notice.getString("name"));
        assertEquals("Text", notice.getJSONObject("data").getString("contentType"));
        assertEquals(1, notice.getJSONObject("data").getInt("unread"));

        // With Wi-Fi connected, a connectivity broadcast notifies netWorkConnect with status true
        // and type WIFI.
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(true));
        shadowOf(connectivity()).setActiveNetworkInfo(wifi(true));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        notice = lastCall("notify");
        assertEquals("netWorkConnect", notice.getString("name"));
        assertTrue(notice.getJSONObject("data").getBoolean("status"));
        assertEquals("WIFI", notice.getJSONObject("data").getString("type"));

        // With mobile and Wi-Fi both disconnected, the next broadcast reports status false.
        NetworkInfo mobileOff = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileOff);
        shadowOf(connectivity()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi(false));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertFalse(lastCall("notify").getJSONObject("data").getBoolean("status"));

        // An unknown action is answered with notify error, whose input carries the
        // no-matching-action description.
        execute("{\"action\":\"fly\",\"execution\":\"e22\"}");
        idle();
        notice = lastCall("notify");
        assertEquals("error", notice.getString("name"));
        assertEquals("No matching action", notice.getJSONObject("input").getString("des"));
    }
}
