/*
 * Robolectric tests that start ChatService through the ChatSupport fixture and judge it by the
 * contacts database, the dialogs shown and the server's log file. Each wait runs the fixture's
 * pump, which hands every started-service intent to a single ChatService, and idles the main
 * looper while a condition is polled. Each test gets a newly signed-in user in setUp, and tearDown
 * destroys the service and resets the chat statics. The takeover test uses a raw ChatSupport.Peer
 * as the user's other device, logging in with cleanSession 0 and later 1, so that the gateway
 * first refuses and then drops the app.
 */
package com.talvidex.nonghe.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.draravex.nonghe.activity.MainActivity;
import com.draravex.nonghe.bean.login.SigninBean;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.widget.MessageDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The chat service logs in, fetches its own profile, reconnects, and asks before taking over. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatSupport.CopyingBroadcasts.class)
public class ChatServiceJobTest {
    private ChatSupport chat;

    @Before
    public void setUp() throws Exception {
        chat = new ChatSupport();
        // Sets me and myToken and stores them in SPUtils; every test below uses them as the app's
        // user.
        chat.signInMe();
    }

    @After
    public void tearDown() throws Exception {
        chat.tearDown();
    }

    @Test
    public void logsInFetchesItsProfileAndAsksBeforeTakingOver() throws Exception {
        // two chat screens are open; the one on top asks
        Robolectric.buildActivity(ConvrActivity.class).setup();
        Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("topic", ChatSupport.USERSPACE + "peer")).setup();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(chat.app, ChatActivity.class);
        // Robolectric reports no running tasks unless it is given some, so this single task makes
        // a query of the running tasks name ChatActivity as the top activity.
        shadowOf((ActivityManager) chat.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // the user is on another device: the service's login is refused with code 6 and the screen asks
        chat.frame(new ChatSupport.Peer(chat.me, chat.myToken, 0), 2);
        ChatService.loginStartService(chat.app, chat.me);
        MessageDialog first = waitForDialog(null);
        // Letting ten more 10 ms rounds run gives any second screen time to ask too; counting
        // every shown MessageDialog then proves that only one asked.
        chat.settle(10);
        int asked = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            asked += dialog instanceof MessageDialog ? 1 : 0;
        }
        assertEquals(1, asked);
        // appLogins counts "IM login <me> clientId=android" entries in the server log, so 0 means
        // the refused attempt was not let in, and no own profile is stored yet.
        assertTrue(chat.appLogins() == 0 && ContactsDao.getContactsDao(chat.app, chat.me).getContactById(chat.me) == null);

        // confirming reconnects with cleanSession: the other device is dropped, the own profile fetched
        first.findViewById(R.id.btn_dialog_positive).performClick();
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContactsDao.getContactsDao(chat.app, chat.me).getContactById(chat.me) != null;
            }
        });
        // The stored name comes from the server's profile, not from anything the app set locally.
        assertTrue(ContactsDao.getContactsDao(chat.app, chat.me).getContactById(chat.me).getRealname().startsWith("用户"));
        assertEquals(1, chat.appLogins());
        assertTrue(chat.serverLog().contains("IM " + chat.me + " taken over"));
        // the login and its password went over TLS
        assertTrue(chat.serverLog().matches("(?s).*IM login " + chat.me + " clientId=android\\S* over TLS\n.*"));

        // the other device takes over again: the service sees its socket close, reconnects, is refused,
        // and cancelling leaves it off
        chat.frame(new ChatSupport.Peer(chat.me, chat.myToken, 1), 2);
        // Passing first requires a newly shown dialog, not the one already confirmed.
        MessageDialog second = waitForDialog(first);
        second.findViewById(R.id.btn_dialog_negative).performClick();
        // 600 rounds of at least 10 ms each give the service several seconds to reconnect on its
        // own if it were going to; the login count and the latest dialog show that it did neither.
        chat.settle(600);
        assertEquals(1, chat.appLogins());
        assertEquals(second, ShadowDialog.getLatestDialog());
        assertFalse(second.isShowing());

        // the page signs in again: the takeover is asked for again, not done
        ChatService.loginStartService(chat.app, chat.me);
        // A new dialog must appear, and appLogins staying at 1 shows the takeover was not done
        // without asking.
        waitForDialog(second);
        assertEquals(1, chat.appLogins());
    }

    @Test
    public void aUserSignedInAfterAnotherGetsTheirOwnProfile() throws Exception {
        // Waits until the first user's own profile is stored, so that user's data exists before
        // the switch.
        chat.loginService();
        MainActivity.WebAppInterface page = Robolectric.buildActivity(MainActivity.class).setup().get().new WebAppInterface(chat.app);
        page.execute("{\"action\":\"clearSSOToken\"}");
        SigninBean next = ChatSupport.signIn();
        final String id = next.getUser().get_id();
        page.execute("{\"action\":\"setSSOToken\",\"params\":{\"ssoToken\":\"" + next.getSsoToken() + "\",\"user\":{\"_id\":\""
                + id + "\",\"realname\":\"页面名\"}}}");
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The contact must carry the server's name, not the "realname" the page passed in
                // setSSOToken.
                return ContactsDao.getContactsDao(chat.app, id).getContactById(id).getRealname().startsWith("用户");
            }
        });
        chat.settle(20);
        // Contacts are kept per signed-in id, so the first user's profile must not show up in the
        // new user's store.
        assertNull(ContactsDao.getContactsDao(chat.app, id).getContactById(chat.me));
    }

    @Test
    public void theLatestConnectListenerHearsTheSocket() throws Exception {
        final List<String> first = new CopyOnWriteArrayList<>();
        final List<String> second = new CopyOnWriteArrayList<>();
        SoctetUtils.setSocketConnect(new SoctetUtils.SocketConnectListener() {
            @Override
            public void callBack(String event) {
                first.add(event);
            }
        });
        SoctetUtils.setSocketConnect(new SoctetUtils.SocketConnectListener() {
            @Override
            public void callBack(String event) {
                second.add(event);
            }
        });
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return second.contains("open");
            }
        });
        // setSocketConnect keeps one listener, so the second call replaced the first, which never
        // heard "open".
        assertTrue(first.isEmpty());
    }

    /**
     * Polls for up to 90 s for a showing MessageDialog that is the latest dialog and not previous;
     * with previous null, any showing MessageDialog qualifies.
     */
    private MessageDialog waitForDialog(final MessageDialog previous) throws Exception {
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof MessageDialog
                        && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 90);
        return (MessageDialog) ShadowDialog.getLatestDialog();
    }
}
