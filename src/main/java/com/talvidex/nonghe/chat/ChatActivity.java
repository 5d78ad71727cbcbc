/*
 * Runs a one-to-one chat screen for the signed-in user. It loads the conversation for the topic in
 * the launching intent from the local message store and pages in older history as the user drags
 * to the top. Text and recorded voice messages are sent through ChatService, and each outgoing
 * message is stored and shown at once with status 2 and given a 30-second timer that hands it to
 * the adapter's error marking. A broadcast receiver feeds events into MsgHandler on the main
 * thread, which sets status 1 on a review, shows incoming messages for this topic and applies
 * profile updates. Setup in onCreate must run in order, since later steps read the topic, user_id
 * and list that init creates.
 */
package com.talvidex.nonghe.chat;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.adapter.AudioPlayListener;
import com.talvidex.nonghe.chat.adapter.MsgAdapter;
import com.talvidex.nonghe.chat.audio.AudioRecordButton;
import com.talvidex.nonghe.chat.audio.MediaManager;
import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioContent;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.bean.im.Msg_Review;
import com.talvidex.nonghe.chat.bean.im.Profile;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.receiver.MsgReceiver;
import com.talvidex.nonghe.chat.service.ChatService;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.talvidex.nonghe.chat.utils.HttpUtils;
import com.draravex.nonghe.util.JsonUtils;
import com.talvidex.nonghe.chat.utils.KeyBoardUtils;
import com.talvidex.nonghe.chat.utils.NotifyUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.SoctetUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;
import com.talvidex.nonghe.chat.utils.TimeUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Holds per-screen state shared by the callbacks below: the current topic and peer user_id, the
 * in-memory list behind the adapter kept newest first, the paging flag and the peer's IM support
 * flag.
 */
public class ChatActivity extends BaseActivity {
    /**
     * Values for Message.what that the receiver listener sets and MsgHandler switches on: receiver
     * type 1 maps to HANDLE_RECEIVE_MSG, type 0 to HANDLE_MSG_CODE_REVIEW and type 2 to
     * HANDLE_GETUSERPROFILE.
     */
    public static final int HANDLE_RECEIVE_MSG = 0;
    public static final int HANDLE_MSG_CODE_REVIEW = 1;
    public static final int HANDLE_GETUSERPROFILE = 2;

    private RecyclerView msg_recycleView;
    private EditText msg_et;
    private LinearLayout ll_chatmain_input, ll_chatmain_voice;

    private TextView send_btn, text_title;
    MsgReceiver msgReceiver;
    private String topic, user_id;
    private MsgHandler msgHandler;
    /**
     * Updated on every scroll; because the layout is reversed, the last visible position is the
     * oldest message on screen, which the drag check compares with the item count to detect the
     * top of history.
     */
    int lastVisibleItemPosition;//当前前显示的最后一条item位置
    /**
     * Set once a page comes back short; while true, dragging at the top adds no header and loads
     * nothing. Only onNewIntent resets it.
     */
    private boolean isAll = false;
    /**
     * Assumed true until a profile reply says otherwise; it only controls the warning toast, and
     * sending goes ahead either way.
     */
    private boolean isIMSupported = true;
    /**
     * Request code checked in onActivityResult; result codes 10 and 11 then choose copy or delete
     * for the message at the returned position.
     */
    public final static int REQUEST_CODE_CONTEXT_MENU = 3;
    public final static int RESULT_CODE_COPY = 10;
    public final static int RESULT_CODE_DELETE = 11;

