/*
 * A list adapter over conversations. Each row shows the contact named by the latest message's
 * topic, found in the current user's contacts database, with that contact's avatar, a preview of
 * the message, its time and an unread badge. Views are reused, but children are looked up on every
 * bind.
 */
package com.talvidex.nonghe.chat.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvidex.nonghe.chat.R;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Conversation_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.utils.DateUtils;
import com.talvidex.nonghe.chat.utils.ImageUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;
import com.talvidex.nonghe.chat.utils.TimeUtil;

import java.util.List;

/**
 * 会话列表：联系人名字与头像、最后一条消息、时间、未读数
 */
public class ConversationAdapter extends BaseAdapter {
    private List<Conversation_bean> mList;
    private Context mContext;

    public ConversationAdapter(List<Conversation_bean> list, Context context) {
        mList = list;
        mContext = context;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A layout is inflated only when no recycled row is given.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.chat_conversation_item, parent, false);
        }
        Conversation_bean conversation = mList.get(position);
        Message_bean message = conversation.getMessage_bean();
        // The stored user id selects which user's contacts database is read.
        String id = SPUtils.getString(mContext, "_id", "");
        Contacts_bean contact = ContactsDao.getContactsDao(mContext, id).getContactById(StringUtils.getUserNameByFrom(message.getTopic()));
        String name = "未命名";
        ImageView head = (ImageView) convertView.findViewById(R.id.iv_headimg);
        // The default avatar is reset on every bind so a reused row without a contact does not
        // keep the previous person's picture.
        head.setImageResource(R.drawable.headimg_default);
        if (contact != null) {
            // The real name is preferred, then the nickname. Without a contact, or with both
            // empty, the row shows "未命名".
            if (!TextUtils.isEmpty(contact.getRealname())) {
                name = contact.getRealname();
            } else if (!TextUtils.isEmpty(contact.getNickname())) {
                name = contact.getNickname();
            }
            ImageUtils.imageViewsetPic(mContext, id, contact, head);
        }
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(name);
        // Voice messages show "[语音]"; every other type is read as a text payload.
        String content = "Voice".equals(message.getMsgType()) ? "[语音]"
                : TextPayload.getTextPayload(message.getPayload()).getContent();
        ((TextView) convertView.findViewById(R.id.tv_content)).setText(content);
        ((TextView) convertView.findViewById(R.id.tv_time))
                .setText(DateUtils.getTimestampString(TimeUtil.getTransformDate(message.getCreatedTime())));
        TextView unread = (TextView) convertView.findViewById(R.id.tv_unread);
        unread.setText(String.valueOf(conversation.getSeen()));
        // getSeen is shown as the unread count: 3 shows "3", and 0 hides the badge.
        unread.setVisibility(conversation.getSeen() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
