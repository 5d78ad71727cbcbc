/*
 * Reads and writes Message_bean rows through an ORMLite Dao from the shared DatabaseHelper, as a
 * single instance built on the first getMessageDao call. Rows are grouped by topic and carry a
 * numeric status, seen and listened flags, a createdTime and a payload string. The update methods
 * change those columns by msgId, by topic or across the table. getConversationList and getChatInfo
 * combine several queries into per-topic entries and a JSON summary. SQL errors are caught and
 * printed, and the caller gets null, an empty list, 0 or no change.
 */
package com.talvidex.nonghe.chat.db;

import android.content.Context;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.bean.db.Conversation_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.draravex.nonghe.util.JsonUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDao {
    /**
     * Page length for queryMsgListByTopic. With currentCount 18, the second call skips the 18
     * newest rows and returns rows 19 to 36, newest first.
     */
    public static final int PAGE_SIZE = 18;
    public static MessageDao instance;
    private Context context;
    private DatabaseHelper helper;
    private Dao<Message_bean, Integer> messageDaoOpe;

    public MessageDao(Context context, String memberName) {
        this.context = context;
        helper = DatabaseHelper.getDBHelper(context, memberName);
        try {
            messageDaoOpe = helper.getDao(Message_bean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the first call's arguments are used; later calls return that instance whatever
     * memberCode they pass.
     */
    public static synchronized MessageDao getMessageDao(Context context, String memberCode) {
        if (instance == null) {
            synchronized (MessageDao.class) {
                if (instance == null) {
                    instance = new MessageDao(context, memberCode);
                }
            }
        }
        return instance;
    }

    public void addMessage(Message_bean message) {
        try {
            // create always inserts. A msgId already stored breaks the unique index, and the
            // SQLException is only printed, so the row is not saved.
            messageDaoOpe.create(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Newest first by id; pass the number of rows already shown as currentCount. Returns null, not
     * an empty list, if the query throws.
     */
    public List<Message_bean> queryMsgListByTopic(String topic, int currentCount) {

        try {
            return messageDaoOpe.queryBuilder().orderBy("id", false)
                    .offset(currentCount)
                    .limit(PAGE_SIZE)
                    .where()
                    .eq("topic", topic)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns every row of the topic with status 2, newest first and unpaged. The codes 0, 1 and 2
     * are the ones the update methods below write.
     */
    public List<Message_bean> querySendingMsgListByTopic(String topic) {
        try {
            return messageDaoOpe.queryBuilder().orderBy("id", false)
                    .where()
                    .eq("topic", topic)
                    .and()
                    .eq("status", 2)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }


    public void updataMessageByTopic(String topic) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            // Only rows with seen false match, so a single statement sets every message of the
            // topic to seen true.
            message_beanUpdateBuilder.where().eq("topic", topic).and().eq("seen", false);
            message_beanUpdateBuilder.updateColumnValue("seen", true);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updataMsgCreateTimeByMegId(String msgId, String newTime) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            // msgId has a unique index, so at most one row changes; an unknown msgId changes none.
            message_beanUpdateBuilder.where().eq("msgId", msgId);
            message_beanUpdateBuilder.updateColumnValue("createdTime", newTime);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updataAudioMsgByMegId(String msgId) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            // Same pattern as the seen update: sets listened to true on the row with this msgId if
            // it is still false.
            message_beanUpdateBuilder.where().eq("msgId", msgId).and().eq("listened", false);
            message_beanUpdateBuilder.updateColumnValue("listened", true);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds one Conversation_bean per distinct topic, in the order queryConversation returns
     * them. Those rows carry only the topic column, so the full last message is fetched again and
     * paired with the count of seen false rows. n topics cost 1 + 2n queries, e.g. 7 for 3 topics.
     */
    public List<Conversation_bean> getConversationList() {

        List<Conversation_bean> conversation_beanList = new ArrayList<>();
        List<Message_bean> message_beanList = queryConversation();
        for (int i = 0; i < message_beanList.size(); i++) {
            Message_bean message = message_beanList.get(i);
            String topic = message.getTopic();


            Message_bean lastMessage = getLastMessageBeanByTopic(topic);
            Conversation_bean conversation_bean = new Conversation_bean(lastMessage, getSeenNumByTopic(topic));
            conversation_beanList.add(conversation_bean);


        }
        return conversation_beanList;
    }


    public void deleteMessageByMsgId(String msgId) {


        try {
            DeleteBuilder<Message_bean, Integer> deleteBuilder = messageDaoOpe.deleteBuilder();
            Where<Message_bean, Integer> where = deleteBuilder.where();
            where.eq("msgId", msgId);
            // The returned row count is ignored, so an unknown msgId deletes nothing without any
            // sign.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtils.tag("main").i(e);
        }
    }


    public void deleteMessageByTopic(String topic) {


        try {
            DeleteBuilder<Message_bean, Integer> deleteBuilder = messageDaoOpe.deleteBuilder();
            Where<Message_bean, Integer> where = deleteBuilder.where();
            where.eq("topic", topic);
            // Removes the whole history of one topic, which then drops out of queryConversation
            // and the conversation list.
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
            LogUtils.tag("main").i(e);
        }
    }


    public void updateMsgSccByMsgId(String msgId) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            message_beanUpdateBuilder.where().eq("msgId", msgId);
            message_beanUpdateBuilder.updateColumnValue("status", 1);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    public void updateMsgErrByMsgId(String msgId) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            message_beanUpdateBuilder.where().eq("msgId", msgId);
            message_beanUpdateBuilder.updateColumnValue("status", 0);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMsgSendingToErr() {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            // Covers all topics: every row still at status 2 becomes 0, while rows at 1 keep their
            // status.
            message_beanUpdateBuilder.where().eq("status", 2);
            message_beanUpdateBuilder.updateColumnValue("status", 0);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void updateMsgPayloadByMsgId(String msgId, String payload) {
        try {

            UpdateBuilder<Message_bean, Integer> message_beanUpdateBuilder = messageDaoOpe.updateBuilder();
            message_beanUpdateBuilder.where().eq("msgId", msgId);
            // Replaces the stored payload string as a whole, without merging it with the old
            // value.
            message_beanUpdateBuilder.updateColumnValue("payload", payload);
            message_beanUpdateBuilder.update();


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * distinct on the single selected topic column yields one row per topic, and the returned
     * beans have only topic set. Returns an empty list, never null, so getConversationList can
     * loop without a check.
     */
    public List<Message_bean> queryConversation() {

        try {
            return messageDaoOpe.queryBuilder().orderBy("id", false).distinct().selectColumns("topic").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }


    public int getSeenNumByTopic(String topic) {
        int seenNum = 0;

        try {
            // Counts the topic's rows with seen false by loading them all and taking the list
            // size; returns 0 if the query throws.
            List<Message_bean> message_beanList = messageDaoOpe.queryBuilder().where().eq("topic", topic).and().eq("seen", false).query();
            seenNum = message_beanList.size();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return seenNum;
    }

    public int getSeenNum() {
        int seenNum = 0;

        try {
            // The same count over every topic; this is the unread figure getChatInfo reports.
            List<Message_bean> message_beanList = messageDaoOpe.queryBuilder().where().eq("seen", false).query();
            if (message_beanList != null && message_beanList.size() > 0) {
                seenNum = message_beanList.size();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return seenNum;
    }


    public Message_bean getLastMessageBean() {
        List<Message_bean> message_beanList = null;
        try {
            // Highest id across all topics, or null when the table is empty or the query throws.
            message_beanList = messageDaoOpe.queryBuilder().orderBy("id", false).limit(1).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return message_beanList != null && message_beanList.size() > 0 ? message_beanList.get(0) : null;
    }


    public Message_bean getLastMessageBeanByTopic(String topic) {
        Message_bean message_bean = null;
        try {
            List<Message_bean> message_beanList = messageDaoOpe.queryBuilder().orderBy("id", false).limit(1).where().eq("topic", topic).query();
            if (message_beanList != null && message_beanList.size() > 0) {
                message_bean = message_beanList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return message_bean;
    }

    /**
     * Builds a JSON string such as {"unread":3,"last":{"time":...,"content":"hi"}} for a Text
     * message whose payload is {"content":"hi"}. "last" is left out when there are no messages. A
     * Voice message gets a fixed label as its content, and any other type gets only time. unread
     * is always present, 0 on an empty table.
     */
    public String getChatInfo() {
        JSONObject json = new JSONObject();
        try {
            Message_bean last_msg = getLastMessageBean();
            int unread = getSeenNum();
            json.put("unread", unread);


            JSONObject last = new JSONObject();
            if (last_msg != null) {
                last.put("time", last_msg.getCreatedTime());
                String paylod = last_msg.getPayload();
                if ("Text".equals(last_msg.getMsgType())) {
                    String content = JsonUtils.getJsonValue(paylod, "content");
                    last.put("content", content);
                } else if ("Voice".equals(last_msg.getMsgType())) {
                    last.put("content", "[语音]");
                }


                json.put("last", last);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogUtils.tag("main").i("getChatInfo:" + json.toString());
        return json.toString();
    }
}
