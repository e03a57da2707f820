package com.sydalix.meidacore.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

import com.sydalix.common.util.LogU;

/**
 * Player-side decoder over the FFmpeg native half (src/main/cpp/native_media_decoder.c). The reader
 * calls readNextPacket(): video packets are queued natively, audio packets are decoded at once to
 * 16-bit PCM and handed to the listener. decodeNextVideoPacket() decodes one queued video packet
 * and draws the picture on the surface. All times are in microseconds.
 */
public class NativeMediaDecoder {

    public interface INativeDecoderListener {
        void onNewAudioFrame(byte[] bytes, int frameSize, long timestamps, int flag);
    }

    private long mNativePtr;
    private Surface mSurface;
    private Bitmap mBitmap;
    private INativeDecoderListener mListener;

    public NativeMediaDecoder() {
        FFmpegLibraries.loadLibrariesOnce();
        mNativePtr = nativeInit();
    }

    public void setOnNativeDecoderListener(INativeDecoderListener listener) {
        mListener = listener;
    }

    /**
     * @return 0 when the file is open, or the negative FFmpeg error code
     */
    public synchronized int setDataSource(String url) {
        if (mNativePtr == 0) {
            return -1;
        }
        int result = nativeSetDataSource(mNativePtr, url);
        if (result < 0) {
            LogU.e("NativeMediaDecoder open " + url + " failed: " + result);
        }
        return result;
    }

    public synchronized long getLong(String key) {
        return mNativePtr == 0 ? 0 : nativeGetLong(mNativePtr, key);
    }

    public synchronized int getInt(String key) {
        return mNativePtr == 0 ? 0 : nativeGetInt(mNativePtr, key);
    }

    public synchronized boolean hasAudio() {
        return mNativePtr != 0 && nativeGetInt(mNativePtr, "has-audio") != 0;
    }

    public synchronized void setSurface(Surface surface) {
        mSurface = surface;
    }

    /**
     * @return 1 a video packet was queued, 2 another packet was read (audio goes to the listener),
     * -2 end of file, -1 read error, or 100 video packets already wait (the reader tries again)
     */
    public synchronized int readNextPacket() {
        return mNativePtr == 0 ? -1 : nativeReadNextPacket(mNativePtr);
    }

    /**
     * @return 1 a picture was decoded and drawn, -2 the decoder needs more packets, -1 nothing left
     * to decode or a decode error
     */
    public synchronized int decodeNextVideoPacket() {
        return mNativePtr == 0 ? -1 : nativeDecodeNextVideoPacket(mNativePtr);
    }

    /**
     * Reads and decodes until one picture is drawn; false at the end of the file or on error.
     */
    public synchronized boolean decodeNextFrame() {
        boolean eof = false;
        while (mNativePtr != 0) {
            int status = nativeDecodeNextVideoPacket(mNativePtr);
            if (status == 1) {
                return true;
            }
            if (status == -1 && eof) {
                return false;
            }
            int read = nativeReadNextPacket(mNativePtr);
            if (read == -1) {
                return false;
            }
            eof = read == -2;
        }
        return false;
    }

    /**
     * Moves to the key frame at or before timeUs and drops what was queued.
     */
    public synchronized void seek(long timeUs) {
        if (mNativePtr != 0) {
            nativeSeek(mNativePtr, timeUs);
        }
    }

    public synchronized void release() {
        if (mNativePtr != 0) {
            nativeRelease(mNativePtr);
            mNativePtr = 0;
        }
        mSurface = null;
    }

    // called from native, on the thread that calls readNextPacket
    private void onAudioFromNative(byte[] pcm, int size, long ptsUs, int flag) {
        INativeDecoderListener listener = mListener;
        if (listener != null) {
            listener.onNewAudioFrame(pcm, size, ptsUs, flag);
        }
    }

    // called from native with the picture as ARGB pixels, when a surface is set
    private void onVideoFromNative(int[] argb, int width, int height, long ptsUs) {
        Surface surface = mSurface;
        if (surface == null || !surface.isValid()) {
            return;
        }
        if (mBitmap == null || mBitmap.getWidth() != width || mBitmap.getHeight() != height) {
            mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        mBitmap.setPixels(argb, 0, width, 0, 0, width, height);
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            LogU.e("draw frame " + ptsUs + " failed: " + e);
        }
    }

    private native long nativeInit();

    private native int nativeSetDataSource(long ptr, String url);

    private native long nativeGetLong(long ptr, String key);

    private native int nativeGetInt(long ptr, String key);

    private native int nativeReadNextPacket(long ptr);

    private native int nativeDecodeNextVideoPacket(long ptr);

    private native void nativeSeek(long ptr, long timeUs);

    private native void nativeRelease(long ptr);
}
