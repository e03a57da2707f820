/*
 * Chains a file upload into an upgrade: startUploadFile hands the path to an UploadFile, and its
 * completion callback queues the upgrade command for the uploaded file name through the same
 * command manager. Upload progress and failure go to the external callback, and the upgrade result
 * becomes upgradSuccessed or upgradeFailed. stopUploadFile stops only the transfer, not an upgrade
 * command that has already been queued.
 */
package com.sydalix.unicorn.upgrade;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.camera.IUploadFileCallBack;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.osc.upgrade.Upgrade;

public class UpgradeImpl {

    private IUpgradeCallBack mExternalUpgradeCallBack = null;
    private ICommandManager mCommandManager = null;
    private UploadFile mUploadFile = null;
    private Upgrade mUpgrade = null;

    public UpgradeImpl(ICommandManager commandManager, IUpgradeCallBack callBack) {
        this.mCommandManager = commandManager;
        this.mExternalUpgradeCallBack = callBack;
        mUpgrade = new Upgrade();
        mUploadFile = new UploadFile(mCommandManager, mUploadFileCallBack);
    }

    public void setUpgradeCallBack(IUpgradeCallBack callBack) {
        this.mExternalUpgradeCallBack = callBack;
    }

    public void startUploadFile(String filePath) {
        mUploadFile.startUploadFile(filePath);
    }

    public void stopUploadFile() {
        mUploadFile.stopUploadFile();
    }

    private IUploadFileCallBack mUploadFileCallBack = new IUploadFileCallBack() {
        @Override
        public void uploadComplete(String result) {
            // startUpgrade runs first, so the caller sees upgrading() before transferComplete().
            // Upload progress is reported as upgradeProgress, so that progress covers only the
            // transfer.
            startUpgrade(result);
            mExternalUpgradeCallBack.transferComplete();
        }

        @Override
        public void uploadProgress(int progress) {
            mExternalUpgradeCallBack.upgradeProgress(progress);
        }

        @Override
        public void uploadFailure(String result) {
            mExternalUpgradeCallBack.transferFailure(result);
        }
    };

    private void startUpgrade(String fileName) {
        mExternalUpgradeCallBack.upgrading();
        Command cmd = mUpgrade.startUpgrade(fileName);
        cmd.setCommandCallBack(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object result) {
                if (resultCode >= 0) {
                    mExternalUpgradeCallBack.upgradSuccessed();
                }else {
                    // A failed upgrade always reports an empty reason.
                    mExternalUpgradeCallBack.upgradeFailed("");
                }
            }
        });
        mCommandManager.queueCommand(cmd);
    }
}
