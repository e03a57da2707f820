/*
 * Turns raw PCM samples of one extractor track into frames without a codec: each decodeFrame reads
 * one sample, copies it, and stamps a pts and a duration worked out from the byte rate. The
 * extractor is selected to its track in the constructor and belongs to this decoder, which
 * releases it. seekTo moves the extractor directly, in the extractor's own time.
 */
package com.sydalix.meidacore.decoder.mini;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.parser.extractor.IExtractor;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Track decoder for raw (PCM, audio/raw) audio: no codec, each sample of the extractor is already
 * 16-bit PCM and becomes one frame. Times are relative to timeOffset (the clip's start).
 */
public class RawDataDecoder implements ITrackDecoder {

    /**
     * Room for one sample: raw audio samples are a few thousand bytes (1024 frames each).
     */
    private static final int MAX_SAMPLE_SIZE = 256 * 1024;

    private final IExtractor mExtractor;
    private final MediaFormat mFormat;
    private final long mTimeOffset;
    /**
     * Assumes 2 bytes per sample for each channel. For example, 48,000 Hz stereo gives 48,000*2*2
     * = 192,000 bytes per second.
     */
    private final int mBytesPerSecond;
    /**
     * The direct buffer is reused for every read, which is why decodeFrame copies out each sample
     * before returning it.
     */
    private final ByteBuffer mSample = ByteBuffer.allocateDirect(MAX_SAMPLE_SIZE);
    private final Map<String, Object> mOptions = new HashMap<>();
    private IOnStateChangeListener mListener;
    private long mCurrentPts = 0;

    public RawDataDecoder(IExtractor extractor, int trackIndex, long timeOffset) {
        mExtractor = extractor;
        mTimeOffset = timeOffset;
        mExtractor.selectTrack(trackIndex);
        mFormat = mExtractor.getTrackFormat(trackIndex);
        mBytesPerSecond = mFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                * mFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) * 2;
    }

    /**
     * There is no codec to configure or start, so setup and start do nothing.
     */
    @Override
    public void setup(Surface surface) {
    }

    @Override
    public void start() {
    }

    /**
     * The next sample as a frame with heap data, or null at the end of the track.
     */
    @Override
    public Frame decodeFrame() {
        mSample.clear();
        int size = mExtractor.readSampleData(mSample, 0);
        // A negative size is the extractor's end-of-track signal; the listener hears EOF on each
        // such call.
        if (size < 0) {
            LogU.d("raw data end");
            if (mListener != null) {
                mListener.onStateChange(STATE.EOF, "eof");
            }
            return null;
        }
        // The frame gets its own heap copy because the next read overwrites mSample.
        ByteBuffer data = ByteBuffer.allocate(size);
        mSample.position(0).limit(size);
        data.put(mSample);
        data.flip();
        // The frame index carries the byte size, and with a null source isFinish is always false.
        Frame frame = new Frame(size, null);
        frame.setDst(data);
        // The pts is not clamped, so a sample before timeOffset gets a negative pts. For example,
        // a sample at 2,500,000 with an offset of 2,000,000 gives 500,000.
        mCurrentPts = mExtractor.getSampleTime() - mTimeOffset;
        frame.setPts(mCurrentPts);
        // For example, 4,096 bytes at 192,000 bytes per second is 4,096*1,000,000/192,000 = 21,333
        // µs.
        frame.setDurationUs(size * 1000000L / mBytesPerSecond);
        return frame;
    }

    @Override
    public void seekTo(long timeUs) {
        // timeUs is passed on unchanged, without timeOffset, and lands on the sync sample at or
        // before it.
        mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    @Override
    public void release() {
        mExtractor.release();
    }

    @Override
    public MediaFormat getFormat() {
        return mFormat;
    }

    @Override
    public long getDuration() {
        return mFormat.getLong(MediaFormat.KEY_DURATION);
    }

    @Override
    public long getCurrentPts() {
        return mCurrentPts;
    }

    @Override
    public void setOption(String key, Object value) {
        mOptions.put(key, value);
    }

    @Override
    public Object getOption(String key) {
        return mOptions.get(key);
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {
        mListener = listener;
    }
}
