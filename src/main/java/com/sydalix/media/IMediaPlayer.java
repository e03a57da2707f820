/*
 * Contract for a player of camera and local files, in the manner of MediaPlayer. The caller sets a
 * data source, calls prepareAsync, and calls start after the prepared callback. pause, nextFrame,
 * seekTo and stop then move the player through the STATE values, and release ends its use.
 * Progress, completion, seek, size and buffering are reported through single-method listeners,
 * each set by its own setter.
 */
package com.sydalix.media;

import android.content.Context;
import android.net.Uri;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;

/**
 * Player for camera and local media, modelled on android.media.MediaPlayer: set a data source,
 * prepareAsync, then start once the prepared listener fires.
 */
public interface IMediaPlayer {

    /**
     * Playback states a player moves through. READ_EOF means every frame has been read but not
     * yet played; COMPLETED follows once the last one has been.
     */
    enum STATE {
        IDLE,
        PLAYING,
        PAUSE,
        READ_EOF,
        COMPLETED
    }

    void setSurface(Surface surface);

    /**
     * The Uri form takes a Context alongside the Uri; the path form takes the source as a string.
     */
    void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException;

    void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException;

    String getDataSource();

    /**
     * Returns without waiting; readiness arrives through IOnPreparedListener.
     */
    void prepareAsync() throws IllegalStateException;

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;

    void pause() throws IllegalStateException;

    /**
     * Shows the next frame while paused.
     */
    void nextFrame();

    Size getVideoRes();

    boolean isPlaying();

    /**
     * msec is in milliseconds; the end of the seek is signalled through IOnSeekCompleteListener.
     */
    void seekTo(long msec) throws IllegalStateException;

    long getCurrentPosition();

    long getDuration();

    void release();

    void reset();

    void setOnPreparedListener(IOnPreparedListener listener);

    void setOnCompletionListener(IOnCompletionListener listener);

    void setOnSeekCompleteListener(IOnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(IOnVideoSizeChangedListener listener);

    void setOnProgressChangedListener(IOnProgressChangeListener listener);

    void setOnBufferingUpdateListener(IOnBufferingUpdateListener listener);

    interface IOnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface IOnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface IOnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface IOnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    /**
     * progress is the played part of the duration, 0 to 1.
     */
    interface IOnProgressChangeListener {
        void onProgressChanged(IMediaPlayer mp, float progress);
    }

    interface IOnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, float buffered);
    }
}
