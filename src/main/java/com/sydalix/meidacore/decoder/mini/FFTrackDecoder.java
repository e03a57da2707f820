/*
 * Drives a native decoder through a handle, with every method forwarding to a native function that
 * takes that handle first. The constructor loads the native libraries, creates the native object,
 * sets the file path and selects the track, in that order. decodeFrame asks the native side for
 * the next frame's size and allocates a direct buffer of that size. The native side then fills the
 * buffer, and the frame is stamped with the position read back by key. getFormat and getOption
 * return null, while setOption and the listener setter do nothing.
 */
package com.sydalix.meidacore.decoder.mini;

import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.ffmpeg.FFmpegLibraries;

import java.nio.ByteBuffer;

public class FFTrackDecoder implements ITrackDecoder {

    /**
     * Handle returned by initNative and passed to every native call; it is 0 until the constructor
     * sets it.
     */
    private long mNativePtr = 0L;

    /**
     * id of the track buffer would be dequeued for
     */
    private int mTrackId = 0;

    /**
     * Key read through nativeGetLongValue to get the position after a decode.
     */
    public static final String CURRENT_POSITION = "current_position";

    public FFTrackDecoder(String videoPath, int trackId) {
        // Must come before initNative, since the native methods need the loaded libraries.
        FFmpegLibraries.loadLibrariesOnce();

        mNativePtr = initNative();

        mTrackId = trackId;
        nativeSetDatasource(mNativePtr, videoPath);
        nativeSelectTrack(mNativePtr, trackId);
    }

    @Override
    public void setup(Surface surface) {
        nativeSetSurface(mNativePtr, surface);
    }

    @Override
    public void start() {
        nativeStart(mNativePtr);
    }

    @Override
    public Frame decodeFrame() {
        // "frame_size" decodes the next frame ahead, so the buffer is sized to hold it.
        ByteBuffer buffer = ByteBuffer.allocateDirect(nativeGetIntValue(mNativePtr, "frame_size"));
        // Returns how many bytes the native side wrote; 0 or less means no frame.
        int sampleSize = nativeDecodeFrame(mNativePtr, buffer);
        LogU.d(" sampleSize " + sampleSize + " decoder " + this);
        if(sampleSize > 0){
            Frame frame = new Frame(sampleSize, buffer);
            // The position is read after the decode call, so it belongs to the frame just filled.
            frame.setPts(getCurrentPts());
            return frame;
        }
        LogU.d(" decodeFrame end ");
        // Null tells the caller there is no further frame.
        return null;
    }

    @Override
    public void seekTo(long timeUs) {
        nativeSeekTo(mNativePtr, timeUs);
    }

    @Override
    public void release() {
        nativeRelease(mNativePtr);
    }

    @Override
    public MediaFormat getFormat() {
        return null;
    }

    @Override
    public long getDuration() {
        // Read by key from the native side, in microseconds.
        return nativeGetLongValue(mNativePtr, "durationUs");
    }

    @Override
    public long getCurrentPts() {
        return nativeGetLongValue(mNativePtr, CURRENT_POSITION);
    }

    @Override
    public void setOption(String key, Object value) {

    }

    @Override
    public Object getOption(String key) {
        return null;
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())
                + " id= " + mTrackId
                ;
    }

    private native long initNative();

    private native boolean nativeSetDatasource(long nativePtr, String path);

    private native boolean nativeSelectTrack(long nativePtr, int trackId);

    private native boolean nativeRelease(long nativePtr);

    private native int nativeGetIntValue(long nativePtr, String key);

    private native long nativeGetLongValue(long nativePtr, String key);

    private native boolean nativeSetSurface(long nativePtr, Surface surface);

    private native boolean nativeStart(long nativePtr);

    private native int nativeDecodeFrame(long nativePtr, ByteBuffer buffer);

    private native boolean nativeSeekTo(long nativePtr, long timestamp);

}
