/*
 * Collects video and audio tracks, starts the platform muxer once both kinds are present, and
 * passes samples through by track index. Before the start, samples are dropped rather than
 * buffered, so callers must add all tracks and check start or isStarted before writing. Every
 * method is synchronized, so tracks and samples may come from different threads. stop is final:
 * after it, no track, start or sample is accepted.
 */
package com.sydalix.meidacore.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.sydalix.common.util.LogU;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes tracks that arrive already encoded into an MP4 file, handing on to
 * android.media.MediaMuxer. Video samples may be Annex-B byte streams with their parameter sets
 * in csd-0, as the camera sends them.
 */
public class FFMuxer implements IMediaMuxer {

    /**
     * A rate's position in this list is the AAC sampling frequency index that aacConfig writes;
     * for example, 48000 is at 3.
     */
    private static final int[] AAC_SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000,
            24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final MediaMuxer mMuxer;

    /**
     * The conversion the camera made to the streams before sending them (3: 10-bit to 8-bit,
     * 2: 8K to 4K). The samples come in already converted, so they are written as they are.
     */
    private final int mFlag;

    private int mTrackCount = 0;
    private boolean mHasVideo = false;
    private boolean mHasAudio = false;
    /**
     * mStopped keeps a stopped muxer from starting or accepting tracks again.
     */
    private boolean mStarted = false;
    private boolean mStopped = false;

    public FFMuxer(String path, int flag) throws IOException {
        mFlag = flag;
        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    @Override
    public synchronized boolean isStarted() {
        return mStarted;
    }

    /**
     * MediaMuxer takes no track after it has started, and the caller adds the audio track after
     * the video tracks, so the file starts once it holds video and audio. Until then this returns
     * false and tracks may still be added.
     */
    @Override
    public synchronized boolean start() {
        // Called before both kinds of track exist, start only returns false; it can be called
        // again after each addTrack.
        if (!mStarted && !mStopped && mHasVideo && mHasAudio) {
            mMuxer.start();
            mStarted = true;
            LogU.d("FFMuxer started with " + mTrackCount + " tracks, flag " + mFlag);
        }
        return mStarted;
    }

    /**
     * Finishes the file and frees the muxer. A muxer that never started leaves no playable file.
     */
    @Override
    public synchronized void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        // The muxer is released even when its stop throws.
        try {
            if (mStarted) {
                mMuxer.stop();
            }
        } finally {
            mStarted = false;
            mMuxer.release();
        }
    }

    /**
     * Returns the 0-based index of the new track, or -1 once the muxer has started. An AAC
     * format without csd-0 gets the AudioSpecificConfig of its sample rate and channel count.
     */
    @Override
    public synchronized int addTrack(MediaFormat format) {
        if (mStarted || mStopped) {
            return -1;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        // Any non-audio mime counts as video toward the start condition.
        if (mime != null && mime.startsWith("audio/")) {
            if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) && !format.containsKey("csd-0")) {
                format.setByteBuffer("csd-0", aacConfig(
                        format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)));
            }
            mHasAudio = true;
        } else {
            mHasVideo = true;
        }
        int index = mMuxer.addTrack(format);
        // The count bounds the indices that writeSampleData accepts, assuming MediaMuxer numbers
        // tracks from 0.
        mTrackCount++;
        return index;
    }

    /**
     * Samples given before the start, after the stop or for a track that was never added (index
     * -1) are dropped.
     */
    @Override
    public synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf,
                                             MediaCodec.BufferInfo bufferInfo) {
        if (!mStarted || trackIndex < 0 || trackIndex >= mTrackCount) {
            return;
        }
        mMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    /**
     * Two-byte AAC-LC AudioSpecificConfig: object type 2, sampling frequency index, channels.
     */
    static ByteBuffer aacConfig(int sampleRate, int channels) {
        int index = 4;
        for (int i = 0; i < AAC_SAMPLE_RATES.length; i++) {
            if (AAC_SAMPLE_RATES[i] == sampleRate) {
                index = i;
                break;
            }
        }
        // The layout is 5 bits of object type, 4 bits of frequency index and 4 bits of channels.
        // For example, 44100 Hz stereo gives (2<<11)|(4<<7)|(2<<3) = 0x1210, which is written as
        // bytes 0x12, 0x10. A rate not in the list falls back to index 4, which is 44100.
        int config = (2 << 11) | (index << 7) | (channels << 3);
        return ByteBuffer.wrap(new byte[]{(byte) (config >> 8), (byte) config});
    }
}
