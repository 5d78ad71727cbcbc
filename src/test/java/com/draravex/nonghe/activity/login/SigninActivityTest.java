/*
 * Robolectric tests of SigninActivity's SMS sign-in. Each test opens the activity for a new number
 * and waits for the SMS that newMobile's server delivers, using waitForSms. It also waits for the
 * private ticket field mTickit to get a new value. Entering a code in the code view's inner
 * EditText submits it. The tests then check the next started intent, the values stored in SPUtils,
 * the toasts and the own contact saved in ContactsDao.
 */
package com.draravex.nonghe.activity.login;

import static com.draravex.nonghe.ServerSupport.find;
import static com.draravex.nonghe.ServerSupport.newMobile;
import static com.draravex.nonghe.ServerSupport.waitFor;
import static com.draravex.nonghe.ServerSupport.waitForSms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.draravex.nonghe.R;
import com.draravex.nonghe.activity.MainActivity;
import com.draravex.nonghe.bean.login.SeckeyBean;
import com.draravex.nonghe.http.AESEncrypt;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.utils.SPUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {

    @Before
    public void grantStorage() {
        com.draravex.nonghe.ServerSupport.grantStorage();
    }
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The mobile number travels in the "mobile" extra, as LoginActivity sends it.
     */
    private SigninActivity open(String mobile) {
        Intent intent = new Intent(context, SigninActivity.class).putExtra("mobile", mobile);
        return Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
    }

    /**
     * Polls the private mTickit field until it is set and differs from old. With old null, any
     * ticket counts, and after a resend the previous ticket is passed in so only a new one ends
     * the wait.
     */
    private static void waitForTicket(final SigninActivity activity, final String old) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Object ticket = ReflectionHelpers.getField(activity, "mTickit");
                return ticket != null && !ticket.equals(old);
            }
        });
    }

    /**
     * The verification view wraps an EditText, and find looks it up inside it.
     */
    private static EditText codeField(SigninActivity activity) {
        return find(activity.findViewById(R.id.verificationcodeview), EditText.class);
    }

    @Test
    public void signsInWithTheSmsCodeAfterAResend() throws Exception {
        String mobile = newMobile();
        final SigninActivity activity = open(mobile);
        // Waits for the first SMS to this number, requested on opening.
        waitForSms(mobile, 1);
        waitForTicket(activity, null);
        String stored = SPUtils.getString(context, "seckey", "");
        // The stored seckey must exist and not contain "devId", so it is not the plain SeckeyBean
        // JSON. The other test writes it AES-encrypted with AES_KEY.
        assertFalse(stored.isEmpty() || stored.contains("devId"));

        TextView countdown = (TextView) activity.findViewById(R.id.tv_login_countdown);
        // Right after the send, the resend link is disabled and shows a countdown.
        assertFalse(countdown.isEnabled());
        assertTrue(countdown.getText().toString().endsWith("秒后重新获取"));
        // Advancing the main looper clock 61 seconds runs the whole countdown, after which the
        // link is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(countdown.isEnabled());
        String first = ReflectionHelpers.getField(activity, "mTickit");
        countdown.performClick();
        // The resend must deliver a second SMS and a new ticket, and the second code is the one
        // used.
        String code = waitForSms(mobile, 2);
        waitForTicket(activity, first);

        // Setting the text is enough to submit. No button is clicked.
        codeField(activity).setText(code);
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (next[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // MainActivity is started with FLAG_ACTIVITY_CLEAR_TASK set.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        String id = SPUtils.getString(context, "_id", "");
        assertFalse(SPUtils.getString(context, "ssoToken", "").isEmpty());
        Contacts_bean own = ContactsDao.getContactsDao(context, id).getContactById(id);
        // The own contact is named "用户" plus the number from index 7 on, which is the last four
        // digits of an 11-digit number.
        assertEquals("用户" + mobile.substring(7), own.getRealname());
    }

    @Test
    public void unknownDeviceRegistersAgainAndAWrongCodeShowsTheReason() throws Exception {
        // The private key is read by reflection so the stored seckey can be encrypted the same way
        // the activity expects.
        String key = ReflectionHelpers.getStaticField(SigninActivity.class, "AES_KEY");
        SeckeyBean unknown = new SeckeyBean("unknown-device", "abcdefghijklmnop", 0);
        // A seckey whose devId the server does not know is stored before opening, which makes the
        // activity register the device again.
        SPUtils.putString(context, "seckey", AESEncrypt.encrypt(key, SeckeyBean.getSeckeyJson(unknown)));
        String mobile = newMobile();
        SigninActivity activity = open(mobile);

        String code = waitForSms(mobile, 1);
        waitForTicket(activity, null);
        // After the toast, the stored seckey holds a different devId.
        assertTrue(ShadowToast.showedToast("设备未注册"));
        assertNotEquals("unknown-device", SeckeyBean.getSeckeyBean(AESEncrypt.decrypt(key,
                SPUtils.getString(context, "seckey", ""))).getDevId());

        final EditText field = codeField(activity);
        // Picks a code that cannot be the real one: "000000", or "111111" when the SMS code is
        // itself "000000".
        field.setText("000000".equals(code) ? "111111" : "000000");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A wrong code shows the error toast and empties the field.
                return ShadowToast.showedToast("验证码错误") && field.getText().length() == 0;
            }
        });
        // A failed sign-in starts no activity and stores no ssoToken.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", SPUtils.getString(context, "ssoToken", ""));
    }
}
