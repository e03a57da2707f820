/*
 * Stand-in for the GPU renderer (meidacore.renderer): it holds the input texture that the video
 * decoder renders into and tells its listener about the Surface; it draws nothing.
 */
package com.sydalix.meidacore.renderer;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.sydalix.meidacore.util.GLUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class Renderer implements GLSurfaceView.Renderer {

    public interface TextureSurfaceListener {
        /**
         * The Surface for the decoder, backed by the renderer's input texture.
         */
        void onSurfaceCreated(Surface surface);

        /**
         * GL objects are made; renderer settings may be applied now.
         */
        void onInitialize();
    }

    protected TextureSurfaceListener mTextureSurfaceListener;
    protected int mInputTextureId;
    protected SurfaceTexture mSurfaceTexture;
    protected Surface mSurface;
    protected int mViewWidth;
    protected int mViewHeight;

    public void setTextureSurfaceListener(TextureSurfaceListener listener) {
        mTextureSurfaceListener = listener;
    }

    /**
     * Makes the external input texture, its SurfaceTexture and Surface on the GL thread, whose
     * Looper then gets the frame-available callbacks.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mInputTextureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mInputTextureId);
        GLUtil.setTextureParameters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        mSurfaceTexture = new SurfaceTexture(mInputTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                onInputFrameAvailable();
            }
        });
        mSurface = new Surface(mSurfaceTexture);
        if (mTextureSurfaceListener != null) {
            mTextureSurfaceListener.onSurfaceCreated(mSurface);
        }
        onCreateObjects();
        if (mTextureSurfaceListener != null) {
            mTextureSurfaceListener.onInitialize();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Makes the subclass's GL objects, before onInitialize.
     */
    protected abstract void onCreateObjects();

    /**
     * The decoder has put a picture into the input Surface.
     */
    protected abstract void onInputFrameAvailable();
}
