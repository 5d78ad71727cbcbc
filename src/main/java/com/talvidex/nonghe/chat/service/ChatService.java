/*
 * Runs the chat connection as a started service, driven by action strings that its static helpers
 * send. A login command opens the per-user message and contact stores and replaces the socket's
 * message listener. It then connects, or logs in directly if the socket is already open. The
 * connect listener logs in on open and schedules a reconnect on close unless isclean is set.
 * Incoming frames are acknowledged, stored, notified and rebroadcast, and profile replies update
 * contacts and run pending notification callbacks. Connection state lives in isOpen, isLogin and
 * isclean and in the shared SoctetUtils.cleanSession, all changed by socket callbacks and dialog
 * commands.
 */
package com.talvidex.nonghe.chat.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.ChatActivity;
import com.talvidex.nonghe.chat.R;
import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.Msg_Review;
import com.talvidex.nonghe.chat.bean.im.Profile;
import com.talvidex.nonghe.chat.bean.im.Receive_Msg;
import com.talvidex.nonghe.chat.bean.im.UserProfile;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.utils.ActivityUtils;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.draravex.nonghe.util.JsonUtils;
import com.talvidex.nonghe.chat.utils.NotifyUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;

import io.socket.emitter.Emitter;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Owns the shared socket session: logs in, dispatches incoming frames by msgType, stores messages,
 * raises notifications and rebroadcasts results on com.draravex.im.RECEIVER and com.draravex.im.DIALOG.
 */
public class ChatService extends Service {

    /**
     * Serves as the Context for activity checks, notifications and the badge count.
     */
    private Context context = this;
    /**
     * Milliseconds to wait before reconnecting after a close. The value is read when the delay is
     * posted, so the first close reconnects after 100 ms, and each reconnect run sets 3000 for
     * later closes.
     */
    private long timeTry = 100;
    private Handler handler;
    /**
     * Pending profile callbacks by user id; each is run and dropped by the rpc profile reply for
     * its user.
     */
    Map<String, ContactsBeanListener> contactsBeanListeners = new HashMap<>();
    /**
     * Read from SPUtils by initSocketConnectListener and passed with the user id to
     * SoctetUtils.setUserLogin.
     */
    private String clientId;
    private String ssoToken;
    /**
     * Maps a sender's from value to its notification id, stored as a decimal string, so each
     * sender keeps one notification. For example, the first sender gets 100, a second sender 101,
     * and a new message from the first reuses 100.
     */
    private Map<String, String> notifyMap = new HashMap<>();
    /**
     * Next notification id to hand out; it only increases while the service lives.
     */
    private int NOTIFICATION_ID = 100;
    private NotifyUtils notifyUtils;
    private MessageDao messageDao;
    private ContactsDao contactsDao;
    private SoctetUtils.SocketConnectListener socketConnectListener;
    /**
     * isOpen follows the socket open and close callbacks, and isLogin becomes true only on a
     * CONNACK with returnCode 0. While isclean is true, the close callback schedules no reconnect.
     */
    private boolean isOpen = false;
    private boolean isLogin = false;
    private boolean isclean = false;
    /**
     * Both intents are reused for every broadcast; senMsg overwrites the type and msg extras on
     * the same instance each time.
     */
    private Intent intent = new Intent("com.draravex.im.RECEIVER");
    private Intent dialogIntent = new Intent("com.draravex.im.DIALOG");

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so the service is driven only through startService, as the
        // static helpers below do.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The static helpers always set one of the four actions handled below; any other action
        // falls to default and only resets isLogin.
        String action = intent.getAction();

