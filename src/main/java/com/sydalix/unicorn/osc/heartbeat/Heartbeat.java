/*
 * Polls the camera's state about once a second on a dedicated HandlerThread while the heartbeat is
 * started. startHeartBeat queues the first poll, and each poll calls getState and then queues the
 * next one. stopHeartBeat removes the queued poll and ends the thread, so a later start builds a
 * new one. pauseHeartBeat only removes the queued poll and clears the started flag, keeping the
 * thread for reuse. The public methods lock the instance, and the poll takes the same lock before
 * it reschedules.
 */
package com.sydalix.unicorn.osc.heartbeat;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sydalix.bean.StateItem;
import com.sydalix.camera.ICamera;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.ICommandCallBack;

public class Heartbeat {

    private final int MAX_FAIL_COUNT = 15;
    private static final int GET_STATE = 100;
    /**
     * Delay in milliseconds between one poll's getState call and the next poll.
     */
    private final int DELAY_TIME = 1000;//1s

    private ICamera mCamera = null;
    private ICameraEventCallBack mEventCallBack = null;
    private long mCurRequestCount = 0;
    private long mCurSuccessCount = 0;
    private StateItem mCurCameraState = null;

    private HandlerThread mHandlerThread = null;
    private Handler mHandler = null;

    private boolean mHeartbeatStarted = false;

    public Heartbeat(ICamera camera, ICameraEventCallBack eventCallBack) {
        mCamera = camera;
        mEventCallBack = eventCallBack;
        initHandlerThread();
    }

    /**
     * Does nothing while a thread exists, so the constructor and startHeartBeat together create at
     * most one; once destroyHandlerThread has nulled it, the next start makes a fresh thread and
     * handler.
     */
    private void initHandlerThread() {
        if (mHandlerThread == null) {
            mHandlerThread = new HandlerThread("use_heart_beat");
            mHandlerThread.start();

            mHandler = new Handler(mHandlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == GET_STATE) {
                        getCameraState();
                    }
                }
            };
        }
    }

    private void destroyHandlerThread() {
        if (mHandlerThread != null) {
            // quitSafely lets messages already due finish but drops delayed ones, so a pending
            // poll is discarded.
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }

        mHandler = null;
    }

    /**
     * Repeated calls while started are ignored. Otherwise it resets the counters, clears any stale
     * poll message so only one chain of polls runs, and polls at once instead of waiting a second.
     */
    public synchronized void startHeartBeat() {
        if (mHeartbeatStarted) {
            return;
        }

        mHeartbeatStarted = true;
        initHandlerThread();

        mCurRequestCount = 0;
        mCurSuccessCount = 0;
        if (mHandler.hasMessages(GET_STATE)) {
            mHandler.removeMessages(GET_STATE);
        }
        mHandler.sendEmptyMessage(GET_STATE);
    }

    public synchronized void stopHeartBeat() {
        if (mHandler != null) {
            mHandler.removeMessages(GET_STATE);
            destroyHandlerThread();
            // The flag is cleared only when a handler existed.
            mHeartbeatStarted = false;
        }
    }

    /**
     * The thread stays alive, so the next startHeartBeat reuses it through initHandlerThread.
     */
    public synchronized void pauseHeartBeat() {
        if (mHandler != null) {
            mHandler.removeMessages(GET_STATE);
        }

        mHeartbeatStarted = false;
    }

    private void getCameraState() {
        mCamera.getState(new ICommandCallBack() {
            @Override
            public void onResult(int resultCode, float progress, Object resultMsg) {

            }
        });

        // Each poll queues the next one a second later. This goes on until the messages are
        // removed. Checked under the lock that stop and pause hold, a poll already running does
        // not reschedule after stopHeartBeat has cleared mHandler or after a pause.
        synchronized (this) {
            if (mHandler != null && mHeartbeatStarted) {
                mHandler.sendEmptyMessageDelayed(GET_STATE, DELAY_TIME);
            }
        }
    }

    private void eventNotify(int event, Object arg) {
        if (mEventCallBack != null) {
            mEventCallBack.eventNotify(event, arg);
        }
    }
}
