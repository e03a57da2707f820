/*
 * Plays a media source by driving a native decoder from several threads that share one state field
 * and one pause monitor. A reader thread pulls packets, and the decoder's callback turns audio
 * into queued frames. An audio thread writes those frames to an AudioTrack about every 21 ms and
 * records their timestamps. A decode thread renders video at about 33 ms per frame and holds back
 * while the video position is ahead of that audio timestamp. A handler thread runs seeks,
 * single-frame steps and the final release one at a time, so setDataSource must succeed before
 * start(), and release() is the last call.
 */
package com.sydalix.meidacore.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Size;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.meidacore.ffmpeg.KdFrame;
import com.sydalix.meidacore.ffmpeg.NativeMediaDecoder;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class KdMediaPlayer implements IEditVideoPlayer {

    // video stream fps
    private final int FRAME_RATE = 30;

    /**
     * Fallback used when the decoder reports a sample rate below 1024.
     */
    private final int AUDIO_SAMPLE_RATE = 48000;

    //default sample rate 48000
    private int mAudioSampleRate = AUDIO_SAMPLE_RATE;

    private NativeMediaDecoder mNativeMediaDecoder = null;

    /**
     * Created only by a successful setDataSource; start() calls play() on it whenever audio is
     * enabled.
     */
    private AudioTrack mAudioTrack = null;
    /**
     * Created lazily by setBackgroundEnable(true) or resetMediaSource, and kept in step with this
     * player through setCurrentState and seek.
     */
    private KdBackgroundAudioPlayer mBackgroundAudioPlayer = null;
    private long mDuration = 0;

    /**
     * Each worker is rebuilt by its setup method unless the previous one is still alive, so
     * start() after the threads have ended creates fresh ones.
     */
    private Thread mReadeThread = null;
    private Thread mVideoDecodeThread = null;
    private Thread mAudioPlayThread = null;
    // set by stop() and release() to end the worker threads
    private volatile boolean mStopFlag = false;

    /**
     * The decoder callback fills this and the audio thread drains it. It is cleared on seek, on
     * release and when the reader starts. The reader backs off while more than 10 frames are
     * waiting. The reader, the audio thread and the handler thread use it at once, so it is a
     * concurrent queue.
     */
    private ConcurrentLinkedQueue<KdFrame> mAudioQueue = new ConcurrentLinkedQueue<>();

    /**
     * Pause monitor. Worker threads wait on it while the state is PAUSE, and play() and release()
     * wake all of them.
     */
    private Object mObjPlayerState = new Object();

    /**
     * Starts true and is then set from hasAudio() and cleared for streams above 30 fps. It gates
     * whether audio frames are queued, whether the audio thread starts and whether the decode
     * thread waits for audio.
     */
    private boolean mAudioEnable = true;
    private boolean mBackgoundAudioEnable = false;

    /**
     * Only mutes writes to the track: frames are still consumed and mCurrentAudioPTS still
     * advances, so A/V sync keeps working while muted.
     */
    private boolean mOriginalAudioEnable = true;

    private String mbackgoundAudioUrl = null;

    private Handler mVideoHandler = null;
    private HandlerThread mHandlerThread = null;

    /**
     * Timestamp of the last audio frame handed to the track, or the seek target right after a
     * seek; the decode thread compares getCurrentPosition() against it.
     */
    private long mCurrentAudioPTS = 0;
    /**
     * True while seek() runs, so the decode thread skips its wait-for-audio check.
     */
    private boolean mIsSeeking = false;

    /**
     * Subtracted from the seek target before seeking the background player; with a start time of
     * 2000 and a seek to 5000, the background player seeks to 3000.
     */
    private long mStartTime = 0;
    private long mEndTime = 0;


    private final int MSG_SEEK = 0x1;
    private final int MSG_QUIT = 0x2;

    private final int MSG_NEXT_FRAME = 0x3;

    /**
     * In this mode the worker threads run freely and audio frames are queued.
     */
    public static final int PLAYMODE_CONTINUELLY = 0x1;

    /**
     * In this mode frames are stepped with nextFrame(), the callback drops audio frames and play()
     * will not resume the workers.
     */
    public static final int PLAYMODE_WHEN_REQUEST = 0x2;

    private volatile STATE mCurrentState = STATE.IDLE;
    /**
     * The decode and audio threads clear these flags on exit, and playComplete() waits until both
     * are false.
     */
    private boolean mVideoPlaying = false;
    private boolean mAudioPlaying = false;
    private int mPlayMode = PLAYMODE_CONTINUELLY;

    /**
     * Gate for the decode thread: it is cleared before each decode and reopened by
     * notifyFrameAvailable() or by a decode that produced no frame.
     */
    private boolean mLastFrameComplete = true;
    /**
     * When false, the decode thread ignores mLastFrameComplete and decodes without waiting for a
     * render notice.
     */
    private boolean mRenderNotifySwitch = true;


    private IOnPreparedListener mIOnPreparedListener;
    private IOnCompletionListener mIOnCompletionListener;
    private IOnSeekCompleteListener mIOnSeekCompleteListener;

    /**
     * Starts the handler thread at once, so seekTo and nextFrame work before start(); the callback
     * registered below is the only producer of mAudioQueue.
     */
    public KdMediaPlayer() {

        mNativeMediaDecoder = new NativeMediaDecoder();
        setupVideoHandler();

        mNativeMediaDecoder.setOnNativeDecoderListener(new NativeMediaDecoder.INativeDecoderListener() {

            @Override
            public void onNewAudioFrame(byte[] bytes, int frameSize, long timestamps, int flag) {
                LogU.d("onNewAudioFrame mAudioEnable " + mAudioEnable + " frameSize " + frameSize + " timestamps " + timestamps + " flag " + flag + " cache size " + mAudioQueue.size());
                // Frames are dropped when audio is off or in request mode, so nothing piles up
                // with no audio thread to drain the queue.
                if (mAudioEnable && mPlayMode == PLAYMODE_CONTINUELLY) {
                    KdFrame frame = new KdFrame();
                    frame.setBuffer(bytes);
                    frame.setFrameSize(frameSize);
                    frame.setPresentationTime(timestamps);
                    mAudioQueue.add(frame);
                }

            }
        });

    }

    @Override
    public void setDataSource(String url) {

        // A negative result leaves the player unprepared: no metadata is read, no AudioTrack is
        // made and onPrepared is not fired.
        int result = mNativeMediaDecoder.setDataSource(url);
        if (result >= 0) {
            mDuration = mNativeMediaDecoder.getLong("durationUs");
            int frameRate = mNativeMediaDecoder.getInt("frame-rate");
            int channelCount = mNativeMediaDecoder.getInt("channel-count");
            mAudioSampleRate = mNativeMediaDecoder.getInt("sample-rate");
            // A sample rate of 0 (or any value below 1024) is treated as missing, so the track
            // uses 48000.
            if (mAudioSampleRate < 1024) {
                mAudioSampleRate = AUDIO_SAMPLE_RATE;
            }
            mAudioEnable = mNativeMediaDecoder.hasAudio();

            LogU.d("setDataSource mAudioEnable " + mAudioEnable + " framerate " + frameRate);
            // A 60 fps stream turns audio off, so start() never starts the audio thread and the
            // decode thread paces video on its own.
            if (frameRate > FRAME_RATE) {
                mAudioEnable = false;
            }
            int audioChanel = AudioFormat.CHANNEL_IN_STEREO;
            // Any channel count other than 2 (mono, or 6 for surround) gets a mono track layout.
            if (channelCount != 2) {
                audioChanel = AudioFormat.CHANNEL_OUT_MONO;
            }
            // The track buffer is the platform minimum for this rate in stereo 16-bit, and
            // MODE_STREAM writes block once it is full, which also throttles the audio thread.
            int miniBufferSize = AudioTrack.getMinBufferSize(mAudioSampleRate,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);

            LogU.d("miniBufferSize " + miniBufferSize);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioSampleRate,
                    audioChanel, AudioFormat.ENCODING_PCM_16BIT, miniBufferSize,
                    AudioTrack.MODE_STREAM);

            // Fired synchronously on the calling thread, after the track exists.
            if (mIOnPreparedListener != null) {
                mIOnPreparedListener.onPrepared(this);
            }
        }
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    @Override
    public void setBackgroundAudioSource(String url) {
        mbackgoundAudioUrl = url;

    }

    /**
     * Disabling only pauses the background player; the instance and its source are kept for
     * re-enabling.
     */
    @Override
    public void setBackgroundEnable(boolean enable) {
        mBackgoundAudioEnable = enable;
        if (enable) {
            if (mBackgroundAudioPlayer == null) {
                mBackgroundAudioPlayer = new KdBackgroundAudioPlayer();
            }
            mBackgroundAudioPlayer.setHasBackgroundMusic(true);
        } else {
            if (mBackgroundAudioPlayer != null) {
                mBackgroundAudioPlayer.setHasBackgroundMusic(false);
                mBackgroundAudioPlayer.pause();
            }
        }
    }

    @Override
    public void setOriginalAudioEnable(boolean enable) {
        mOriginalAudioEnable = enable;
    }

    @Override
    public void setBackgroundAudioVolume(float volume) {
        if (mBackgroundAudioPlayer != null) {
            mBackgroundAudioPlayer.setVolume(volume);
        }
    }

    /**
     * Stores the url as the background source and resets the background player, creating it if
     * needed; the main decoder is not touched.
     */
    @Override
    public void resetMediaSource(String url) {
        mbackgoundAudioUrl = url;
        if (mBackgroundAudioPlayer == null) {
            mBackgroundAudioPlayer = new KdBackgroundAudioPlayer();
        }

        mBackgroundAudioPlayer.resetMedia();
    }

    @Override
    public void setSurface(Surface surface) {
        // Only honoured before the workers first set PLAYING, so the surface must be set before
        // start().
        if (mCurrentState == STATE.IDLE) {
            mNativeMediaDecoder.setSurface(surface);
        }

    }

    @Override
    public void start() {
        // Cleared first so threads created below do not exit at once after an earlier stop() or
        // release().
        mStopFlag = false;

        LogU.d("start mAudioEnable " + mAudioEnable);
        setupReadThread();
        setupDecodeThread();
        setupAudioPlayThread();
        // With audio off, the audio thread never runs and mAudioPlaying stays false, so completion
        // depends on the decode thread alone.
        if (mAudioEnable) {
            if (!mAudioPlayThread.isAlive()) {
                mAudioPlayThread.start();
            }

            mAudioTrack.play();
        }
        if (mBackgoundAudioEnable && mbackgoundAudioUrl != null) {
            if (mBackgroundAudioPlayer != null && !mBackgroundAudioPlayer.isAudioPlaying()) {
                mBackgroundAudioPlayer.setup(mbackgoundAudioUrl);
            }
        }
        if (!mReadeThread.isAlive()) {
            mReadeThread.start();
        }

        // A live decode thread means the player was only paused, so play() wakes it instead of
        // starting another.
        if (!mVideoDecodeThread.isAlive()) {
            mVideoDecodeThread.start();
        } else {
            play();
        }

    }

    /**
     * Mirrors every state change to the background player so it pauses, plays and completes with
     * the video.
     */
    private void setCurrentState(STATE state) {
        mCurrentState = state;
        if (mBackgroundAudioPlayer != null) {
            mBackgroundAudioPlayer.setCurrentState(mCurrentState);
        }
    }

    public void play() {
        LogU.d("play 111 state " + mCurrentState);
        // Only leaves PAUSE, and only in continuous mode. notifyAll is done under the monitor, so
        // a worker cannot miss the wake-up between its state check and its wait().
        if (mCurrentState == STATE.PAUSE && mPlayMode == PLAYMODE_CONTINUELLY) {
            synchronized (mObjPlayerState) {
                setCurrentState(STATE.PLAYING);
                mObjPlayerState.notifyAll();
            }
        }
        LogU.d("play 222 state" + mCurrentState);

    }

    @Override
    public void pause() {
        LogU.d("pause " + mCurrentState);
        // Workers are not waiting while PLAYING, so no notify is needed; each one sees PAUSE at
        // the top of its next loop.
        if (mCurrentState == STATE.PLAYING) {
            synchronized (mObjPlayerState) {
                setCurrentState(STATE.PAUSE);
            }

        }
    }

    @Override
    public void stop() {
        // Only sets the flag: running workers exit at their next loop check, but workers parked in
        // pause keep waiting until play() or release() notifies the monitor.
        mStopFlag = true;
    }

    @Override
    public void setPlayMode(int mode) {
        LogU.d(" mPlayMode " + mode);
        // Pausing before switching means that a move to request mode halts the free-running
        // workers, and play() will then refuse to resume them.
        pause();
        mPlayMode = mode;
    }

    @Override
    public int getPlayMode() {
        return mPlayMode;
    }


    @Override
    public void nextFrame() {
        // Posted to the handler thread so frame steps run one at a time with seeks and the quit
        // message; it does nothing after release.
        if (mVideoHandler != null) {
            mVideoHandler.sendEmptyMessage(MSG_NEXT_FRAME);
        }
    }

    @Override
    public void notifyFrameAvailable() {
        // Reopens the decode thread's gate so it may decode the next video packet.
        mLastFrameComplete = true;
    }

    @Override
    public void setRenderNoticeSwitch(boolean open) {
        mRenderNotifySwitch = open;
    }

    /**
     * Runs on the handler thread for request mode. It reads packets while the status is 2, then
     * decodes one video packet, and a -2 (no frame yet) posts another step so more packets are
     * read. Reaching end of file goes through READ_EOF to COMPLETED and fires onCompletion instead
     * of decoding.
     */
    private void playNextFrame() {
        LogU.d("playNextFrame  ");
        int readerStatus = 0;
        boolean readEOF = false;
        do {
            if (mNativeMediaDecoder != null) {
                readerStatus = mNativeMediaDecoder.readNextPacket();
                LogU.d("playNextFrame read packet status " + readerStatus);
                // 2: read again, -2: end of file
                if (readerStatus == -2) {
                    setCurrentState(STATE.READ_EOF);
                    readEOF = true;
                }
            }
        } while (readerStatus == 2);

        LogU.d(" read  finish " + readEOF);
        if (!readEOF) {
            int result = 0;
            if (mNativeMediaDecoder != null) {

                result = mNativeMediaDecoder.decodeNextVideoPacket();
                if (result == -2) {
                    nextFrame();
                }
            }

        } else {
            setCurrentState(STATE.COMPLETED);
            if (mIOnCompletionListener != null) {
                mIOnCompletionListener.onCompletion(this);
            }
        }

    }


    @Override
    public void release() {
        // Moves a paused player back to PLAYING first. The flag and notifyAll below also wake
        // workers parked in request mode, where play() does nothing.
        play();
        synchronized (mObjPlayerState) {
            mStopFlag = true;
            mObjPlayerState.notifyAll();
        }
        mAudioQueue.clear();
        LogU.d("release " + mVideoHandler);
        if (mVideoHandler != null) {
            // Pending seeks and frame steps are dropped before MSG_QUIT is queued, so the quit
            // runs right after any message already executing.
            mVideoHandler.removeCallbacksAndMessages(null);
            mVideoHandler.sendEmptyMessage(MSG_QUIT);
        }
    }

    @Override
    public void setOnPreparedListener(IOnPreparedListener listener) {
        this.mIOnPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IOnCompletionListener listener) {
        this.mIOnCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IOnBufferingUpdateListener listener) {

    }

    @Override
    public void setOnSeekCompleteListener(IOnSeekCompleteListener listener) {
        this.mIOnSeekCompleteListener = listener;
    }

    @Override
    public void setOnProgressChangedListener(IOnProgressChangeListener listener) {
    }


    @Override
    public boolean isPlaying() {
        return mCurrentState == STATE.PLAYING;
    }

    @Override
    public void seekTo(long currentPosition) throws IllegalStateException {
        LogU.d("seek to " + currentPosition + " mVideoHandler " + mVideoHandler);
        // A negative position is clamped, so seekTo(-500) seeks to 0.
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        if (mVideoHandler != null) {
            // Debounces: a pending seek is replaced and the new one waits 35 ms. Calls at t=0 for
            // 1000 and at t=10 for 2000 run one seek, to 2000, at about t=45.
            if (mVideoHandler.hasMessages(MSG_SEEK)) {
                mVideoHandler.removeMessages(MSG_SEEK);
            }
            Message msgSeek = mVideoHandler.obtainMessage(MSG_SEEK, currentPosition);
            mVideoHandler.sendMessageDelayed(msgSeek, 35);
        }
    }

    /**
     * Decodes on the caller's thread and fires onPrepared whether or not a frame was decoded.
     */
    public boolean decodeOneFrame() {
        boolean result = mNativeMediaDecoder.decodeNextFrame();
        if (mIOnPreparedListener != null) {
            mIOnPreparedListener.onPrepared(this);
        }
        return result;
    }

    @Override
    public long getCurrentPosition() {
        if (mNativeMediaDecoder != null)
            return mNativeMediaDecoder.getLong("current_position");
        else
            return 0;
    }

    @Override
    public long getDuration() {
        LogU.d("mDuration= " + mDuration);
        return mDuration;
    }

    @Override
    public String getDataSource() {
        return null;
    }


    @Override
    public void setOnVideoSizeChangedListener(IOnVideoSizeChangedListener listener) {

    }


    @Override
    public void reset() {

    }

    @Override
    public void prepareAsync() throws IllegalStateException {

    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            IllegalStateException {

    }

    private void setupReadThread() {
        // A live reader is reused; only a finished or never-created one is replaced.
        if (mReadeThread != null && mReadeThread.isAlive()) {
            // already setup;
            return;
        }

        mReadeThread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Drops frames left from a previous run so the audio thread starts from current
                // data.
                if (mAudioQueue.size() > 0) {
                    mAudioQueue.clear();
                }
                setCurrentState(STATE.PLAYING);
                boolean readEOF = false;
                while (!mStopFlag) {
                    LogU.d(" read state " + mCurrentState + " audio cache size " + mAudioQueue.size());
                    if (mCurrentState == STATE.PAUSE) {
                        synchronized (mObjPlayerState) {
                            try {
                                while (mCurrentState == STATE.PAUSE && !mStopFlag) {
                                    mObjPlayerState.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Back-pressure: with more than 10 frames waiting the reader sleeps 20 ms,
                    // then still reads one packet.
                    if (mAudioQueue.size() > 10) {
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    int readerStatus = mNativeMediaDecoder.readNextPacket();
                    LogU.d(" read packet status " + readerStatus);
                    // -2: end of file, -1: read error, 1 and 2: packet read
                    if (readerStatus == -2) {
                        readEOF = true;
                    } else if (readerStatus == -1) {
                        try {
                            Thread.sleep(33);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (readerStatus == 1 ||
                            readerStatus == 2) {
                        continue;
                    }
                    if (readEOF) {
                        // READ_EOF tells the audio thread to exit once the queue is empty, and the
                        // decode thread to treat its next decode error as the end.
                        setCurrentState(STATE.READ_EOF);
                        break;
                    }
                }
                LogU.d("read thread end ");
            }
        }, "read-thread");
    }


    private void setupDecodeThread() {
        if (mVideoDecodeThread != null && mVideoDecodeThread.isAlive()) {
            // already setup;
            return;
        }
        LogU.d(" before new decode Thread");
        mVideoDecodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The decode thread also sets PLAYING, so setSurface() is refused from here on
                // even if the reader has not started yet.
                setCurrentState(STATE.PLAYING);
                mVideoPlaying = true;
                boolean endOfFile = false;
                while (!mStopFlag) {
                    LogU.d("video mCurrentState " + mCurrentState);
                    if (mCurrentState == STATE.PAUSE) {
                        synchronized (mObjPlayerState) {
                            try {
                                while (mCurrentState == STATE.PAUSE && !mStopFlag) {
                                    mObjPlayerState.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (mAudioEnable && !mIsSeeking) {
                        // If the video is ahead of the audio and frames are queued, it sleeps 15
                        // ms and checks again. At position 1200 with audio at 1150 it waits; with
                        // an empty queue it goes on so video never stalls on missing audio.
                        long delta = getCurrentPosition() - mCurrentAudioPTS;

                        if (delta > 0 && mAudioQueue.size() > 0) {
                            try {
                                Thread.sleep(FRAME_RATE / 2);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            continue;
                        }
                    }
                    // Loops back at once, without sleeping, until notifyFrameAvailable() reopens
                    // the gate.
                    if (!mLastFrameComplete && mRenderNotifySwitch) {
                        continue;
                    }
                    mLastFrameComplete = false;
                    long beginTime = System.currentTimeMillis();
                    int status = mNativeMediaDecoder.decodeNextVideoPacket();
                    LogU.d("decode packet status " + status);
                    // -2: no frame yet, -1: decode error, 1: frame decoded
                    if (status == -2) {
                        mLastFrameComplete = true;
                        continue;
                    } else if (status == -1) {
                        LogU.d(" readThread alive " + mReadeThread.isAlive());
                        mLastFrameComplete = true;
                        // A decode error ends playback only after the reader has hit end of file;
                        // before that it is treated as a stall and retried.
                        if (mCurrentState == STATE.READ_EOF) {
                            endOfFile = true;
                        } else {
                            mLastFrameComplete = true;
                        }
                    } else if (status == 1) {

                        long currentTime = System.currentTimeMillis();
                        long costTime = currentTime - beginTime;
                        LogU.d("decode success currentTime " + currentTime + "  cost time " + costTime);
                        // Paces to about 30 fps. A 10 ms decode leaves a 23 ms wait, and with
                        // audio on and fewer than 2 frames queued it drops to 15 ms so video runs
                        // slightly faster.
                        long waitTime = 33 - costTime;
                        if (mAudioEnable && mAudioQueue.size() < 2) {
                            waitTime -= 8;
                        }
                        LogU.d("decode success waitTime " + waitTime);
                        if (waitTime > 0) {
                            try {
                                Thread.sleep(waitTime);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        mLastFrameComplete = true;
                    }
                    if (endOfFile) {
                        break;
                    }
                }
                // Both worker threads call playComplete(). It completes once, when it sees both
                // flags false.
                mVideoPlaying = false;
                // Both exit paths reach playComplete(): end of file and mStopFlag.
                playComplete();
                LogU.d(" video decode thread end >>> " + mStopFlag);
            }
        }, "native-decoder");
    }


    private void setupVideoHandler() {
        LogU.d(" setupVideoHandler ");
        // Built only once, from the constructor; after MSG_QUIT the looper has quit and
        // mVideoHandler is null, so seekTo and nextFrame become no-ops.
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            return;
        }
        mHandlerThread = new HandlerThread("video_handler");
        mHandlerThread.start();
        LogU.d(" setupVideoHandler  new mVideoHandler");
        mVideoHandler = new Handler(mHandlerThread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SEEK:
                        // The payload is the Long boxed by seekTo.
                        long seekTo = (long) msg.obj;
                        LogU.d(" seek MSG_SEEK " + seekTo);
                        seek(seekTo);
                        break;
                    case MSG_QUIT:
                        if (mNativeMediaDecoder != null) {
                            // The native decoder is released on this thread, after any seek or
                            // frame step already running here has finished.
                            mNativeMediaDecoder.release();
                        }
                        // If the audio thread is still alive, it releases the AudioTrack itself
                        // when it exits with mStopFlag set. Otherwise the track, if the source
                        // opened, is released here.
                        if ((mAudioPlayThread == null || !mAudioPlayThread.isAlive()) && mAudioTrack != null) {
                            LogU.d("mAudioPlayThread  mAudioTrack.release() ");
                            mAudioTrack.release();
                        }

                        // quitSafely lets messages that are already due finish and drops delayed
                        // ones.
                        mVideoHandler.getLooper().quitSafely();
                        mVideoHandler = null;
                        if (mIOnCompletionListener != null) {
                            mIOnCompletionListener.onCompletion(KdMediaPlayer.this);
                        }
                        if (mBackgroundAudioPlayer != null) {
                            mBackgroundAudioPlayer.release();
                        }
                        break;
                    case MSG_NEXT_FRAME:
                        playNextFrame();
                        break;
                }
                // Returning false lets the Handler's own handleMessage run too, which does nothing
                // for a plain Handler.
                return false;
            }
        });
    }

    /**
     * Shares this object's lock with playComplete, so a seek and the completion check never
     * interleave.
     */
    synchronized private void seek(long seekTo) {
        LogU.d("seek " + seekTo);
        STATE stateBefore = mCurrentState;
        // pause() only acts from PLAYING, so a seek from PAUSE or COMPLETED leaves the state as it
        // was.
        pause();

        // Frames decoded before the jump are dropped so they are not played after it.
        mAudioQueue.clear();
        mIsSeeking = true;
        // Setting the audio timestamp to the target makes the decode thread's sync compare against
        // the new position, not the old one.
        mCurrentAudioPTS = seekTo;
        if (mNativeMediaDecoder != null) {
            mNativeMediaDecoder.seek(seekTo);
        }
        mCurrentAudioPTS = seekTo;
        LogU.d(" native seek finish ");
        if (mIOnSeekCompleteListener != null) {
            mIOnSeekCompleteListener.onSeekComplete(this);
        }
        mIsSeeking = false;
        if (mBackgroundAudioPlayer != null) {
            mBackgroundAudioPlayer.seekTo(seekTo - mStartTime);
        }
        LogU.d("seek " + seekTo + " end >>>> ");
        // Resumes only a seek made during playback. The seek to 0 queued by playComplete finds
        // COMPLETED, so the player stays stopped at the start.
        if (stateBefore == STATE.PLAYING) {
            play();
        }
    }

    private void setupAudioPlayThread() {
        if (mAudioPlayThread != null && mAudioPlayThread.isAlive()) {
            return;
        }
        // Plays one frame about every 21 ms. frameTime holds the time before the previous sleep,
        // so that sleep counts toward the next delta. The first frame sees a delta of 0 and waits
        // 21 ms; a frame reached 25 ms after the previous one does not wait.
        mAudioPlayThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mAudioPlaying = true;
                long waitTime = 0;
                long frameTime = 0;
                long delta = 0;
                LogU.d("audio start ");
                while (!mStopFlag) {
                    LogU.d("audio " + mCurrentState + " audio queue size " + mAudioQueue.size());
                    if (mCurrentState == STATE.PAUSE) {
                        synchronized (mObjPlayerState) {
                            try {
                                while (mCurrentState == STATE.PAUSE && !mStopFlag) {
                                    mObjPlayerState.wait();
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    LogU.d(" audio size " + mAudioQueue.size());
                    if (mAudioQueue.size() > 0) {
                        KdFrame frame = mAudioQueue.poll();
                        LogU.d("audio frame " + frame);
                        if (frame != null) {
                            long current = System.currentTimeMillis();
                            if (frameTime != 0) {
                                delta = current - frameTime;
                            } else {
                                frameTime = current;
                            }
                            waitTime = 21 - delta;
                            LogU.d("mAudioPlayThread delta Time " + delta + " audioWaitTime " + waitTime);
                            if (waitTime > 0) {
                                try {
                                    Thread.sleep(waitTime);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            frameTime = current;
                            // The timestamp is updated before the possibly blocking write, so the
                            // decode thread sees audio progress at once.
                            mCurrentAudioPTS = frame.getPresentationTime();
                            // While the track is not playing, frames are still consumed and
                            // timestamps still advance, but nothing is written.
                            if (mAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                                if (mOriginalAudioEnable) {
                                    mAudioTrack.write(frame.getBuffer(), 0, frame.getFrameSize());
                                }
                            }
                        } else {
                            // poll() returned null although size() was positive, meaning another
                            // thread drained the queue; it is cleared to resync.
                            mAudioQueue.remove(frame);
                            mAudioQueue.clear();
                        }
                    } else {
                        // An empty queue ends the thread only after the reader has hit end of
                        // file; otherwise it sleeps 20 ms and polls again.
                        if (mCurrentState == STATE.READ_EOF) {
                            break;
                        }
                        try {
                            Thread.sleep(FRAME_RATE - 10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (mStopFlag) {
                    LogU.d("audio stop");
                }
                mAudioPlaying = false;
                playComplete();
                LogU.d(" audio play thread end >>> " + mStopFlag);
                // The track is released here only on the stop path. After a natural end it stays
                // open, and MSG_QUIT releases it later because this thread is then dead.
                if (mStopFlag) {
                    mAudioTrack.release();
                }
            }
        }, "audio-play");
    }

    /**
     * On the last worker exit this sets COMPLETED, queues a seek to 0 and fires onCompletion, once
     * even when both workers exit together.
     */
    synchronized private void playComplete() {
        LogU.d(" mVideoPlaying " + mVideoPlaying + " mAudioPlaying " + mAudioPlaying);
        if (!mVideoPlaying && !mAudioPlaying && mCurrentState != STATE.COMPLETED) {
            setCurrentState(STATE.COMPLETED);
            // Queues a delayed seek on the handler thread instead of seeking here, so the
            // completion listener runs before the decoder rewinds.
            seekTo(0);
            if (mIOnCompletionListener != null) {
                mIOnCompletionListener.onCompletion(KdMediaPlayer.this);
            }
        }
    }

    @Override
    public Size getVideoRes() {
        return null;
    }


}
