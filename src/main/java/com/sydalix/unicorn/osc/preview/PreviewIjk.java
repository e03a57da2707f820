/*
 * Plays the live preview through an IjkMediaPlayerImpl that reads an RTSP URL on the camera's
 * host, while still sending start and stop commands to the camera. It keeps Preview's command
 * shape but uses its own command names and session ids. Its requests carry a fixed _bitRate of
 * "3072" and no resolution option. The player lives across calls: start prepares it once and
 * resumes it after that. The stop command's callback stops and releases it, so the next start
 * builds a fresh player.
 */
package com.sydalix.unicorn.osc.preview;

import android.view.Surface;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.HttpCommandManager;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.StreamResponseReceiver;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;
import com.sydalix.unicorn.player.IjkMediaPlayerImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Kandao 视频直播预览命令执行类</br> 直播流由 {@link IjkMediaPlayerImpl} 播放。
 * 
 */
public class PreviewIjk extends Preview {
    /**
     * These fields hide Preview's private constants of the same names; the command names here have
     * no leading underscore.
     */
    private final short SESSION_PREVIEW_START = 16385;
    private final short SESSION_PREVIEW_STOP = 16386;
    // preview live url, on the camera's host
    private String mPreviewUrl = "rtsp://" + HttpCommandManager.getCameraHost() + ":8554/vertical_2k.265";
    private final String START_PREVIEW = "camera.startRtspLivePreview";
    private final String STOP_PREVIEW = "camera.stopRtspLivePreview";
    private String API = "/osc/commands/execute";
    IjkMediaPlayerImpl mIjkMediaPlayerImpl;
    /**
     * Ensures the data source is set and prepared only once per player. Later starts only resume
     * the player.
     */
    private boolean mIsStart = false;

    public PreviewIjk() {
        mIjkMediaPlayerImpl = new IjkMediaPlayerImpl();
    }
    
    @Override
    public Command start(Surface surface, int mode, ICommandCallBack commandCallBack) {
        // A stop's result released the player: this start plays the stream on a new one.
        if (mIjkMediaPlayerImpl == null) {
            mIjkMediaPlayerImpl = new IjkMediaPlayerImpl();
            mIsStart = false;
        }
        // The surface is set on every start, whether or not the player is already prepared.
        mIjkMediaPlayerImpl.setSurface(surface);
        if (!mIsStart) {
            mIsStart = true;
            try {
                mIjkMediaPlayerImpl.setDataSource(mPreviewUrl);
                mIjkMediaPlayerImpl.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
                // not prepared: the next start sets the data source again
                mIsStart = false;
            }
            // Playback begins only when asynchronous preparation completes, since prepareAsync
            // returns before that.
            mIjkMediaPlayerImpl.setOnPreparedListener(new IMediaPlayer.IOnPreparedListener() {
                public void onPrepared(IMediaPlayer mp) {
                    mp.start();
                }
            });
        } else
            mIjkMediaPlayerImpl.start();
        Request request = getRequest(START_PREVIEW);
        Command previewCommand = new Command(request, this);
        previewCommand.setHttpResponseReceiver(new StreamResponseReceiver(previewCommand));
        Session session = new Session(SESSION_PREVIEW_START, 5, 1);
        previewCommand.setSession(session);
        return previewCommand;
    }

    @Override
    public Command stop() {
        Request request = getRequest(STOP_PREVIEW);
        // Preview's processor ignores a JSON answer; this one hands it to the callback below.
        Command stopCommand = new Command(request, new ExecuteResponseProcessor(null));
        stopCommand.setHttpResponseReceiver(new StreamResponseReceiver(stopCommand));
        Session session = new Session(SESSION_PREVIEW_STOP, 5, 1);
        stopCommand.setSession(session);
        stopCommand.setCommandCallBack(new ICommandCallBack() {
            public void onResult(int code, float progress, Object result) {
                // The null check makes a repeated stop result harmless once the player is already
                // released.
                if(mIjkMediaPlayerImpl != null) {
                    mIjkMediaPlayerImpl.stop();
                    mIjkMediaPlayerImpl.release();
                    mIjkMediaPlayerImpl = null;
                }
            }
        });
        return stopCommand;
    }

    public Request getRequest(String name) {
        Map<String, Object> paraMap = new HashMap<String, Object>();
        paraMap.put("name", name);
        Map<String, Object> execParameterMap = new HashMap<String, Object>();
        Map<String, Object> optionsMap = new HashMap<String, Object>();
        // 3 * 1024 gives the string "3072" for every request from this class, whatever setBitRate
        // was given.
        optionsMap.put("_bitRate", String.valueOf(3 * 1024));
        execParameterMap.put("options", optionsMap);
        paraMap.put("parameters", execParameterMap);
        JSONObject jsonObject = new JSONObject(paraMap);
        Request request = new Request(API, jsonObject.toString());
        request.setMethod("POST");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        return request;
    }
}
