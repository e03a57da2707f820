package com.sydalix.meidacore.ffmpeg;

/**
 * One decoded audio frame as the native decoder hands it on: the PCM bytes, how many of them are
 * valid, and the presentation time in microseconds.
 */
public class KdFrame {

    private byte[] mBuffer;
    private int mFrameSize;
    private long mPresentationTime;

    public byte[] getBuffer() {
        return mBuffer;
    }

    public void setBuffer(byte[] buffer) {
        mBuffer = buffer;
    }

    public int getFrameSize() {
        return mFrameSize;
    }

    public void setFrameSize(int frameSize) {
        mFrameSize = frameSize;
    }

    public long getPresentationTime() {
        return mPresentationTime;
    }

    public void setPresentationTime(long presentationTime) {
        mPresentationTime = presentationTime;
    }
}
