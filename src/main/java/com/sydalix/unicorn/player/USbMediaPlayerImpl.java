/*
 * Plays a media stream that the device sends through the command engine. setDataSource queues a
 * command whose JSON result supplies the duration and fires the prepared listener. start() queues
 * a start command with responseProcessor, which receives each data chunk, feeds video to the
 * VideoDecoder made in setSurface and audio to the AudioTrack, works out the play time from the
 * PCM byte count, and reports progress and completion. pause, stop and seekTo each queue one
 * matching Playback command, and mPlayerStarted decides whether start() begins afresh or resumes.
 * setSurface must come before start() for video to be decoded, and release() frees the decoder,
 * the track and any open dump file.
 */
package com.sydalix.unicorn.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.common.util.LogU;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.osc.decoder.VideoDecoder;
import com.sydalix.unicorn.osc.playback.Playback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class USbMediaPlayerImpl implements IMediaPlayer{

    /**
     * Every Playback command goes through this queue: each control method builds one command,
     * attaches a result callback and queues it here.
     */
    public ICommandManager mCommandManager = null;
    private Playback mPlayback = null;
    private VideoDecoder mDecoder;
    private AudioTrack mAudioTrack;
    private Surface mSurface = null;
    /**
     * Set from the duration field of the data-source result; while it stays 0, reported progress
     * stays 0.
     */
    private int mDuration = 0;
    /**
     * Play time in milliseconds, worked out from mPcmBytes in handleResponse; only the audio path
     * updates it.
     */
    private int mCurPlayTime = 0;
    // PCM bytes up to the current play time, from the start or the last seek
    private long mPcmBytes = 0;
    private IOnProgressChangeListener mProgressChangeListener = null;
    private IOnPreparedListener mPreparedListener = null;
    private IOnCompletionListener mCompletionListener = null;
    /**
     * Set only when the start command succeeds and cleared by stop(); start() uses it to choose
     * between a fresh start and a resume.
     */
    private boolean mPlayerStarted = false;
    /**
     * The AudioTrack and the play-time arithmetic share this rate; with stereo 16-bit samples, one
     * second is 48000 * 4 = 192000 bytes.
     */
    private final int AUDIO_SAMPLE_RATE = 48000;

    public USbMediaPlayerImpl(ICommandManager commandManager) {
        this.mCommandManager = commandManager;
        mPlayback = new Playback();

        // The track is built in streaming mode with the smallest buffer the platform reports for
        // this format, and handleResponse writes to it chunk by chunk as data arrives.
        int miniBufferSize = AudioTrack.getMinBufferSize(AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        LogU.d("miniBufferSize " + miniBufferSize);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,
                miniBufferSize,
                AudioTrack.MODE_STREAM);
    }

    @Override
    public void nextFrame() {
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {

    }

    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException,
            SecurityException, IllegalStateException {
        // Preparation finishes in the command result, not in this call: the prepared listener
        // fires only when the result code is non-negative and the result is a JSONObject; any
        // other outcome leaves mDuration unchanged and calls no listener.
        Command cmd = mPlayback.setDataSource(path, false);
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
                if (resultCode >= 0) {
                    if (result instanceof JSONObject) {
                        // 解析视频时长
                        JSONObject json = (JSONObject)result;

                        // optInt gives 0 when the field is missing or not numeric, which keeps
                        // progress at 0.
                        mDuration = json.optInt("duration");
                        if (mPreparedListener != null) {
                            mPreparedListener.onPrepared(USbMediaPlayerImpl.this);
                        }
                    }
                }
            }
        });
        mCommandManager.queueCommand(cmd);
    }

    @Override
    public String getDataSource() {
        return null;
    }

    @Override
    public void prepareAsync() throws IllegalStateException {

    }

    @Override
    public void start() throws IllegalStateException {
        // A started player resumes the stream on the device without touching the local track or
        // decoder.
        if (mPlayerStarted) {
            Command cmd = mPlayback.resume();
            cmd.setCommandCallBack(new ICommandCallBack() {
                @Override
                public void onResult(int resultCode, float progress, Object result) {
                }
            });
            mCommandManager.queueCommand(cmd);
        }else {
            // The track is started before the start command is queued, so audio chunks can be
            // written as soon as they arrive.
            mAudioTrack.play();
            // stop() releases the decoder's codec, so each fresh start decodes on a new one.
            if (mDecoder != null) {
                mDecoder.setFormat(960, 1920, 25);
            }
            // responseProcessor receives every data chunk of this command. mPlayerStarted is set
            // only in the result callback, so a second start() before that result sends another
            // start rather than a resume.
            Command cmd = mPlayback.start(responseProcessor, false);
            cmd.setCommandCallBack(new ICommandCallBack() {
                @Override
                public void onResult(int resultCode, float progress, Object result) {
                    if (resultCode >= 0) {
                        mPlayerStarted = true;
                    }

                }
            });
            mCommandManager.queueCommand(cmd);
        }
    }

    private IResponseProcessor responseProcessor = new IResponseProcessor() {
        @Override
        public boolean handleResponse(Object data, Command command) {
            // Data that is not a ByteBuffer is ignored; every call returns true either way.
            if (data instanceof ByteBuffer) {
                ByteBuffer byteBuffer = (ByteBuffer)data;

                int remain = byteBuffer.remaining();
                if (byteBuffer != null) {
                    boolean isVideo;
                    // Session type 5 is handled as video, type 4 as audio and any other type as
                    // video. For example, a 1004-byte type 5 chunk gives a 1000-byte frame.
                    if (command.getSession().getType() == 5) {
                        remain -= 4; // 去除4字节的包尾
                        isVideo = true;
                    }else if (command.getSession().getType() == 4){
                        isVideo = false;
                    }else {
                        isVideo = true; // 默认
                    }
                    // Only remain bytes are copied, so a video chunk's trailer stays unread in the
                    // buffer.
                    byte[] out = new byte[remain];
                    byteBuffer.get(out, 0, remain);
                    if (isVideo) {
                        if (mDecoder != null) {
                            // Frames that arrive while no decoder exists are dropped; every frame
                            // is passed with a timestamp of 0.
                            mDecoder.decodeFrame(out, remain, 0L);
                        }
                    }else {
                        if (mAudioTrack != null) {
                            // Each audio chunk is appended to the dump file before it is played; a
                            // session state of 1 closes that file.
                            saveFile(out, command.getSession().getState() == 1);
                            mAudioTrack.write(out, 0, remain);
                            // 48 kHz stereo 16-bit PCM: the audio played so far gives the play time
                            mPcmBytes += remain;
                            // For example, 960000 bytes played gives 960000 * 1000 / 192000 = 5000
                            // ms. mPcmBytes is a long, so the product does not overflow.
                            mCurPlayTime = (int) (mPcmBytes * 1000 / (AUDIO_SAMPLE_RATE * 4));
                        }
                    }
                    // Session state 1 marks the command's last chunk: completion fires after that
                    // chunk is decoded or written, and progress is still reported for it
                    // afterwards.
                    if (command.getSession().getState() == 1) {
                        if (mCompletionListener != null) {
                            mCompletionListener.onCompletion(USbMediaPlayerImpl.this);
                        }
                    }
                    onFrameAvailable();
                }
            }
            return true;
        }
    };

    @Override
    public void pause() throws IllegalStateException {
        Command cmd = mPlayback.pause();
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
            }
        });
        mCommandManager.queueCommand(cmd);
    }

    @Override
    public void stop() throws IllegalStateException {
        // The flag is cleared first so that the next start() sends a fresh start command, not a
        // resume. The decoder is released and the track stopped locally without waiting for the
        // stop result; release() frees the track.
        mPlayerStarted = false;
        // Resetting here makes the play time count from 0 again on the next fresh start.
        mPcmBytes = 0;
        Command cmd = mPlayback.stop();
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
            }
        });
        mCommandManager.queueCommand(cmd);
        if (mDecoder != null) {
            mDecoder.release();
        }
        if (mAudioTrack != null) {
            mAudioTrack.stop();
        }
    }

    @Override
    public void seekTo(long msec) throws IllegalStateException {
        // The play time is rebased at once, without waiting for the seek result: seekTo(2000) sets
        // mPcmBytes to 2000 * 48000 * 4 / 1000 = 384000, so the next audio chunk reports just over
        // 2000 ms.
        mPcmBytes = msec * AUDIO_SAMPLE_RATE * 4 / 1000;
        Command cmd = mPlayback.seekTo(msec);
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
            }
        });
        mCommandManager.queueCommand(cmd);
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public Size getVideoRes() {
        return null;
    }

    @Override
    public void setSurface(Surface surface) {
        // A null surface is ignored and the previous decoder is kept. Each non-null surface
        // creates a new decoder with a fixed format, whatever the source is, in place of the
        // previous one, which is released.
        if (surface != null) {
            mSurface = surface;
            if (mDecoder != null) {
                mDecoder.release();
            }
            mDecoder = new VideoDecoder(surface);
            mDecoder.setFormat(960, 1920, 25);
        }
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getDuration() {
        return 0;
    }

    @Override
    public void setOnPreparedListener(IOnPreparedListener listener) {
        this.mPreparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(IOnCompletionListener listener) {
        this.mCompletionListener = listener;
    }

    @Override
    public void setOnBufferingUpdateListener(IOnBufferingUpdateListener listener) {

    }

    @Override
    public void setOnSeekCompleteListener(IOnSeekCompleteListener listener) {

    }

    @Override
    public void setOnProgressChangedListener(IOnProgressChangeListener listener) {
        this.mProgressChangeListener = listener;
    }

    @Override
    public void setOnVideoSizeChangedListener(IOnVideoSizeChangedListener listener) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void release() {
        // Nothing is queued to the device here; only local resources are freed.
        if (mDecoder != null) {
            mDecoder.release();
        }
        if (mAudioTrack != null) {
            mAudioTrack.release();
            // chunks still on their way are then neither played nor dumped
            mAudioTrack = null;
        }
        // Closes a dump file that is still open because no last chunk arrived.
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            out = null;
        }
    }

    private void onFrameAvailable() {
        if (mProgressChangeListener != null) {
            float progress = 0f;
            // Progress is mCurPlayTime / mDuration, e.g. 5000 / 20000 = 0.25; until a positive
            // duration is known it is reported as 0.
            if (mDuration > 0 && mCurPlayTime >= 0) {
                progress = (float) mCurPlayTime / (float) mDuration;
            }
            mProgressChangeListener.onProgressChanged(this, progress);
        }
    }

    /**
     * The open dump stream, shared by saveFile and release(); null while no file is open.
     */
    OutputStream out = null;

    /**
     * The stream is opened on first use and reused, so every chunk is appended to the same file.
     * It is closed when last is true, the stream's last chunk, and opened anew by the next call.
     * If opening fails, the chunk is dropped and the open is tried again on the next call.
     */
    public  void saveFile(byte[]data, boolean last)//保存文件
    {
        if(data != null) {
            if(out==null) {
                try {
                    // FileOutputStream(String) truncates an existing file, so each stream run
                    // starts the file afresh.
                    out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/DCIM/QooCam/test.pcm");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (out == null) {
                return;
            }

            try {
                out.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if(last) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }
    }
}
