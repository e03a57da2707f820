/*
 * Creates OpenGL ES 2 textures from image files or assets and builds shader programs from source,
 * returning 0 and logging the reason on any failure. loadTexture(Context, String) decodes a bitmap
 * and hands it to loadTexture(Bitmap), which applies setTextureParameters; createProgram compiles
 * both shaders through loadShader before linking. The only shared state is the application context
 * kept by initContext.
 */
package com.sydalix.meidacore.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.sydalix.common.util.LogU;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * OpenGL ES 2 helpers: shader programs and textures. Calls that touch GL need a current context.
 */
public class GLUtil {

    /**
     * The application context is stored rather than the one passed in, so this static field does
     * not keep an Activity alive.
     */
    private static Context sContext;

    /**
     * Keeps the application context, used to read assets when a caller passes no context.
     */
    public static void initContext(Context context) {
        sContext = context == null ? null : context.getApplicationContext();
    }

    /**
     * Loads an image into a new 2D texture. The path is a file path, or else an asset name.
     *
     * @return the texture id, or 0 when the image cannot be read.
     */
    public static int loadTexture(Context context, String path) {
        if (path == null) {
            return 0;
        }
        Bitmap bitmap = null;
        // A path that exists on disk is always read as a file, even when an asset has the same
        // name.
        if (new File(path).exists()) {
            bitmap = BitmapFactory.decodeFile(path);
        } else {
            // With neither a passed nor a stored context, no asset can be opened and the method
            // returns 0.
            Context ctx = context != null ? context : sContext;
            if (ctx != null) {
                try (InputStream in = ctx.getAssets().open(path)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    LogU.e("GLUtil: no image at " + path);
                }
            }
        }
        if (bitmap == null) {
            return 0;
        }
        int textureId = loadTexture(bitmap);
        // texImage2D copies the pixels into GL, so the bitmap this method decoded can be freed as
        // soon as the upload is done.
        bitmap.recycle();
        return textureId;
    }

    /**
     * Uploads a bitmap into a new 2D texture with linear filtering and clamped edges.
     */
    public static int loadTexture(Bitmap bitmap) {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Unbinding means later calls on GL_TEXTURE_2D cannot change this texture by accident.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return textures[0];
    }

    /**
     * Acts on whatever texture is bound to target. A linear minify filter keeps a texture without
     * mipmaps complete, and clamping to edge is what ES 2 requires for sizes that are not powers
     * of two.
     */
    public static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /**
     * Compiles and links a program from two shader sources.
     *
     * @return the program id, or 0 on a compile or link error.
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (fragmentShader == 0) {
            // The vertex shader is freed here because no program exists yet to own it.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the shaders; deleting them now frees them with it.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            LogU.e("GLUtil: could not link program: " + GLES20.glGetProgramInfoLog(program));
            // Deleting the program also frees the shaders that were flagged for deletion above.
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    public static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A status of 0 means the compile failed; the shader object is deleted so a failed call
        // leaves nothing behind.
        if (compiled[0] == 0) {
            LogU.e("GLUtil: could not compile shader " + shaderType + ": "
                    + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }
}
