/*
 * Robolectric tests of the conversation list and chat summary that the web page reaches through
 * MainActivity.WebAppInterface.execute. setUp stores the user "me", adds a contact for "a" only,
 * and stores three messages: a text and a voice message from A, both unseen and incoming, and a
 * seen outgoing text to B. The first test opens ConvrActivity from the page's chatHistory intent,
 * then checks rows, opening, deleting after confirmation and the offline banner. The second test
 * reads the unread count and the latest message from the JSON that chatInfo returns.
 */
package com.talvidex.nonghe.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draravex.nonghe.activity.MainActivity;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioContent;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.ui.ContextMenu;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.widget.MessageDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The page's conversation list and chat info. */
@RunWith(RobolectricTestRunner.class)
public class ConvrActivityJobsTest {
    private static final String A = ChatSupport.USERSPACE + "a";
    private static final String B = ChatSupport.USERSPACE + "b";
    private ChatSupport chat;
    private MessageDao dao;
    private MainActivity.WebAppInterface page;

    @Before
    public void setUp() throws Exception {
        chat = new ChatSupport();
        SPUtils.putString(chat.app, "_id", "me");
        dao = MessageDao.getMessageDao(chat.app, "me");
        // Only "a" gets a contact, so B's row has to fall back to a placeholder name.
        ContactsDao.getContactsDao(chat.app, "me").addContect(new Contacts_bean("a", "甲", "n", null, "t"));
        dao.addMessage(message("a1", A, "Text", "早", false));
        dao.addMessage(message("b1", B, "Text", "我发的", true));
        dao.addMessage(message("a2", A, "Voice", null, false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = main.new WebAppInterface(chat.app);
    }

    @After
    public void tearDown() throws Exception {
        chat.tearDown();
    }

    @Test
    public void pageListsConversationsOpensOneDeletesOneAndShowsTheNetwork() throws Exception {
        // Drains any activities started while MainActivity was set up, so the next started
        // activity is the one chatHistory asks for.
        while (shadowOf(chat.app).getNextStartedActivity() != null) {
            continue;
        }
        page.execute("{\"action\":\"chatHistory\"}");
        Intent intent = shadowOf(chat.app).getNextStartedActivity();
        ConvrActivity convr = Robolectric.buildActivity(ConvrActivity.class, intent).setup().get();
        ListView listView = (ListView) convr.findViewById(R.id.listview);
        assertEquals(2, listView.getAdapter().getCount());
        // The test does not rely on the list's order; it finds A's row by the contact name and
        // takes the other row as B's.
        int a = row(listView, 0, R.id.tv_name).equals("甲") ? 0 : 1;
        assertEquals("[语音]", row(listView, a, R.id.tv_content));
        // Both of A's messages were stored unseen, giving 2; a2, the voice message, is the latest,
        // so its preview is shown.
        assertEquals("2", row(listView, a, R.id.tv_unread));
        assertEquals("未命名", row(listView, 1 - a, R.id.tv_name));
        assertEquals("我发的", row(listView, 1 - a, R.id.tv_content));
        // B's only message is seen, so its unread counter is hidden rather than showing 0.
        assertEquals(View.GONE, listView.getAdapter().getView(1 - a, null, listView).findViewById(R.id.tv_unread).getVisibility());

        listView.performItemClick(null, a, a);
        assertEquals(A, shadowOf(convr).getNextStartedActivity().getStringExtra("topic"));

        // The listener is called directly with position a; it starts ContextMenu for a result,
        // which is taken from the activity's started-for-result queue.
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, a, a);
        ShadowActivity.IntentForResult menu = shadowOf(convr).getNextStartedActivityForResult();
        ContextMenu contextMenu = Robolectric.buildActivity(ContextMenu.class, menu.intent).setup().get();
        assertEquals(View.GONE, contextMenu.findViewById(R.id.tv_menu_copy).getVisibility());
        contextMenu.findViewById(R.id.tv_menu_delete).performClick();
        // The menu's result is handed back to ConvrActivity by hand, in the way the system would
        // return it on finishing.
        shadowOf(convr).receiveResult(menu.intent, shadowOf(contextMenu).getResultCode(), shadowOf(contextMenu).getResultIntent());
        // Choosing delete only brings up a confirmation dialog; the row stays until the positive
        // button is clicked.
        assertEquals(2, listView.getAdapter().getCount());
        assertTrue(ShadowDialog.getLatestDialog() instanceof MessageDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_positive).performClick();
        assertEquals(1, listView.getAdapter().getCount());
        // The deletion reaches the stored messages too, not only the adapter.
        assertEquals(1, dao.getConversationList().size());

        View banner = convr.findViewById(R.id.layout_notconnet);
        assertEquals(View.GONE, banner.getVisibility());
        ConnectivityManager cm = (ConnectivityManager) chat.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks mobile data as disconnected; the broadcast below and a looper idle let the
        // activity's receiver run and show the banner.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        chat.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void pageGetsTheUnreadCountAndTheLastMessage() {
        // chatInfo answers synchronously with a JSON string.
        JSONObject info = JSON.parseObject(page.execute("{\"action\":\"chatInfo\",\"execution\":\"c1\"}"));
        assertEquals(2, info.getIntValue("unread"));
        assertEquals("[语音]", info.getJSONObject("last").getString("content"));
        // a2's time is the latest one stored (see message), so it is what chatInfo reports.
        assertEquals("2024-01-01T00:00:02.000Z", info.getJSONObject("last").getString("time"));
    }

    private static String row(ListView listView, int position, int id) {
        return ((TextView) listView.getAdapter().getView(position, null, listView).findViewById(id)).getText().toString();
    }

    private static Message_bean message(String msgId, String topic, String type, String text, boolean seen) {
        String dir = seen ? "OUT" : "IN";
        // A null text makes a voice message; any other value makes a text message.
        String payload = text == null ? AudioPayload.getAudioPayloadMsg(new AudioContent(2, "im/x.amr"), "me", msgId, topic)
                : TextPayload.getTextPayloadMsg(text, topic, msgId, topic);
        // Outgoing messages are stored as seen and incoming ones as unseen. The second character
        // of msgId becomes the seconds digit of the time, so a1 and b1 share one time and a2 is a
        // second later.
        return new Message_bean("1.0.0", msgId, type, dir, topic, payload, seen, seen,
                "2024-01-01T00:00:0" + msgId.charAt(1) + ".000Z", 1);
    }
}
