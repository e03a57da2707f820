/*
 * Converts, scales and mixes 16-bit little-endian PCM held in byte arrays, reading each two-byte
 * sample through sample and writing it back through putSample, which rounds and clamps; every loop
 * stops at the shorter array instead of throwing.
 */
package com.sydalix.meidacore.util;

/**
 * Loops over 16-bit little-endian PCM: mono to stereo, volume, and mixing two streams.
 */
public class AudioJNIUtils {

    private AudioJNIUtils() {
    }

    /**
     * Mono to stereo: each sample of mono is written to both channels of stereoOut, which holds
     * twice as many bytes.
     */
    public static void byteMerger(byte[] mono, byte[] stereoOut) {
        // Mono byte i goes to stereo byte 2*i, so mono bytes 2 and 3 fill stereo bytes 4 to 7; the
        // loop ends when either array runs out, leaving the rest of stereoOut untouched.
        for (int i = 0; i + 1 < mono.length && 2 * i + 3 < stereoOut.length; i += 2) {
            stereoOut[2 * i] = mono[i];
            stereoOut[2 * i + 1] = mono[i + 1];
            stereoOut[2 * i + 2] = mono[i];
            stereoOut[2 * i + 3] = mono[i + 1];
        }
    }

    /**
     * Scales each sample of in by volume into out, clipped to 16 bits.
     */
    public static void amplifyPCMData(byte[] in, byte[] out, float volume) {
        for (int i = 0; i + 1 < in.length && i + 1 < out.length; i += 2) {
            putSample(out, i, sample(in, i) * volume);
        }
    }

    /**
     * out = a * volumeA + b * volumeB, sample by sample and clipped, over the length of out; b
     * counts as silence where it is shorter.
     */
    public static void audioMix(byte[] a, byte[] b, byte[] out, float volumeA, float volumeB) {
        for (int i = 0; i + 1 < out.length; i += 2) {
            float sa = i + 1 < a.length ? sample(a, i) : 0;
            float sb = i + 1 < b.length ? sample(b, i) : 0;
            putSample(out, i, sa * volumeA + sb * volumeB);
        }
    }

    private static int sample(byte[] data, int i) {
        // The cast to short lets the high byte carry the sign, so bytes 0x00 0x80 read as -32768.
        return (short) ((data[i] & 0xff) | (data[i + 1] << 8));
    }

    private static void putSample(byte[] data, int i, float value) {
        int s = Math.round(value);
        // Clamping before the byte split avoids wrap-around: a sample of 20000 at volume 2 gives
        // 40000, which is written as 32767 rather than as a negative value.
        s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
        data[i] = (byte) s;
        data[i + 1] = (byte) (s >> 8);
    }
}
