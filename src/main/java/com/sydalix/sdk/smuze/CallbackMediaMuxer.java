/*
 * Stands in for a media muxer by passing encoded samples and output formats to a DataCallback
 * instead of writing a container. addTrack hands each format to the callback and returns a fixed
 * index, 1 for video and 2 for audio, and writeSampleData routes samples by that index. start
 * counts calls from encoders and marks the muxer started once the count equals the encoder count
 * given at construction, waking threads waiting on this object. stop resets the count, and every
 * state method synchronizes on the instance.
 */
package com.sydalix.sdk.smuze;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.sydalix.meidacore.encoder.IMediaMuxer;

import java.nio.ByteBuffer;

/**
 * 回调数据的MediaMuxer
 */
public class CallbackMediaMuxer implements IMediaMuxer {
    private static final String TAG = CallbackMediaMuxer.class.getSimpleName();
    /**
     * Fixed indices stand in for real track numbers, so writeSampleData only works with a value
     * that addTrack returned.
     */
    private static final int VIDEO_TRACK = 1;
    private static final int AUDIO_TRACK = 2;
    private int mEncoderCount;
    private int mStatredCount;
    private boolean mIsStarted;
    private boolean mIsStreaming;
    private DataCallback mCallback;

    public interface DataCallback {

        void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
        void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo);
        void onVideoFormat(MediaFormat videoOutputFormat);
        void onAudioFormat(MediaFormat audioOutputFormat);

    }

    public CallbackMediaMuxer(boolean isStreaming, int encoderCount, DataCallback callback){
        mIsStreaming = isStreaming;
        mEncoderCount = encoderCount;
        mCallback = callback;
        mStatredCount = 0;
        mIsStarted = false;
    }
    @Override
    public synchronized boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public synchronized boolean start() {
        // Each encoder calls once; with mEncoderCount 2, the first call returns false and the
        // second returns true, and an encoder count of 0 never starts.
        mStatredCount++;
        // started once every encoder has called start()
        if ((mEncoderCount > 0) && (mStatredCount == mEncoderCount)) {
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    @Override
    public synchronized void stop() {
        mStatredCount = 0;
        mIsStarted = false;
    }

    @Override
    public synchronized int addTrack(MediaFormat format) {
        String mime_type = format.getString(MediaFormat.KEY_MIME);
        int ret;
        // Any MIME type not starting with "video", such as "audio/mp4a-latm", is treated as audio.
        if (mime_type.startsWith("video")) {
            ret = VIDEO_TRACK;
            if (mCallback != null) {
                mCallback.onVideoFormat(format);
            }
        } else {
            ret = AUDIO_TRACK;
            if (mCallback != null) {
                mCallback.onAudioFormat(format);
            }
        }
        return ret;
    }

    @Override
    public synchronized void writeSampleData(int trackIndex, ByteBuffer encodedData,
                                              MediaCodec.BufferInfo bufferInfo) {
        // Without a callback, samples are dropped, though the track indices are still handed out.
        if (mCallback == null){
            return;
        }

        // An index other than 1 or 2 is silently ignored.
        if (trackIndex == AUDIO_TRACK){
            mCallback.onAudioFrame(encodedData, bufferInfo);
        }else if(trackIndex == VIDEO_TRACK){
            mCallback.onVideoFrame(encodedData, bufferInfo);
        }
    }

    public boolean isStreaming() {
        return mIsStreaming;
    }

}
