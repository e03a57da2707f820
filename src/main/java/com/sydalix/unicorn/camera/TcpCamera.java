/*
 * Camera variant that reaches the device over a TcpCameraConnection. The constructor wraps that
 * connection in a BaseCommandManager. Once setEventCallBack is called, events from the command
 * manager are passed to this camera's eventNotify.
 */
package com.sydalix.unicorn.camera;

import android.content.Context;

import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.unicorn.communicate.base.BaseCommandManager;
import com.sydalix.unicorn.communicate.tcp.TcpCameraConnection;

public class TcpCamera extends Camera {

    private TcpCameraConnection mTcpCameraConnection = null;

    /**
     * Connection modes passed in as nSateOrAp, which the constructor hands to the preview through
     * setWifiConnectMode.
     */
    public final static int REMOTE_MONITOR = 102;
    public final static int AP_MODE = 100;
    public static final int STA_MODE = 101;

    /**
     * Uses no remote-control IP and AP_MODE.
     */
    public TcpCamera(Context context) {
        this(context, null, AP_MODE);
    }

    public TcpCamera(Context context, String sIP, int nSateOrAp) {
        super(context);
        mPreview.setBitRate(4);
        mPreview.setPreviewMode(AP_MODE);
        mPreview.setWifiConnectMode(nSateOrAp);
        
        mTcpCameraConnection = new TcpCameraConnection(context);
        mTcpCameraConnection.setRemoteControlIp(sIP);
        mCommandManager = new BaseCommandManager(mTcpCameraConnection);
    }


    @Override
    public void setEventCallBack(ICameraEventCallBack callBack) {
        super.setEventCallBack(callBack);
        // Each call installs a new listener on the command manager that passes every event to this
        // camera's eventNotify.
        if(mCommandManager != null){
            mCommandManager.setEventCallBack(new ICameraEventCallBack() {
                @Override
                public void eventNotify(int what, Object param) {
                    TcpCamera.this.eventNotify(what, param);
                }
            });
        }
    }
}
