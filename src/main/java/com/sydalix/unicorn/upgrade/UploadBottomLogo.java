package com.sydalix.unicorn.upgrade;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUploadFileCallBack;
import com.sydalix.common.util.FileUtil;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.osc.upgrade.Upgrade;

/**
 * Uploads two files one after the other, then sends a single command naming both. The caller's
 * callback receives the result of that final command, or -1 when an upload fails.
 */
public class UploadBottomLogo {

    private ICommandCallBack mCommandCallBack = null;
    private String mThumbnailPath = null;
    private String mEquiLogoPath = null;
    private ICommandManager mCommandManager = null;

    public UploadBottomLogo(ICommandManager commandManager, ICommandCallBack callBack) {
        this.mCommandManager = commandManager;
        this.mCommandCallBack = callBack;
    }

    public void startUploadLogo(String thumnailPath, String equiLogoPath) {
        mThumbnailPath = thumnailPath;
        mEquiLogoPath = equiLogoPath;
        uploadThumbnail();
    }

    /**
     * Each step starts only after the previous upload has completed. Progress is not handled; a
     * failed upload ends the chain and gives the caller's callback -1 with its reason.
     */
    private void uploadThumbnail() {
        UploadFile uploadFile = new UploadFile(mCommandManager, new IUploadFileCallBack() {
            @Override
            public void uploadComplete(String result) {
                uploadEquiFile();
            }

            @Override
            public void uploadProgress(int percent) {

            }

            @Override
            public void uploadFailure(String result) {
                mCommandCallBack.onResult(-1, 0, result);
            }
        });
        uploadFile.startUploadFile(mThumbnailPath);
    }

    private void uploadEquiFile() {
        UploadFile uploadEquiFile = new UploadFile(mCommandManager, new IUploadFileCallBack() {
            @Override
            public void uploadComplete(String result) {
                startSetBottomLogo();
            }

            @Override
            public void uploadProgress(int percent) {

            }

            @Override
            public void uploadFailure(String result) {
                mCommandCallBack.onResult(-1, 0, result);
            }
        });
        uploadEquiFile.startUploadFile(mEquiLogoPath);
    }

    /**
     * Only file names are sent, not paths, so the command refers to the files just uploaded by
     * name.
     */
    private void startSetBottomLogo() {
        Upgrade upgrade = new Upgrade();
        String thumbnailName = FileUtil.getFileName(mThumbnailPath);
        String equiLogoName = FileUtil.getFileName(mEquiLogoPath);
        Command cmd = upgrade.startUploadBottomLogo(thumbnailName, equiLogoName);
        cmd.setCommandCallBack(mCommandCallBack);
        mCommandManager.queueCommand(cmd);
    }

}
