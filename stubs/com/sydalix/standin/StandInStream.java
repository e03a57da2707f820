/*
 * Stand-in for the camera device, its link side: turns the byte stream from the host into packets
 * for a StandInDevice and writes the device's answer packets back as bytes. Socket-free, so a USB
 * stand-in can feed it the bytes of bulk transfers.
 * Frame, little-endian: int32 total length (header included), int16 session id, uint8 end flag,
 * uint8 type, payload.
 */
package com.sydalix.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandInStream implements StandInDevice.PacketSink {
    public static final int HEADER = 8;

    private final StandInDevice mDevice;
    private final OutputStream mToHost;
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();

    public StandInStream(StandInDevice device, OutputStream toHost) {
        mDevice = device;
        mToHost = toHost;
    }

    /** Bytes from the host; each complete frame is handed to the device at once. */
    public void write(byte[] bytes, int off, int len) throws IOException {
        mPending.write(bytes, off, len);
        byte[] all = mPending.toByteArray();
        int pos = 0;
        while (all.length - pos >= HEADER) {
            ByteBuffer header = ByteBuffer.wrap(all, pos, HEADER).order(ByteOrder.LITTLE_ENDIAN);
            int size = header.getInt();
            if (size < HEADER) {
                throw new IOException("bad frame length " + size);
            }
            if (all.length - pos < size) {
                break;
            }
            int session = header.getShort() & 0xFFFF;
            int end = header.get() & 0xFF;
            int type = header.get() & 0xFF;
            byte[] payload = new byte[size - HEADER];
            System.arraycopy(all, pos + HEADER, payload, 0, payload.length);
            pos += size;
            mDevice.onPacket(session, end, type, payload, this);
        }
        mPending.reset();
        mPending.write(all, pos, all.length - pos);
    }

    /** One frame as bytes. */
    public static byte[] frame(int sessionId, int end, int type, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(HEADER + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(HEADER + payload.length).putShort((short) sessionId).put((byte) end).put((byte) type).put(payload);
        return b.array();
    }

    @Override
    public void send(int sessionId, int end, int type, byte[] payload) throws IOException {
        synchronized (mToHost) {
            mToHost.write(frame(sessionId, end, type, payload));
            mToHost.flush();
        }
    }
}
