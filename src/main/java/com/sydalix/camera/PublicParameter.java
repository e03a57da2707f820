/*
 * String keys and values for functions and settings: function names, sport mode states, frame rate
 * and resolution pairs, white balance presets, DNG8 and file formats, and storage types. Matching
 * with String.equals is case-sensitive, so AUTO (Auto) and WB_AUTO (auto) never compare equal.
 */
package com.sydalix.camera;

public class PublicParameter {

    public static final String FUNCTION_CUTRESOLUTION_CUTEXPOSURE = "function_cutresolution_cutexposure";
    public static final String FUNCTION_HDR_MODE = "function_hdr_mode";
    public static final String FUNCTION_LIGHT_FREQUENCY = "function_light_frequency";
    public static final String FUNCTION_VLOG_MODE = "function_vlog_mode";
    public static final String FUNCTION_LIVE = "function_live";
    /**
     * Holds the same string as SPORT_MODE below, so the two names are interchangeable in any
     * comparison.
     */
    public static final String FUNCTION_SPORT_MODE = "sport_mode";
    public static final String FUNCTION_FAST_DNG8 = "fast_dng8";
    public static final String FUNCTION_DNG8_DELAY = "fast_dng8_delay";
    public static final String FUNCTION_WE_AND_TONE = "we_and_tone";
    public static final String FUNCTION_TIMELAPSE_VIDEO = "timelapse_video";
    public static final String FUNCTION_REPORT_STATUS = "report_status";
    public static final String FUNCTION_SUPPORT_NO_TIMELAPSE_2S = "support_support_timelapse_2s";
    public static final String FUNCTION_SUPPORT_GPS = "support_gps";

    public static final String SPORT_MODE_OFF = "sport_mode_off";
    public static final String SPORT_MODE_ONE = "sport_mode_one";
    public static final String SPORT_MODE_TWO = "sport_mode_two";

    /**
     * Each value reads rate, then fps_, then resolution, for example 120fps_4k for 120 frames per
     * second at 4K.
     */
    public static final String FPS_100_2K = "100fps_2k";
    public static final String FPS_120_2K = "120fps_2k";
    public static final String FPS_30_4K = "30fps_4k";
    public static final String FPS_60_4K = "60fps_4k";
    public static final String FPS_120_4K = "120fps_4k";

    /**
     * White balance values are all lowercase, with a hyphen in cloudy-daylight.
     */
    public static final String WB_AUTO = "auto";
    public static final String WB_INCANDESCENT = "incandescent";
    public static final String WB_DAYLIGHT = "daylight";
    public static final String WB_FLUORESCENT = "fluorescent";
    public static final String WB_CLOUDY_DAYLIGHT = "cloudy-daylight";
    public static final String WB_OCEAN = "ocean";
    public static final String AUTO = "Auto";

    public static final String FPS_30_8K = "30fps_8k";
    public static final String SPORT_MODE = "sport_mode";
    public static final String DNG8_EXPRESS = "DNG8_EXPRESS";
    public static final String DNG8_NORMAL = "DNG8_NORMAL";
    public static final String SDCARD_TYPE = "sdcard";
    public static final String JPG_DNG = "JPG+DNG";
    public static final String MOV = "MOV";
    public static final String JPG = "JPG";

    /**
     * Storage type strings are short: sdcard for SDCARD_TYPE above and mmc here.
     */
    public static final String EMMC_TRPE = "mmc";
    public static final String MANUAL = "Manual";
    public static final String CHANGE_MODE_REFLOW = "change_mode_reflow";

}
