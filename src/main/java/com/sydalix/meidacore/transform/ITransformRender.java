package com.sydalix.meidacore.transform;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import com.sydalix.meidacore.util.GLUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A renderer that draws a texture, through a transform matrix, onto the current EGL surface. The
 * video encoder drives it on its own GL thread: onSurfaceCreated once its context is current,
 * onSurfaceChanged with the output size, onDrawFrame for each frame, release at the end.
 * Renderers that decode into a texture of their own report their input Surface and frames to the
 * InputListener.
 */
public abstract class ITransformRender {

    public interface InputListener {
        /**
         * The Surface that the source decoder renders into.
         */
        void onInputSurfaceCreated(Surface surface);

        /**
         * A source frame is latched into the input texture.
         */
        void onNewFrame(long ptsNs);

        /**
         * The renderer can take the first frame.
         */
        void onRenderPrepared();
    }

    /**
     * Settings of the render output.
     */
    public static class RenderConfig {
        /**
         * The watermark image: a file path or an asset name, or null for none.
         */
        public String waterMarkLogo;
    }

    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMVPMatrix * aPosition;\n"
                    + "    vTextureCoord = aTextureCoord;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform sampler2D sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER_EXT =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";

    // A full-viewport quad as a triangle strip, and its texture coordinates.
    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer mVertexBuffer = asFloatBuffer(VERTICES);
    private final FloatBuffer mTexCoordBuffer = asFloatBuffer(TEXTURE_COORDS);

    protected int mTextureTarget = GLES20.GL_TEXTURE_2D;
    protected int mTextureId = 0;
    protected int mWidth;
    protected int mHeight;
    protected InputListener mInputListener;
    protected final RenderConfig mRenderConfig = new RenderConfig();

    /**
     * Model-view-projection matrix applied to the quad; identity draws the texture unchanged.
     */
    protected final float[] mMvpMatrix = new float[16];

    private int mProgram2D = 0;
    private int mProgramExt = 0;

    public ITransformRender() {
        Matrix.setIdentityM(mMvpMatrix, 0);
    }

    /**
     * Sets the texture to draw: GL_TEXTURE_2D, or GL_TEXTURE_EXTERNAL_OES for a SurfaceTexture.
     */
    public void setTexture(int target, int textureId) {
        mTextureTarget = target;
        mTextureId = textureId;
    }

    public void setInputListener(InputListener listener) {
        mInputListener = listener;
    }

    public RenderConfig getRenderConfig() {
        return mRenderConfig;
    }

    /**
     * The caller's context is current and new: programs made in an earlier one are dropped.
     */
    public void onSurfaceCreated() {
        mProgram2D = 0;
        mProgramExt = 0;
    }

    public void onSurfaceChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * Draws the texture set by setTexture over the whole output.
     *
     * @param ptsUs the frame's time, for renderers whose transform changes over time.
     */
    public void onDrawFrame(long ptsUs) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (mTextureId != 0) {
            drawTexture(mTextureTarget, mTextureId, mMvpMatrix);
        }
    }

    /**
     * Draws one texture as the quad, through the given matrix, over what is already drawn.
     */
    public void drawTexture(int target, int textureId, float[] mvpMatrix) {
        int program = getProgram(target);
        if (program == 0) {
            return;
        }
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false,
                mvpMatrix, 0);
        int positionLoc = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordLoc = GLES20.glGetAttribLocation(program, "aTextureCoord");
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLoc);
        GLES20.glVertexAttribPointer(texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, mTexCoordBuffer);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(texCoordLoc);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Frees the programs of the current context.
     */
    public void release() {
        if (mProgram2D != 0) {
            GLES20.glDeleteProgram(mProgram2D);
            mProgram2D = 0;
        }
        if (mProgramExt != 0) {
            GLES20.glDeleteProgram(mProgramExt);
            mProgramExt = 0;
        }
    }

    private int getProgram(int target) {
        if (target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES) {
            if (mProgramExt == 0) {
                mProgramExt = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_EXT);
            }
            return mProgramExt;
        }
        if (mProgram2D == 0) {
            mProgram2D = GLUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
        }
        return mProgram2D;
    }

    private static FloatBuffer asFloatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
