/*
 * Shows a chat conversation in a RecyclerView, one row per Message_bean in the list passed to the
 * constructor. getItemViewType picks a row kind from each item's direction and msgType: outgoing
 * or other text, outgoing or other voice, a loading header, or an empty row. onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills the parts every message row shares
 * (send status, time label, head image, resend tap) before the text- or audio-specific views. The
 * static HEADER_POSITION and playMsgId are shared by all instances. The refresh methods find a
 * message by id, change it in place and notify that row, while setDataSetChanged also empties the
 * contact cache.
 */
package com.talvidex.nonghe.chat.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.apkfuns.logutils.LogUtils;
import com.talvidex.nonghe.chat.ChatActivity;
import com.talvidex.nonghe.chat.R;
import com.talvidex.nonghe.chat.bean.db.Contacts_bean;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.bean.im.TextPayload;
import com.talvidex.nonghe.chat.db.ContactsDao;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.ui.ContextMenu;
import com.talvidex.nonghe.chat.utils.DateUtils;
import com.talvidex.nonghe.chat.utils.ImageUtils;
import com.draravex.nonghe.util.JsonUtils;
import com.talvidex.nonghe.chat.utils.KeyBoardUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;
import com.talvidex.nonghe.chat.utils.TimeUtil;
import com.joooonho.SelectableRoundedImageView;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list given to the constructor is kept as is, so addHeader, removeHeader and the refresh
     * methods change the caller's list directly.
     */
    private List<Message_bean> mMsgList;
    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * Set by casting the constructor's context; used to hide the keyboard and to start the context
     * menu for a result.
     */
    private Activity mActivity;

    /**
     * Shared by every adapter instance. -1 means no loading header is in the list. Otherwise it
     * holds the item count right after the header was appended at index HEADER_POSITION - 1.
     */
    public static int HEADER_POSITION = -1;
    /**
     * View type of the loading row, kept apart from the message view types 0 to 4.
     */
    public static final int TYPE_HEADER = 100;

    /**
     * Returned by getItemViewType for an out-of-range position, a null item, a msgType other than
     * Header, Text or Voice, or any exception; it leads to the empty default row.
     */
    public static final int MESSAGE_TYPE_INVALID = 0;
    public static final int MESSAGE_TYPE_MINE_TETX = 1;
    public static final int MESSAGE_TYPE_OTHER_TEXT = 2;
    public static final int MESSAGE_TYPE_MINE_AUDIO = 3;
    public static final int MESSAGE_TYPE_OTHER_AUDIO = 4;

    private View.OnLongClickListener longClickListener;
    /**
     * Id of the message whose audio row should animate; bind starts the animation only when this
     * matches the item and AudioPlayListener.isPlaying is true.
     */
    public static String playMsgId = null;
    // contacts cached by user id, used for the head images
    private Map<String,Contacts_bean> mContactsMap;

    /**
     * The context must be an Activity, because it is cast to one here.
     */
    public MsgAdapter(Context context, List<Message_bean> msgList){
        this.mContext = context;
        this.mMsgList = msgList;
        mActivity = (Activity)context;
        mInflater = LayoutInflater.from(context);
        mContactsMap = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        RecyclerView.ViewHolder viewHolder = null;
        switch(viewType){
            case MESSAGE_TYPE_MINE_TETX:
                view = mInflater.inflate(R.layout.chat_mine_text_message_item,parent,false);
                viewHolder = new TextMsgViewHolder(view);
                break;
            case MESSAGE_TYPE_OTHER_TEXT:
                view = mInflater.inflate(R.layout.chat_other_text_message_item, parent,false);
                viewHolder = new TextMsgViewHolder(view);
                break;
            case MESSAGE_TYPE_MINE_AUDIO:
                view = mInflater.inflate(R.layout.chat_mine_audio_message_item,parent,false);
                viewHolder = new AudioMsgViewHolder(view);
                break;
            case MESSAGE_TYPE_OTHER_AUDIO:
                view = mInflater.inflate(R.layout.chat_other_audio_message_item,parent,false);
                viewHolder = new AudioMsgViewHolder(view);
                break;
            case TYPE_HEADER:
                view = mInflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new FootViewHolder(view);
                break;
                default:
                    // A message of no known type gets an empty row, which onBindViewHolder skips.
                    view = new View(mContext);
                    viewHolder = new FootViewHolder(view);
                    break;
        }
        // Every switch branch assigns view, so this holds for any viewType.
        assert view != null;
        // Tapping any row, including the loading row, hides the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                KeyBoardUtils.hideInputMethod(mActivity);
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // A failure anywhere in binding, such as a payload that cannot be parsed or a failed cast,
        // only prints the stack trace, so a recycled holder keeps whatever its earlier bind set.
        try {
            if (!(holder instanceof FootViewHolder)) { //非Loading视图
                final Message_bean mItem = mMsgList.get(position);
                int status = mItem.getStatus();
                String paylod = mItem.getPayload();
                String createdTime = mItem.getCreatedTime();
                // Every holder that is not a FootViewHolder was built as a TextMsgViewHolder or
                // AudioMsgViewHolder, so this cast holds.
                BaseViewHolder baseViewHolder = (BaseViewHolder) holder;
                setStatus(baseViewHolder,status);
                setTime(baseViewHolder,position,createdTime);
                setHeadImg(baseViewHolder,mItem);
                // setOnMsgResendListener must have been called before the user taps the error
                // icon, since the tap calls mMsgResendListener directly.
                baseViewHolder.iv_send_error.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mMsgResendListener.reSend(mItem);
                    }
                });
                if (holder instanceof TextMsgViewHolder) {
                    TextPayload textPayload = TextPayload.getTextPayload(paylod);
                    TextMsgViewHolder viewHolder = (TextMsgViewHolder) holder;
                    viewHolder.content.setText(textPayload.getContent());
                    // Type 1 tells the context menu that the pressed row is a text message.
                    setOnLongClickListener(viewHolder.rlMessage, position,1);
                }else if (holder instanceof AudioMsgViewHolder){
                    AudioMsgViewHolder audioMsgViewHolder = (AudioMsgViewHolder) holder;
                    // refreshAudioMsgListened changes this flag without notifying, so the label
                    // only changes when the row is bound again.
                    if (mItem.isListened()){
                        audioMsgViewHolder.tv_seen.setVisibility(View.GONE);
                    }else {
                        audioMsgViewHolder.tv_seen.setVisibility(View.VISIBLE);
                    }
                    AudioPayload audioPayload = AudioPayload.getAudioPayload(paylod);
                    int playTime = audioPayload.getContent().getPlayTime();
                    audioMsgViewHolder.rlMessage.setOnClickListener(new AudioPlayListener(mItem,audioMsgViewHolder,audioMsgViewHolder.iv_audio,this,mContext));
                    audioMsgViewHolder.iv_audio.setVisibility(View.VISIBLE);
                    // The length is the payload's play time followed by a quote mark, so a play
                    // time of 5 shows 5".
                    audioMsgViewHolder.tv_audio_length.setText(playTime + "\"");
                    // Status 2 swaps the length label for the progress bar; setStatus has already
                    // shown the same progress bar for this status.
                    if (status == 2){
                        audioMsgViewHolder.tv_audio_length.setVisibility(View.GONE);
                        audioMsgViewHolder.progressBar.setVisibility(View.VISIBLE);
                    }else {
                        audioMsgViewHolder.tv_audio_length.setVisibility(View.VISIBLE);
                        audioMsgViewHolder.progressBar.setVisibility(View.GONE);
                    }
                    // Only the row matching playMsgId while playback is on gets the animated
                    // drawable; every other row, including a recycled one that was animating, gets
                    // the static frame again.
                    if (playMsgId!=null && playMsgId.equals(mItem.getMsgId()) && AudioPlayListener.isPlaying){
                        // Only direction "IN" picks the incoming drawable; any other value uses
                        // the outgoing one.
                        if (mItem.getDirection().equals("IN")){
                            audioMsgViewHolder.iv_audio.setImageResource(R.drawable.chat_audio_anim_in);
                        }else {
                            audioMsgViewHolder.iv_audio.setImageResource(R.drawable.chat_audio_anim_out);
                        }
                        // The cast needs the drawable set just above to be an AnimationDrawable;
                        // if it is not, the outer catch handles the exception.
                        AnimationDrawable audioIconView = (AnimationDrawable) audioMsgViewHolder.iv_audio.getDrawable();
                        audioIconView.start();
                    }else {
                        if (mItem.getDirection().equals("IN")){
                            audioMsgViewHolder.iv_audio.setImageResource(R.drawable.v_in_anim3);
                        }else {
                            audioMsgViewHolder.iv_audio.setImageResource(R.drawable.v_out_anim3);
                        }
                    }
                    // Type 2 tells the context menu that the pressed row is an audio message.
                    setOnLongClickListener(baseViewHolder.rlMessage,position,2);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Takes the "from" field of the payload JSON and turns it into a user id with
     * StringUtils.getUserNameByFrom. The cache is checked first. On a miss the contact is read
     * through ContactsDao for the stored "_id" value and cached. When "_id" is empty or no contact
     * is found, the head image is not set, so a recycled row keeps its earlier picture.
     */
    private void setHeadImg(BaseViewHolder baseViewHolder, Message_bean mItem) {
        String user_Topic = JsonUtils.getJsonValue(mItem.getPayload(),"from");
        String user_id = StringUtils.getUserNameByFrom(user_Topic);
        Contacts_bean contacts_bean = mContactsMap.get(user_id);
        String id = SPUtils.getString(mContext,"_id","");
        if (contacts_bean == null){
            if (!TextUtils.isEmpty(id)){
                Contacts_bean storedContact = ContactsDao.getContactsDao(mContext,id).getContactById(user_id);
                if (storedContact!=null){
                    mContactsMap.put(user_id,storedContact);
                    ImageUtils.imageViewsetPic(mContext,id,storedContact,baseViewHolder.head);
                }
            }
        }else {
            ImageUtils.imageViewsetPic(mContext,id,contacts_bean,baseViewHolder.head);
        }
    }

    @Override
    public int getItemCount() {
        // The count includes the loading header while it is in the list.
        return mMsgList.size();
    }
    public Message_bean getItem(int position){
        return mMsgList.get(position);
    }

    /**
     * Appends a "Header" item at the end of the list and notifies its insertion. For example, with
     * 20 messages the header lands at index 20 and HEADER_POSITION becomes 21. The -1 check stops
     * a second header. Because HEADER_POSITION is static, a header added through one adapter also
     * blocks this call on any other instance until removeHeader runs.
     */
    public void addHeader(){
        if (HEADER_POSITION == -1){
            mMsgList.add(new Message_bean("1.0.0", null,"Header",  "OUT", null,
                    null, true, true, TimeUtil.getNowTransformDateTime(),2));
            int i = getItemCount();
            notifyItemInserted(i - 1);
            HEADER_POSITION = getItemCount();
        }
    }

    /**
     * Removes the "Header" item wherever it sits now; messages added or removed since addHeader
     * may have moved it.
     */
    public void removeHeader(){
        // Only the first "Header" item is removed. HEADER_POSITION is reset to -1 even when no
        // such item is found.
        if (HEADER_POSITION != -1){
            for (int i = 0; i < mMsgList.size(); i++) {
                if ("Header".equals(mMsgList.get(i).getMsgType())) {
                    mMsgList.remove(i);
                    notifyItemRemoved(i);
                    break;
                }
            }
            HEADER_POSITION = -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        try {
            if (position < mMsgList.size()) {
                Message_bean msgItem = mMsgList.get(position);
                if (msgItem != null) {
                    String dir = msgItem.getDirection();
                    String type = msgItem.getMsgType();
                    // The Header check comes before the direction check, so the header's "OUT"
                    // direction never matters. Among other items, only "OUT" counts as mine and
                    // any other direction counts as other. A null type or direction throws, and
                    // that lands in the catch below, which returns MESSAGE_TYPE_INVALID.
                    if (type.equals("Header"))
                        return TYPE_HEADER;
                    else if (dir.equals("OUT")) {
                        if (type.equals("Text")) {
                            return MESSAGE_TYPE_MINE_TETX;
                        } else if (type.equals("Voice")) {
                            return MESSAGE_TYPE_MINE_AUDIO;
                        }
                    } else {
                        if (type.equals("Text")) {
                            return MESSAGE_TYPE_OTHER_TEXT;
                        } else if (type.equals("Voice")) {
                            return MESSAGE_TYPE_OTHER_AUDIO;
                        }

                    }
                }
            } }catch (Exception e){
            LogUtils.tag("main").i(e.toString());
        }
        return MESSAGE_TYPE_INVALID;
    }

    /**
     * Status 2 shows the progress bar, 1 shows neither view and 0 shows the error icon. Any other
     * value leaves both views as an earlier bind set them.
     */
    public void setStatus (BaseViewHolder viewHolder, int status) {
        if (status == 2){
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.iv_send_error.setVisibility(View.GONE);
        }else if (status == 1){
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.iv_send_error.setVisibility(View.GONE);
        }else if (status == 0){
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.iv_send_error.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The time label is compared with the item after it, at position + 1. The last item shows its
     * time whenever the formatted text is not empty. Any other item shows its time unless
     * DateUtils.isCloseEnough reports it close to the next item's time, and hides it when either
     * date fails to convert. The item just before the loading header is compared with the header's
     * time, which was taken when the header was added.
     */
    public void setTime(BaseViewHolder viewHolder,int position,String createdTime){
        String time = DateUtils.getTimestampString(TimeUtil.getTransformDate(createdTime));
        if (position == getItemCount() - 1) { // 结尾
            if (TextUtils.isEmpty(time)){
                viewHolder.time.setVisibility(View.GONE);
            }else {
                viewHolder.time.setText(time);
                viewHolder.time.setVisibility(View.VISIBLE);
            }
        } else {
            Message_bean lastMsg = mMsgList.get(position+1);
            Date date = TimeUtil.getTransformDate(createdTime);
            Date lastDate = TimeUtil.getTransformDate(lastMsg.getCreatedTime());
            if (date!=null && lastDate!=null) {
                if(DateUtils.isCloseEnough(date.getTime(),lastDate.getTime())){
                    viewHolder.time.setVisibility(View.GONE);
                }else {
                    viewHolder.time.setText(time);
                    viewHolder.time.setVisibility(View.VISIBLE);
                }
            }else {
                viewHolder.time.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the text view of both text layouts on top of the shared views.
     */
    public static class TextMsgViewHolder extends BaseViewHolder {
        TextView content;
        public TextMsgViewHolder(View itemView) {
            super(itemView);
            content = (TextView) itemView.findViewById(R.id.content);
        }

    }

    /**
     * Holds the voice icon, the length label and the not-yet-listened label of both audio layouts.
     */
    public static class AudioMsgViewHolder extends BaseViewHolder {
        ImageView iv_audio;
        TextView tv_audio_length,tv_seen;
        public AudioMsgViewHolder(View itemView) {
            super(itemView);
            iv_audio = (ImageView) itemView.findViewById(R.id.iv_audio);
            tv_audio_length = (TextView) itemView.findViewById(R.id.tv_audio_length);
            tv_seen = (TextView) itemView.findViewById(R.id.tv_seen);
        }
    }

    /**
     * Looks up the views shared by the four message layouts by id. A layout without one of these
     * ids gives a null field, and using it in bind throws into bind's catch.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        SelectableRoundedImageView contactitem_icon;
        ImageView head, iv_send_error;
        TextView time;
        ProgressBar progressBar;
        RelativeLayout rlMessage;

        public BaseViewHolder(View itemView) {
            super(itemView);
            // The head view is cast to SelectableRoundedImageView but stored in an ImageView
            // field.
            head = (SelectableRoundedImageView) itemView.findViewById(R.id.iv_headimg);
            time = (TextView) itemView.findViewById(R.id.datetime);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progressbar);
            iv_send_error = (ImageView) itemView.findViewById(R.id.iv_send_error);
            rlMessage = (RelativeLayout) itemView.findViewById(R.id.relativeLayout);
        }

    }

    /**
     * Used for the loading row and for the empty row of an unknown type; bind gives it no data.
     */
    public static class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Position and type (1 for text, 2 for audio) are captured at bind time. The chosen action
     * comes back to the activity's onActivityResult with REQUEST_CODE_CONTEXT_MENU.
     */
    public void setOnLongClickListener(View view, final int position, final int type) {
        // A new listener is made on each bind and replaces the view's previous one; the field
        // holds only the most recent.
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent intent = new Intent(mActivity, ContextMenu.class);
                intent.putExtra("position",position);
                intent.putExtra("type",type);
                mActivity.startActivityForResult(intent, ChatActivity.REQUEST_CODE_CONTEXT_MENU);
                return true;
            }
        };
        view.setOnLongClickListener(longClickListener);
    }

    /**
     * Searches the list by msgId and changes only the first match: it sets the status and created
     * time, then rebinds that row. If no id matches, nothing happens.
     */
    public void refreshMsgStatus(String msgId, int status, String date){
        for (int i = 0;i<mMsgList.size();i++){
            Message_bean msg = mMsgList.get(i);
            if (msg.getMsgId().equals(msgId)){
                msg.setStatus(status);
                msg.setCreatedTime(date);
                // The list already holds this object, so set puts the same instance back.
                mMsgList.set(i,msg);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Only a message still at status 2 is marked as failed, both through MessageDao and in memory
     * with status 0. A matching message at any other status is only rebound.
     */
    public void refresgMsgStatusIsError(String msgId, MessageDao messageDao) {
        for (int i = 0;i<mMsgList.size();i++){
            Message_bean msg = mMsgList.get(i);
            if (msg.getMsgId().equals(msgId)){
                if (msg.getStatus() == 2){
                    LogUtils.tag("main").i(msg);
                    messageDao.updateMsgErrByMsgId(msgId);
                    msg.setStatus(0);
                }
                mMsgList.set(i, msg);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Marks the first matching message as listened without notifying, so its row changes on the
     * next bind.
     */
    public void refreshAudioMsgListened(String msgId) {
        for (int i = 0;i<mMsgList.size();i++) {
            Message_bean msg = mMsgList.get(i);
            if (msg.getMsgId().equals(msgId)) {
                msg.setListened(true);
                mMsgList.set(i, msg);
                break;
            }
        }
    }

    /**
     * Set through setOnMsgResendListener; bind's resend tap calls it without a null check.
     */
    MsgResendListener mMsgResendListener;
    public void setOnMsgResendListener(MsgResendListener listener){
        mMsgResendListener = listener;
    }

    public interface MsgResendListener{
        void reSend(Message_bean mItem);
    }

    /**
     * Clearing the contact cache makes every head image load again through ContactsDao as rows are
     * rebound.
     */
    public void setDataSetChanged(){
        mContactsMap.clear();
        notifyDataSetChanged();
    }
}
