/*
 * Adds to the USB camera base class a helper that packs the preview bitrate and the IMU switch
 * into one integer option value.
 */
package com.sydalix.rhino.camera;

import android.content.Context;

import com.sydalix.unicorn.camera.UsbCamera;

/**
 * The Rhino camera: the unicorn USB camera with the Rhino's own option values.
 */
public class RhinoCamera extends UsbCamera {

    /**
     * Bit of the 0x1138 value that turns the camera's IMU data on.
     */
    public static final int IMU_ON = 0x100;

    public RhinoCamera(Context context) {
        super(context);
    }

    /**
     * The value of property 0x1138 (CAMERA_IMU_SWITCH_AND_PREVIEW_BITRATE): the preview bitrate
     * in Mbps in the low 8 bits, and IMU_ON unless the preview goes without gyro data. For
     * example (30, true) gives 30 and (60, false) gives 0x13C.
     */
    public static int generateBitrateGyroOption(int bitrate, boolean withoutGyro) {
        // Only the low 8 bits of bitrate survive, so 300 becomes 44; the IMU bit at 0x100 lies
        // above them and cannot be overwritten.
        return (withoutGyro ? 0 : IMU_ON) | (bitrate & 0xFF);
    }
}
