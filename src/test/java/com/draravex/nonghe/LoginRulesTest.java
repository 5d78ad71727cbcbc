/*
 * Robolectric tests for the login screen's rules and for the crypto and network helpers behind it.
 * They check which mobile numbers LoginActivity accepts, how often a valid number may open the
 * next screen, that AESEncrypt round-trips and returns an empty string on bad input, how
 * SeckeyBean builds the signature, and that a request without a network fails before it is sent.
 */
package com.draravex.nonghe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.draravex.nonghe.activity.login.LoginActivity;
import com.draravex.nonghe.bean.login.Registry;
import com.draravex.nonghe.bean.login.SeckeyBean;
import com.draravex.nonghe.http.AESEncrypt;
import com.draravex.nonghe.http.NetCheckerSubscriber;
import com.draravex.nonghe.http.RestApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;

import okhttp3.OkHttpClient;
import rx.Subscription;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /**
     * Runs before each test so that LoginActivity does not start a permission request, which would
     * show up as a started activity.
     */
    @Before
    public void grantStorage() {
        ServerSupport.grantStorage();
    }

    @Test
    public void mobileNumbersAreElevenDigitsStartingWith13579Or8() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(activity.isMobile("13912345678"));
        assertTrue(activity.isMobile("18012345678"));
        // Each rejected input breaks one rule: null or empty, a second digit of 2 or 4, ten or
        // twelve digits, a letter, a leading space, or a first digit other than 1.
        for (String wrong : new String[]{null, "", "12912345678", "14912345678", "1391234567", "139123456789",
                "1391234567a", " 13912345678", "23912345678"}) {
            assertFalse(wrong, activity.isMobile(wrong));
        }
    }

    @Test
    public void rateLimitCountsEachValidNumberOnItsOwn() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText field = (EditText) activity.findViewById(R.id.et_login_number);
        // The three invalid tries open nothing and use up no attempts. 13900000001 opens twice,
        // 13900000002 still opens, and the third try of 13900000001 is refused, so each valid
        // number has its own limit.
        String[] tries = {"139", "139", "139", "13900000001", "13900000001", "13900000002", "13900000001"};
        boolean[] opens = {false, false, false, true, true, true, false};
        for (int i = 0; i < tries.length; i++) {
            field.setText(tries[i]);
            activity.startLogin();
            // getNextStartedActivity also removes the intent it returns, so each step sees only
            // what its own startLogin started.
            assertEquals(tries[i] + " #" + i, opens[i], shadowOf(activity).getNextStartedActivity() != null);
        }
    }

    @Test
    public void aesMatchesTheServersCipherAndBadInputDecryptsToEmpty() {
        // A fixed key and text must give exactly this Base64 ciphertext, so any change to the
        // cipher settings or the encoding fails here.
        assertEquals("Z0s+2930lt0e9WoETPEbBW==", AESEncrypt.encrypt("0123456789abcdef", "hello"));
        String text = "{\"devId\":\"设备\",\"seckey\":\"" + new String(new char[200]).replace('\0', 'k') + "\"}";
        String sealed = AESEncrypt.encrypt("YOUR_AES_KEY_16B", text);
        // The long seckey and non-ASCII text make the ciphertext long, and it must still be a
        // single line with no Base64 line wrapping.
        assertFalse(sealed.contains("\n"));
        assertEquals(text, AESEncrypt.decrypt("YOUR_AES_KEY_16B", sealed));
        // Empty input, null, text that is not Base64, and a ciphertext made under a different key
        // all decrypt to an empty string instead of throwing.
        assertEquals("", AESEncrypt.decrypt("YOUR_AES_KEY_16B", ""));
        assertEquals("", AESEncrypt.decrypt("YOUR_AES_KEY_16B", null));
        assertEquals("", AESEncrypt.decrypt("YOUR_AES_KEY_16B", "not base64 at all!"));
        assertEquals("", AESEncrypt.decrypt("YOUR_AES_KEY_16B", "Z0s+2930lt0e9WoETPEbBW=="));
    }

    @Test
    public void signatureIsDevIdNonceAndTimestampUnderTheSeckey() {
        // Decrypting with the same seckey gives devId, nonce and the millisecond timestamp joined
        // together: "dev1" + "654321" + "1500000000000".
        String signature = SeckeyBean.getAESEncrypt("abcdefghijklmnop", "dev1", "654321", 1500000000000L);
        assertEquals("dev16543211500000000000", AESEncrypt.decrypt("abcdefghijklmnop", signature));
        SeckeyBean bean = SeckeyBean.getSeckeyBean(SeckeyBean.getSeckeyJson(new SeckeyBean("dev1", "abcdefghijklmnop", 1L)));
        assertEquals("dev1", bean.getDevId());
        assertEquals("abcdefghijklmnop", bean.getSeckey());
    }

    @Test
    public void withoutNetworkARequestEndsInOnErrorAndIsNotSent() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Throwable[] error = new Throwable[1];
        final Registry[] answer = new Registry[1];
        Subscription subscription = RestApi.getInstance(new OkHttpClient()).getRegistry("dev1")
                .subscribe(new NetCheckerSubscriber<Registry>(context) {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        error[0] = e;
                    }

                    @Override
                    public void onNext(Registry registry) {
                        answer[0] = registry;
                    }
                });
        // These checks run straight after subscribe, so the ConnectException has to arrive
        // synchronously, with no onNext and the subscription already closed.
        assertTrue(error[0] instanceof ConnectException);
        assertNull(answer[0]);
        assertTrue(subscription.isUnsubscribed());
    }
}
