/*
 * Wraps a USB-attached panoramic camera behind one process-wide instance that tracks attach and
 * open state, renders a live stitched preview and turns it into snapshots or an encoded stream. A
 * USB broadcast receiver sets the attached flag, open() connects the camera asynchronously, and
 * startPreview() starts a dedicated render thread. That thread owns an EGL context and a
 * Looper-driven Handler; every GL operation, including frame draws, capture, logo changes and
 * teardown, is posted to that Handler as a message. The camera writes frames into the renderer's
 * input surface, and its audio and sensor callbacks feed the encoder and the stitcher. The
 * stitched texture id that the renderer reports is what capture and startStream read.
 */
package com.sydalix.sdk.smuze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.sydalix.bean.AudioPacket;
import com.sydalix.camera.ICamera;
import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.camera.KDPropertyId;
import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.encoder.EncodeFormat;
import com.sydalix.meidacore.encoder.VideoEncoder;
import com.sydalix.meidacore.gles.EglCore;
import com.sydalix.meidacore.renderer.MonoRender;
import com.sydalix.meidacore.renderer.QooCamStitcher;
import com.sydalix.meidacore.renderer.RectRender;
import com.sydalix.meidacore.renderer.Renderer;
import com.sydalix.meidacore.renderer.StitchRenderer;
import com.sydalix.meidacore.transform.ITransformRender;
import com.sydalix.meidacore.util.GLUtil;
import com.sydalix.rhino.camera.RhinoCamera;
import com.sydalix.sdk.smuze.util.UsbUtil;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * QooCam Camera API.
 */

public class Camera {

    private static final String TAG = Camera.class.getName();

    /**
     * Invalid operation error. The method cannot be called because
     * the camera is not connected.
     */
    public static final int ERROR_NOT_CONNECTED = 500;
    /**
     * Invalid operation error. The method cannot be called while the
     * camera is not open.
     */
    public static final int ERROR_NOT_OPEN = 501;
    /**
     * Invalid operation error. The operation cannot be performed at
     * the time.
     */
    public static final int ERROR_NOT_READY = 502;

    private static final boolean TEST_MODE = false;

    /**
     * Size of the stitched frame the renderer is built with and that capture returns; one RGBA
     * capture at this size takes 3840 × 1920 × 4 = 29,491,200 bytes.
     */
    private static final int STITCH_WIDTH = 3840;
    private static final int STITCH_HEIGHT = 1920;
    private static final int DEFAULT_LOGO_FOV = 20;

    /**
     * Singleton (only allow one instance)
     */
    private static Camera mInstance;

    /**
     * onAttached and onDetached come from the USB receiver, onOpened and onOpenFailed from the
     * connect attempt that open() starts, onDisconnect from close() once the camera answers its
     * stop-preview command, and onClosed from the render thread when it quits; none of these is
     * posted to the main thread here.
     */
    public interface StateCallback {
        /**
         * Callback for when the camera is connected to the device.
         */
        void onAttached();

        /**
         * Callback for when the camera is disconnected from the device.
         */
        void onDetached();

		/**
		 * Callback when the camera has been opened.
		 */
		void onOpened();

		/**
		 * Callback when opening the camera has failed.
		 * @param message an error message for this failure.
		 */
		void onOpenFailed(String message);

        /**
         * Callback when the camera has been disconnected.
         */
        void onDisconnect();

        /**
         * Callback when the camera has been closed.
         */
        void onClosed();
    }

    /**
     * The fields stay public and writable after construction, so startStream validates the encoder
     * string again instead of trusting the constructor.
     */
    public static class StreamConfig {
        /**
         * H.264 encoder.
         */
        public static final String ENCODER_H264 = "video/avc";

        /**
         * H.265 encoder.
         */
        public static final String ENCODER_H265 = "video/hevc";

        public String encoder;
        public int width;
        public int height;
        public int bitrate;

        /**
         * Construct a StreamConfig object.
         * @param width The output video width.
         * @param height The output video height.
         * @param encoder Either {@link #ENCODER_H264} or {@link #ENCODER_H265}.
         * @param bitrate The output video bitrate.
         */
        public StreamConfig(int width, int height, String encoder, int bitrate) {
            // Any other string throws, null included, because equals on a constant with a null
            // argument returns false for both checks.
            if (!ENCODER_H264.equals(encoder) && !ENCODER_H265.equals(encoder)) {
                throw new RuntimeException("Invalid encoder: " + encoder);
            }

            this.encoder = encoder;
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
        }
    }

	/**
	 * Callback interface for {@link #startStream} and {@link #stopStream}.
	 */
    public interface StreamCallback {
        /**
         * Callback for when tracks format information is available.
         */
        void onVideoFormat(MediaFormat format);

        /**
         * Callback for when tracks format information is available.
         */
        void onAudioFormat(MediaFormat format);

