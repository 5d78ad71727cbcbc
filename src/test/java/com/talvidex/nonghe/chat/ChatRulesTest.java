/*
 * Robolectric tests of the rules under the chat without any screen or socket: the JSON that
 * TextPayload and AudioPayload build and that fastjson parses back into the message beans, the
 * time grouping and labels of DateUtils and TimeUtil, MessageDao's paging, unread counts,
 * per-topic grouping and updates, and ContactsDao keeping one row per user. setUp resets
 * ChatSupport's static state before every test, and each DAO test writes its own rows and reads
 * them back.
 */
package com.talvidex.nonghe.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Conversation_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioContent;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.bean.im.Msg_Review;
import com.talvidex.nonghe.chat.bean.im.Receive_Msg;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.bean.im.UserProfile;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.utils.DateUtils;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.utils.TimeUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

/** Rules the chat rests on: frame and payload shapes, the time grouping, the DAO queries. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Topics are built with the same USERSPACE prefix the service uses.
     */
    private static final String ME = ChatSupport.USERSPACE + "me";
    private static final String PEER = ChatSupport.USERSPACE + "peer";

    @Before
    public void setUp() throws Exception {
        ChatSupport.resetStatics();
    }

    @Test
    public void payloadsHaveTheGatewayShapeAndParseBack() {
        // Arguments are content, recipient, msgId and sender, so from is ME and to is PEER.
        JSONObject text = JSON.parseObject(TextPayload.getTextPayloadMsg("你好", PEER, "m1", ME));
        assertEquals("nonghe:im:chat:text", text.getString("contentType"));
        assertEquals(ME, text.getString("from"));
        assertEquals(PEER, text.getString("to"));
        assertEquals("m1", text.getString("msgId"));
        assertEquals("你好", TextPayload.getTextPayload(text.toJSONString()).getContent());

        String voice = AudioPayload.getAudioPayloadMsg(new AudioContent(3, "im/a.amr"), PEER, "m2", ME);
        JSONObject v = JSON.parseObject(voice);
        assertEquals("nonghe:im:chat:voice", v.getString("contentType"));
        assertEquals(3, v.getJSONObject("content").getIntValue("playTime"));
        AudioPayload back = AudioPayload.getAudioPayload(voice);
        assertEquals(ME, back.getFrom());
        assertEquals("im/a.amr", back.getContent().getUrl());

        // an incoming voice frame, as the service reads it: content is an object, not text
        String frame = SoctetUtils.sendTextMsgJson(ME, "m2", voice);
        Receive_Msg received = JSON.parseObject(frame, Receive_Msg.class);
        assertEquals(ME, received.getTopic());
        assertEquals("m2", received.getMsgId());

        // An ACK of msgType 4 gives back the msgId and the server's timestamp string unchanged.
        Msg_Review ack = JSON.parseObject("{\"msgType\":4,\"msgId\":\"m1\",\"timestamp\":\"2024-01-02T03:04:05.006Z\"}", Msg_Review.class);
        assertEquals("m1", ack.getMsgId());
        assertEquals("2024-01-02T03:04:05.006Z", ack.getTimestamp());

        UserProfile profile = JSON.parseObject("{\"_id\":\"u1\",\"realname\":\"R\",\"nickname\":\"N\",\"headimgurl\":\"http://h\"}", UserProfile.class);
        assertEquals("u1", profile.get_id());
        assertEquals("http://h", profile.getHeadimgurl());
        // Profile reads IM support from the string "true"; "false" reads as not supported.
        assertTrue(new com.talvidex.nonghe.chat.bean.im.Profile("true", null).isIMSupported());
        assertFalse(new com.talvidex.nonghe.chat.bean.im.Profile("false", null).isIMSupported());
    }

    @Test
    public void timesGroupWithinAMinuteAndReadByDay() {
        // Two times are grouped when less than 60000 ms apart, in either order; at exactly 60000
        // ms they are not.
        assertTrue(DateUtils.isCloseEnough(100000, 100000 + 59999));
        assertTrue(DateUtils.isCloseEnough(100000 + 59999, 100000));
        assertFalse(DateUtils.isCloseEnough(100000, 100000 + 60000));
        assertNull(DateUtils.getTimestampString(null));

        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        assertEquals("09:05", DateUtils.getTimestampString(c.getTime()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = DateUtils.getTimestampString(c.getTime());
        // A day back is "昨天" or, depending on the date, a label ending in 日; both forms are
        // accepted.
        assertTrue(yesterday, yesterday.equals("昨天 09:05") || yesterday.endsWith("日 09:05"));
        c.add(Calendar.YEAR, -1);
        assertEquals(c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月" + c.get(Calendar.DAY_OF_MONTH) + "日 09:05",
                DateUtils.getTimestampString(c.getTime()));

        // a day a month back is not read by its day of the month alone
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // A month back uses transformDateTime's full date, so a day of the month is not mistaken
        // for one in the current month.
        assertEquals(TimeUtil.transformDateTime(month.getTimeInMillis()), TimeUtil.getChatTime(month.getTimeInMillis()));
    }

    @Test
    public void messageQueriesPageCountAndGroupByTopic() {
        Context context = RuntimeEnvironment.getApplication();
        MessageDao dao = MessageDao.getMessageDao(context, "me");
        for (int i = 0; i < 20; i++) {
            // Twenty unseen incoming rows for PEER, then one unseen voice in another topic and one
            // seen outgoing row with status 2.
            dao.addMessage(text("p" + i, PEER, "IN", "p" + i, false, 1));
        }
        dao.addMessage(new Message_bean("1.0.0", "o1", "Voice", "IN", ChatSupport.USERSPACE + "other",
                AudioPayload.getAudioPayloadMsg(new AudioContent(2, "im/x.amr"), ME, "o1", "x"), false, false,
                "2024-01-01T00:00:30.000Z", 1));
        dao.addMessage(text("s1", PEER, "OUT", "mine", true, 2));

        List<Message_bean> page = dao.queryMsgListByTopic(PEER, 0);
        assertEquals(MessageDao.PAGE_SIZE, page.size());
        assertEquals("s1", page.get(0).getMsgId());
        // Page 0 is newest first: s1, then p19 down to p3 at index 17, so PAGE_SIZE is 18 and
        // offset 18 leaves p2, p1, p0.
        assertEquals("p3", page.get(17).getMsgId());
        assertEquals(3, dao.queryMsgListByTopic(PEER, 18).size());

        // Only unseen rows count: 20 from PEER plus the voice makes 21, while the seen s1 adds
        // nothing.
        assertEquals(21, dao.getSeenNum());
        List<Conversation_bean> conversations = dao.getConversationList();
        assertEquals(2, conversations.size());
        Conversation_bean peer = conversations.get(PEER.equals(conversations.get(0).getMessage_bean().getTopic()) ? 0 : 1);
        assertEquals("s1", peer.getMessage_bean().getMsgId());
        // A conversation's seen field counts its unseen rows, 20 here, and its message is the
        // latest row, s1.
        assertEquals(20, peer.getSeen());
        assertEquals(1, conversations.get(1 - conversations.indexOf(peer)).getSeen());

        JSONObject info = JSON.parseObject(dao.getChatInfo());
        assertEquals(21, info.getIntValue("unread"));
        assertEquals("mine", info.getJSONObject("last").getString("content"));

        // Marking PEER read leaves only the voice unseen; the status update then turns s1's 2 into
        // 0.
        dao.updataMessageByTopic(PEER);
        assertEquals(1, dao.getSeenNum());
        dao.updateMsgSendingToErr();
        assertEquals(0, dao.queryMsgListByTopic(PEER, 0).get(0).getStatus());
        dao.updataAudioMsgByMegId("o1");
        assertTrue(dao.getLastMessageBeanByTopic(ChatSupport.USERSPACE + "other").isListened());
        dao.deleteMessageByTopic(PEER);
        assertEquals(1, dao.getConversationList().size());
        // With PEER deleted, the voice is the last message, and its summary is "[语音]" rather than
        // its content.
        assertEquals("[语音]", JSON.parseObject(dao.getChatInfo()).getJSONObject("last").getString("content"));
    }

    @Test
    public void contactsAreKeptOnePerUser() {
        ContactsDao dao = ContactsDao.getContactsDao(RuntimeEnvironment.getApplication(), "me");
        dao.addContect(new Contacts_bean("peer", "旧名", "n", "http://h/1", "t"));
        // A second add for the same id replaces the first, so the new name and head image are read
        // back.
        dao.addContect(new Contacts_bean("peer", "新名", "n", "http://h/2", "t"));
        assertEquals("新名", dao.getContactById("peer").getRealname());
        assertEquals("http://h/2", dao.getContactById("peer").getHeadImg());
        assertNull(dao.getContactById("nobody"));
    }

    private static Message_bean text(String msgId, String topic, String dir, String content, boolean seen, int status) {
        // An incoming message is sent from its topic and an outgoing one from ME.
        String from = "IN".equals(dir) ? topic : ME;
        return new Message_bean("1.0.0", msgId, "Text", dir, topic, TextPayload.getTextPayloadMsg(content, ME, msgId, from),
                seen, true, "2024-01-01T00:00:00.000Z", status);
    }
}
