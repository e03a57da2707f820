/*
 * Adapts an ijkplayer instance to the IMediaPlayer interface, forwarding playback calls directly
 * and re-raising its events through the interface's listeners with this wrapper as the source. The
 * constructor loads the native libraries, creates the player, sets its options and installs the
 * bridge callbacks once. Listeners assigned later therefore only replace the fields those bridges
 * read. Progress has no native callback here, so a Timer polls position over duration about once a
 * second while a progress listener is set, and stop and release cancel it. Buffering percentages
 * are rescaled to a 0..1 fraction before they reach the listener.
 */
package com.sydalix.unicorn.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.sydalix.media.IMediaPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkMediaPlayerImpl implements IMediaPlayer {
    private IjkMediaPlayer mIjkMediaPlayer;
    private String TAG = IjkMediaPlayerImpl.class.getSimpleName();

    /**
     * Null whenever no polling is running; only setProgressChangeTask creates it. Stop and release
     * cancel it and reset it to null, so a later listener assignment can start a new one.
     */
    private Timer mUpdateProgressTask ;
    private IMediaPlayer.IOnPreparedListener mOnPreparedListener;
    private IMediaPlayer.IOnCompletionListener mOnCompletionListener;
    private IMediaPlayer.IOnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.IOnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private IMediaPlayer.IOnProgressChangeListener mIOnProgressChangeListener;
    private IMediaPlayer.IOnBufferingUpdateListener mIOnBufferingUpdateListener;

    /**
     * The libraries must be loaded before the IjkMediaPlayer is constructed, and options are set
     * here so they apply before any data source is given.
     */
    public IjkMediaPlayerImpl(){
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        mIjkMediaPlayer = new IjkMediaPlayer();
        setOption();
        setupListener();
    }

    private void setOption(){
        // Reads RTSP streams over TCP and sets the player's packet-buffering option to 0.
        mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "rtsp_transport", "tcp");
        mIjkMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", "0");
    }

    public void setSurface(Surface surface){
        mIjkMediaPlayer.setSurface(surface);
    }

    public void nextFrame(){

    }

    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mIjkMediaPlayer.setDataSource(context,uri);
    }

    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        mIjkMediaPlayer.setDataSource(path);
    }

    public String getDataSource(){
        return mIjkMediaPlayer.getDataSource();
    }

    public void prepareAsync() throws IllegalStateException {
        mIjkMediaPlayer.prepareAsync();
    }

    public void start() throws IllegalStateException {
        mIjkMediaPlayer.start();
    }

    /**
     * The progress timer is cancelled here, but start does not recreate it; polling resumes only
     * when setOnProgressChangedListener is called again.
     */
    public void stop() throws IllegalStateException {
        mIjkMediaPlayer.stop();
        if(mUpdateProgressTask!=null){
            mUpdateProgressTask.cancel();
            mUpdateProgressTask =null;
        }
    }

    public void pause() throws IllegalStateException {
        mIjkMediaPlayer.pause();
    }

    public Size getVideoRes(){
        int w = mIjkMediaPlayer.getVideoWidth();
        int h = mIjkMediaPlayer.getVideoHeight();
        return new Size(w,h);
    }

    public boolean isPlaying() {
        return mIjkMediaPlayer.isPlaying();
    }

    public void seekTo(long msec) throws IllegalStateException {
        mIjkMediaPlayer.seekTo(msec);
    }

    public long getCurrentPosition(){
        return mIjkMediaPlayer.getCurrentPosition();
    }

    public long getDuration(){
        return mIjkMediaPlayer.getDuration();
    }

    public void release(){
        // Without a stop first the progress timer is still running; it must not poll a released player.
        if(mUpdateProgressTask!=null){
            mUpdateProgressTask.cancel();
            mUpdateProgressTask =null;
        }
        mIjkMediaPlayer.release();
    }

    public void reset(){
        mIjkMediaPlayer.reset();
    }

    public void setOnPreparedListener(IMediaPlayer.IOnPreparedListener listener){
        mOnPreparedListener= listener;
    }

    public void setOnCompletionListener(IMediaPlayer.IOnCompletionListener listener){
        mOnCompletionListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.IOnSeekCompleteListener listener){
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(IMediaPlayer.IOnVideoSizeChangedListener listener){
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Assigning a listener starts polling if no timer exists. Assigning one while a timer runs
     * just swaps the listener, and assigning null leaves the timer running while its task skips
     * the callback.
     */
    public void setOnProgressChangedListener(IMediaPlayer.IOnProgressChangeListener listener){
        this.mIOnProgressChangeListener = listener;
        setProgressChangeTask();
    }

    @Override
    public void setOnBufferingUpdateListener(IOnBufferingUpdateListener listener) {
        this.mIOnBufferingUpdateListener = listener;
    }

    private void setProgressChangeTask(){
        if(mIOnProgressChangeListener!=null&&mUpdateProgressTask ==null){
            mUpdateProgressTask = new Timer();
            // Runs on the Timer's own thread, not the caller's, first at once and then with a 999
            // ms fixed delay between runs. For position 30000 and duration 120000 it reports 0.25;
            // with a duration of 0 the float division yields NaN or Infinity instead of throwing.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    float precent = getCurrentPosition()*1.0f/getDuration();
                    // Rechecked on each tick because the field can be set to null after the timer
                    // has started.
                    if(mIOnProgressChangeListener!=null)
                        mIOnProgressChangeListener.onProgressChanged(IjkMediaPlayerImpl.this,precent);
                }
            };
            mUpdateProgressTask.schedule(task,0,999);
        }else{
            Log.d(TAG,"no need start update progress task");
        }
    }

    /**
     * Each bridge reads its listener field at event time, so a null field just drops the event;
     * the ijk instance passed in is replaced by this wrapper.
     */
    private void setupListener() {
        mIjkMediaPlayer.setOnPreparedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                if(mOnPreparedListener!=null){
                    mOnPreparedListener.onPrepared(IjkMediaPlayerImpl.this);
               }
            }
        });
        mIjkMediaPlayer.setOnCompletionListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                if(mOnCompletionListener!=null){
                    mOnCompletionListener.onCompletion(IjkMediaPlayerImpl.this);
                }
            }
        });
        mIjkMediaPlayer.setOnSeekCompleteListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer) {
                if(mOnSeekCompleteListener!=null){
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayerImpl.this);
                }
            }
        });
        mIjkMediaPlayer.setOnVideoSizeChangedListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(tv.danmaku.ijk.media.player.IMediaPlayer iMediaPlayer, int width, int height, int sar_num, int sar_den) {
                if(mOnVideoSizeChangedListener!=null){
                    mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayerImpl.this,width,height);
                }
            }
        });
        mIjkMediaPlayer.setOnBufferingUpdateListener(new tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(tv.danmaku.ijk.media.player.IMediaPlayer mp, int buffering) {
                if(mIOnBufferingUpdateListener!=null){
                    // The ijk value is a percentage, so 45 becomes 0.45.
                    mIOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayerImpl.this,buffering*1.0f/100f);
                }
            }
        });
    }
}
