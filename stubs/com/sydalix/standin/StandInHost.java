/*
 * Stand-in for the phone's side of the camera link when the host is Robolectric: the video
 * decoders a phone has. installDecoder registers a pass-through decoder for a MIME type with
 * Robolectric's ShadowMediaCodec and keeps every access unit the decoder is given, for the caller
 * to compare with what the camera sent.
 */
package com.sydalix.standin;

import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The decoded list is static and shared by every installed decoder, so each install empties it for
 * all of them; decoded() copies it under its lock while codec threads may still add.
 */
public final class StandInHost {
    private static final int BUFFER_SIZE = 1024 * 1024;
    private static final List<byte[]> sDecoded = Collections.synchronizedList(new ArrayList<byte[]>());

    private StandInHost() {
    }

    /** Returns whether a pass-through decoder for mime was installed; clears what was decoded. */
    public static boolean installDecoder(String mime) {
        sDecoded.clear();
        ShadowMediaCodec.addDecoder(mime, new ShadowMediaCodec.CodecConfig(BUFFER_SIZE, BUFFER_SIZE,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] unit = new byte[in.remaining()];
                        in.get(unit);
                        sDecoded.add(unit);
                        out.put(unit);
                    }
                }));
        return true;
    }

    /** The access units the installed decoders were given, in order. */
    public static List<byte[]> decoded() {
        synchronized (sDecoded) {
            return new ArrayList<>(sDecoded);
        }
    }
}
