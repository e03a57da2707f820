/*
 * Sends a file to the device in three phases: a start command naming the file; then, once that
 * succeeds, a background thread that streams the file over a data session in chunks of up to
 * 1,024,000 bytes; and last, a completion command carrying the file's CRC. The caller hears
 * results only through the IUploadFileCallBack: progress during streaming, uploadComplete with the
 * file name once the completion command succeeds, and uploadFailure at any failing step.
 * stopUploadFile sets a flag that the streaming loop checks after each read, and queues a stop
 * command.
 */
package com.sydalix.unicorn.upgrade;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUploadFileCallBack;
import com.sydalix.common.util.CRCUtil;
import com.sydalix.common.util.FileUtil;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.osc.upgrade.Upgrade;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UploadFile {

    private IUploadFileCallBack mUploadCallBack = null;
    public ICommandManager mCommandManager = null;
    private String mSrcPath = "";
    private String mFileName = "";
    private Upgrade mUpgradeOSC = null;
    private int mDatatotalSize = 0;
    /**
     * Created on the first transfer and reused by every later upload through this object.
     */
    private Session mUploadFileSession = null;
    private static final int MAX_SEND_BUFFER = 1024 * 1000;
    private int progress = 0;
    /**
     * Volatile because stopUploadFile writes it while the transfer thread reads it.
     */
    private volatile boolean mStopUpload = false;

    public UploadFile(ICommandManager commandManager, IUploadFileCallBack callBack) {
        this.mCommandManager = commandManager;
        this.mUploadCallBack = callBack;
        mUpgradeOSC = new Upgrade();
    }

    public void startUploadFile(String filePath) {
        this.mSrcPath = filePath;
        mFileName = FileUtil.getFileName(filePath);
        // Cleared on each start so that an earlier stop does not cut the new upload short.
        mStopUpload = false;
        Command cmd = mUpgradeOSC.startUploadFile(mFileName);
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
                if (resultCode >= 0) {
                    transportFile();
                }else {
                    mUploadCallBack.uploadFailure(String.valueOf(result));
                }
            }
        });
        mCommandManager.queueCommand(cmd);
    }

    public void stopUploadFile() {
        mStopUpload = true;
        Command cmd = mUpgradeOSC.stopUploadFile();
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
            }
        });
        mCommandManager.queueCommand(cmd);
    }

    private void transportFile() {
        Thread transportThread = new Thread(new Runnable()
        {
            @Override
            public void run() {

                if (mUploadFileSession == null) {
                    mUploadFileSession = new Session(mUpgradeOSC.getTransferFileSessionId(),
                            2, 2);
                    mUploadFileSession.setTimeout(-1L);
                }
                
                try (InputStream is = new FileInputStream(mSrcPath))
                {
                    byte[] readBuf = new byte[MAX_SEND_BUFFER];
                    int readLen = 0;
                    int sendLen = 0;
                    // The value from available() serves as the file size for progress.
                    mDatatotalSize = is.available();
                    // The flag is tested after each read, so a stop ends the loop without sending
                    // the chunk just read; a stopped upload gets no completion command and no
                    // callback.
                    while (((readLen = is.read(readBuf)) != -1) && !mStopUpload)
                    {
                        sendLen += readLen;
                        byte[] data;
                        // A short read is copied into an array of exact size, and that array
                        // replaces the read buffer; a full read is sent as the buffer itself,
                        // which the next read then overwrites.
                        if (readLen < MAX_SEND_BUFFER) {
                            data = new byte[readLen];
                            System.arraycopy(readBuf, 0, data, 0, readLen);
                            readBuf = data;
                        }else {
                            data = readBuf;
                        }
                        // Progress is the share of bytes read so far, e.g. 512000 of 2048000 gives
                        // 25; it is reported before the chunk is sent.
                        progress = (int) (((float) sendLen / (float) mDatatotalSize) * 100);

                        mUploadCallBack.uploadProgress(progress);
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        if(!mCommandManager.transferData(mUploadFileSession, data)) {
                            // A chunk that did not go out fails the upload: no completion command.
                            mUploadCallBack.uploadFailure("transport_error");
                            return;
                        }
                    }
                    if (!mStopUpload) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 传输完成
                        uploadFileComplete();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    mUploadCallBack.uploadFailure(String.valueOf(e));
                }
            }
        });
        transportThread.start();
    }

    private void uploadFileComplete() {
        // The CRC is computed over the whole source file again, not over the chunks that were
        // sent.
        String crc = String.valueOf(CRCUtil.CalCRC(mSrcPath));
        Command cmd = mUpgradeOSC.uploadFileComplete(crc);
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
                if (resultCode >= 0) {
                    // The file name, not the path, is passed on; UpgradeImpl names it in the
                    // upgrade command.
                    mUploadCallBack.uploadComplete(mFileName);
                }else {
                    mUploadCallBack.uploadFailure("异常错误");
                }
            }
        });
        mCommandManager.queueCommand(cmd);
    }
}
