/*
 * Stand-in for the GPU stitching renderer (meidacore.renderer) of the converter: it takes the two
 * lens tracks on two input Surfaces (SurfaceTextures on external textures) and draws them side by
 * side, each on one half of the output, instead of stitching them into one panorama.
 */
package com.sydalix.meidacore.renderer;

import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.sydalix.meidacore.transform.ITransformRender;
import com.sydalix.meidacore.view.KdSurface;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommonStitchRender extends ITransformRender {

    private final int[] mTextureIds = new int[2];
    private final SurfaceTexture[] mTextures = new SurfaceTexture[2];
    private final Surface[] mSurfaces = new Surface[2];
    private final float[][] mHalves = new float[2][16];

    /**
     * The second lens's input; the first is handed to the InputListener.
     */
    public Surface getSurface2() {
        return mSurfaces[1];
    }

    /**
     * Makes the inputs on the caller's GL thread, whose looper then gets their frames.
     */
    @Override
    public void onSurfaceCreated() {
        super.onSurfaceCreated();
        GLES20.glGenTextures(2, mTextureIds, 0);
        for (int i = 0; i < 2; i++) {
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[i]);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            mTextures[i] = new SurfaceTexture(mTextureIds[i]);
            mSurfaces[i] = new LensSurface(mTextures[i]);
            final int lens = i;
            mTextures[i].setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    onFrame(lens);
                }
            });
            Matrix.setIdentityM(mHalves[i], 0);
            Matrix.translateM(mHalves[i], 0, i == 0 ? -0.5f : 0.5f, 0f, 0f);
            Matrix.scaleM(mHalves[i], 0, 0.5f, 1f, 1f);
        }
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        if (mInputListener != null) {
            mInputListener.onInputSurfaceCreated(mSurfaces[0]);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        super.onSurfaceChanged(width, height);
        if (mInputListener != null) {
            mInputListener.onRenderPrepared();
        }
    }

    /**
     * Latches the lens's new picture; each picture of the first lens is one output frame.
     */
    private void onFrame(int lens) {
        if (mTextures[lens] == null) {
            return;
        }
        mTextures[lens].updateTexImage();
        ((LensSurface) mSurfaces[lens]).latch();
        if (lens == 0 && mInputListener != null) {
            mInputListener.onNewFrame(mTextures[lens].getTimestamp());
        }
    }

    /**
     * A lens input that keeps with each picture posted on it the frame time the decoder set for
     * it, as a SurfaceTexture keeps each buffer's timestamp: getFrameDTS gives the time of the
     * picture latched last, even when the decoder has already set the next frame's.
     */
    private static class LensSurface extends KdSurface {
        private final Queue<Long> mPostedTimesUs = new ConcurrentLinkedQueue<>();
        private volatile long mLatchedTimeUs = 0;

        LensSurface(SurfaceTexture surfaceTexture) {
            super(surfaceTexture);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            mPostedTimesUs.add(super.getFrameDTS());
            super.unlockCanvasAndPost(canvas);
        }

        void latch() {
            Long timeUs = mPostedTimesUs.poll();
            if (timeUs != null) {
                mLatchedTimeUs = timeUs;
            }
        }

        @Override
        public long getFrameDTS() {
            return mLatchedTimeUs;
        }
    }

    @Override
    public void onDrawFrame(long ptsUs) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        for (int i = 0; i < 2; i++) {
            if (mTextures[i] != null) {
                drawTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureIds[i], mHalves[i]);
            }
        }
    }

    @Override
    public void release() {
        super.release();
        for (int i = 0; i < 2; i++) {
            if (mTextures[i] != null) {
                mSurfaces[i].release();
                mTextures[i].release();
                mSurfaces[i] = null;
                mTextures[i] = null;
            }
        }
        GLES20.glDeleteTextures(2, mTextureIds, 0);
    }
}
