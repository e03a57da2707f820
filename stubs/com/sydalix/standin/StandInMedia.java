/*
 * Stand-in for the camera's media: builds in code what a camera streams and stores, so no
 * recording is needed: H.265 Annex-B NAL units (parameter sets, IDR and trailing pictures) with
 * their trailing pts, audio frames, ISO box data, and PNG images for photos and thumbnails.
 * The pictures are not decodable H.265, only well-formed NAL units.
 */
package com.sydalix.standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Every builder is fixed by its seed or index, so a test can rebuild the expected bytes and
 * compare them with what a decoder or download got; proxyStream and previewStream set the
 * per-frame chunk order, and the other methods supply the pieces.
 */
public final class StandInMedia {
    public static final int NAL_TRAIL = 1;
    public static final int NAL_IDR = 19;
    public static final int NAL_VPS = 32;
    public static final int NAL_SPS = 33;
    public static final int NAL_PPS = 34;

    /** Packet types of a proxy download: first lens video, audio, box data, second lens video. */
    public static final int PROXY_VIDEO = 5;
    public static final int PROXY_AUDIO = 6;
    public static final int PROXY_BOX = 7;
    public static final int PROXY_VIDEO2 = 10;

    private StandInMedia() {
    }

    /**
     * One NAL unit behind a 4-byte start code: the two-byte header of the type, then len bytes
     * that never form a start code.
     */
    public static byte[] nal(int type, int len, int seed) {
        byte[] b = new byte[6 + len];
        b[3] = 1;
        b[4] = (byte) (type << 1);
        b[5] = 1;
        for (int i = 0; i < len; i++) {
            // Payload bytes run from 1 to 250 and are never 0, so no start code can form inside;
            // seed 2 and i 0 give 1 + 62 % 250 = 63.
            b[6 + i] = (byte) (1 + (seed * 31 + i) % 250);
        }
        return b;
    }

    /** VPS, SPS and PPS in one chunk. */
    public static byte[] parameterSets(int seed) {
        return concat(nal(NAL_VPS, 8, seed), nal(NAL_SPS, 12, seed), nal(NAL_PPS, 4, seed));
    }

    /** The data followed by a trailer of the given length holding pts, little-endian. */
    public static byte[] withTrailer(byte[] data, long pts, int trailerLen) {
        ByteBuffer b = ByteBuffer.allocate(data.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.put(data).putLong(pts);
        byte[] out = new byte[data.length + trailerLen];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    /** The picture of frame i of a stream with a key frame every gop frames. */
    public static byte[] picture(int i, int gop, int seed) {
        return nal(i % gop == 0 ? NAL_IDR : NAL_TRAIL, 40 + i % 7, seed + i);
    }

    /**
     * A proxy download of frames frames at fps: each lens's parameter sets, then per frame both
     * lenses' pictures and an audio frame, each with its pts in microseconds; the box data last.
     */
    public static List<StandInDevice.Chunk> proxyStream(int frames, int gop, int fps, byte[] box) {
        List<StandInDevice.Chunk> out = new ArrayList<>();
        out.add(new StandInDevice.Chunk(PROXY_VIDEO, parameterSets(1)));
        out.add(new StandInDevice.Chunk(PROXY_VIDEO2, parameterSets(2)));
        for (int i = 0; i < frames; i++) {
            long pts = i * 1000000L / fps;
            out.add(new StandInDevice.Chunk(PROXY_VIDEO, withTrailer(picture(i, gop, 10), pts, 8)));
            out.add(new StandInDevice.Chunk(PROXY_VIDEO2, withTrailer(picture(i, gop, 20), pts, 8)));
            out.add(new StandInDevice.Chunk(PROXY_AUDIO, withTrailer(audio(i, 32), pts, 8)));
        }
        out.add(new StandInDevice.Chunk(PROXY_BOX, box));
        return out;
    }

    /**
     * A live preview of frames frames at fps: per frame the picture (the first with the parameter
     * sets in front) and an audio frame, each with its pts in microseconds, then IMU (type 8) and
     * SHR (type 9) data.
     */
    public static List<StandInDevice.Chunk> previewStream(int frames, int fps) {
        List<StandInDevice.Chunk> out = new ArrayList<>();
        for (int i = 0; i < frames; i++) {
            long pts = i * 1000000L / fps;
            // frames is passed as the gop, so only frame 0 is a key frame with parameter sets in
            // front of it.
            out.add(new StandInDevice.Chunk(5, withTrailer(playbackPicture(i, frames), pts, 8)));
            out.add(new StandInDevice.Chunk(4, withTrailer(audio(i, 32), pts, 8)));
            out.add(new StandInDevice.Chunk(8, audio(i + 100, 24)));
            out.add(new StandInDevice.Chunk(9, audio(i + 200, 16)));
        }
        return out;
    }

    /** Picture i of a stream with a key frame, behind its parameter sets, every gop frames. */
    public static byte[] playbackPicture(int i, int gop) {
        byte[] picture = picture(i, gop, 30);
        return i % gop == 0 ? concat(parameterSets(3), picture) : picture;
    }

    /** The 16-bit stereo PCM of one frame at 48 kHz. */
    public static byte[] pcm(int i, int fps) {
        return audio(i, 48000 / fps * 4);
    }

    /** An audio frame of len bytes. */
    public static byte[] audio(int i, int len) {
        byte[] b = new byte[len];
        for (int k = 0; k < len; k++) {
            b[k] = (byte) (i * 7 + k * 3);
        }
        return b;
    }

    /** An ISO box: 32-bit big-endian size, four-character type, payload. */
    public static byte[] box(String type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(8 + payload.length);
        b.putInt(8 + payload.length).put(type.getBytes()).put(payload);
        return b.array();
    }

    /** A PNG image of the given size. */
    public static byte[] png(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, new Color(x * 255 / width, y * 255 / height, 128).getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }
}
