/*
 * Robolectric tests of LoginActivity and ProtocolActivity. They type a number, click login, read
 * the next started intent and toast, and follow the protocol link into a manually built
 * ProtocolActivity.
 */
package com.draravex.nonghe.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.draravex.nonghe.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void grantStorage() {
        // Grants storage access before each activity is built.
        com.draravex.nonghe.ServerSupport.grantStorage();
    }

    /**
     * Types the number, clicks login and gives the intent this caused, or null when none was
     * started.
     */
    private static Intent tryNumber(LoginActivity activity, String number) {
        ((EditText) activity.findViewById(R.id.et_login_number)).setText(number);
        activity.findViewById(R.id.bt_login).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void numberEntryOpensSigninAndRefusesTheThirdTry() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // An 11-digit number starting with "12" is rejected with a toast and starts nothing.
        assertNull(tryNumber(activity, "12345678901"));
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        // A valid number opens SigninActivity with the number in the "mobile" extra and changes
        // the button's label.
        Intent signin = tryNumber(activity, "13912345678");
        assertEquals(SigninActivity.class.getName(), signin.getComponent().getClassName());
        assertEquals("13912345678", signin.getStringExtra("mobile"));
        assertEquals("下一步", ((android.widget.Button) activity.findViewById(R.id.bt_login)).getText().toString());

        // A second attempt with the same number is still let through, but the third is refused
        // with a toast.
        assertEquals("13912345678", tryNumber(activity, "13912345678").getStringExtra("mobile"));
        assertNull(tryNumber(activity, "13912345678"));
        assertEquals("该账号登录频繁，请稍后重试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementShowsTheProtocolAndBackCloses() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_login_protocol).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();

        // Robolectric does not launch the intent, so the protocol activity is built from it by
        // hand.
        ProtocolActivity activity = Robolectric.buildActivity(ProtocolActivity.class, intent).setup().get();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/protocol.html", shadowOf(webView).getLastLoadedUrl());
        // read() returning 0 or more means the asset holds at least one byte.
        assertTrue(activity.getAssets().open("protocol.html").read() >= 0);

        activity.findViewById(R.id.actionbar_iv_back).performClick();
        assertTrue(activity.isFinishing());
    }
}
