/*
 * Stand-in for the GPU stitching renderer (meidacore.renderer): it keeps a 2:1 frame buffer
 * texture, reports each decoded frame and fills capture buffers by reading that frame buffer
 * back. It stitches and draws nothing.
 */
package com.sydalix.meidacore.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sydalix.meidacore.util.GLUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public abstract class StitchRenderer extends Renderer {

    public interface FBOTextureListener {
        /**
         * The texture that holds the stitched picture.
         */
        void onFBOTextureAvailable(int textureId);

        /**
         * A decoded frame is waiting in the input texture.
         */
        void onVideoFrameAvailable();
    }

    protected final int mStitchWidth;
    protected final int mStitchHeight;
    private final List<FBOTextureListener> mFBOTextureListeners = new ArrayList<>();
    private int mFrameBuffer;
    private int mFBOTextureId;
    private int mWatermarkTextureId;
    private int mOutputType;
    private QooCamStitcher mStitcher;
    private ByteBuffer mCaptureBuffer;
    private volatile long mFrameTimeNs;

    protected StitchRenderer(int stitchWidth, int stitchHeight) {
        mStitchWidth = stitchWidth;
        mStitchHeight = stitchHeight;
    }

    public void addFBOTextureListener(FBOTextureListener listener) {
        mFBOTextureListeners.add(listener);
    }

    public void setOutputType(int outputType) {
        mOutputType = outputType;
    }

    public void setQooCamStitcherPtr(QooCamStitcher stitcher) {
        mStitcher = stitcher;
    }

    /**
     * Replaces the watermark texture with one made from the bitmap. Runs on the GL thread.
     */
    public void setWatermarkTexture(Bitmap bitmap) {
        if (mWatermarkTextureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{mWatermarkTextureId}, 0);
            mWatermarkTextureId = 0;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            mWatermarkTextureId = GLUtil.loadTexture(bitmap);
        }
    }

    /**
     * Time of the latest input frame in nanoseconds: the SurfaceTexture's, or the time the frame
     * arrived when the producer set none.
     */
    public long getSurfaceTextureTimeStame() {
        long timestamp = mSurfaceTexture != null ? mSurfaceTexture.getTimestamp() : 0;
        return timestamp != 0 ? timestamp : mFrameTimeNs;
    }

    /**
     * The next onDrawFrame reads the stitched frame into this buffer as RGBA.
     */
    public void capture(ByteBuffer buffer) {
        mCaptureBuffer = buffer;
    }

    /**
     * Latches the newest decoded picture into the input texture.
     */
    public void onNewFrame() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glViewport(0, 0, mStitchWidth, mStitchHeight);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mCaptureBuffer != null) {
            GLES20.glReadPixels(0, 0, mStitchWidth, mStitchHeight, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, mCaptureBuffer);
            mCaptureBuffer = null;
        }
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, mViewWidth, mViewHeight);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    @Override
    protected void onCreateObjects() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mFBOTextureId = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFBOTextureId);
        GLUtil.setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mStitchWidth, mStitchHeight,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFBOTextureId, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        for (FBOTextureListener listener : mFBOTextureListeners) {
            listener.onFBOTextureAvailable(mFBOTextureId);
        }
    }

    @Override
    protected void onInputFrameAvailable() {
        mFrameTimeNs = System.nanoTime();
        for (FBOTextureListener listener : mFBOTextureListeners) {
            listener.onVideoFrameAvailable();
        }
    }
}