    private ClipboardManager clipboard;
    private MessageDao messageDao;
    private ContactsDao contactsDao;
    private Contacts_bean contactsBean;
    private MsgAdapter msgAdapter;
    private List<Message_bean> message_beans;
    /**
     * Delay in milliseconds, 30 000, after which the timer set in addMsg passes a message's id to
     * the adapter's error marking.
     */
    private static int SENDMSG_TIMEOUT = 30 * 1000;
    private AudioRecordButton.AudioFinishRecorderListener audioFinishRecorderListener;
    /**
     * Read once in onCreate; senAudioMsg, sendMsgByisIMSupported and the profile handler use this
     * copy, while other methods re-read the preference.
     */
    String _id = null;// 当前用户ID

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        _id = SPUtils.getString(this, "_id", "");
        // An empty id means no login: the user is told to sign in and the screen finishes before
        // any view or receiver is set up, which is why onDestroy checks msgReceiver for null.
        if (!_id.equals("")) {
            messageDao = MessageDao.getMessageDao(this, _id);
            contactsDao = ContactsDao.getContactsDao(this, _id);

            // Order matters: init sets topic, user_id and the message list that initUserView and
            // initRecyclerView read.
            init();
            initUserView();
            initView();
            initAudioView();
            initRecyclerView();
        } else {
            Toast.makeText(this, "请您先登录...", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void init() {

        // getExtras() is used without a null check, so the launching intent must carry extras; the
        // "topic" key falls back to null when absent.
        topic = getIntent().getExtras().getString("topic", null);
        LogUtils.tag("main").i("init  topic:" + topic);

        // user_id is derived from the topic and also published in the static IMCon.RUNTOPIC.
        user_id = StringUtils.getUserNameByFrom(topic);
        IMCon.RUNTOPIC = user_id;

        message_beans = new ArrayList<>();

        // Created here on the main thread, so every message it handles and every task posted to it
        // runs there.
        msgHandler = new MsgHandler(this);
        if (topic == null) finish();

        //清空通知
        NotifyUtils.getNotifyUtils(this).clear();

        msgReceiver = new MsgReceiver();// 实例化一个BroadcaseReceiver对象用于接受消息并显示
        // Listens for the single action com.draravex.im.RECEIVER; the registration is undone in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draravex.im.RECEIVER");
        registerReceiver(msgReceiver, intentFilter);

        // The listener only repackages each event as a Message with the object attached and routes
        // it through msgHandler, whose switch applies it.
        msgReceiver.setOnMsgListener(new MsgReceiver.OnMsgListener() {
            @Override
            public void ReceiveMsg(int type, Object object) {
                LogUtils.tag("main").i("type:" + type);
                Message m = new Message();
                m.obj = object;
                if (type == 1) {
                    m.what = HANDLE_RECEIVE_MSG;
                } else if (type == 2) {
                    m.what = HANDLE_GETUSERPROFILE;
                } else if (type == 0) {
                    m.what = HANDLE_MSG_CODE_REVIEW;
                }
                msgHandler.sendMessage(m);
            }
        });
    }

    private void initView() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {       //返回按钮
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Both toggle buttons share one listener, so either one flips between the text bar and the
        // voice bar.
        ImageButton ib_chatmain_msg = (ImageButton) findViewById(R.id.ib_chatmain_msg);
        ImageButton ib_chatmain_voice = (ImageButton) findViewById(R.id.ib_chatmain_voice);
        msg_et = (EditText) findViewById(R.id.msg_et);
        msg_et.setClickable(true);

        ll_chatmain_input = (LinearLayout) findViewById(R.id.ll_chatmain_input);
        ll_chatmain_voice = (LinearLayout) findViewById(R.id.ll_chatmain_voice);

        View.OnClickListener ib_chatmainListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chatlayout();
            }
        };

        ib_chatmain_msg.setOnClickListener(ib_chatmainListener);
        ib_chatmain_voice.setOnClickListener(ib_chatmainListener);

        //发送消息
        send_btn = (TextView) findViewById(R.id.send_btn);
        msg_et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed so that whitespace-only input keeps the gray style; attemptSendText
                // applies the same trim test before sending.
                String msg_etText = msg_et.getText().toString();
                if (TextUtils.isEmpty(msg_etText.trim())) {
                    send_btn.setBackgroundResource(R.drawable.chat_bottombar_btn_gray);
                    send_btn.setTextColor(Color.parseColor("#777777"));
                } else {
                    send_btn.setBackgroundResource(R.drawable.chat_bottombar_btn_green);
                    send_btn.setTextColor(Color.parseColor("#ffffff"));
                }
            }
        });

        msg_et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only shows a toast; neither focus nor sending is blocked when the network is
                // down.
                if (hasFocus && !HttpUtils.isNetWorkConn(ChatActivity.this)) {
                    Toast.makeText(ChatActivity.this, "网络连接失败，请检查网络设置！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 发送按钮
        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSendText();
            }
        });

        // Used by the copy result in onActivityResult; this is the android.text ClipboardManager,
        // which takes plain text.
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);//获取剪贴板管理
    }

    /**
     * Titles the screen from the stored contact for user_id, preferring real name, then nickname,
     * then a fixed placeholder, and asks ChatService to fetch the peer's profile; the reply comes
     * back as a type 2 broadcast handled under HANDLE_GETUSERPROFILE.
     */
    private void initUserView() {
        text_title = (TextView) findViewById(R.id.text_title);
        String id = SPUtils.getString(this, "_id", "");
        if (!id.equals("") && !TextUtils.isEmpty(user_id)) {
            // contactsBean stays as loaded here; the profile handler needs it non-null and
            // compares its head image with the new one.
            contactsBean = ContactsDao.getContactsDao(getApplicationContext(), id).getContactById(user_id);
            String nickname = null;
            String realname = null;
            if (contactsBean != null) {
                nickname = contactsBean.getNickname();
                realname = contactsBean.getRealname();
            }
            if (!TextUtils.isEmpty(realname)) {
                text_title.setText(realname);
            } else if (!TextUtils.isEmpty(nickname)) {
                text_title.setText(nickname);
            } else {
                text_title.setText("未命名");
            }
            String profileMsg = SoctetUtils.getRPCProfileMsg(id, user_id);
            if (!TextUtils.isEmpty(id)) {
                ChatService.sendMsgStartService(ChatActivity.this, id, profileMsg);
            }
        }
    }

    /**
     * Each finished recording is passed on with its length in seconds, file path and name;
     * attemptSendAudio uses the name as the message id.
     */
    private void initAudioView() {
        AudioRecordButton audiorecordbutton = (AudioRecordButton) findViewById(R.id.audioRecordButton);
        audioFinishRecorderListener = new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinished(float seconds, String filePath, String name) {
                LogUtils.tag("main").i("seconds:" + seconds + "\nfilePath:" + filePath + "\nname:" + name);
                attemptSendAudio(seconds, filePath, name);
            }
        };
        audiorecordbutton.setAudioFinishRecorderListener(audioFinishRecorderListener);
    }

    /**
     * Message的recycleView控件初始化
     */
    private void initRecyclerView() {
        // Reverse layout with stack-from-end puts position 0, the newest message, at the bottom,
        // so the list is kept newest first and older pages are appended at its end.
        msg_recycleView = (RecyclerView) findViewById(R.id.msg_recycleView);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        msg_recycleView.setLayoutManager(linearLayoutManager);
        // A quarter of the display height; the list's bottom rising by more than this between
        // layouts is taken as the soft keyboard opening. Example: on a 1920-pixel display
        // keyHeight is 480, so a bottom moving from 1700 to 1000 counts, while a 100-pixel change
        // does not.
        final int keyHeight = getWindowManager().getDefaultDisplay().getHeight() / 4;
        msgAdapter = new MsgAdapter(this, message_beans);
        //键盘弹起时的监听
        msg_recycleView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A zero bottom is excluded, as on a first layout that has no previous height to
                // compare.
                if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) {
                    LogUtils.tag("main").i("键盘弹起");
                    // Posted so the scroll runs after the current layout pass instead of inside
                    // it.
                    msg_recycleView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    });
                }
            }
        });
        msg_recycleView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Dragging while the oldest loaded row is the last visible one means the user
                // reached the top of history. Example: with 20 rows at positions 0 to 19,
                // lastVisibleItemPosition 19 plus 1 equals 20 and a load starts.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING &&
                        lastVisibleItemPosition + 1 == msgAdapter.getItemCount()) {
                    if (!isAll) msgAdapter.addHeader();
                    // After one second the next page is read from the adapter's count less one,
                    // taken while the header is still in place, and then the header is removed;
                    // isAll is checked again because a load that ran during the delay may have set
                    // it.
                    msg_recycleView.postDelayed(new Runnable() {
                        public void run() {
                            if (!isAll) {
                                refreshChatMsg(msgAdapter.getItemCount() - 1);
                                msgAdapter.removeHeader();
                            }
                        }
                    }, 1000);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisibleItemPosition = linearLayoutManager.findLastVisibleItemPosition();
            }
        });
        msg_recycleView.setAdapter(msgAdapter);
        // Emptied before the first page is read from offset 0.
        message_beans.clear();// 清空之前的数据
        refreshChatMsg(0);
        // Called after the first page loads and again in addOneMessageBean; the launcher badge
        // below is set from getSeenNum afterwards.
        messageDao.updataMessageByTopic(topic);
        scrollToBottom();

        // Resend requests from the adapter return the row's bean, which attemptReSendMsg looks up
        // in message_beans.
        msgAdapter.setOnMsgResendListener(new MsgAdapter.MsgResendListener() {
            @Override
            public void reSend(Message_bean message_bean) {
                attemptReSendMsg(message_bean);
            }
        });

        // The launcher badge is set from the DAO's getSeenNum count.
        int seenNum = MessageDao.getMessageDao(this, SPUtils.getString(this, "_id", "")).getSeenNum();
        ShortcutBadger.applyCount(this, seenNum);
    }

    /**
     * 发送文本消息
     */
    private void attemptSendText() {
        String message = msg_et.getText().toString();
        // Whitespace-only text is ignored. The field is cleared before sending, and a fresh UUID
        // serves as the message id in the payload, the socket envelope and the stored row, so a
        // later review can match it.
        if (!TextUtils.isEmpty(message.trim())) {
            msg_et.setText("");
            String uuid = StringUtils.getUUID();
            String id = SPUtils.getString(this, "_id", "");
            if (!id.equals("")) {
                String from = "nonghe::im:mw::userspace::" + id;
                String paylod = TextPayload.getTextPayloadMsg(message, topic, uuid, from);
                LogUtils.tag("main").i("paylod:" + paylod);

                String sendMsg = SoctetUtils.sendTextMsgJson(topic, uuid, paylod);
                sendMsgByisIMSupported(sendMsg);

                // Stored as outgoing with status 2; the review handler later sets status 1 by this
                // id, and the timer in addMsg may hand it to error marking first.
                Message_bean message_bean = new Message_bean("1.0.0", uuid, "Text", "OUT",
                        topic, paylod, true, true, TimeUtil.getNowTransformDateTime(), 2);
                addMsg(message_bean);
            }


        }
    }

    /**
     * 发送音频文件
     */
    private void attemptSendAudio(float seconds, String filePath, String name) {
        String id = SPUtils.getString(this, "_id", "");
        if (!id.equals("")) {
            String from = "nonghe::im:mw::userspace::" + id;
            // The play time is cut to whole seconds, so 3.7 s becomes 3, and the URL is empty
            // because the file has not been uploaded yet.
            String paylod = AudioPayload.getAudioPayloadMsg(new AudioContent((int) seconds, ""), topic, name, from);
            LogUtils.tag("main").i("存数据库时的，paylod:" + paylod);
            Message_bean message_bean = new Message_bean("1.0.0", name, "Voice", "OUT",
                    topic, paylod, true, true, TimeUtil.getNowTransformDateTime(), 2);
            // The row is stored and shown before the upload starts; senAudioMsg then uploads the
            // file and sends the message.
            addMsg(message_bean);
            senAudioMsg(message_bean);
        }
    }

    /**
     * 重新发送
     */
    private void attemptReSendMsg(Message_bean message_bean) {
        LogUtils.tag("main").i(message_bean);
        // The row is removed from its index and from the database, then re-added at position 0
        // with a new creation time, status 2 and a new timer, so it moves to the newest slot. The
        // message id is kept, so the review for the resend still matches.
        int position = message_beans.indexOf(message_bean);
        deleteMsg(position, message_bean);

        String msgType = message_bean.getMsgType();
        message_bean.setCreatedTime(TimeUtil.getNowTransformDateTime());
        message_bean.setStatus(2);
        addMsg(message_bean);

        // Text is re-sent from the stored payload and voice goes through a fresh upload; any other
        // type is only re-added, not sent.
        if (msgType.equals("Text")) {
            String sendMsg = SoctetUtils.sendTextMsgJson(message_bean.getTopic(), message_bean.getMsgId(), message_bean.getPayload());
            sendMsgByisIMSupported(sendMsg);
        } else if (msgType.equals("Voice")) {
            senAudioMsg(message_bean);
        }
    }

    /**
     * 发送音频文件
     */
    private void senAudioMsg(final Message_bean message_bean) {
        LogUtils.tag("main").i(message_bean);
        String ssoToken = SPUtils.getString(getApplicationContext(), "ssoToken", "");
        String dir = FileUtils.getVoicePath(this, _id);
        final String name = message_bean.getMsgId();
        // The file is located again from the voice directory, the message id and
        // IMCon.AUDIO_EXTENSION, so the recording must be saved there under its message id.
        String filePath = dir + name + IMCon.AUDIO_EXTENSION;

        final String payload = message_bean.getPayload();
        // The stored payload supplies the sender and play time for the payload rebuilt after
        // upload.
        final AudioPayload audioPayload = AudioPayload.getAudioPayload(payload);
        LogUtils.tag("main").i(audioPayload);
        final String from = audioPayload.getFrom();
        final AudioContent content = audioPayload.getContent();
        final int playTime = content.getPlayTime();

        HttpUtils.getHttpUtils().uploadFile(filePath, name, ssoToken, new HttpUtils.UploadCallBack() {
            @Override
            public void getResult(int status, String s) {
                // On success the server's "url" goes into a new payload that keeps the message id
                // as name; it is sent through sendMsgByisIMSupported and written to the database
                // by message id.
                if (status == HttpUtils.AUDIO_UPLOAD_SUCCESS) {
                    String json = JsonUtils.JsonFormatting(s);
                    LogUtils.tag("main").i("s:" + json);
                    final String url = JsonUtils.getJsonValue(json, "url");
                    String send_paylod = AudioPayload.getAudioPayloadMsg(new AudioContent(playTime, url), topic, name, from);
                    String sendMsg = SoctetUtils.sendTextMsgJson(topic, name, send_paylod);
                    sendMsgByisIMSupported(sendMsg);
                    LogUtils.tag("main").i("语音发送时的，sendMsg:" + sendMsg);
                    messageDao.updateMsgPayloadByMsgId(name, send_paylod);
                } else {
                    // On failure nothing is sent and this code leaves the row's status unchanged,
                    // so addMsg's timer is what hands it to error marking.
                    msg_recycleView.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtils.tag("main").i("发送失败 name:" + name);
                        }
                    });
                }
            }
        });
    }

    /**
     * 切换语音和文本编辑
     */
    private void chatlayout() {
        // The text bar's visibility decides the direction: showing it opens the keyboard on
        // msg_et, showing the voice bar closes it.
        if (ll_chatmain_input.getVisibility() == View.GONE) {
            ll_chatmain_input.setVisibility(View.VISIBLE);
            ll_chatmain_voice.setVisibility(View.GONE);
            KeyBoardUtils.openKeybord(msg_et);
        } else {
            ll_chatmain_voice.setVisibility(View.VISIBLE);
            ll_chatmain_input.setVisibility(View.GONE);
            KeyBoardUtils.closeKeybord(msg_et);
        }
    }

    /**
     * 添加一条信息,显示在最低端
     */
    public void addOneMessageBean(Message_bean msg) {
        if (msg != null) {
            messageDao.updataMessageByTopic(topic);
            ShortcutBadger.applyCount(this, messageDao.getSeenNum());
            // Inserting at index 0 puts the message in the newest, bottom slot; every other row
            // moves one index up, so the whole range is rebound.
            message_beans.add(0, msg);
            msgAdapter.notifyItemInserted(0);
            msgAdapter.notifyItemRangeChanged(0, msgAdapter.getItemCount());
        }
        // Scrolls to the newest slot even when msg is null.
        scrollToBottom();
    }


    /**
     * 刷新初始数据 start为起始位起
     */
    public void refreshChatMsg(int start) {
        // Appends the page at the end of the list, which the reversed layout shows above the
        // current rows. Example: with 20 rows loaded and a page of 7, the inserted range starts at
        // 27 minus 7, position 20, with count 7. A null result changes nothing and leaves isAll as
        // it was.
        List<Message_bean> collection = messageDao.queryMsgListByTopic(topic, start);
        if (collection != null) {
            message_beans.addAll(collection);
            int size = collection.size();
            // A page shorter than PAGE_SIZE rows means history is exhausted, and isAll then stops
            // further header and load cycles.
            if (size < MessageDao.PAGE_SIZE) isAll = true;
            msgAdapter.notifyItemRangeInserted(message_beans.size() - size, size);
        }
    }


    /**
     * 发送消息，对方不支持时给出提示
     *
     * @param sendMsg 发送的消息
     */
    public void sendMsgByisIMSupported(String sendMsg) {
        LogUtils.tag("main").i("isIMSupported:" + isIMSupported);
        // The warning is posted through msgHandler so the toast is shown on its main thread
        // whatever thread calls this; the message is sent regardless.
        if (!isIMSupported) {
            msgHandler.post(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(ChatActivity.this, "对方版本过低，暂不能接收您的信息!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();
                }
            });
        }
        // ChatService receives the user id and the prepared JSON string to send.
        if (!TextUtils.isEmpty(_id)) {
            ChatService.sendMsgStartService(this, _id, sendMsg);
        }
    }

    /**
     * 滚动到最新消息
     */
    private void scrollToBottom() {
        // Position 0 is the newest message because the layout is reversed.
        msg_recycleView.scrollToPosition(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
            if (data == null) {
                LogUtils.tag("main").i("data为空");
            } else {
                // position defaults to -1 when the extra is absent; it indexes the adapter for the
                // bean to copy or delete.
                int position = data.getIntExtra("position", -1);
                Message_bean message_bean = msgAdapter.getItem(position);
                switch (resultCode) {
                    case RESULT_CODE_COPY: // 复制消息
                        // Copies only the "content" field of the payload JSON, not the whole
                        // payload.
                        clipboard.setText(JsonUtils.getJsonValue(message_bean.getPayload(), "content"));
                        Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
                        break;
                    case RESULT_CODE_DELETE: // 删除消息
                        deleteMsg(position, message_bean);
                        break;
                }
            }
        } else {
            // Any other request code is reported as a failed operation, whatever its result code.
            Toast.makeText(this, "操作失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 删除消息
     */
    private void deleteMsg(int position, Message_bean message_bean) {
        // The database row is removed by message id and the list entry by position, so both must
        // refer to the same message. Rows after the position shift down one index and are rebound,
        // as is the neighbor at position - 1. Example: deleting position 2 of 5 leaves 4 rows and
        // rebinds positions 1, 2 and 3.
        String msgId = message_bean.getMsgId();
        messageDao.deleteMessageByMsgId(msgId);
        message_beans.remove(position);
        msgAdapter.notifyItemRemoved(position);
        if (position > 0) {
            msgAdapter.notifyItemChanged(position - 1);
        }
        msgAdapter.notifyItemRangeChanged(position, message_beans.size() - position);
    }

    /**
     * 添加消息到聊天界面
     */
    private void addMsg(final Message_bean message_bean) {
        // Each call, including a resend, schedules its own timer; after 30 seconds it passes the
        // message id and DAO to the adapter's error marking.
        msgHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                msgAdapter.refresgMsgStatusIsError(message_bean.getMsgId(), messageDao);
                msgHandler.removeCallbacks(this);
            }
        }, SENDMSG_TIMEOUT);
        messageDao.addMessage(message_bean);
        addOneMessageBean(message_bean);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses shared media and stops any voice row that is playing, so audio stops when the
        // screen leaves the foreground.
        MediaManager.pause();
        if (AudioPlayListener.isPlaying) {
            AudioPlayListener.currentPlayListener.stopPlayVoice();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // msgReceiver is null when onCreate finished early without a login, so it is unregistered
        // only when it was created.
        MediaManager.release();
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MediaManager.resume();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the early exit for a missing login.
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without extras leaves the old intent in place, so the previous topic is
        // reloaded.
        if (intent.getExtras() != null) {
            setIntent(intent);
        }
        // The list is cleared and reloaded from offset 0 for the topic now in the intent, whose
        // history is paged from its start again.
        message_beans.clear();
        msgAdapter.notifyDataSetChanged();
        isAll = false;
        topic = getIntent().getExtras().getString("topic", null);
        LogUtils.tag("main").i("onNewIntent topic:" + topic);
        user_id = StringUtils.getUserNameByFrom(topic);
        IMCon.RUNTOPIC = user_id;
        refreshChatMsg(0);
    }

    /**
     * 聊天消息处理
     */
    private class MsgHandler extends Handler {
        private final WeakReference<ChatActivity> mActivity;

        public MsgHandler(ChatActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        /**
         * Applies receiver events on the main thread; a case can only act on an object of the type
         * it checks, and other objects are skipped.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception inside a case is caught and printed, so one bad event does not stop
            // later messages.
            try {
                // Java requires distinct case labels, so HttpUtils.AUDIO_UPLOAD_SUCCESS and
                // AUDIO_UPLOAD_ERROR differ from the three HANDLE_ codes.
                switch (msg.what) {
                    // Upload results are only logged.
                    case HttpUtils.AUDIO_UPLOAD_SUCCESS:
                        String success_msg = (String) msg.obj;
                        LogUtils.tag("main").i("success_msg:" + success_msg);
                        break;
                    case HttpUtils.AUDIO_UPLOAD_ERROR:
                        String error_msg = (String) msg.obj;
                        LogUtils.tag("main").i("error_msg:" + error_msg);
                        break;
                    case HANDLE_RECEIVE_MSG:// 接收消息
                        if (msg.obj instanceof Message_bean) {
                            Message_bean message_bean = (Message_bean) msg.obj;
                            // Only messages for the open topic are shown; messages for other
                            // topics are ignored here.
                            if (message_bean.getTopic().equals(topic)) {
                                addOneMessageBean(message_bean);
                            }
                        }
                        break;
                    case HANDLE_MSG_CODE_REVIEW: //接收确认消息
                        if (msg.obj instanceof Msg_Review) {
                            Msg_Review msg_review = (Msg_Review) msg.obj;
                            String timestamp = msg_review.getTimestamp();
                            // The server timestamp replaces the row's creation time in the
                            // database, and the adapter sets the row to status 1 by message id.
                            messageDao.updataMsgCreateTimeByMegId(msg_review.getMsgId(), timestamp);
                            msgAdapter.refreshMsgStatus(msg_review.getMsgId(), 1, timestamp);
                        }
                        break;
                    case HANDLE_GETUSERPROFILE:
                        if (msg.obj instanceof Profile) {
                            Profile profile = (Profile) msg.obj;
                            final Contacts_bean contacts_bean = profile.getContacts_bean();
                            LogUtils.tag("main").i("profile isIMSupported:" + profile.isIMSupported());
                            // Stored before the contact checks, so the flag updates even when the
                            // profile is for another user or no contact was loaded.
                            isIMSupported = profile.isIMSupported();
                            LogUtils.tag("main").i("isIMSupported:" + isIMSupported);
                            // Contact updates run only when a contact was loaded at start and the
                            // profile belongs to the current peer.
                            if (contacts_bean != null && contactsBean != null && contacts_bean.getUser_id().equals(user_id)) {
                                //更新用户头像
                                final String headImgNew = contacts_bean.getHeadImg();
                                String headImgOld = contactsBean.getHeadImg();
                                // A changed head image URL deletes the old file and downloads the
                                // new one to the peer's user id followed by _headImg.png in the
                                // profile directory; the contact is saved only after the download
                                // succeeds, so after a failed download the stored record keeps the
                                // old URL.
                                if (!headImgNew.equals(headImgOld)) {
                                    LogUtils.tag("main").i("更新头像");
                                    String profileDir = FileUtils.getProfile(ChatActivity.this, _id);
                                    final String user_headImg = contactsBean.getUser_id() + "_headImg.png";
                                    final String profilePath = profileDir + user_headImg;
                                    //删除原有的图片
                                    FileUtils.deleteFile(profilePath);
                                    HttpUtils.getHttpUtils().downImage(headImgNew, profileDir, profilePath, new HttpUtils.DownCallBack() {
                                        @Override
                                        public void getResult(int status, String s) {
                                            // On a successful download the contact is saved
                                            // and Picasso's cache entry for the file dropped
                                            // before rows are rebound.
                                            if (status == HttpUtils.AUDIO_DOWN_SUCCESS) {
                                                LogUtils.tag("main").i("头像更新成功 headImgNew：" + headImgNew);
                                                //更新数据库
                                                contactsDao.addContect(contacts_bean);
                                                Picasso.with(ChatActivity.this).invalidate(new File(profilePath));
                                                //更新图片
                                                msgHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Rows are rebound one second later, through a task
                                                        // posted to msgHandler.
                                                        msgAdapter.setDataSetChanged();
                                                    }
                                                }, 1000);

                                            } else {
                                                LogUtils.tag("main").i("头像更新失败");
                                            }
                                        }
                                    });
                                } else {
                                    // The image is unchanged, so the contact is saved right away.
                                    contactsDao.addContect(contacts_bean);
                                }
                                String nickname = contacts_bean.getNickname();
                                String realname = contacts_bean.getRealname();
                                // Same title rule as initUserView: real name, then nickname, then
                                // the placeholder.
                                if (!TextUtils.isEmpty(realname)) {
                                    text_title.setText(realname);
                                } else if (!TextUtils.isEmpty(nickname)) {
                                    text_title.setText(nickname);
                                } else {
                                    text_title.setText("未命名");
                                }
                            }
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
