/*
 * Plays one voice file at a time through a single static MediaPlayer that every caller shares, so
 * starting a new clip resets the player and cuts off the clip before it. play creates or resets
 * the player, prepares it and starts it; pause and resume move it on and off the isPause flag;
 * release frees it, and the next play then builds a new one.
 */
package com.talvidex.nonghe.chat.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * 语音播放，全局一个 MediaPlayer
 */
public class MediaManager {
    private static MediaPlayer mMediaPlayer;
    /**
     * True only between a pause that really paused and the next resume or play; while it is false,
     * resume does nothing.
     */
    private static boolean isPause;

    public static void play(String filePath, MediaPlayer.OnCompletionListener onCompletionListener) {
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
        } else {
            // reset puts a used player back in the idle state so setDataSource can be called
            // again.
            mMediaPlayer.reset();
        }
        try {
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            mMediaPlayer.setDataSource(filePath);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            isPause = false;
        } catch (Exception e) {
            e.printStackTrace();
            // a voice that can't be played ends at once, so its listener stops the animation
            onCompletionListener.onCompletion(mMediaPlayer);
        }
    }

    public static void pause() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            isPause = true;
        }
    }

    public static void resume() {
        if (mMediaPlayer != null && isPause) {
            mMediaPlayer.start();
            isPause = false;
        }
    }

    public static void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
