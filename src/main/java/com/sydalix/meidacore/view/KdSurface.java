/*
 * Surface over a SurfaceTexture that stores the frame time pushed by a decoder and an offset that
 * the reported time is measured from.
 */
package com.sydalix.meidacore.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * A Surface that knows the time of the frame last put on it. A software (native) decoder gives
 * no SurfaceTexture timestamp, so it reports each frame through setFrameDTS; a trimmed decoder
 * sets where its output starts, and getFrameDTS is then relative to that start.
 */
public class KdSurface extends Surface {

    /**
     * Both fields are volatile because the decoder writes them on its own thread while another
     * thread reads them through getFrameDTS.
     */
    private volatile long mFrameTimeUs = 0;
    private volatile long mActualStartTimeUs = 0;

    public KdSurface(SurfaceTexture surfaceTexture) {
        super(surfaceTexture);
    }

    /**
     * Called from the native decoder for each frame it puts on this surface.
     */
    public void setFrameDTS(long frameTimeUs) {
        mFrameTimeUs = frameTimeUs;
    }

    /**
     * Time of the last frame, in microseconds from the actual start.
     */
    public long getFrameDTS() {
        // With a start of 2000000 and a frame at 2040000 this returns 40000; a frame before the
        // start gives a negative value.
        return mFrameTimeUs - mActualStartTimeUs;
    }

    public void setActualStartTimeUs(long actualStartTimeUs) {
        mActualStartTimeUs = actualStartTimeUs;
    }
}
