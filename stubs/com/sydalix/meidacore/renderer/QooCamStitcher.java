/*
 * Stand-in for the native stitcher (meidacore.renderer): it keeps the lens and stabilization
 * settings and the sensor data it is fed, and turns a flat logo into the band of the 2:1
 * panorama that covers the nadir. It does no stitching or stabilization.
 */
package com.sydalix.meidacore.renderer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class QooCamStitcher {

    public interface StabilizationPreparedListener {
        void onStabilizationPrepared();
    }

    private static final int LENS_COUNT = 3;

    private StabilizationPreparedListener mPreparedListener;
    private final String[] mLensParams = new String[LENS_COUNT];
    private int mCalibrationMode;
    private int mCameraType;
    private boolean mMediaWarpping;
    private boolean mRealtimeStablization;
    private boolean mGravity;
    private boolean mStablizationEnable;
    private byte[] mLastShrData;
    private byte[] mLastImuData;

    public void setStabilizationPreparedListener(StabilizationPreparedListener listener) {
        mPreparedListener = listener;
    }

    public void setCameraType(int cameraType) {
        mCameraType = cameraType;
    }

    public void setMediaWarppingType(boolean warpping) {
        mMediaWarpping = warpping;
    }

    public void setLensParams(int lensIndex, int cameraIndex, String params, int calibrationMode) {
        if (lensIndex >= 0 && lensIndex < LENS_COUNT) {
            mLensParams[lensIndex] = params;
        }
        mCalibrationMode = calibrationMode;
    }

    /**
     * Turning stabilization on makes it prepared at once: the stand-in needs no calibration.
     */
    public void setStablizationEnable(boolean enable) {
        mStablizationEnable = enable;
        if (enable && mPreparedListener != null) {
            mPreparedListener.onStabilizationPrepared();
        }
    }

    public void enableRealtimeStablization(boolean enable) {
        mRealtimeStablization = enable;
    }

    public void turnOnGravity(boolean on) {
        mGravity = on;
    }

    public synchronized void addShrData(int type, byte[] data, int offset, int length) {
        mLastShrData = copy(data, offset, length);
    }

    public synchronized void addImuData(int type, byte[] data, int offset, int length) {
        mLastImuData = copy(data, offset, length);
    }

    /**
     * Maps the square centre of the input image onto the bottom band of an equirectangular
     * panorama, as a disc around the nadir reaching posType degrees up, and writes the band as PNG.
     * The band is twice the logo's side wide, so its height is side * posType / 90.
     *
     * @return false if the input cannot be read, posType is not in 1..90, or the output fails.
     */
    public boolean translateLogo(int posType, String input, String output, boolean transparent) {
        Bitmap logo = BitmapFactory.decodeFile(input);
        if (logo == null || posType <= 0 || posType > 90) {
            return false;
        }
        int side = Math.min(logo.getWidth(), logo.getHeight());
        int left = (logo.getWidth() - side) / 2;
        int top = (logo.getHeight() - side) / 2;
        int[] src = new int[side * side];
        logo.getPixels(src, 0, side, left, top, side, side);
        int width = side * 2;
        int height = Math.max(1, side * posType / 90);
        int[] dst = new int[width * height];
        float radius = side / 2f;
        for (int y = 0; y < height; y++) {
            // The top row is posType degrees from the nadir, the bottom row is the nadir.
            float r = (height - y - 0.5f) / height * radius;
            for (int x = 0; x < width; x++) {
                double longitude = (x + 0.5) / width * 2 * Math.PI;
                int u = (int) (radius + r * Math.cos(longitude));
                int v = (int) (radius + r * Math.sin(longitude));
                u = Math.min(Math.max(u, 0), side - 1);
                v = Math.min(Math.max(v, 0), side - 1);
                int color = src[v * side + u];
                dst[y * width + x] = transparent ? color : color | 0xff000000;
            }
        }
        Bitmap band = Bitmap.createBitmap(dst, width, height, Bitmap.Config.ARGB_8888);
        try (OutputStream out = new FileOutputStream(output)) {
            return band.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        return copy;
    }
}
