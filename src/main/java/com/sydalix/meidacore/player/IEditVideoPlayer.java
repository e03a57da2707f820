/*
 * Adds editing controls to IMediaPlayer: original-audio switch, background audio source, volume
 * and switch, render notices, source reset and play mode.
 */
package com.sydalix.meidacore.player;

import com.sydalix.media.IMediaPlayer;

public interface IEditVideoPlayer extends IMediaPlayer {

	void setOriginalAudioEnable(boolean enable);

	void setRenderNoticeSwitch(boolean needOpen);

	void notifyFrameAvailable();

	void setBackgroundAudioVolume(float volume);

	void setBackgroundEnable(boolean enable);

	void setBackgroundAudioSource(String localPath);

	void resetMediaSource(String localPath);

	int getPlayMode();

	void setPlayMode(int mode);
}
