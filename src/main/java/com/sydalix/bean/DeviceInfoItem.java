/*
 * Mutable description of a connected device: identity strings, firmware version text and code,
 * capability flags, HTTP ports, the names and levels of its API, and lens parameters. All fields
 * are public, so callers may set them directly. The getters cover only some of them, and toString
 * prints a subset for logging.
 */
package com.sydalix.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceInfoItem {
    /**
     * Key strings whose names pair with the supportLiveEncoderChangeable, supportSetLiveBottomLogo
     * and supportSwitchModeChangePreview flags below; nothing in this class reads them.
     */
    public static final String LIVE_ENCODER_CHANGEABLE = "LiveEncoderChangeable";
    public static final String SET_LIVE_BOTTOM_LOGO = "SetLiveBottomLogo";
    public static final String SWITCH_MODE_CHANGE_PREVIEW = "SwitchModeChangePreview";
    public String manufacturer;
    public String model;
    public String serialNumber;
    /**
     * Null until set, so getFirmwareVersion can return null and toString then prints null.
     */
    public String firmwareVersion = null;
    /**
     * Holds 9999 until a real code is stored; toString does not print it.
     */
    public int firmwareVersionCode = 9999;
    public String supportUrl;
    public boolean gps;
    public boolean gyro;
    /**
     * Capability flags default to false, so a device is treated as lacking each feature until one
     * is set.
     */
    public boolean supportStaMode = false;
    public boolean download10BitTo8bit = false;
    public boolean supportSwitchModeChangePreview = false;
    public boolean  supportLiveEncoderChangeable = false;
    public boolean supportSetLiveBottomLogo = false;
    public int uptime;
    /**
     * Starts as an empty list, and getApi hands out this same list, so a caller's changes alter
     * this object.
     */
    public List<String> api = new ArrayList<String>();
    public int httpPort;
    public int httpUpdatesPort;
    public String hardwareVersion =  "";
    public boolean live180Pro;
    public boolean cameraHdrMerge;
    public boolean live10Bit;
    /**
     * Null until set; toString uses Arrays.toString, which prints null for a null array instead of
     * throwing.
     */
    public int[] apiLevel;
    public LensParams lensParams = new LensParams();

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public boolean isGps() {
        return gps;
    }

    public boolean isGyro() {
        return gyro;
    }

    public int getUptime() {
        return uptime;
    }

    public List<String> getApi() {
        return api;
    }

    public int[] getApiLevel() {
        return apiLevel;
    }

    public LensParams getLensParams() {
        return lensParams;
    }

    @Override
    public String toString() {
        return "DeviceInfoItem{" +
                "manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", serialNumber='" + serialNumber + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", supportUrl='" + supportUrl + '\'' +
                ", gps=" + gps +
                ", gyro=" + gyro +
                ", uptime=" + uptime +
                ", api=" + api +
                ", httpPort=" + httpPort +
                ", httpUpdatesPort=" + httpUpdatesPort +
                ", apiLevel=" + Arrays.toString(apiLevel) +
                ", lensParams=" + lensParams +
                '}';
    }
}
