/*
 * A button that records AMR_NB audio from the microphone while it is held. Pressing it starts a
 * recorder writing to a file named by a new UUID in the current user's voice folder. Releasing it
 * stops the recorder and passes the elapsed seconds, the path and the name to the listener, while
 * a cancelled gesture stops it and deletes the file. The button's label tracks the state.
 */
package com.talvidex.nonghe.chat.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.talvidex.nonghe.chat.bean.IMCon;
import com.talvidex.nonghe.chat.utils.FileUtils;
import com.talvidex.nonghe.chat.utils.SPUtils;
import com.talvidex.nonghe.chat.utils.StringUtils;

import java.io.File;

/**
 * 按住录音（AMR），松开发送；录音文件以 UUID 命名存在当前用户的语音目录。
 */
public class AudioRecordButton extends Button {
    private static final String TEXT_NORMAL = "按住 说话";

    private AudioFinishRecorderListener mListener;
    private MediaRecorder mRecorder;
    private String mFilePath;
    private String mName;
    private long mStartTime;

    public AudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(TEXT_NORMAL);
    }

    public interface AudioFinishRecorderListener {
        void onFinished(float seconds, String filePath, String name);
    }

    public void setAudioFinishRecorderListener(AudioFinishRecorderListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startRecord();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // mRecorder is null when starting failed, so release only resets the label.
                if (mRecorder != null) {
                    // Time is measured before stopping. For example, 2350 ms held gives 2.35
                    // seconds.
                    float seconds = (SystemClock.elapsedRealtime() - mStartTime) / 1000f;
                    stopRecord();
                    // A cancel, for example when a parent takes over the gesture, discards the
                    // recording instead of sending it.
                    if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        new File(mFilePath).delete();
                    } else if (mListener != null) {
                        mListener.onFinished(seconds, mFilePath, mName);
                    }
                }
                setText(TEXT_NORMAL);
                break;
        }
        // Returning true for every event keeps the whole gesture coming here, including the up or
        // cancel that ends recording.
        return true;
    }

    private void startRecord() {
        mName = StringUtils.getUUID();
        mFilePath = FileUtils.getVoicePath(getContext(), SPUtils.getString(getContext(), "_id", ""))
                + mName + IMCon.AUDIO_EXTENSION;
        mRecorder = new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder, output file, prepare,
            // start. Calls out of order throw IllegalStateException.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(mFilePath);
            mRecorder.prepare();
            mRecorder.start();
            mStartTime = SystemClock.elapsedRealtime();
            setText("松开 结束");
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the recorder is released and cleared, so the microphone is freed and a
            // later release does nothing.
            mRecorder.release();
            mRecorder = null;
            Toast.makeText(getContext(), "录音失败，请检查录音权限", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopRecord() {
        try {
            // stop throws a RuntimeException when nothing valid was recorded, as after a very
            // short press. Catching it lets release still run.
            mRecorder.stop();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        mRecorder.release();
        mRecorder = null;
    }
}
