/*
 * Immutable frame holding the header fields and the payload, with static helpers that read a frame
 * from bytes and write one back. A reader can take the 8-byte header, learn the total length
 * through getPacketSize, and then parse the whole frame.
 */
package com.sydalix.unicorn.communicate.base;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One frame on the camera link, little-endian:
 * <pre>
 * offset 0  int32  total length, header included
 * offset 4  int16  session id
 * offset 6  uint8  end flag (1 = last packet of the session's answer)
 * offset 7  uint8  type (1 = UTF-8 JSON text, other values = binary data)
 * offset 8  payload
 * </pre>
 */
public class KdPacket {
    public static final int HEADER_SIZE = 8;

    private final short mSessionId;
    private final int mEnd;
    private final int mType;
    private final ByteBuffer mData;

    public KdPacket(short sessionId, int end, int type, ByteBuffer data) {
        mSessionId = sessionId;
        mEnd = end;
        mType = type;
        mData = data;
    }

    /**
     * The whole length of the packet whose 8-byte header is given.
     */
    public static int getPacketSize(byte[] header) {
        // Reads bytes 0 to 3 as a little-endian int, so 20 00 00 00 gives 32; the array must hold
        // at least 8 bytes or wrap throws.
        return ByteBuffer.wrap(header, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    /**
     * Parses a whole packet (header included) starting at the buffer's position. The payload is
     * returned as a buffer of its own, at position 0, in the order of the given buffer.
     */
    public static KdPacket parseFromData(ByteBuffer buffer) {
        ByteBuffer in = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int start = in.position();
        int size = in.getInt();
        short sessionId = in.getShort();
        // Masking keeps end and type within 0 to 255 instead of sign-extending bytes above 127.
        int end = in.get() & 0xFF;
        int type = in.get() & 0xFF;
        ((Buffer) in).limit(Math.min(in.limit(), start + size));
        // slice shares the bytes of the given buffer but starts big-endian, so the caller's byte
        // order is set on it again.
        ByteBuffer data = in.slice().order(buffer.order());
        return new KdPacket(sessionId, end, type, data);
    }

    /**
     * The packet as it goes on the wire, at position 0, limit = total length.
     */
    public static ByteBuffer getTansportBuffer(KdPacket packet) {
        // Duplicating leaves the packet's payload position unchanged, so the same packet can be
        // written again; only the bytes from that position to the limit are sent.
        ByteBuffer data = packet.mData == null ? ByteBuffer.allocate(0) : packet.mData.duplicate();
        ByteBuffer out = ByteBuffer.allocate(HEADER_SIZE + data.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(HEADER_SIZE + data.remaining());
        out.putShort(packet.mSessionId);
        out.put((byte) packet.mEnd);
        out.put((byte) packet.mType);
        out.put(data);
        ((Buffer) out).flip();
        return out;
    }

    public short getSessionId() {
        return mSessionId;
    }

    public int getEnd() {
        return mEnd;
    }

    public int getType() {
        return mType;
    }

    public ByteBuffer getData() {
        return mData;
    }
}
