/*
 * Stand-in for the phone's side of the camera link when the host is Robolectric: the video
 * decoders a phone has. installDecoder registers a pass-through decoder for a MIME type with
 * Robolectric's ShadowMediaCodec (reached by reflection, as the stand-ins build without
 * Robolectric; where it is absent, as on a phone with its own codecs, nothing is done) and keeps
 * every access unit the decoder is given, for the caller to compare with what the camera sent.
 */
package com.sydalix.standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandInHost {
    private static final int BUFFER_SIZE = 1024 * 1024;
    private static final List<byte[]> sDecoded = Collections.synchronizedList(new ArrayList<byte[]>());

    private StandInHost() {
    }

    /** Returns whether a pass-through decoder for mime was installed; clears what was decoded. */
    public static boolean installDecoder(String mime) {
        sDecoded.clear();
        try {
            Class<?> shadow = Class.forName("org.robolectric.shadows.ShadowMediaCodec");
            Class<?> config = Class.forName("org.robolectric.shadows.ShadowMediaCodec$CodecConfig");
            Class<?> codec = Class.forName("org.robolectric.shadows.ShadowMediaCodec$CodecConfig$Codec");
            Object passThrough = Proxy.newProxyInstance(codec.getClassLoader(), new Class<?>[]{codec},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method m, Object[] args) {
                            if (m.getName().equals("process")) {
                                ByteBuffer in = (ByteBuffer) args[0];
                                byte[] unit = new byte[in.remaining()];
                                in.get(unit);
                                sDecoded.add(unit);
                                ((ByteBuffer) args[1]).put(unit);
                            } else if (m.getName().equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            } else if (m.getName().equals("equals")) {
                                return proxy == args[0];
                            } else if (m.getName().equals("toString")) {
                                return "pass-through " + mime;
                            }
                            return null;
                        }
                    });
            Object codecConfig = config.getConstructor(int.class, int.class, codec)
                    .newInstance(BUFFER_SIZE, BUFFER_SIZE, passThrough);
            shadow.getMethod("addDecoder", String.class, config).invoke(null, mime, codecConfig);
            return true;
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** The access units the installed decoders were given, in order. */
    public static List<byte[]> decoded() {
        synchronized (sDecoded) {
            return new ArrayList<>(sDecoded);
        }
    }
}