        LogUtils.tag("main").i("*******onStartCommand action：" + action);
        String _id = intent.getStringExtra("_id");
        LogUtils.tag("main").i("*******onStartCommand id：" + _id);
        // Every command, sendMsg included, clears isLogin. Only a CONNACK with returnCode 0 sets
        // it again, and until then an open callback or a login command sends a fresh login.
        isLogin = false;
        switch (action) {
            case "login":

                // An empty _id skips the whole login, so the DAOs and listeners of any earlier
                // login stay in place.
                if (!TextUtils.isEmpty(_id)) {
                    // Both stores are opened for this user _id; the message listener, the
                    // notifications and the profile replies all write through these fields.
                    messageDao = MessageDao.getMessageDao(this, _id);
                    contactsDao = ContactsDao.getContactsDao(this, _id);
                    messageDao.updateMsgSendingToErr();
                    // The message listener of the previous login is replaced.
                    initSocketMsgListener(_id);
                    // Must run before initSocketConnect, which hands SoctetUtils the listener
                    // built here. It also reloads ssoToken and clientId and creates the Handler
                    // used for reconnects.
                    initSocketConnectListener();
                    LogUtils.tag("main").i("isOpen:" + isOpen);
                    LogUtils.tag("main").i("isLogin:" + isLogin);
                    // A closed socket is connected first, and the open callback then logs in; an
                    // open socket that is not logged in gets the login sent directly.
                    if (!isOpen) {
                        initSocketConnect();
                    } else {
                        if (!isLogin) {
                            LogUtils.tag("main").i("_id:" + _id);

                            if (!TextUtils.isEmpty(_id)) {
                                LogUtils.tag("main").i("isLogin:" + isLogin);
                                SoctetUtils.setUserLogin(_id, ssoToken, clientId);
                            }
                        }
                    }
                }

                break;

            case "sendMsg":
                // The Msg extra is sent as is; the profile request after login and the profile
                // lookups for notifications reach the socket through this path.
                Bundle bundle = intent.getExtras();
                String stringMsg = bundle.getString("Msg");
                LogUtils.tag("main").i("sendMsg:" + stringMsg);
                SoctetUtils.getSocket().send(stringMsg);
                break;

            case "dialogPositive":
                LogUtils.tag("main").i("手动尝试重新logon");
                // Closed first, so a close callback running here still sees the old isclean; it is
                // cleared by the login reply after reconnecting.
                SoctetUtils.getSocket().close();
                // With zero, a reconnect posted by a later close runs at once, until that
                // reconnect sets timeTry back to 3000.
                timeTry = 0;
                initSocketConnect();
                break;

            case "dialogNegative":
                // Set before close so the close callback schedules no reconnect; no takeover stays
                // pending.
                isclean = true;
                // Resets the shared flag that a returnCode 6 reply set to 1.
                SoctetUtils.cleanSession = 0;
                SoctetUtils.getSocket().close();
                break;
            default:
                break;
        }
        // Not sticky: a killed service is not restarted with a null intent, so the connection
        // returns only with a new login command.
        return START_NOT_STICKY;
    }

    private void initSocketConnectListener() {
        // Bound to the main looper, so reconnect runnables and head-image deletions run on the
        // main thread.
        handler = new Handler(Looper.getMainLooper());
        ssoToken = SPUtils.getString(this, "ssoToken", "");
        clientId = SPUtils.getString(this, "clientId", "");

        socketConnectListener = new SoctetUtils.SocketConnectListener() {
            @Override
            public void callBack(String result) {
                // Results other than "open" and "close" are ignored.
                if (result.equals("open")) {
                    isOpen = true;
                    // On open, the user id comes from the SharedPreferences key _id, not from the
                    // login intent that built the message listener.
                    String _id = SPUtils.getString(ChatService.this, "_id", "");

                    LogUtils.tag("main").i("连接成功后 _id:" + _id);
                    if (!TextUtils.isEmpty(_id)) {
                        LogUtils.tag("main").i("连接成功后 isLogin:" + isLogin);
                        if (!isLogin) {
                            SoctetUtils.setUserLogin(_id, ssoToken, clientId);
                        }
                    }
                } else if (result.equals("close")) {
                    isLogin = false;
                    isOpen = false;
                    // When isclean was set by returnCode 6 or dialogNegative, the socket stays
                    // closed until dialogPositive or a new login connects it again.
                    if (!isclean) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initSocketConnect();
                                timeTry = 3000;
                            }
                        }, timeTry);
                    }
                }
            }
        };
    }

    private void initSocketConnect() {
        // Passes the listener built by initSocketConnectListener, so a login command must have run
        // first.
        SoctetUtils.setSocketConnect(socketConnectListener);
    }

    private void initSocketMsgListener(String _id) {
        Emitter.Listener message = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    // Each frame is a JSON string. A missing msgType or returnCode unboxes null
                    // and throws, and the catch below logs it and drops the frame.
                    String arg = (String) args[0];
                    JSONObject jsonObject = JSONObject.parseObject(arg);
                    int msgType = jsonObject.getInteger("msgType");
                    switch (msgType) {
                        case IMCon.MSGTYPE_CONNECT:
                            LogUtils.tag("main").i("收到的消息message:" + args[0]);
                            break;
                        case IMCon.MSGTYPE_CONNACK:
                            LogUtils.tag("main").i("收到登录消息 2:" + args[0]);
                            isLogin = false;
                            // Any returnCode other than 0 leaves isLogin false. Code 6 also blocks
                            // reconnects and raises the dialog; other codes cause nothing more.
                            int returnCode = jsonObject.getInteger("returnCode");
                            if (returnCode == 0) {
                                isLogin = true;
                                isclean = false;
                                SoctetUtils.cleanSession = 0;
                                String profileMsg = SoctetUtils.getRPCProfileMsg(_id, _id);
                                // The user's own profile is requested through a sendMsg command,
                                // and its rpc reply refreshes the own contact and head image.
                                sendMsgStartService(ChatService.this, _id, profileMsg);
                            }
                            if (returnCode == 6) {
                                isclean = true;
                                SoctetUtils.cleanSession = 1;
                                showDialog();
                            }

                            break;
                        case IMCon.MSGTYPE_PUBLISH:

                            LogUtils.tag("main").i("收到消息 3:" + args[0]);
                            // Topic and msgId come from the typed bean, while the payload fields
                            // are read from the raw JSON.
                            Receive_Msg receive_msg = JSON.parseObject(arg, Receive_Msg.class);
                            String topic = receive_msg.getTopic();
                            JSONObject payload = jsonObject.getJSONObject("payload");
                            String contentType = payload.getString("contentType");
                            String from = payload.getString("from");
                            String createdTime = payload.getString("createdTime");
                            // The ACK goes out before the content is handled, so a frame with an
                            // unknown content type, or one whose handling throws, is still
                            // acknowledged.
                            String msgACK = SoctetUtils.getMsgACK(receive_msg.getMsgId());
                            SoctetUtils.getSocket().send(msgACK);
                            StringUtils.getUserNameByFrom(topic);
                            // Null for a sender with no notification yet, in which case
                            // setNotification assigns the next id.
                            String notifyid = notifyMap.get(from);
                            switch (contentType) {
                                case "nonghe:im:chat:text":
                                    // Stored with the whole payload JSON as body; the badge then
                                    // shows messageDao.getSeenNum after the insert, before the
                                    // broadcast, so an open chat that marks it read sets the badge last.
                                    Message_bean message_bean = new Message_bean("1.0.0", StringUtils.getUUID(),
                                            "Text", "IN", from, JSON.toJSONString(payload), false, false, createdTime, 1);
                                    setNotification(from, payload.getString("content"), topic, notifyid, _id);
                                    messageDao.addMessage(message_bean);
                                    ShortcutBadger.applyCount(context, messageDao.getSeenNum());
                                    senMsg(1, message_bean);
                                    break;
                                case "nonghe:im:chat:voice":
                                    // Stored like text, with the payload JSON as body; the
                                    // notification shows a fixed label instead of the content.
                                    Message_bean v_bean = new Message_bean("1.0.0", StringUtils.getUUID(), "Voice",
                                            "IN", from, JSON.toJSONString(payload), false, false, createdTime, 1);
                                    setNotification(from, "[语音]", topic, notifyid, _id);
                                    messageDao.addMessage(v_bean);
                                    ShortcutBadger.applyCount(context, messageDao.getSeenNum());
                                    senMsg(1, v_bean);
                                    break;
                                case "nonghe:im:rpc":
                                    // The rpc content holds JSON whose output field is the
                                    // profile; isIMSupported is read from that same output string.
                                    String output = JsonUtils.getJsonValue(payload.getString("content"), "output");
                                    UserProfile dataUserProfile = JSON.parseObject(output, UserProfile.class);

                                    if (dataUserProfile != null) {
                                        String isIMSupported = JsonUtils.getJsonValue(output, "isIMSupported");
                                        Contacts_bean contacts_bean = new Contacts_bean(dataUserProfile.get_id(),
                                                dataUserProfile.getRealname(), dataUserProfile.getNickname(),
                                                dataUserProfile.getHeadimgurl(), createdTime);
                                        // For the user's own profile, a changed head image URL
                                        // causes the cached file at profileDir plus id plus
                                        // "_headImg.png" to be deleted on the main thread.
                                        if (contacts_bean.getUser_id().equals(_id)) {
                                            Contacts_bean contactsBean = ContactsDao.getContactsDao(getApplicationContext(), _id).getContactById(_id);
                                            if (contactsBean != null) {
                                                if (!contacts_bean.getHeadImg().equals(contactsBean.getHeadImg())) {
                                                    //删除旧头像
                                                    LogUtils.tag("main").i(contactsBean);
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            String profileDir = FileUtils.getProfile(ChatService.this, _id);
                                                            String user_headImg = contactsBean.getUser_id() + "_headImg" + ".png";
                                                            String profilePath = profileDir + user_headImg;
                                                            FileUtils.deleteFile(profilePath);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                        // When the contact is not stored yet, any file already at
                                        // its head-image path is removed before the contact is
                                        // added.
                                        if (ContactsDao.getContactsDao(getApplicationContext(), _id).getContactById(contacts_bean.getUser_id()) == null) {
                                            LogUtils.tag("main").i("删除旧头像");
                                            String profileDir = FileUtils.getProfile(ChatService.this, _id);
                                            String user_headImg = contacts_bean.getUser_id() + "_headImg" + ".png";
                                            String profilePath = profileDir + user_headImg;
                                            FileUtils.deleteFile(profilePath);
                                        }
                                        contactsDao.addContect(contacts_bean);
                                        // The type 2 broadcast carries the contact and the
                                        // IM-support flag to MsgReceiver listeners.
                                        senMsg(2, new Profile(isIMSupported, contacts_bean));
                                        // The callback waiting for this user's profile runs, then
                                        // is dropped.
                                        ContactsBeanListener contactsBeanListener = contactsBeanListeners.remove(contacts_bean.getUser_id());
                                        if (contactsBeanListener != null) {
                                            LogUtils.tag("main").i(contacts_bean);
                                            contactsBeanListener.reSend(contacts_bean);
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Type 4 acknowledges a message this client sent: its msgId is marked
                        // successful, and the review is rebroadcast as type 0.
                        case 4:
                            LogUtils.tag("main").i("收到ACK 4:" + args[0]);
                            Msg_Review msg_review = JSON.parseObject(arg, Msg_Review.class);
                            messageDao.updateMsgSccByMsgId(msg_review.getMsgId());
                            senMsg(0, msg_review);
                            break;
                        default:
                            break;
                    }

                } catch (Exception e) {
                    LogUtils.tag("main").i(Log.getStackTraceString(e));
                }
            }
        };
        // Replaces the earlier listener, so the _id of this login is the one in effect.
        SoctetUtils.getSocket().off("message").on("message", message);
    }

    private void setNotification(String from, String content, String topic, String notifyid, String _id) {
        // No notification is shown while ChatActivity or ConvrActivity is on top; the caller still
        // stores and broadcasts the message.
        boolean topChatActivity = ActivityUtils.isTopActivity(context, "com.talvidex.nonghe.chat.ChatActivity");
        boolean topConvrActivity = ActivityUtils.isTopActivity(context, "com.talvidex.nonghe.chat.ConvrActivity");
        LogUtils.tag("main").i("topChatActivity:" + topChatActivity);
        LogUtils.tag("main").i("topConvrActivity:" + topConvrActivity);
        if (!topChatActivity && !topConvrActivity) {
            LogUtils.tag("main").i("notifyid:" + notifyid);
            if (notifyid == null) {
                // Example: a first message from sender A stores "100", shows notification 100 and
                // advances the counter to 101.
                notifyMap.put(from, "" + NOTIFICATION_ID);
                showNotification(content, from, NOTIFICATION_ID, _id);
                NOTIFICATION_ID++;
            } else {
                showNotification(content, from, Integer.parseInt(notifyid), _id);
            }
        }
    }

    /**
     * The topic parameter receives the sender's from value. It becomes the ChatActivity extra and
     * is reduced to a user id for the contact lookup. The title is the realname if set, else the
     * nickname, else a fixed placeholder.
     */
    public void showNotification(String content, String topic, int notifyid, String _id) {
        LogUtils.tag("main").i("topic:" + topic);
        String user_id = StringUtils.getUserNameByFrom(topic);
        LogUtils.tag("main").i("user_id:" + user_id);
        notifyUtils = NotifyUtils.getNotifyUtils(context);
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("topic", topic);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The notification id as request code gives each sender its own PendingIntent;
        // FLAG_UPDATE_CURRENT replaces its "topic" extra with the latest one.
        final PendingIntent pIntent = PendingIntent.getActivity(context, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
        // For an unknown sender the notification waits for the rpc profile reply, whose handler
        // stores the contact and calls reSend; if no reply arrives, nothing is shown.
        Contacts_bean contactsBean = contactsDao.getContactById(user_id);
        if (contactsBean != null) {
            String realname = contactsBean.getRealname();
            String nickname = contactsBean.getNickname();
            if (!TextUtils.isEmpty(realname)) {
                notifyUtils.setBuilder(pIntent, bitmap, realname, content, notifyid);
            } else if (!TextUtils.isEmpty(nickname)) {
                notifyUtils.setBuilder(pIntent, bitmap, nickname, content, notifyid);
            } else {
                notifyUtils.setBuilder(pIntent, bitmap, "未命名", content, notifyid);
            }
        } else {
            // Captures pIntent, bitmap, content and notifyid, so the delayed notification matches
            // the one that would have been shown now.
            ContactsBeanListener contactsBeanListener = new ContactsBeanListener() {
                @Override
                public void reSend(Contacts_bean contacts_bean) {
                    contactsDao.addContect(contacts_bean);
                    String realname = contacts_bean.getRealname();
                    String nickname = contacts_bean.getNickname();
                    if (!TextUtils.isEmpty(realname)) {
                        notifyUtils.setBuilder(pIntent, bitmap, realname, content, notifyid);
                    } else if (!TextUtils.isEmpty(nickname)) {
                        notifyUtils.setBuilder(pIntent, bitmap, nickname, content, notifyid);
                    } else {
                        notifyUtils.setBuilder(pIntent, bitmap, "未命名", content, notifyid);
                    }
                }
            };
            // Replaces any callback still waiting for this user's profile.
            getUserProfile(_id, user_id, contactsBeanListener);
        }
    }

    public void getUserProfile(String _id, String user_id, ContactsBeanListener contactsBeanListener) {
        // The request is queued as a sendMsg command; the callback is keyed by user_id, so the rpc
        // reply for that user runs it.
        sendMsgStartService(this, _id, SoctetUtils.getRPCProfileMsg(_id, user_id));
        contactsBeanListeners.put(user_id, contactsBeanListener);
    }

    private interface ContactsBeanListener {
        void reSend(Contacts_bean contacts_bean);
    }

    /**
     * Each helper starts this service with an explicit intent and an action. sendMsg and login
     * also carry the user _id, while the two dialog actions carry none.
     */
    public static void sendMsgStartService(Context context, String _id, String sendMsg) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction("sendMsg");
        intent.putExtra("Msg", sendMsg);
        intent.putExtra("_id", _id);
        context.startService(intent);
    }

    public static void loginStartService(Context context, String _id) {
        Intent intent = new Intent(context, ChatService.class);
        LogUtils.tag("main").i("*******loginStertService");
        intent.setAction("login");
        intent.putExtra("_id", _id);
        context.startService(intent);
    }

    public static void onClickDialogNegative(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction("dialogNegative");
        context.startService(intent);
    }

    public static void onClickDialogPositive(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        intent.setAction("dialogPositive");
        context.startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.tag("main").i("Soctet close onDestroy");
        Toast.makeText(this, "service关闭", Toast.LENGTH_SHORT).show();
        SoctetUtils.getSocket().close();
    }

    /**
     * The object must be Parcelable, or the cast throws; callers send type 0 with a Msg_Review, 1
     * with a Message_bean and 2 with a Profile.
     */
    public void senMsg(int type, Object object) {
        Bundle bundle = new Bundle();                //创建Bundle对象
        bundle.putInt("type", type);                    //传递类型
        bundle.putParcelable("msg", (Parcelable) object);    // 传递msg
        intent.putExtras(bundle);
        // Restricted to this app's package, so only its own receivers get the broadcast.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Sent on a returnCode 6 login reply, after isclean has blocked reconnects; the dialogPositive
     * and dialogNegative commands then reconnect or keep the socket closed.
     */
    public void showDialog() {
        LogUtils.tag("main").i("showDialog");
        dialogIntent.setPackage(getPackageName());
        sendBroadcast(dialogIntent);
    }
}
