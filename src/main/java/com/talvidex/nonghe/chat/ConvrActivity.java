/*
 * Conversation list screen for the logged-in user, keyed by the "_id" stored in SPUtils. Without
 * that id it shows a toast and closes. New data arrives by two routes, a MsgReceiver broadcast and
 * EventBus events. Both become messages on MsgHandler, which stores any received profile as a
 * contact and then reloads the list from MessageDao. Tapping a row opens ChatActivity for that
 * row's topic. Long-pressing opens ContextMenu for a result, and a confirmed delete removes that
 * topic's messages. A banner follows network state, checked once in initView and then through
 * NetBroadcastReceiver.
 */
package com.talvidex.nonghe.chat;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.adapter.ConversationAdapter;
import com.talvidex.nonghe.chat.bean.db.Conversation_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.Profile;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.receiver.MsgReceiver;
import com.talvidex.nonghe.chat.receiver.NetBroadcastReceiver;
import com.talvidex.nonghe.chat.ui.ContextMenu;
import com.talvidex.nonghe.chat.utils.HttpUtils;
import com.talvidex.nonghe.chat.utils.NotifyUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.widget.MessageDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ConvrActivity extends BaseActivity {
    /**
     * Message codes for MsgHandler; the broadcast types 1 and 2 are mapped onto these two values.
     */
    public static final int HANDLE_RECEIVE_MSG = 0;
    public static final int REQUEST_CODE_CONTEXT_MENU = 3;
    public static final int HANDLE_GETUSERPROFILE = 1;
    private MsgHandler msgHandler;
    /**
     * Backs the adapter and is indexed by list position in both click handlers and
     * onActivityResult, so rows and entries must stay in the same order.
     */
    private List<Conversation_bean> conversationList;
    private ListView listview;
    private ConversationAdapter conversationAdapter;
    private MessageDao messageDao;
    private LinearLayout layout_notconnet;
    MsgReceiver msgReceiver;
    private NetBroadcastReceiver netBroadcastReceiver;
    private ContactsDao contactsDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        EventBus.getDefault().register(this);
        // Created on the main thread before init registers receivers that post to it, so
        // handleMessage always runs on the main thread.
        msgHandler = new MsgHandler(this);

        String id = SPUtils.getString(this, "_id", "");
        LogUtils.tag("main").i("id:" + id);
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, "获取消息列表失败，请您重新登录一次！", Toast.LENGTH_SHORT).show();
            // Returns right after finish(), so init, initView and registerNetReceiver never run
            // and the DAOs and list stay null.
            finish();
        } else {
            init(id);
            initView();
            registerNetReceiver();
        }
    }


    private void init(String id) {
        // Clears the shared static field before getMessageDao is asked for a DAO bound to this
        // user id.
        MessageDao.instance = null;
        messageDao = MessageDao.getMessageDao(this, id);
        contactsDao = ContactsDao.getContactsDao(this, id);
        conversationList = new ArrayList<>();
        // Opening the list clears pending chat notifications.
        NotifyUtils.getNotifyUtils(this).clear();
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.draravex.im.RECEIVER");
        registerReceiver(msgReceiver, intentFilter);
        msgReceiver.setOnMsgListener(new MsgReceiver.OnMsgListener() {
            @Override
            public void ReceiveMsg(int type, Object object) {
                // Type 1 only triggers a reload. Type 2 carries a Profile to store first. Any
                // other type is ignored.
                if (type == 1) {
                    Message message = new Message();
                    message.what = HANDLE_RECEIVE_MSG;
                    message.obj = object;
                    msgHandler.sendMessage(message);
                } else if (type == 2) {
                    Message message = new Message();
                    message.what = HANDLE_GETUSERPROFILE;
                    message.obj = object;
                    msgHandler.sendMessage(message);
                }
            }
        });
    }


    private void initView() {
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((TextView) findViewById(R.id.text_title)).setText("消息");
        layout_notconnet = (LinearLayout) findViewById(R.id.layout_notconnet);
        // Sets the banner's starting state; later changes come from the network receiver.
        if (HttpUtils.isNetWorkConn(this)) {
            layout_notconnet.setVisibility(View.GONE);
        } else {
            layout_notconnet.setVisibility(View.VISIBLE);
        }
        listview = (ListView) findViewById(R.id.listview);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Rows are identified by the topic of their latest Message_bean, which
                // ChatActivity receives as the "topic" extra.
                String topic = conversationList.get(position).getMessage_bean().getTopic();
                Intent intent = new Intent(ConvrActivity.this, ChatActivity.class);
                intent.putExtra("topic", topic);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
                Intent intent = new Intent(ConvrActivity.this, ContextMenu.class);
                // onActivityResult reads the row index back from the returned intent's "position"
                // extra. Type 0 is the value this screen passes to ContextMenu.
                intent.putExtra("position", position);
                intent.putExtra("type", 0);
                startActivityForResult(intent, REQUEST_CODE_CONTEXT_MENU);
                return true;
            }
        });
        listview.setEmptyView(findViewById(R.id.empty));
    }

    @Subscribe
    public void onEventMainThread(Message_bean messageBean) {
        Message message = new Message();
        message.what = HANDLE_RECEIVE_MSG;
        message.obj = messageBean;
        msgHandler.sendMessage(message);
    }

    @Subscribe
    public void onEventMainThread(Profile profile) {
        Message message = new Message();
        message.what = HANDLE_GETUSERPROFILE;
        message.obj = profile;
        msgHandler.sendMessage(message);
    }

    /**
     * Reloads on every return, for example after ChatActivity, so read state and new messages
     * appear. It also closes the screen if the stored id has been cleared meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String id = SPUtils.getString(this, "_id", "");
        if (TextUtils.isEmpty(id)) {
            Toast.makeText(this, "获取消息列表失败，请您重新登录一次！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            refreshConversation();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Receivers are unregistered only if they were created; super.onDestroy already
        // unregisters the dialog receiver from BaseActivity.
        EventBus.getDefault().unregister(this);
        // receivers are only registered when a user id was present in onCreate
        if (netBroadcastReceiver != null) {
            unregisterReceiver(netBroadcastReceiver);
        }
        if (msgReceiver != null) {
            unregisterReceiver(msgReceiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null result shows no dialog. Otherwise the dialog appears for any result, but rows are
        // deleted only when the user confirms and resultCode is RESULT_CODE_DELETE.
        if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
            if (data == null) {
                LogUtils.tag("main").i("data为空");
                return;
            }
            MessageDialog messageDialog = new MessageDialog(this, "确认删除？", "取消", "确认", new MessageDialog.MessageCallBack() {

                @Override
                public void onPositiveClick() {
                    // The index refers to conversationList as it was when the menu opened; a
                    // refresh in between can shift which conversation it points to.
                    int position = data.getIntExtra("position", -1);
                    Conversation_bean tobeDeleteConverstaion = conversationList.get(position);
                    String topic = tobeDeleteConverstaion.getMessage_bean().getTopic();
                    // For example, a "确认" click with any other resultCode closes the dialog and
                    // deletes nothing.
                    if (resultCode == ChatActivity.RESULT_CODE_DELETE) {
                        messageDao.deleteMessageByTopic(topic);
                        refreshConversation();
                    }
                }

                @Override
                public void onNegativeClick() {

                }
            });
            messageDialog
                    .show();

        }
    }

    private void registerNetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        netBroadcastReceiver = new NetBroadcastReceiver();
        registerReceiver(netBroadcastReceiver, filter);
        // Called on each connectivity change; it only toggles the banner and does not reload
        // conversations.
        netBroadcastReceiver.setNetContentListener(new NetBroadcastReceiver.NetContentListener() {
            @Override
            public void netContent(boolean isConnected, String netWorkType) {
                if (isConnected) {
                    layout_notconnet.setVisibility(View.GONE);
                } else {
                    layout_notconnet.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    /**
     * A message whose code matches neither case is dropped. Any exception from the cast or the DAO
     * calls is printed and skipped, so one bad message does not end the screen.
     */
    private class MsgHandler extends Handler {
        private final WeakReference<ConvrActivity> mActivity;

        public MsgHandler(ConvrActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case HANDLE_RECEIVE_MSG:
                        refreshConversation();
                        break;
                    case HANDLE_GETUSERPROFILE:
                        Profile profile = (Profile) msg.obj;
                        // The contact is saved before the reload so the refreshed rows can use the
                        // new profile data.
                        contactsDao.addContect(profile.getContacts_bean());
                        refreshConversation();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 刷新会话列表
     */
    public void refreshConversation() {
        // Clears and refills the same list object instead of replacing it, so the click handlers
        // keep indexing the list the new adapter shows. A new adapter is set on every call.
        conversationList.clear();
        conversationList.addAll(messageDao.getConversationList());
        conversationAdapter = new ConversationAdapter(conversationList, this);
        listview.setAdapter(conversationAdapter);
        conversationAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only logs; the list is rebuilt from MessageDao in onResume, so there is no list state to
        // save.
        super.onSaveInstanceState(outState);
        LogUtils.tag("main").i(" onSaveInstanceState ");
    }
}
