/*
 * Lazily creates one camera object of the selected type and forwards its events to registered
 * listeners. getInstance returns a single shared manager, and initContext should run before
 * getCamera because the stored context goes to each camera constructor. getCamera builds the
 * camera with double-checked locking on the volatile field and attaches the internal event
 * forwarder. connectCamera uses the current camera directly, so getCamera must have been called
 * first. Changing the type or receiving a disconnect event drops the current camera, so the next
 * getCamera builds a new one.
 */
package com.sydalix.sdk.smuze;

import android.content.Context;

import com.sydalix.camera.ICamera;
import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.common.util.LogU;
import com.sydalix.rhino.camera.RhinoCamera;
import com.sydalix.unicorn.camera.TcpCamera;
import com.sydalix.unicorn.camera.UsbCamera;

import java.util.ArrayList;
import java.util.List;

public class CameraManager {

    public static final int UNICORN_CAMERA_USB = 256;
    public static final int UNICORN_CAMERA_WIFI = 257;
    public static final int XEME_CAMERA = 258;
    public static final int TIGER_CAMERA = 259;

    public static final int RHINO_CAMERA = 0x0104;

    private volatile ICamera mCurCamera = null;
    private Object lock = new Object();
    private int mCameraType = RHINO_CAMERA;
    private static Context mContext;
    private static CameraManager mCameraManager;
    private List<ICameraEventCallBack> mlistEventCallBack = new ArrayList();

    /**
     * Setting the same type is a no-op; a different type disconnects and discards the current
     * camera, and nothing is created until getCamera runs.
     */
    public void setCameraType(int cameraType){
        if(cameraType != mCameraType){
            mCameraType = cameraType;

            if(mCurCamera != null){
                mCurCamera.disConnect();
                mCurCamera = null;
            }
        }
    }

    public int getCameraType(){
        LogU.d(" mCameraType "+mCameraType);
        return mCameraType;
    }

    private CameraManager(){

    }

    public static void initContext(Context context){
        mContext = context;
    }

    public static CameraManager getInstance(){
        // The instance is created on first call without a lock.
        if(mCameraManager == null){
            mCameraManager = new CameraManager();
        }
        return mCameraManager;
    }

    public boolean checkCameraConnect(){
        // A camera that has not yet been created counts as not connected.
        boolean isConnect = mCurCamera != null && mCurCamera.isConnect();

        LogU.d(" checkCameraConnect "+isConnect);
        return isConnect;
    }

    public ICamera getCamera(){
        if(mCurCamera == null){
            synchronized(lock) {
                if(mCurCamera == null) {
                    // XEME_CAMERA, TIGER_CAMERA and any unknown code fall through to the default
                    // branch and get a RhinoCamera.
                    switch (mCameraType){
                        case RHINO_CAMERA:
                            mCurCamera = new RhinoCamera(mContext);
                            break;
                        case UNICORN_CAMERA_USB:
                            mCurCamera = new UsbCamera(mContext);
                            break;
                        case UNICORN_CAMERA_WIFI:
                            mCurCamera = new TcpCamera(mContext);
                            break;
                        default:
                            mCurCamera = new RhinoCamera(mContext);
                            break;
                    }
                    // The forwarder is attached once per new camera, so listeners survive camera
                    // replacement.
                    mCurCamera.setEventCallBack(mEventCallBack);
                }
            }
        }
        LogU.d("mCameraType"+mCameraType+" mCurCamera "+mCurCamera);
        return mCurCamera;
    }


    public void connectCamera(ICameraConnectCallBack cb){
        // Dereferences mCurCamera without creating it, unlike getCamera.
        mCurCamera.connect(cb);
    }

    public void registerCameraEventCallBack(ICameraEventCallBack callBack){
        // A listener that is already registered, by equals, is not added twice.
        if(!mlistEventCallBack.contains(callBack)){
            mlistEventCallBack.add(callBack);
        }
    }

    public void unregisterCameraEventCallBack(ICameraEventCallBack callBack){
        mlistEventCallBack.remove(callBack);
    }

    private ICameraEventCallBack mEventCallBack = new ICameraEventCallBack(){

        @Override
        public void eventNotify(int msgId, Object param) {
            // Listeners see the event before the camera reference is cleared. After EVENT_DISCONNECT
            // the next getCamera() creates a fresh instance.
            for(ICameraEventCallBack callBack : mlistEventCallBack){
                callBack.eventNotify(msgId, param);
            }

            // camera disconnected
            if(msgId == KDEvent.EVENT_DISCONNECT)
            {
                mCurCamera = null;
            }

        }
    };

}
