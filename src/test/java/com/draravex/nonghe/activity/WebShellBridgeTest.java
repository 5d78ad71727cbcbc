/*
 * Sends bridge actions through execute on a freshly started shell, and checks the answers and side
 * effects. The actions covered are session storage and the chat service, key-value storage, device
 * info, dialing and quitting, image preview, and QR scanning. scan() runs a full round trip: the
 * shell opens CaptureActivity, the test feeds it camera frames made by frame(), and the capture
 * result goes back to the shell through receiveResult. Session state lives in SPUtils preferences,
 * so tests read it there directly.
 */
package com.draravex.nonghe.activity;

import static com.draravex.nonghe.ServerSupport.innerWebView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.support.v4.view.ViewPager;

import com.draravex.nonghe.R;
import com.draravex.nonghe.qrcode.CaptureActivity;
import com.draravex.nonghe.util.HttpUtil;
import com.draravex.nonghe.util.PackageUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Session, storage, device info, preview, scan, telephone and quit through the page's bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebShellBridgeTest extends WebShellTestBase {

    @Test
    public void sessionIsStoredReadAndCleared() throws Exception {
        start(null);
        // setSSOToken stores the user id and saves the user as a contact in that user's contacts
        // database. It also starts ChatService with the id.
        execute("{\"action\":\"setSSOToken\",\"params\":{\"ssoToken\":\"tok6\",\"user\":{\"_id\":\"u6\",\"realname\":\"R\","
                + "\"nickname\":\"N\",\"headImageUrl\":\"http://api.example/files/head.png\"}}}");
        assertEquals("u6", SPUtils.getString(app, "_id", ""));
        assertEquals("N", ContactsDao.getContactsDao(app, "u6").getContactById("u6").getNickname());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), service.getComponent().getClassName());
        assertEquals("u6", service.getStringExtra("_id"));
        // getSSOToken answers the stored token while a user id is stored.
        assertEquals("tok6", execute("{\"action\":\"getSSOToken\"}"));

        execute("{\"action\":\"clearSSOToken\"}");
        // Clearing empties the stored id, and the token answer becomes empty.
        assertEquals("", SPUtils.getString(app, "_id", ""));
        assertEquals("", execute("{\"action\":\"getSSOToken\"}"));
        // a token left without a user id is no session
        SPUtils.putString(app, "ssoToken", "stale");
        assertEquals("", execute("{\"action\":\"getSSOToken\"}"));
    }

    @Test
    public void storageItemsAreSetReadAndRemoved() {
        start(null);
        // Values are stored as given, and a removed key reads back as an empty string.
        execute("{\"action\":\"setStorageItem\",\"params\":{\"key\":\"cart\",\"value\":\"[1,2]\"}}");
        assertEquals("[1,2]", execute("{\"action\":\"getStorageItem\",\"params\":{\"key\":\"cart\"}}"));
        execute("{\"action\":\"removeStorageItem\",\"params\":{\"key\":\"cart\"}}");
        assertEquals("", execute("{\"action\":\"getStorageItem\",\"params\":{\"key\":\"cart\"}}"));
    }

    @Test
    public void deviceInfoIsAnswered() throws Exception {
        start(null);
        // getDeviceId answers with the push agent's registration id, which must not be empty.
        String token = execute("{\"action\":\"getDeviceId\"}");
        assertFalse(token.isEmpty());
        assertEquals(PushAgent.getInstance(app).getRegistrationId(), token);
        assertEquals("1.0.0", execute("{\"action\":\"version\"}"));
        // appConfig answers a JSON callback that carries the execution id, with version, SDK level
        // and manufacturer under result.res.
        JSONObject config = new JSONObject(execute("{\"action\":\"appConfig\",\"execution\":\"e8\"}"));
        assertEquals("e8", config.getString("execution"));
        JSONObject res = config.getJSONObject("result").getJSONObject("res");
        assertEquals("1.0.0", res.getString("version"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), res.getString("androidSDKVersion"));
        assertEquals(Build.MANUFACTURER, res.getString("platform"));
    }

    @Test
    public void telDialsAndQuitCloses() {
        start(null);
        // tel opens the dialer with a tel: URI and leaves the shell running; quit then finishes
        // it.
        execute("{\"action\":\"tel\",\"params\":{\"telephoneNumber\":\"10086\"}}");
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        assertFalse(activity.isFinishing());
        execute("{\"action\":\"quit\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void previewShowsThePagesImagesFromTheCurrentOne() {
        start(null);
        // current is the second of three urls, so the pager opens at index 1.
        execute("{\"action\":\"preview\",\"params\":{\"current\":\"http://api.example/files/b.png\","
                + "\"urls\":[\"http://api.example/files/a.png\",\"http://api.example/files/b.png\",\"http://api.example/files/c.png\"]}}");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) preview.findViewById(R.id.preview_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Tapping a page closes the preview.
        pager.getChildAt(0).performClick();
        assertTrue(preview.isFinishing());
    }

    /** Y plane of an NV21 frame: the QR code of text on white, or a blank grey frame. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // An NV21 frame holds width*height luma bytes followed by half as many chroma bytes:
        // 320x240 gives 76800 + 38400 = 115200. Every byte starts at 128, so a null text leaves a
        // flat grey frame.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, (byte) 128);
        if (text != null) {
            // A 200x200 QR matrix, centred: for 320x240 it starts at x = (320-200)/2 = 60 and y =
            // (240-200)/2 = 20.
            BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int qx = x - (width - 200) / 2;
                    int qy = y - (height - 200) / 2;
                    boolean dark = qx >= 0 && qy >= 0 && qx < 200 && qy < 200 && qr.get(qx, qy);
                    // Only the luma plane is drawn: dark modules become 0 and every other luma
                    // byte becomes 255, while chroma stays at 128.
                    data[y * width + x] = dark ? 0 : (byte) 255;
                }
            }
        }
        return data;
    }

    /**
     * Runs one scan round trip. The shell starts CaptureActivity for a result, a grey frame must
     * not end it, and a frame holding the QR of text must finish it with text in the result extra,
     * which is then handed back to the shell.
     */
    private Intent scan(String text) throws Exception {
        execute("{\"action\":\"scan\"}");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Sets the preview size that the frames below are built for.
        parameters.setPreviewSize(320, 240);
        camera.setParameters(parameters);
        capture.onPreviewFrame(frame(null, 320, 240), camera);
        assertFalse(capture.isFinishing());
        capture.onPreviewFrame(frame(text, 320, 240), camera);
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        Intent result = shadowOf(capture).getResultIntent();
        assertEquals(text, result.getStringExtra("result"));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void scannedOwnSiteUrlLoadsAndOtherTextToasts() throws Exception {
        start(null);
        // A URL under the shell's own site.
        String own = HttpUtil.webViewUrl + "goods/9";
        scan(own);
        // Own-site text is loaded into the page.
        assertEquals(own, shadowOf(innerWebView(activity)).getLastLoadedUrl());
        // Any other text leaves the page where it was and shows a format toast.
        scan("hello");
        assertEquals(own, shadowOf(innerWebView(activity)).getLastLoadedUrl());
        assertEquals("格式不符合，请重新扫描。", ShadowToast.getTextOfLatestToast());
    }
}
