/*
 * Camera variant whose constructor fills the inherited command-manager and preview fields with the
 * HttpCommandManager instance and a PreviewIjk.
 */
package com.sydalix.unicorn.camera;

import android.content.Context;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.file.IFile;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.unicorn.http.HttpCommandManager;
import com.sydalix.unicorn.osc.preview.PreviewIjk;

public class HttpCamera extends Camera {

	public HttpCamera(Context context) {
		super(context);
		// The manager comes from HttpCommandManager.getInstance() and is not built for each
		// camera.
		mCommandManager = HttpCommandManager.getInstance();
		mPreview = new PreviewIjk();
	}

	@Override
	public IMediaPlayer getPlayBackPlayer(IFile file) {
		return null;
	}

	@Override
	public void upgradeFirmware(String path, IUpgradeCallBack callBack) {

	}

	@Override
	public void stopUpgradeFirmware(ICommandCallBack callBack) {

	}

	@Override
	public int getFirmwareVersionCode() {
		return 0;
	}
}
