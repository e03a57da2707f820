/*
 * Wraps sonic.Sonic so that callers work in byte counts. PCM goes in with putBytes and is
 * processed by the speed, pitch and rate settings. It is then drained with receiveBytes, with
 * availableBytes checked in between.
 */
package com.sydalix.meidacore.audio;

/**
 * Speed, pitch and rate changes of 16-bit PCM, handing on to Sonic's Java library
 * (sonic.Sonic, Debian's libsonic-java). Sizes are in bytes.
 */
public class Sonic {

    private final sonic.Sonic mSonic;
    /**
     * Needed to turn the library's per-frame sample count into bytes.
     */
    private final int mChannels;

    public Sonic(int sampleRate, int channels) {
        mSonic = new sonic.Sonic(sampleRate, channels);
        mChannels = channels;
    }

    public void setSpeed(float speed) {
        mSonic.setSpeed(speed);
    }

    public void setPitch(float pitch) {
        mSonic.setPitch(pitch);
    }

    public void setRate(float rate) {
        mSonic.setRate(rate);
    }

    public void putBytes(byte[] buffer, int lenBytes) {
        mSonic.writeBytesToStream(buffer, lenBytes);
    }

    public int availableBytes() {
        // Samples are 16-bit, two bytes per channel, so 100 available samples in stereo give 100 *
        // 2 * 2 = 400 bytes.
        return mSonic.samplesAvailable() * 2 * mChannels;
    }

    public int receiveBytes(byte[] buffer, int lenBytes) {
        return mSonic.readBytesFromStream(buffer, lenBytes);
    }

    /**
     * The library holds no native resources; nothing is left to free.
     */
    public void close() {
    }
}
