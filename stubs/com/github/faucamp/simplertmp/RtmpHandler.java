// Replacement for yasea's RtmpHandler (not served by any registry): hands the publisher's events to an
// RtmpListener on the main thread. The listener is held weakly, as an Activity usually is the listener.
package com.github.faucamp.simplertmp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.SocketException;

public class RtmpHandler extends Handler {
    public static final int CONNECTING = 0;
    public static final int CONNECTED = 1;
    public static final int VIDEO_STREAMING = 2;
    public static final int AUDIO_STREAMING = 3;
    public static final int STOPPED = 4;
    public static final int DISCONNECTED = 5;
    public static final int ERROR = 6;

    private final WeakReference<RtmpListener> mWeakListener;

    public RtmpHandler(RtmpListener listener) {
        super(Looper.getMainLooper());
        mWeakListener = new WeakReference<>(listener);
    }

    /** Posts one event (an exception for ERROR, a message text for CONNECTING/CONNECTED). */
    public void sendEvent(int what, Object obj) {
        obtainMessage(what, obj).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        RtmpListener listener = mWeakListener.get();
        if (listener == null) {
            return;
        }
        // Listeners of this stub never get onRtmpVideoFpsChanged, onRtmpVideoBitrateChanged or
        // onRtmpAudioBitrateChanged, since no event code reaches them. Yasea's RtmpHandler has its
        // own notify methods for fps and bitrate changes and passes those changes on.
        switch (msg.what) {
            case CONNECTING:
                listener.onRtmpConnecting((String) msg.obj);
                break;
            case CONNECTED:
                listener.onRtmpConnected((String) msg.obj);
                break;
            case VIDEO_STREAMING:
                listener.onRtmpVideoStreaming();
                break;
            case AUDIO_STREAMING:
                listener.onRtmpAudioStreaming();
                break;
            case STOPPED:
                listener.onRtmpStopped();
                break;
            case DISCONNECTED:
                listener.onRtmpDisconnected();
                break;
            case ERROR:
                if (msg.obj instanceof SocketException) {
                    listener.onRtmpSocketException((SocketException) msg.obj);
                } else if (msg.obj instanceof IOException) {
                    listener.onRtmpIOException((IOException) msg.obj);
                } else if (msg.obj instanceof IllegalArgumentException) {
                    listener.onRtmpIllegalArgumentException((IllegalArgumentException) msg.obj);
                } else {
                    listener.onRtmpIllegalStateException((IllegalStateException) msg.obj);
                }
                break;
        }
    }

    public interface RtmpListener {

        void onRtmpConnecting(String msg);

        void onRtmpConnected(String msg);

        void onRtmpVideoStreaming();

        void onRtmpAudioStreaming();

        void onRtmpStopped();

        void onRtmpDisconnected();

        void onRtmpVideoFpsChanged(double fps);

        void onRtmpVideoBitrateChanged(double bitrate);

        void onRtmpAudioBitrateChanged(double bitrate);

        void onRtmpSocketException(SocketException e);

        void onRtmpIOException(IOException e);

        void onRtmpIllegalArgumentException(IllegalArgumentException e);

        void onRtmpIllegalStateException(IllegalStateException e);
    }
}
