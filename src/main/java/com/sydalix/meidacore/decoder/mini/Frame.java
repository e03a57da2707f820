/*
 * Holds one decoded frame and its timing for the decoders in this package. The source object
 * decides what the frame is: isFinish reads end of stream only from a codec BufferInfo. The data
 * callers read comes from getDst, which a producer either gets from a native buffer at
 * construction or sets with setDst.
 */
package com.sydalix.meidacore.decoder.mini;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One decoded frame. src is where it came from: the codec's BufferInfo, the buffer a native
 * decoder filled (which is then also the frame's data), or null. dst holds the data callers read.
 */
public class Frame {

    /**
     * The codec's output buffer index; producers without a codec pass a size or a time here.
     */
    int index;

    private final Object mSrc;
    private ByteBuffer mDst;
    private long mPts;
    private long mDurationUs;

    public Frame(int index, Object src) {
        this.index = index;
        mSrc = src;
        // A native decoder's buffer is the frame data itself, so dst starts as src; for a
        // BufferInfo or null source, dst stays null until setDst.
        if (src instanceof ByteBuffer) {
            mDst = (ByteBuffer) src;
        }
    }

    public Object getSrc() {
        return mSrc;
    }

    public ByteBuffer getDst() {
        return mDst;
    }

    public void setDst(ByteBuffer dst) {
        mDst = dst;
    }

    public long getPts() {
        return mPts;
    }

    public void setPts(long pts) {
        mPts = pts;
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    public void setDurationUs(long durationUs) {
        mDurationUs = durationUs;
    }

    /**
     * True for the codec's end-of-stream buffer.
     */
    public boolean isFinish() {
        return mSrc instanceof MediaCodec.BufferInfo
                && (((MediaCodec.BufferInfo) mSrc).flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

    @Override
    public String toString() {
        // The size is the dst buffer's limit, or 0 when no dst is set.
        return "Frame{index=" + index + ", pts=" + mPts + ", durationUs=" + mDurationUs
                + ", size=" + (mDst == null ? 0 : mDst.limit()) + "}";
    }
}
