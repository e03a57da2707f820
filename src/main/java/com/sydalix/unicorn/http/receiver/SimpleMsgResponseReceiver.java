package com.sydalix.unicorn.http.receiver;

import com.sydalix.unicorn.cmdengin.Command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A JSON answer: the whole body, as UTF-8 text, goes to the processor as one last text packet.
 */
public class SimpleMsgResponseReceiver extends ResponseReceiver {

    public SimpleMsgResponseReceiver(Command command) {
        super(command);
    }

    @Override
    public boolean receive(InputStream body, long contentLength) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = body.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return dispatch(out.toString("UTF-8"), 1, 1);
    }
}
