package com.sydalix.unicorn.http.receiver;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.unicorn.cmdengin.Command;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file answer: the body is written to savePath. The callback gets 1 with the progress after each
 * chunk and 8194 when the file is complete, the codes DownloadFileResponse uses over TCP.
 */
public class FileResponseReceiver extends ResponseReceiver {
    private final String mSavePath;

    public FileResponseReceiver(Command command, String savePath) {
        super(command);
        mSavePath = savePath;
    }

    public String getSavePath() {
        return mSavePath;
    }

    @Override
    public boolean receive(InputStream body, long contentLength) throws IOException {
        ICommandCallBack cb = mCommand.getCommandCallBack();
        long done = 0;
        OutputStream out = new FileOutputStream(mSavePath);
        try {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = body.read(buf)) >= 0) {
                out.write(buf, 0, n);
                done += n;
                if (cb != null && contentLength > 0) {
                    cb.onResult(1, (float) done / contentLength, false);
                }
            }
        } finally {
            out.close();
        }
        if (cb != null) {
            cb.onResult(8194, 1.0f, true);
        }
        return true;
    }
}
