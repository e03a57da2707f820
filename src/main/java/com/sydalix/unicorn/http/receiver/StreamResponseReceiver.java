package com.sydalix.unicorn.http.receiver;

import com.sydalix.unicorn.cmdengin.Command;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * A streamed answer: each chunk read goes to the processor as a binary packet as soon as it
 * arrives; the last one carries end = 1.
 */
public class StreamResponseReceiver extends ResponseReceiver {
    public static final int CHUNK_SIZE = 64 * 1024;
    /**
     * The packet type the chunks are handed on with: the video type of the TCP preview stream.
     */
    public static final int STREAM_TYPE = 3;

    public StreamResponseReceiver(Command command) {
        super(command);
    }

    @Override
    public boolean receive(InputStream body, long contentLength) throws IOException {
        byte[] pending = null;
        int pendingLen = 0;
        boolean result = false;
        while (true) {
            byte[] buf = new byte[CHUNK_SIZE];
            int n = body.read(buf);
            if (n < 0) {
                break;
            }
            if (n == 0) {
                continue;
            }
            if (pending != null) {
                result = dispatch(ByteBuffer.wrap(pending, 0, pendingLen).slice(), 0, STREAM_TYPE);
            }
            pending = buf;
            pendingLen = n;
        }
        if (pending != null) {
            result = dispatch(ByteBuffer.wrap(pending, 0, pendingLen).slice(), 1, STREAM_TYPE);
        }
        return result;
    }
}
