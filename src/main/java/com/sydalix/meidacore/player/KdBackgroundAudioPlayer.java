/*
 * Drives one Android MediaPlayer that plays a background music track alongside a main player.
 * setup loads and prepares a file, after which setCurrentState follows the main player: PLAYING
 * starts it, PAUSE and READ_EOF pause it, and COMPLETED seeks back to the start. mAudioPlaying
 * marks a prepared source rather than actual playback, and it gates play and stop. resetMedia must
 * come before loading a different file, since setDataSource works only on an idle player.
 */
package com.sydalix.meidacore.player;

import android.media.MediaPlayer;

import com.sydalix.common.util.LogU;
import com.sydalix.media.IMediaPlayer;

import java.io.IOException;

public class KdBackgroundAudioPlayer {
    private MediaPlayer mAudioPlayer = null;
    /**
     * Set true at the start of setup and cleared on a load failure or by resetMedia;
     * isAudioPlaying returns it.
     */
    private boolean mAudioPlaying = false;
    /**
     * Starts true, so music plays after setup unless setHasBackgroundMusic(false) is called.
     */
    private boolean mHasBackgroundMusic = true;

    public KdBackgroundAudioPlayer() {
        init();
    }

    private void init() {
        mAudioPlayer = new MediaPlayer();
    }

    public void setCurrentState(IMediaPlayer.STATE state) {
        switch (state) {
            case PLAYING:
                play();
                break;
            case PAUSE:
                pause();
                break;
            case READ_EOF:
                pause();
                break;
            case COMPLETED:
                seekTo(0);
                break;
            default:
                break;
        }
    }

    public boolean isAudioPlaying() {
        return mAudioPlaying;
    }

    public void resetMedia() {
        mAudioPlaying = false;
        if (mAudioPlayer != null) {
            mAudioPlayer.reset();
        }
    }

    /**
     * prepare blocks until ready. An IOException is printed, the player is reset to idle and
     * isAudioPlaying reports false, so a later setup can try again.
     */
    public void setup(String audioPath) {
        LogU.d("audioPath " + audioPath);
        mAudioPlaying = true;
        try {
            mAudioPlayer.setDataSource(audioPath);
            mAudioPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            mAudioPlaying = false;
            mAudioPlayer.reset();
        }
    }

    public void play() {
        LogU.d(" play " + mHasBackgroundMusic);
        // Without background music, or before the music is prepared, play does nothing.
        if (mHasBackgroundMusic && mAudioPlaying) {
            mAudioPlayer.start();
        }
    }

    // the player can only pause while it plays
    public void pause() {
        if (mAudioPlayer.isPlaying()) {
            mAudioPlayer.pause();
        }
    }

    // the player can only stop once it is prepared
    public void stop() {
        if (mAudioPlaying) {
            mAudioPlayer.stop();
        }
    }

    public void release() {
        if (mAudioPlayer != null) {
            // Stops first only when a source was prepared; once the field is nulled, resetMedia,
            // seekTo and release check for null and do nothing.
            stop();
            mAudioPlayer.release();
            mAudioPlayer = null;
        }
    }

    public void setLooping(boolean looping) {
        mAudioPlayer.setLooping(looping);
    }

    public void setHasBackgroundMusic(boolean hasBackgroundMusic) {
        mHasBackgroundMusic = hasBackgroundMusic;
    }

    public void seekTo(long timeUs) {
        // Input is in microseconds and is truncated to whole milliseconds, so 1,500,999 µs seeks
        // to 1500 ms.
        int msec = (int) (timeUs / 1000);
        if (mAudioPlayer != null) {
            // MediaPlayer throws IllegalStateException when seeking in a state that does not allow
            // it, such as idle; here it is only printed.
            try {
                mAudioPlayer.seekTo(msec);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void setVolume(float volume) {
        mAudioPlayer.setVolume(volume, volume);
    }
}
