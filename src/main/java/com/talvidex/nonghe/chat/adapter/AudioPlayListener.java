/*
 * A click listener, one per voice message row. The static isPlaying and currentPlayListener,
 * together with MsgAdapter.playMsgId, track the single message playing across all rows. A click
 * stops any current playback and returns if it was the same message, so a second tap toggles
 * playback off. Otherwise it plays the local file, downloading it first if absent. playVoice sets
 * the shared state, starts the animation and marks an unheard incoming message as heard.
 * stopPlayVoice clears the state, releases the player and refreshes the list.
 */
package com.talvidex.nonghe.chat.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.talvidex.nonghe.chat.R;
import com.talvidex.nonghe.chat.audio.MediaManager;
import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.bean.db.Message_bean;
import com.talvidex.nonghe.chat.bean.im.AudioPayload;
import com.talvidex.nonghe.chat.db.MessageDao;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.talvidex.nonghe.chat.utils.HttpUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;

/**
 * 点击语音消息：本地没有时先下载，再播放并显示动画；收到的语音播放后标记为已听。
 */
public class AudioPlayListener implements View.OnClickListener {
    /**
     * These statics are shared by every listener, so one listener can stop playback started by
     * another.
     */
    public static boolean isPlaying = false;
    public static AudioPlayListener currentPlayListener = null;

    private Message_bean message;
    private MsgAdapter.AudioMsgViewHolder viewHolder;
    private ImageView iv_audio;
    private MsgAdapter adapter;
    private Context context;

    public AudioPlayListener(Message_bean message, MsgAdapter.AudioMsgViewHolder viewHolder, ImageView iv_audio,
                             MsgAdapter adapter, Context context) {
        this.message = message;
        this.viewHolder = viewHolder;
        this.iv_audio = iv_audio;
        this.adapter = adapter;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            // The message id is compared before stopping, because stopPlayVoice clears playMsgId.
            boolean same = message.getMsgId().equals(MsgAdapter.playMsgId);
            currentPlayListener.stopPlayVoice();
            if (same) {
                return;
            }
        }
        final String dir = FileUtils.getVoicePath(context, SPUtils.getString(context, "_id", ""));
        // The file is named by the message id inside the current user's voice folder, so a
        // downloaded file is found and reused on the next click.
        final String path = dir + message.getMsgId() + IMCon.AUDIO_EXTENSION;
        if (FileUtils.isFileExists(path)) {
            playVoice(path);
        } else {
            String url = AudioPayload.getAudioPayload(message.getPayload()).getContent().getUrl();
            HttpUtils.getHttpUtils().downAudio(url, dir, path, new HttpUtils.DownCallBack() {
                @Override
                public void getResult(final int code, String json) {
                    // Posting through the view runs playback and the Toast on the main thread,
                    // whatever thread delivers the download result.
                    iv_audio.post(new Runnable() {
                        @Override
                        public void run() {
                            if (code == HttpUtils.AUDIO_DOWN_SUCCESS) {
                                playVoice(path);
                            } else {
                                // A failed download's file is removed so that the existence check
                                // on a later click does not treat it as ready.
                                FileUtils.deleteFile(path);
                                Toast.makeText(context, "语音下载失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    private void playVoice(String path) {
        isPlaying = true;
        currentPlayListener = this;
        MsgAdapter.playMsgId = message.getMsgId();
        iv_audio.setImageResource("IN".equals(message.getDirection()) ? R.drawable.chat_audio_anim_in : R.drawable.chat_audio_anim_out);
        ((AnimationDrawable) iv_audio.getDrawable()).start();
        // Only incoming messages not yet heard are marked: in the database, in the adapter's data
        // and on this row's unheard marker.
        if ("IN".equals(message.getDirection()) && !message.isListened()) {
            MessageDao.getMessageDao(context, SPUtils.getString(context, "_id", "")).updataAudioMsgByMegId(message.getMsgId());
            adapter.refreshAudioMsgListened(message.getMsgId());
            viewHolder.tv_seen.setVisibility(View.GONE);
        }
        MediaManager.play(path, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Natural completion resets the shared state exactly as a manual stop does.
                stopPlayVoice();
            }
        });
    }

    public void stopPlayVoice() {
        isPlaying = false;
        currentPlayListener = null;
        MsgAdapter.playMsgId = null;
        MediaManager.release();
        // All rows are redrawn so that the row which was playing rebinds without its animation.
        adapter.notifyDataSetChanged();
    }
}
