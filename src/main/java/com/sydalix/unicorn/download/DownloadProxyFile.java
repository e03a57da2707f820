package com.sydalix.unicorn.download;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.osc.file.FileEntity;
import com.sydalix.unicorn.osc.file.FileManager;
import com.sydalix.unicorn.osc.file.response.DownloadProxyFileResponse;

/**
 * Downloads a camera file as its proxy: a file the phone can't take as it is (10-bit where the
 * camera can't convert it, 120 fps, or one marked for it) is asked for scaled down from 8K to 4K.
 * The camera streams the tracks and box data in packets that DownloadProxyFileResponse muxes into
 * an MP4 at the output path, reporting progress (1) and completion (8194) to the callback.
 */
public class DownloadProxyFile {

    /** swType of the _downloadProxyFile command for DOWNLOAD_8K_TO_4K. */
    private static final String SW_TYPE_8K_TO_4K = "8KTo4K";

    private final ICommandManager mCommandManager;
    private final String mOutPath;
    private final FileManager mFileManager = new FileManager();
    private ICommandCallBack mCommandCallBack = null;
    private DownloadProxyFileResponse mResponse = null;

    public DownloadProxyFile(ICommandManager commandManager, String outPath) {
        mCommandManager = commandManager;
        mOutPath = outPath;
    }

    public void setCommandCallBack(ICommandCallBack commandCallBack) {
        mCommandCallBack = commandCallBack;
    }

    public void start(FileEntity file) {
        mResponse = new DownloadProxyFileResponse(mOutPath, file.getDuration(),
                DownloadProxyFileResponse.DOWNLOAD_8K_TO_4K);
        Command command = mFileManager.downloadProxyFile(file, mResponse, SW_TYPE_8K_TO_4K);
        command.setCommandCallBack(mCommandCallBack);
        mCommandManager.queueCommand(command);
    }

    public boolean isDownloading() {
        return mResponse != null && mResponse.isDownloading();
    }

    /**
     * Drops what is not yet written, with no completion callback, and tells the camera to stop
     * sending.
     */
    public void stopDownload() {
        if (mResponse == null) {
            return;
        }
        mResponse.stopDownload();
        mCommandManager.queueCommand(mFileManager.stopDownloadProxyFile());
    }
}
