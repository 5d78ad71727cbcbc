/*
 * Robolectric tests that drive ChatActivity end to end through the harness in ChatSupport: each
 * test builds its state (a signed-in user, peer sockets, rows in MessageDao), opens the screen
 * through open or MainActivity's WebAppInterface, then acts through the views and checks the
 * adapter, the DAO, notifications and toasts. Socket work finishes on other threads, so checks
 * poll with chat.waitFor, and delayed main-thread work such as the 30 s ACK timeout is run by
 * advancing the main looper with idle or idleFor. open sets controller, activity and list, which
 * the helpers item, row, topic and chooseFromMenu then read; online sets peer, which text reads.
 */
package com.talvidex.nonghe.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.draravex.nonghe.ServerSupport;
import com.draravex.nonghe.activity.MainActivity;
import com.talvidex.nonghe.chat.adapter.MsgAdapter;
import com.talvidex.nonghe.chat.audio.AudioRecordButton;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioContent;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.ui.ContextMenu;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * A chat with a second user on the stand-in gateway: opening, sending, receiving, voice, the message
 * menu and paging.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ChatSupport.CopyingBroadcasts.class, ChatSupport.CopyingNotifications.class})
public class ChatActivityJobsTest {
    // Fresh harness per test; it holds the application context, the signed-in id in me, and the
    // frame, waitFor, settle and pump helpers.
    private ChatSupport chat;
    // Set only by online; tests that skip it leave it null, and text then addresses messages from
    // the topic of "peer".
    private ChatSupport.Peer peer;
    private ActivityController<ChatActivity> controller;
    private ChatActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Built anew before every test so no connection or stored message carries from one test
        // into the next.
        chat = new ChatSupport();
    }

    @After
    public void tearDown() throws Exception {
        chat.tearDown();
    }

    @Test
    public void pageOpensTheChatWithTheContactsNameThenItsProfile() throws Exception {
        online();
        // An unseen incoming message stored before the screen opens, so the test can see that
        // opening the chat lists it and brings the unseen count back to 0.
        MessageDao.getMessageDao(chat.app, chat.me).addMessage(text("h1", "旧消息", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The page's "chat" action carries the contact as JSON; its _id becomes the topic and its
        // realname is the first title shown.
        main.new WebAppInterface(chat.app).execute("{\"action\":\"chat\",\"params\":{\"target\":{\"_id\":\"" + peer.id
                + "\",\"realname\":\"页面名\",\"nickname\":\"n\",\"headImageUrl\":\"http://api.example/files/head.png\"}}}");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The topic is USERSPACE followed by the peer id, the same form open builds.
        assertEquals(ChatSupport.USERSPACE + peer.id, intent.getStringExtra("topic"));
        activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.msg_recycleView);
        final TextView title = (TextView) activity.findViewById(R.id.text_title);
        assertEquals("页面名", title.getText().toString());
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, MessageDao.getMessageDao(chat.app, chat.me).getSeenNum());
        // The title then changes to the name from the peer's profile fetched from the server; the
        // poll expects that name to start with 用户.
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return title.getText().toString().startsWith("用户");
            }
        });
        // The fetched name is also stored, so the contact row and the title agree.
        assertEquals(title.getText().toString(), ContactsDao.getContactsDao(chat.app, chat.me).getContactById(peer.id).getRealname());
    }

    @Test
    public void withoutASignedInUserTheChatClosesWithItsToast() {
        // No "_id" has been stored with SPUtils here, so there is no signed-in user when the
        // screen starts.
        Intent intent = new Intent(chat.app, ChatActivity.class).putExtra("topic", ChatSupport.USERSPACE + "peer");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        assertTrue(controller.get().isFinishing());
        assertEquals("请您先登录...", ShadowToast.getTextOfLatestToast());
        // The controller is taken through the rest of the lifecycle so the finished activity is
        // released.
        controller.pause().stop().destroy();
    }

    @Test
    public void textIsSentAckedFailsWithoutAnAckAndIsResent() throws Exception {
        online();
        open(peer.id);
        ((EditText) activity.findViewById(R.id.msg_et)).setText("你好");
        activity.findViewById(R.id.send_btn).performClick();
        // Status 2 while waiting for the gateway's ACK; the ACK turns it to 1, and a timeout turns
        // it to 0, as the checks below trace.
        assertEquals(2, item(0).getStatus());
        // frame(peer, 3) returns the frame the peer receives, whose payload carries the typed
        // text.
        assertEquals("你好", chat.frame(peer, 3).getJSONObject("payload").getString("content"));
        waitForStatus(0, 1);

        // the connection drops: the next message gets no ACK and fails after 30 s
        final boolean[] closed = new boolean[1];
        // The close listener is registered before closing, so the loop below can tell when the
        // socket is really down rather than sending while it is still open.
        SoctetUtils.getSocket().once(io.socket.engineio.client.Socket.EVENT_CLOSE, new io.socket.emitter.Emitter.Listener() {
            @Override
            public void call(Object... args) {
                closed[0] = true;
            }
        });
        SoctetUtils.getSocket().close();
        // Polls at most 1000 times 10 ms, so about 10 s, before the assertion fails.
        for (int i = 0; !closed[0] && i < 1000; i++) {
            Thread.sleep(10);
        }
        assertTrue(closed[0]);
        ((EditText) activity.findViewById(R.id.msg_et)).setText("再见");
        activity.findViewById(R.id.send_btn).performClick();
        chat.pump();
        // Advances the main looper's clock by 30 s so the pending ACK timeout fires without a real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(0, item(0).getStatus());
        // After the timeout no row of this topic is left in the sending state, so a restart would
        // not count it as pending.
        assertEquals(0, MessageDao.getMessageDao(chat.app, chat.me).querySendingMsgListByTopic(topic()).size());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_send_error).getVisibility());

        // the service has reconnected; tapping the error sends it again
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return chat.appLogins() == 2;
            }
        });
        // Tapping the error icon resends the same row: status goes back to 2, then to 1 on the new
        // ACK, and the count stays at 2.
        row(0).findViewById(R.id.iv_send_error).performClick();
        assertEquals(2, item(0).getStatus());
        assertEquals("再见", chat.frame(peer, 3).getJSONObject("payload").getString("content"));
        waitForStatus(0, 1);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void receivedTextShowsInTheOpenChatElseANotificationNamedByTheProfile() throws Exception {
        online();
        open(peer.id);
        // Faking ChatActivity as the top task makes the incoming message count as seen in the open
        // chat instead of raising a notification.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(chat.app, ChatActivity.class);
        ActivityManager am = (ActivityManager) chat.app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
        // getTextPayloadMsg takes content, recipient, msgId and sender in that order, so this
        // payload goes from the peer to me.
        send(peer, chat.me, TextPayload.getTextPayloadMsg("在吗", ChatSupport.USERSPACE + chat.me, "r1", ChatSupport.USERSPACE + peer.id));
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        assertEquals("IN", item(0).getDirection());
        assertEquals("在吗", TextPayload.getTextPayload(item(0).getPayload()).getContent());
        assertEquals(0, MessageDao.getMessageDao(chat.app, chat.me).getSeenNum());
        // Gives late work time to run, so the check that the badge stayed 0 is not made too early.
        chat.settle(10);
        assertEquals(0, ChatSupport.badge);

        // a stranger writes while no chat screen is on top: the notification waits for the profile
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        ChatSupport.Peer stranger = ChatSupport.Peer.signedIn();
        // Waits for the stranger's frame of type 2 first, as online does for the peer, before
        // anything is sent from that socket.
        chat.frame(stranger, 2);
        send(stranger, chat.me, TextPayload.getTextPayloadMsg("你好", ChatSupport.USERSPACE + chat.me, "r2", ChatSupport.USERSPACE + stranger.id));
        final NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 1;
            }
        });
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The title is the realname stored after the profile fetch, which is why the notification
        // is awaited rather than checked at once.
        assertEquals(ContactsDao.getContactsDao(chat.app, chat.me).getContactById(stranger.id).getRealname(),
                n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("你好", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ChatSupport.USERSPACE + stranger.id, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("topic"));
        // The stranger's message stays unseen, so the count is 1 while the peer's read message
        // adds nothing.
        assertEquals(1, MessageDao.getMessageDao(chat.app, chat.me).getSeenNum());
    }

    @Test
    public void sendersWhoWroteWhileOfflineEachGetANotificationOfTheirOwn() throws Exception {
        // Signs in without loginService, so both messages reach the gateway while this user is not
        // connected.
        chat.signInMe();
        ChatSupport.Peer[] senders = {ChatSupport.Peer.signedIn(), ChatSupport.Peer.signedIn()};
        for (ChatSupport.Peer sender : senders) {
            // Each sender waits for its type 2 frame before sending and a type 4 frame after; 4 is
            // the msgType the ACK carries in ChatRulesTest, so each message is accepted before the
            // next sender starts.
            chat.frame(sender, 2);
            send(sender, chat.me, TextPayload.getTextPayloadMsg("来自" + sender.id, ChatSupport.USERSPACE + chat.me,
                    StringUtils.getUUID(), ChatSupport.USERSPACE + sender.id));
            chat.frame(sender, 4);
        }
        // Connecting now makes the service receive both waiting messages, one per sender.
        chat.loginService();
        final NotificationManager nm = (NotificationManager) chat.app.getSystemService(Context.NOTIFICATION_SERVICE);
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getAllNotifications().size() == 2;
            }
        });
        // Waits longer after both notifications show so a late extra or replaced one would be
        // caught by the checks below.
        chat.settle(20);
        for (ChatSupport.Peer sender : senders) {
            Notification n = null;
            // Notifications are matched by their text because their order in the list is not
            // fixed.
            for (Notification each : shadowOf(nm).getAllNotifications()) {
                if (("来自" + sender.id).equals(each.extras.getString(Notification.EXTRA_TEXT))) {
                    n = each;
                }
            }
            assertEquals(ContactsDao.getContactsDao(chat.app, chat.me).getContactById(sender.id).getRealname(),
                    n.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(ChatSupport.USERSPACE + sender.id, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("topic"));
        }
    }

    @Test
    public void voiceIsRecordedUploadedAndSentAndAReceivedOneIsFetchedAndPlayed() throws Exception {
        // Recording needs mounted external storage; without it the button does not reach a file
        // path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        online();
        open(peer.id);
        // The voice button swaps the text field for the record button.
        activity.findViewById(R.id.ib_chatmain_voice).performClick();
        AudioRecordButton button = (AudioRecordButton) activity.findViewById(R.id.audioRecordButton);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // mFilePath is private, so it is read by reflection; writing known bytes there lets the
        // upload be compared byte for byte.
        Field recorded = AudioRecordButton.class.getDeclaredField("mFilePath");
        recorded.setAccessible(true);
        byte[] voice = "#!AMR\nvoice-bytes".getBytes(StandardCharsets.US_ASCII);
        Files.write(Paths.get((String) recorded.get(button)), voice);
        // Robolectric's SystemClock.sleep advances its clock 2.5 s; the sent playTime of 2 shows
        // the length is whole seconds, rounded down.
        SystemClock.sleep(2500);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals("Voice", item(0).getMsgType());
        JSONObject sent = chat.frame(peer, 3).getJSONObject("payload");
        assertEquals("nonghe:im:chat:voice", sent.getString("contentType"));
        assertEquals(2, sent.getJSONObject("content").getIntValue("playTime"));
        String url = sent.getJSONObject("content").getString("url");
        // The url in the payload is relative; fetching it from the media server must return
        // exactly the recorded bytes.
        assertEquals(new String(voice, StandardCharsets.US_ASCII), new String(ServerSupport.get("http://media.example/audio/" + url), StandardCharsets.US_ASCII));
        assertTrue(chat.serverLog().contains("POST https://media.example/audio/multipleparts 200"));
        waitForStatus(0, 1);

        // the peer's voice arrives, is fetched on a tap, played with its animation and marked listened
        send(peer, chat.me, AudioPayload.getAudioPayloadMsg(new AudioContent(2, url), ChatSupport.USERSPACE + chat.me, "v1",
                ChatSupport.USERSPACE + peer.id));
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2 && row(0) != null;
            }
        });
        // A received voice is saved under the user's voice folder as its msgId plus ".amr".
        final String path = FileUtils.getVoicePath(chat.app, chat.me) + item(0).getMsgId() + ".amr";
        // Registers a 2000 ms clip for that path so ShadowMediaPlayer can prepare and play it; the
        // 3 s idle below runs past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2000, 0));
        // tv_seen showing marks a voice not yet listened to.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.tv_seen).getVisibility());
        row(0).findViewById(R.id.relativeLayout).performClick();
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // MsgAdapter.playMsgId is set once playback has started, after the download
                // finished.
                return MsgAdapter.playMsgId != null;
            }
        });
        assertTrue(Arrays.equals(voice, Files.readAllBytes(Paths.get(path))));
        ImageView icon = (ImageView) row(0).findViewById(R.id.iv_audio);
        assertTrue(((AnimationDrawable) icon.getDrawable()).isRunning());
        assertEquals(View.GONE, row(0).findViewById(R.id.tv_seen).getVisibility());
        assertTrue(MessageDao.getMessageDao(chat.app, chat.me).getLastMessageBeanByTopic(topic()).isListened());
        // After 3 s the 2 s clip has ended, so playMsgId is cleared and the icon is no longer an
        // animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(MsgAdapter.playMsgId);
        assertFalse(((ImageView) row(0).findViewById(R.id.iv_audio)).getDrawable() instanceof AnimationDrawable);

        // a voice the server no longer has: the tap says so
        send(peer, chat.me, AudioPayload.getAudioPayloadMsg(new AudioContent(1, "im/gone.amr"), ChatSupport.USERSPACE + chat.me, "v2",
                ChatSupport.USERSPACE + peer.id));
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3 && row(0) != null;
            }
        });
        row(0).findViewById(R.id.relativeLayout).performClick();
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "语音下载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void menuCopiesATextAndDeletesAMessage() throws Exception {
        // Stores the signed-in id directly; these tests need no gateway, so chat.me and online are
        // not used.
        SPUtils.putString(chat.app, "_id", "me");
        MessageDao dao = MessageDao.getMessageDao(chat.app, "me");
        dao.addMessage(text("m1", "第一条", true));
        dao.addMessage(text("m2", "复制我", true));
        open("peer");
        // The list is newest first; both messages share a timestamp, so the newer row hides its
        // time and only the older row shows it.
        assertEquals(View.GONE, row(0).findViewById(R.id.datetime).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.datetime).getVisibility());
        // Row 0 is m2, the newest, so its text is what gets copied.
        chooseFromMenu(0, R.id.tv_menu_copy);
        ClipboardManager clipboard = (ClipboardManager) chat.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制我", clipboard.getText().toString());
        assertEquals("已复制", ShadowToast.getTextOfLatestToast());

        chooseFromMenu(0, R.id.tv_menu_delete);
        assertEquals(1, list.getAdapter().getItemCount());
        // Deleting row 0 removes m2 from both the adapter and the database, leaving m1.
        assertEquals("m1", item(0).getMsgId());
        assertEquals(1, dao.queryMsgListByTopic(topic(), 0).size());
    }

    @Test
    public void draggingToTheOldestMessageLoadsTheNextPage() throws Exception {
        SPUtils.putString(chat.app, "_id", "me");
        for (int i = 0; i < 20; i++) {
            MessageDao.getMessageDao(chat.app, "me").addMessage(text("p" + i, "第" + i + "条", true));
        }
        open("peer");
        // One page holds PAGE_SIZE rows, 18 by the paging checks in ChatRulesTest, so 2 of the 20
        // messages are not yet shown.
        assertEquals(MessageDao.PAGE_SIZE, list.getAdapter().getItemCount());
        final List<String> inserted = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Records each insert as start+count and the count after it, to check the order of
                // header, arrival and page below.
                inserted.add(positionStart + "+" + itemCount + " of " + list.getAdapter().getItemCount());
            }
        });
        dragToTheOldest();
        // Dragging at the oldest row first adds one header row at the end: 18 + 1 = 19.
        assertEquals(MessageDao.PAGE_SIZE + 1, list.getAdapter().getItemCount());
        // a message arrives while the next page loads
        Message_bean arrived = text("new", "新消息", false);
        MessageDao.getMessageDao(chat.app, "me").addMessage(arrived);
        // The same broadcast the service sends for a received message, type 1 with the message,
        // delivered while the page load is pending.
        chat.app.sendBroadcast(new Intent("com.draravex.im.RECEIVER").putExtra("type", 1).putExtra("msg", arrived));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("new", item(0).getMsgId());
        // One second lets the delayed page load run: 2 older rows go in at 20 of 22, then the
        // header is removed, leaving 21.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(21, list.getAdapter().getItemCount());
        for (int i = 1; i <= 20; i++) {
            // Row 0 is the arrival, then rows 1 to 20 run from p19 down to p0.
            assertEquals("p" + (20 - i), item(i).getMsgId());
        }
        // the header, the arrived message, then the older page: rows 20 and 21 of 22, before the header goes
        assertEquals(Arrays.asList("18+1 of 19", "0+1 of 20", "20+2 of 22"), inserted);
    }

    @Test
    public void anotherConversationOpenedOnTheScreenShowsAndPagesItsOwnHistory() throws Exception {
        SPUtils.putString(chat.app, "_id", "me");
        MessageDao dao = MessageDao.getMessageDao(chat.app, "me");
        dao.addMessage(text("a0", "甲", true));
        String other = ChatSupport.USERSPACE + "other";
        for (int i = 0; i < 20; i++) {
            // Twenty messages in another topic, enough to fill a page and leave 2 for the next
            // one.
            dao.addMessage(new Message_bean("1.0.0", "o" + i, "Text", "IN", other, TextPayload.getTextPayloadMsg("乙" + i, "me", "o" + i, other),
                    true, true, "2024-01-01T00:00:00.000Z", 1));
        }
        // a message of a kind this version does not know gets an empty row
        dao.addMessage(new Message_bean("1.0.0", "a1", "Image", "IN", ChatSupport.USERSPACE + "peer", "{}", true, true,
                "2024-01-01T00:00:00.000Z", 1));
        open("peer");
        // The peer's topic has a0 and the Image row a1; a1 is newer and sits at row 0, so a0's
        // text is in row 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("甲", ((TextView) row(1).findViewById(R.id.content)).getText().toString());

        // A new intent with another topic makes the same screen reload its list for that topic.
        controller.newIntent(new Intent().putExtra("topic", other));
        assertEquals(MessageDao.PAGE_SIZE, list.getAdapter().getItemCount());
        // Row 0 is the newest of that topic, o19.
        assertEquals("乙19", ((TextView) row(0).findViewById(R.id.content)).getText().toString());
        dragToTheOldest();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The second page adds the last 2 of 20, so o0, the oldest, ends at row 19.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("o0", item(19).getMsgId());
    }

    // Signs in, connects the service, then makes a second signed-in peer and waits for its type 2
    // frame before any message is exchanged.
    private void online() throws Exception {
        chat.signInMe();
        chat.loginService();
        peer = ChatSupport.Peer.signedIn();
        chat.frame(peer, 2);
    }

    private void open(String peerId) {
        // Topics are USERSPACE plus the user id, the form the service and DAO queries use.
        Intent intent = new Intent(chat.app, ChatActivity.class).putExtra("topic", ChatSupport.USERSPACE + peerId);
        controller = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        activity = controller.get();
        list = (RecyclerView) activity.findViewById(R.id.msg_recycleView);
    }

    /** The user drags the list while its oldest row shows. */
    private void dragToTheOldest() {
        // The last adapter position holds the oldest message, since the list runs newest first.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // A downward drag of 200 px; together with the oldest row being shown, it is the gesture
        // that asks for the next page.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 300, 0));
    }

    private String topic() {
        return activity.getIntent().getStringExtra("topic");
    }

    private Message_bean item(int position) {
        return ((MsgAdapter) list.getAdapter()).getItem(position);
    }

    private View row(int position) {
        // Idles first so pending layout has run; returns null while the position is not laid out,
        // which the waitFor callers poll on.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private void waitForStatus(final int position, final int status) throws Exception {
        chat.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return item(position).getStatus() == status;
            }
        });
    }

    // The long click starts ContextMenu for a result; the test builds that activity from the
    // intent, clicks the choice and hands its result back to ChatActivity, the way the system
    // would.
    private void chooseFromMenu(int position, int choice) {
        row(position).findViewById(R.id.relativeLayout).performLongClick();
        ShadowActivity.IntentForResult menu = shadowOf(activity).getNextStartedActivityForResult();
        ContextMenu contextMenu = Robolectric.buildActivity(ContextMenu.class, menu.intent).setup().get();
        contextMenu.findViewById(choice).performClick();
        shadowOf(activity).receiveResult(menu.intent, shadowOf(contextMenu).getResultCode(), shadowOf(contextMenu).getResultIntent());
    }

    // Builds an incoming Text message from the peer's topic (or "peer" before online) to the
    // signed-in id, with status 1 and a fixed timestamp; seen decides whether it counts as unread.
    private Message_bean text(String msgId, String content, boolean seen) {
        String id = SPUtils.getString(chat.app, "_id", "");
        String from = ChatSupport.USERSPACE + (peer == null ? "peer" : peer.id);
        return new Message_bean("1.0.0", msgId, "Text", "IN", from, TextPayload.getTextPayloadMsg(content, id, msgId, from),
                seen, true, "2024-01-01T00:00:00.000Z", 1);
    }

    private static void send(ChatSupport.Peer from, String to, String payload) {
        // Wraps the payload in a frame for USERSPACE plus the recipient and sends it over the
        // sender's own socket.
        from.socket.send(SoctetUtils.sendTextMsgJson(ChatSupport.USERSPACE + to, StringUtils.getUUID(), payload));
    }
}
