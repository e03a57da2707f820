/*
 * Holds one audio byte block and its timestamp; the array is kept as passed, not copied.
 */
package com.sydalix.bean;

/**
 * One block of audio received with the preview stream, with its presentation time.
 */
public class AudioPacket {
    public byte[] data;
    public long pts;

    public AudioPacket(byte[] data, long pts) {
        this.data = data;
        this.pts = pts;
    }
}