        /**
         * Callback for when captured live video frames are available.
         */
        void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * Callback for when captured live audio frames are available.
         */
        void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        /**
         * Callback for when an error occurred.
         */
        void onError(int errorCode, String message);

        /**
         * Callback for when the stream has been completely stopped.
         * This is to notify success of the operation.
         */
        void onComplete();
    }

    /**
     * Callback interface for {@link #capture}.
     */
    public interface CaptureCallback {
        /**
         * Callback for when capture was completed.
         */
        void onComplete(Bitmap pictures);

        /**
         * Callback for when an error occurred.
         */
        void onError(int errorCode, String message);
    }

	/**
	 * Callback interface for {@link #setAudioDataListener}.
	 */
    public interface AudioDataListener {
        void onAudioData(byte[] data, long audioBitrate);
    }

    /**
     * Message codes for the render thread's Handler; each one is handled only on that thread,
     * because that is where the EGL context is current.
     */
    private static final int MESSAGE_CAPTURE = 1;
    private static final int MESSAGE_PREVIEW = 2;
    private static final int MESSAGE_QUIT = 3;
    private static final int MESSAGE_RENDER = 4;
	private static final int MESSAGE_SET_LOGO = 7;
	
    // TODO: dynamic.
    private int mAudioSampleRate = 44100;

    /**
     * Set only by the USB receiver when a device attaches or detaches; open() refuses to proceed
     * while it is false.
     */
    private boolean mConnected = false;

    /**
     * Becomes true only in the connect success callback and false in close(); preview, capture,
     * stream and upgrade all check it first.
     */
    private boolean mOpened = false;

    private Context mContext = null;

    private EglCore mEglCore = null;
    private EGLSurface mEglSurface = null;

    /**
     * Created on the render thread after Looper.prepare, so it stays null until that thread has
     * run; every caller checks for null before posting.
     */
    private Handler mHandler = null;

    private Surface mInputSurface = null;

    /**
     * Id of the renderer's FBO output texture, supplied by onFBOTextureAvailable; startStream and
     * the encoder read it to sample the stitched image, and it remains 0 until the renderer
     * reports one.
     */
    private int mStitchTextureId = 0;

    private VideoEncoder mVideoEncoder = new VideoEncoder();

    private Surface mPreviewSurface = null;
    /**
     * Fallback preview size used until the SurfaceView reports its real frame or a surfaceChanged
     * size.
     */
    private int mPreviewWidth = 1080;
    private int mPreviewHeight = 1920;

    /**
     * Allocated lazily on the first capture and reused by later ones, so the large direct buffer
     * is only paid for once.
     */
    private ByteBuffer mCaptureBuffer = null;

    private ICamera mCamera = null;

    private MonoRender mStitchRenderer = null;

    private QooCamStitcher mQooCamStitcher = null;

    /**
     * Stays -1 until the camera sends a battery event after the callback is registered in
     * connectUsbCamera.
     */
    private int mBatteryLevel = -1;

    private Bitmap mLogo = null;
    private boolean mStablized = true;

    /**
     * The event data is unboxed to int, so a battery event carrying anything other than an Integer
     * would throw ClassCastException on the camera's callback thread.
     */
    private final ICameraEventCallBack mEventCallBack = new ICameraEventCallBack() {
        @Override
        public void eventNotify(int event, Object eventData) {
            // Event 0 carries the battery level.
             if (event == KDEvent.EVENT_BATTERY_ELETRIC_CHANGED){
                mBatteryLevel = (int)eventData;
            }
        }
    };

    /**
     * Sets the attached flag from system USB broadcasts and forwards each change to the state
     * callback; intents without a device extra are ignored.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device == null) {
                    return;
                }

                if (isQooCam(device)) {
                    mConnected = true;
                    if (mStateCallback != null) {
                        mStateCallback.onAttached();
                        LogU.i(TAG, "mUsbReceiver onReceive  ACTION_USB_DEVICE_ATTACHED onAttached");
                    }
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device == null) {
                    return;
                }

                if (isQooCam(device)) {
                    mConnected = false;
                    if (mStateCallback != null) {
                        mStateCallback.onDetached();
                    }
                }
            }
        }
    };

    /**
     * Finds the USB camera, sets the camera type that matches it on the CameraManager, fetches the
     * camera object, registers for battery events and then connects asynchronously. If no device
     * is found, onOpenFailed fires and nothing else is set up.
     */
    private void connectUsbCamera(Context context){
        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        UsbDevice device    = UsbUtil.findUsbCameraDevice(manager);
        if (device==null){
            //connect faild
            if (mStateCallback != null) {
                mStateCallback.onOpenFailed("Invalid USB device.");
            }
            return;
        }
        int cameraType = UsbUtil.getCameraTypeByUsbDevice(device);
        CameraManager.getInstance().setCameraType(cameraType);
        mCamera = CameraManager.getInstance().getCamera();
        CameraManager.getInstance().registerCameraEventCallBack(mEventCallBack);
        // The connect result arrives later through this callback, so open() has already returned
        // true by then; mOpened becomes true only on success.
        mCamera.connect(new ICameraConnectCallBack() {
            @Override
            public void cameraConnectSuccess() {
                mOpened = true;
                if (mStateCallback != null) {
                    mStateCallback.onOpened();
                }
            }
            @Override
            public void cameraConnectFailure() {
                if (mStateCallback != null) {
                    mStateCallback.onOpenFailed("Failed to open camera.");
                }

            }
        });
    }
    private void registerUsbReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("permission");
        context.registerReceiver(mUsbReceiver, filter);
    }

    private StateCallback mStateCallback = null;

    /**
     * Keeps the application context, initializes CameraManager, GLUtil and logging, and registers
     * the USB receiver once for the life of the singleton.
     */
    private Camera(Context context) {
        mContext = context;

        // TODO: move to {open}
		CameraManager.initContext(context);
        registerUsbReceiver(context);

        GLUtil.initContext(mContext);

		LogU.init();

        // The detector turns drags on the preview into yaw and pitch changes through
        // RotateGestureDetector.
        mGestureDetector = new GestureDetector(context, new RotateGestureDetector());
    }

	/**
	 * Retrieve the {@link Camera}'s single instance.
	 * @return The {@link Camera}'s single instance.
	 */
    public static Camera getInstance(Context context) {
        // Not synchronized. Only the first context's application context is kept (the receiver
        // stays registered for the process), and later calls ignore their argument.
        if (mInstance == null) {
            mInstance = new Camera(context.getApplicationContext());
        }

        return mInstance;
    }

	/**
	 * Set the callback for this camera.
	 * @param cb The StateCallback object.
	 */
    public void setStateCallback(StateCallback cb) {
        mStateCallback = cb;
    }

	/**
	 * Whether the camera is connected to the device. This method does not
	 * immediately trigger {@link StateCallback#onAttached} or
     * {@link StateCallback#onDetached}.
	 * @return true/false
	 */
    public boolean isAttached() {
        return mConnected;
    }

	/**
	 * Whether the camera has been opened.
	 * @return true/false
	 * @see #open()
	 */
    public boolean isOpened() {
        return mOpened;
    }

    /**
     * Open the camera. No operations are allow against the camera
     * until the callback {@link StateCallback#onOpened()} gets
     * triggered.
     * @return Return false if the camera has not been connected.
     */
    public boolean open() {
        LogU.d("Opening camera opended " + mOpened + " connect = " + mConnected);
        // Attachment is only known from broadcasts received after construction, so a camera
        // plugged in before the first getInstance call reads as not attached here.
        if (!isAttached()) {
            LogU.w("Open failed: camera not attached");
            return false;
        }

        // An already-open camera only logs a warning; the connect attempt still runs.
        if (mOpened) {
            LogU.w("Open failed: camera already opened");
        }
        
        connectUsbCamera(mContext);

        return true;
    }

    /**
     * Close the camera.
     * @return always true.
     */
    public boolean close() {
        // With no camera object, open() never reached connectUsbCamera, so there is nothing to
        // stop.
        if (mCamera== null) {
            return true;
        }

        LogU.d("Closing camera");
        // Disconnecting and onDisconnect wait for the camera to acknowledge the stop-preview
        // command, so they happen after close() has returned.
        mCamera.stopPreview(new ICommandCallBack() {
            @Override
            public void onResult(int cmd, float value, Object message) {
                mCamera.disConnect();
                if (mStateCallback != null) {
                    mStateCallback.onDisconnect();
                }
            }
        });
        if (mVideoEncoder != null) {
            if (mVideoEncoder.isRecording()) {
                mVideoEncoder.stopRecord((e) -> {
                });
            }
        }
        // Cleared immediately, before the stop-preview result arrives, so later calls see the
        // camera as closed straight away; the render thread is not stopped here.
        mOpened = false;
        return true;
    }

    /**
     * Set the camera exposure compensation, clamped to [-2, 2].
     */
    public void setEV(float ev) {
        if (mCamera == null) {
            LogU.e("No camera: " + ev);
            return;
        }

        // Clamping first keeps the mapped value between -26 and 64.
        ev = ev < -2.0f ? -2.0f : (ev > 2.0f ? 2.0f : ev);
        // Maps EV linearly to 22.5 steps per EV offset by 19, with the cast truncating toward
        // zero: ev 1.0 gives 22.5, then 22, then 41; ev -0.5 gives -11.25, then -11, then 8; ev
        // -2.0 gives -45 + 19 = -26.
        int value = ((int)(ev * 45f / 2f)) + 19;
        mCamera.setOptionValue(
                KDPropertyId.CAMERA_PARAMETER_EV,
                value,
                new ICommandCallBack() {
                    @Override
                    public void onResult(int code, float value, Object result) {

                    }
                }
        );
    }

    public void setStablized(boolean stablized) {
        mStablized = stablized;
    }

	/**
	 * Whether the camera is running the gyroscope/orientation
	 * stabilization algorithm.
	 */
    public boolean isStablized() {
        return mStablized;
    }

    /**
     * Set logo.
	 * @param bitmap The bitmap that will be used as the watermark. It is
	 *               copied as {@link android.graphics.Bitmap.Config#ARGB_8888}.
     * @return false if the logo is invalid, true otherwise.
     */
    public boolean setLogo(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }

        // The copy has its own ARGB_8888 pixels, so later changes to or recycling of the caller's
        // bitmap do not reach the watermark; a null copy counts as an invalid logo.
        mLogo = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (mLogo == null) {
            return false;
        }

        // Once the renderer is initialized the watermark has to be set on the render thread, so it
        // is posted. Before that point, onInitialize picks up mLogo itself.
        if (mRenderInitialized && mHandler != null){
            mHandler.sendEmptyMessage(MESSAGE_SET_LOGO);
        }

        return true;
    }

	/**
	 * Set logo using the specified image file path.
	 * @param path The absolute path of the file.
	 * @return false if the file cannot be read or invalid.
	 */
    public boolean setLogo(String path) {
    	// decodeFile returns null for a missing, unreadable or undecodable file, which is reported
    	// as an invalid logo.
    	Bitmap bitmap = BitmapFactory.decodeFile(path);
		if (bitmap == null) {
			LogU.w("path " + path + " is not a valid logo file.");
			return false;
		}
		
        return setLogo(bitmap);
    }

    /**
     * Works on files only and needs neither the camera nor the render thread: it checks that the
     * input exists, then lets a fresh stitcher write the transformed logo for posType to output.
     */
    public boolean transformLogo(String input, String output, int posType) {
        File file = new File(input);
        if (!file.exists()) {
            return false;
        }
        
        final QooCamStitcher stitcher = new QooCamStitcher();
        return stitcher.translateLogo(posType, input, output, true);
    }

    /**
     * Upgrade camera firmware.
     * @param firmwarePath Upgrade firmware path
     * @param upgradeCallBack Upgrade callback
     */
    public void startUpgradeFirmware(String firmwarePath, IUpgradeCallBack upgradeCallBack){
        // An upgrade needs the connection that onOpened confirms; the request is logged and
        // dropped otherwise.
        if (!isOpened()){
            LogU.e("Upgrade cannot be started when the camera is not opened.");
            return;
        }
        if (mCamera!=null) {
            mCamera.upgradeFirmware(firmwarePath,upgradeCallBack);
        }
    }

    /**
     * Cancel a firmware upgrade
     * @param commandCallBack the command callback
     */
    public void stopUpgradeFirmware(ICommandCallBack commandCallBack){
        if (mCamera!=null){
            mCamera.stopUpgradeFirmware(commandCallBack);
        }
    }

    /**
     * Set the camera shutdown delay. The camera may be powered off automatically when exceeding this delay.
     * @param seconds the delay for shutdown; values below 1 are raised to 1.
     */
    public void setShutDownDelay(int seconds){
        // Zero and negative values become 1, for example -5 sends "1"; the value goes to the
        // camera as a string, and nothing is sent when no camera object exists.
        int value = seconds<=0? 1 : seconds;
        if (mCamera!=null)
            mCamera.setOptionValue(KDPropertyId.CAMERA_SHUTDOWN_DELAY, String.valueOf(value), new ICommandCallBack() {
                @Override
                public void onResult(int code, float value, Object result) {
                    LogU.d("setShutDownDelay result "+code);
                }
            });
    }

    /**
     * Get the device battery level
     * @return the reported level, -1 if unknown
     */
    public int getBatteryLevel(){
        return mBatteryLevel;
    }

    /**
     * Null means no render thread; startThread sets it and the MESSAGE_QUIT handler clears it,
     * which lets a later surfaceCreated start a fresh thread.
     */
    Thread mOffScreenRenderThread = null;
    /**
     * Written on the render thread in onInitialize and read by setLogo on the caller's thread, so
     * it is volatile; startThread resets it for each new thread.
     */
    private volatile boolean mRenderInitialized = false;

    /**
     * Synchronized with the null check so that surfaceCreated and startPreview, which can both
     * call it for the same surface, start at most one render thread.
     */
    private synchronized void startThread() {
        LogU.d("start render thread " + mOffScreenRenderThread);
        if (mOffScreenRenderThread != null) {
            LogU.e("render thread is alive");
            return;
        }

        mRenderInitialized = false;

        mOffScreenRenderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The EGL context and window surface are created on this thread and made current
                // before anything else, because all GL work below runs here.
                mEglCore = new EglCore();
                mEglSurface = mEglCore.createWindowSurface(mPreviewSurface);

                mEglCore.makeCurrent(mEglSurface);

                // Looper.prepare has to come first: a Handler built with no argument binds to the
                // current thread's Looper and throws if there is none.
                Looper.prepare();

                mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            // Posted from onVideoFrameAvailable for each new camera frame: the
                            // renderer takes the frame, draws it and swaps the result onto the
                            // preview surface.
                            case MESSAGE_RENDER:
                                mStitchRenderer.onNewFrame();
                                mStitchRenderer.onDrawFrame(null);
                                mEglCore.swapBuffers(mEglSurface);
                                break;
                            // Applies the latest preview size that startPreview or surfaceChanged
                            // stored in the size fields.
                            case MESSAGE_PREVIEW:
                                if (mStitchRenderer != null) {
                                    mStitchRenderer.onSurfaceChanged(null, mPreviewWidth, mPreviewHeight);
                                }
                                break;
                            case MESSAGE_CAPTURE:
                                // The renderer is handed the buffer before a frame is drawn; the
                                // position is reset because the renderer and copyPixelsFromBuffer
                                // both work from the buffer's current position.
                                if (mCaptureBuffer == null) {
                                    mCaptureBuffer = ByteBuffer.allocateDirect(STITCH_WIDTH * STITCH_HEIGHT * 4);
                                }
                                mCaptureBuffer.position(0);
                                mStitchRenderer.capture(mCaptureBuffer);
                                mStitchRenderer.onNewFrame();
                                mStitchRenderer.onDrawFrame(null);
                                mCaptureBuffer.position(0);
                                // The bitmap is 3840 × 1920 whatever the preview size, and the
                                // callback in msg.obj runs on this render thread, not on the
                                // thread that called capture.
                                Bitmap bitmap = Bitmap.createBitmap(
                                        STITCH_WIDTH,
                                        STITCH_HEIGHT,
                                        Bitmap.Config.ARGB_8888);
                                bitmap.copyPixelsFromBuffer(mCaptureBuffer);
                                ((CaptureCallback)msg.obj).onComplete(bitmap);
                                break;
                            // Posted by setLogo once the renderer is initialized, so the watermark
                            // texture is uploaded in this thread's GL context.
                            case MESSAGE_SET_LOGO:
                                mStitchRenderer.setWatermarkTexture(mLogo);
                                break;
                            // Posted from surfaceDestroyed: EGL is released while its surface
                            // still exists, then the Looper is quit so Looper.loop() returns and
                            // the thread ends. The thread field is cleared last so a new surface
                            // can start another thread.
                            case MESSAGE_QUIT:
                                LogU.d("release egl ");
                                mEglCore.releaseSurface(mEglSurface);
                                mEglCore.release();
                                mPreviewSurface = null;
                                Looper.myLooper().quit();
                                if (mStateCallback != null) {
                                    mStateCallback.onClosed();
                                }
                                mOffScreenRenderThread = null;
                                break;
                        }
                    }
                };

                mVideoEncoder.setTextureId(mStitchTextureId);

                // The renderer is built and given its surface callbacks only after the Handler
                // exists, because onVideoFrameAvailable posts to mHandler.
                setRenderer();

                mStitchRenderer.onSurfaceCreated(null, null);
                mStitchRenderer.onSurfaceChanged(null, mPreviewWidth, mPreviewHeight);

                LogU.d("send start preview cmd " + 22);
                // The camera preview starts only after the renderer's surface setup, since it
                // needs the input surface that the renderer's texture listener supplies.
                startCameraPreview(7, true);

                // Blocks here and handles messages until MESSAGE_QUIT quits the Looper.
                Looper.loop();
                LogU.d(" render thread finish");
            }
        });

        mOffScreenRenderThread.start();
    }

    /**
     * Turns stabilization and gravity on the stitcher on or off, sends the camera the combined IMU
     * and preview-bitrate option, and only when the camera answers does it start the preview into
     * mInputSurface. The preview callback then routes audio packets to the encoder and sensor data
     * to the stitcher.
     */
    private void startCameraPreview(int outputMode, boolean infinityRotation){
        if (mQooCamStitcher != null) {
            mQooCamStitcher.enableRealtimeStablization(infinityRotation);
            mQooCamStitcher.turnOnGravity(infinityRotation);
        }
        
        // Both callers pass true for infinityRotation, so this resolves to 30 and the IMU flag is
        // on.
        int bitrateMode = infinityRotation ? 30 : 60;
        mCamera.setOptionValue(
                KDPropertyId.CAMERA_IMU_SWITCH_AND_PREVIEW_BITRATE,
                RhinoCamera.generateBitrateGyroOption(bitrateMode, infinityRotation),
                new ICommandCallBack() {
                    @Override
                    public void onResult(int code, float value, Object result) {
                        LogU.i(TAG, "setAntiShake:  code=" + code + ",result=" + result);
                        // Nesting startPreview in the option result makes the preview begin only
                        // after the camera has acknowledged the bitrate and IMU setting.
                        mCamera.startPreview(
                                mInputSurface,
                                outputMode,
                                new ICommandCallBack() {
                                    @Override
                                    public void onResult(int code, float value, Object result) {
                            // The same callback carries several data kinds told apart by code;
                            // results whose type does not match their code are dropped, and the
                            // stitcher calls are skipped while no stitcher exists.
                            switch (code) {
                                case 8195: // audio data
                                    if (result instanceof AudioPacket) {
                                        if (mVideoEncoder != null) {
                                            AudioPacket audioPacket = (AudioPacket)result;
                                            // mAudioSampleRate (44100) is passed as the rate
                                            // argument for every audio packet.
                                            mVideoEncoder.onAudioFrame(
                                                    audioPacket.data,
                                                    audioPacket.data.length,
                                                    mAudioSampleRate,
                                                    audioPacket.pts);
                                        }
                                    }
                                    break;
                                case 8196: // SHR data
                                    if (result instanceof byte[]) {
                                        byte[] shrData = (byte[])result;
                                        if (mQooCamStitcher != null) {
                                            mQooCamStitcher.addShrData(1, shrData, 0, shrData.length);
                                        }
                                    }
                                    break;
                                case 8197: // IMU data
                                    if (result instanceof byte[]) {
                                        byte []imuData = (byte[])result;
                                        if (mQooCamStitcher != null) {
                                            mQooCamStitcher.addImuData(1, imuData, 0, imuData.length);
                                        }
                                    }
                                    break;
                            }
                        }
                    });
                    }
                }
        );
    }

    /**
     * Builds the stitch renderer at 3840 × 1920 with a 110 degree field of view and hooks up two
     * listeners: one receives the input surface and the one-time initialization, the other the
     * output texture id and per-frame notifications.
     */
    private void setRenderer() {
        mStitchRenderer = new MonoRender(mContext, STITCH_WIDTH, STITCH_HEIGHT);

        mStitchRenderer.setIfUseOptFlow(false);
        mStitchRenderer.setFov(110.f);
        mStitchRenderer.setDragFlowInterval(10000);
        mStitchRenderer.setViewportChangeAutoEnable(false);
        mStitchRenderer.setTextureSurfaceListener(new Renderer.TextureSurfaceListener() {

            @Override
            public void onSurfaceCreated(Surface surface) {
                // This surface is the one the camera is told to render into by startCameraPreview.
                mInputSurface = surface;
            }

            @Override
            public void onInitialize() {
                // The stitcher is set up here and the output type chosen before mRenderInitialized
                // is set, so a logo posted by setLogo always meets a ready renderer.
                setupQooCamStitcher();
                mStitchRenderer.setOutputType(0);
                // From now on setLogo posts a new logo to this thread.
                mRenderInitialized = true;

				// Applies a logo that was set before initialization; a recycled bitmap is skipped
				// because it cannot be uploaded.
				if (mLogo != null && !mLogo.isRecycled()) {
					mStitchRenderer.setWatermarkTexture(mLogo);
				}
            }
        });

        // onVideoFrameAvailable posts the draw to the render thread and hands the same frame to
        // the encoder, which only emits output while a recording is running.
        mStitchRenderer.addFBOTextureListener(new StitchRenderer.FBOTextureListener() {

            @Override
            public void onFBOTextureAvailable(int textureId) {
                mStitchTextureId = textureId;
            }

            @Override
            public void onVideoFrameAvailable() {
                mHandler.sendEmptyMessage(MESSAGE_RENDER);

                if (mVideoEncoder != null) {
                    // The renderer timestamp is divided by 1000 before reaching the encoder, for
                    // example 33,000,000 becomes 33,000.
                    mVideoEncoder.onVideoFrame(
                            mEglCore.getContext(),
                            mStitchRenderer.getSurfaceTextureTimeStame() / 1000);
                }
            }
        });
    }

    /**
     * Only runs with an attached camera; otherwise mQooCamStitcher stays null and
     * startCameraPreview skips its stitcher calls. It reads the camera type, pose, lens parameters
     * and calibration mode from the camera and loads them into a new stitcher.
     */
    private void setupQooCamStitcher() {
        if (!mConnected) {
            return;
        }

        mQooCamStitcher = new QooCamStitcher();
        // The stitcher is handed to the renderer only once it reports stabilization as prepared,
        // not as soon as it is created.
        mQooCamStitcher.setStabilizationPreparedListener(new QooCamStitcher.StabilizationPreparedListener() {
            @Override
            public void onStabilizationPrepared() {
                if (mStitchRenderer != null) {
                    mStitchRenderer.setQooCamStitcherPtr(mQooCamStitcher);
                }
            }
        });

        Object object = mCamera.getConfig("camera_type");
        // A missing camera_type config falls back to type 0; a non-Integer value would throw
        // ClassCastException here.
        int cameraType = (object != null?(Integer)object:0);
        mQooCamStitcher.setCameraType(cameraType);
        // Pose 2 turns warping off; every other pose turns it on.
        if (mCamera.getState(null).cameraPose == 2) {
            mQooCamStitcher.setMediaWarppingType(false);
        } else {
            mQooCamStitcher.setMediaWarppingType(true);
        }

        // Lens parameters are read for indices 0, 1 and 2 and each is loaded under the same index
        // with one shared calibration mode.
        String lens0 = mCamera.getLensParams(0, false);
        String lens1 = mCamera.getLensParams(1, false);
        String lens2 = mCamera.getLensParams(2, false);
		int calibrationMode = mCamera.getCalibrationMode();
        mQooCamStitcher.setLensParams(0, 0, lens0, calibrationMode);
        mQooCamStitcher.setLensParams(1, 1, lens1, calibrationMode);
        mQooCamStitcher.setLensParams(2, 2, lens2, calibrationMode);
        mQooCamStitcher.setStablizationEnable(true);
    }

	private SurfaceView mPreview;
	private SurfaceHolder.Callback mPreviewCallback;

    /**
     * Accumulated drag rotation in degrees, reset by each startPreview and sent to the renderer on
     * every scroll.
     */
    float mYaw = 0;
    float mPitch = 0;
    /**
     * start live preview.
     * @param previewView The surface on which preview will start. If it is {@code null},
     *                    nothing is done.
     */
    public void startPreview(SurfaceView previewView) {
        // Preview needs the opened camera because the render thread starts the camera preview as
        // soon as it has set up.
        if (!isOpened()) {
            LogU.e("Preview cannot be started when the camera is not opened.");
            return;
        }

        if (previewView == null) {
            return;
        }

        // A new preview starts facing forward again rather than keeping the previous drag
        // rotation.
        mYaw = 0;
        mPitch = 0;
        previewView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View view, MotionEvent event) {
                if (mGestureDetector.onTouchEvent(event)) {
                    return true;
                }
                return false;
            }
        });

		mPreview = previewView;

        // If the surface already exists, its frame size is taken now, because surfaceCreated will
        // not fire again for a surface that is already there.
        Surface previewSurface = previewView.getHolder().getSurface();
        if (previewSurface != null && previewSurface.isValid()) {
            Rect rect = previewView.getHolder().getSurfaceFrame();
            mPreviewSurface = previewSurface;
            mPreviewWidth = rect.width();
            mPreviewHeight = rect.height();
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MESSAGE_PREVIEW);
            }
        }

        // addCallback adds rather than replaces, so the callback an earlier call gave this view is
        // removed first.
        previewView.getHolder().removeCallback(mPreviewCallback);
        previewView.getHolder().addCallback(mPreviewCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                LogU.d(" surfaceCreated " + surfaceHolder);
                mPreviewSurface = surfaceHolder.getSurface();
                startThread();
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                mPreviewSurface = surfaceHolder.getSurface();
                mPreviewWidth = width;
                mPreviewHeight = height;

                if (isOpened() && mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_PREVIEW);
                }

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                LogU.d("surfaceDestroyed " + surfaceHolder);
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MESSAGE_QUIT);
                }

            }
        });

        // With no usable surface yet, the render thread is started later by surfaceCreated.
        if (mPreviewSurface == null) {
            return;
        }

        LogU.d(" mPreviewSurface= " + mPreviewSurface);

        // A live render thread already has the renderer and input surface, so only the camera
        // preview is restarted, with output mode 0 instead of the 7 used at thread start.
        if (mOffScreenRenderThread != null && mOffScreenRenderThread.isAlive()) {
            startCameraPreview(0, true);
        } else {
            startThread();
        }
    }

    /**
     * Stops only the camera's preview output; the render thread, EGL surface and any recording
     * stay as they are.
     */
    public void stopPreview() {
        LogU.d("stopPreview");
        if(mCamera != null){
            mCamera.stopPreview(
                    new ICommandCallBack() {
                        @Override
                        public void onResult(int code, float value, Object result) {

                        }
                    }
            );
        }
    }

    /**
     * Take a panoramic snapshot.
     * @param callback a callback for the operation. Must be non-null.
     */
    public void capture(CaptureCallback callback) {
        LogU.d("capture");

        // The callback is used without a null check, so a null callback throws
        // NullPointerException when the camera is not open.
        if (!isOpened()) {
            LogU.e("Capture failed: camera not open");
            callback.onError(ERROR_NOT_OPEN, "Camera not open");
            return;
        }

        // Without a render thread nothing is posted and the callback is never invoked; otherwise
        // the result arrives later on the render thread.
        if (mHandler != null) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CAPTURE, callback));
        }
    }

    /**
     * Start live streaming.
     * @param config The parameters for streaming.
     * @param callback A callback for this operation and receiving media stream.
     *                 {@code null} is not allowed.
     */
    public void startStream(StreamConfig config, StreamCallback callback) {
        LogU.d("startStream");

        if (!isOpened()) {
            LogU.e("startStream failed: camera not open");
            callback.onError(ERROR_NOT_OPEN, "Camera not open");
            return;
        }

        // Checked again because the public fields may have been reassigned after StreamConfig
        // validated them.
        if (!StreamConfig.ENCODER_H264.equals(config.encoder)
                && !StreamConfig.ENCODER_H265.equals(config.encoder)) {
            throw new RuntimeException("Invalid encoder: " + config.encoder);
        }

        EncodeFormat encodeFormat = new EncodeFormat();
        encodeFormat.mime = config.encoder;
        encodeFormat.width = config.width;
        encodeFormat.height = config.height;
        encodeFormat.videoBitrate = config.bitrate;
        encodeFormat.hasAudio = true;
        encodeFormat.channels = 2;
        encodeFormat.sampleRate = mAudioSampleRate;
        // A plain PCM-rate product: 2 channels × 44100 Hz × 1 = 88,200.
        encodeFormat.audioBitrate = encodeFormat.channels * encodeFormat.sampleRate * 1;

        // The muxer does not write a file; it forwards each format and encoded frame straight to
        // the caller's StreamCallback.
        CallbackMediaMuxer muxer = new CallbackMediaMuxer(
                true,
                encodeFormat.channels,
                new CallbackMediaMuxer.DataCallback() {
            @Override
            public void onVideoFormat(MediaFormat format) {
                if (callback != null) {
                    callback.onVideoFormat(format);
                }
            }

            @Override
            public void onAudioFormat(MediaFormat format) {
                if (callback != null) {
                    callback.onAudioFormat(format);
                }
            }

            @Override
            public void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                if (callback != null) {
                    callback.onVideoFrame(buffer, info);
                }
            }

            @Override
            public void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                if (callback != null) {
                    callback.onAudioFrame(buffer, info);
                }
            }
        });

        // The encoder samples the renderer's FBO output texture as an ordinary 2D texture, so the
        // stream shows the stitched image that the preview uses.
        ITransformRender render = new RectRender();
        render.setTexture(GLES20.GL_TEXTURE_2D, mStitchTextureId);
        mVideoEncoder.setRender(render);
        mVideoEncoder.setExternalMuxer(muxer);
        // An empty path is given because the external muxer receives the output; failures reach
        // the caller as error code -1 with the exception's message.
        mVideoEncoder.startRecord("", encodeFormat, (path, e) -> {
            callback.onError(-1, e.getMessage());
        });
    }

    /**
     * Stop livestreaming.
     * @param callback A callback for this operation and receiving media stream.
     *                 {@code null} is not allowed.
     */
    public void stopStream(StreamCallback callback) {
        LogU.d("stopStream");

        // onComplete is called only when the encoder reports that recording has stopped, so the
        // callback must be non-null by then.
        mVideoEncoder.stopRecord((path) -> {
            callback.onComplete();
        });
    }

    /// Debugging

	/**
	 * Initializes the log system. The flag is currently ignored.
	 * @param enabled Whether to enable the log system.
	 */
    public void setLoggingEnabled(boolean enabled) {
	    LogU.init();
    }

	public void setAudioDataListener(AudioDataListener listener) {
		mAudioDataListener = listener;
	}

    private AudioDataListener mAudioDataListener = null;

    private boolean isQooCam(UsbDevice device) {
        return true;
    }

    /**
     * Maps a drag on the preview to view rotation, with 4000 pixels of scrolling equal to one full
     * 360 degree turn.
     */
    class RotateGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private final static int mFactor = 4000;

        /**
         * Returning true on down is what makes GestureDetector go on to deliver the scroll events
         * for this gesture.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The scroll distance is scaled to degrees: a 400 pixel horizontal drag adds 400 /
            // 4000 × 360 = 36 degrees of yaw, and vertical distance changes pitch the same way.
            mYaw += (distanceX / mFactor) * 360f;
            mPitch += (distanceY / mFactor) * 360f;
            if (mStitchRenderer != null) {
                mStitchRenderer.onRotate(0, 0, mYaw, mPitch);
            }
            return true;
        }
    }

    private GestureDetector mGestureDetector;

}
