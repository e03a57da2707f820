/*
 * Holds the string constants the OSC layer shares: option names used in camera settings and
 * capability messages, the matching Support names, and literal values that some options take, such
 * as capture mode names, width x height @ frame rate strings, encoder names and light frequencies.
 * Every member is a public static final String except one String array, and the class has no
 * methods. State compares the camera's reported _liveProMode with LIVE_PRO_180 from here.
 */
package com.sydalix.unicorn.osc.setting;

/**
 * 配置参数key
 */

public class OptionKey {

    /** 设置Key */
    public static final String SPORT_MODE_TYPE = "_sportModeType"; // 设置运动模式
    /**
     * Most settings follow this pattern: the option key with Support appended and any leading
     * underscore kept, so _sportModeType becomes _sportModeTypeSupport.
     */
    public static final String SPORT_MODE_TYPE_SUPPORT = "_sportModeTypeSupport";
    public static final String LIVE_PARAMETERS = "_liveProParam";
    public static final String LIVE_LED_SWITCH = "_liveLedSwitch";
    public static final String LIVE_LOGO = "_isLogoOn";
    public static final String LIVE_AUDIO_SWITCH = "_liveAudioSwitch";
    public static final String LIVE_PICTURE_INVERT_SWITCH = "_livePictureInvertSwitch";
    /**
     * Holds the same string as LIVE_AUDIO_SWITCH, so both constants name one key and cannot be
     * told apart once sent or looked up.
     */
    public static final String MICROPHONE_SWITCH = "_liveAudioSwitch";
    public static final String REMAINING_VIDEO_SECONDS = "remainingVideoSeconds";
    /**
     * This is SHUTTER_SPEED ("_shutterSpeed") with Support appended; SHUTTER_SPEED_SUPPORT further
     * down is a different string without the leading underscore.
     */
    public static final String _SHUTTER_SPEED_SUPPORT = "_shutterSpeedSupport";
    public static final String VLOG_OPERATION_DETAILS = "_vlogOperationDetails";
    public static final String INDUSTRY_CAMERA = "QoocamR";
    /**
     * ApMode and StaMode are spelled differently from CAMERA_AP_MODE and CAMERA_STA_MODE ("ap",
     * "sta"), so equals between the two pairs never matches.
     */
    public static final String WIFI_AP_MODE = "ApMode";
    public static final String WIFI_STA_MODE = "StaMode";
    public static final String VIDEO_BIT_DEPTH = "_videoBitDepth";
    public static final String VIDEO_BIT_DEPTH_SUPPORT = "_videoBitDepthSupport";
    public static final String SWTYPE_10BIT_TO_8BIT = "10bitTo8Bit";
    public static final String SWTYPE_8K_TO_4K = "8kTo4k";
    /**
     * State.handleResponse reads the literal "_liveProMode" directly rather than through this
     * constant, so changing the value here does not change that read.
     */
    public static final String LIVE_PRO_MODE = "_liveProMode";
    public static final String LIVE_LCD_SWITCH = "_liveLcdSwitch";
    public static final String PHOTO_STITCHING = "photoStitching";
    public static final String PHOTO_STITCHING_SUPPORT = "photoStitchingSupport";
    public static final String GPS_SUPPORT = "gpsSupport";
    public static final String BRIGHT_SCREEN = "_brightScreen";
    public static final String WIFI_PASSWORD = "wifiPassword";
    public static final String LIVE_PRO_10BITS = "_livePro10Bits";
    public static final String VIDEO_GPS = "videoGPS";
    public static final String VIDEO_GPSSUPPORT = "videoGPSSupport";
    public static final String VIDEO_STITCHING = "videoStitching";
    /**
     * Lowercase encoder names; String.equals is case sensitive, so "H265" would not match.
     */
    public static final String ENCODER_H265 = "h265";
    public static final String ENCODER_H264 = "h264";
    public static final String VIDEO_STITCHING_SUPPORT = "videoStitchingSupport";
    public static final String DELAY_PROCESSING = "delayProcessing";
    public static final String DELAY_PROCESSING_SUPPORT = "delayProcessingSupport";
    public static final String WIFI_REMOVE_SSID = "_wifiRemoveSsid";
    public static final String WIFI_HISTORY_LIST = "_wifiHistoryList";

    public static final String REMOVE_LIVEPRO_PLATFORM = "_removeLiveProPlatform";
    public static final String IMU_SWITCH = "_imuSwitch";
    public static final String FAN_SWITCH = "_fanSwitch";
    public static final String FAN_SWITCH_SUPPORT = "_fanSwitchSupport";


    public static final String SLEEP_TIME = "_sleepTime"; //待机时间
    public static final String SLEEP_TIME_SUPPORT = "_sleepTimeSupport";
    public static final String POWER_OFF_TIME = "_powerOffTime"; //关机时间
    public static final String POWER_OFF_TIME_SUPPORT = "_powerOffTimeSupport";
    public static final String CAPTURE_DELAY = "_captureDelay"; //capture延时

    public static final String EXPOSURE_DELAY= "exposureDelay";
    public static final String EXPOSURE_DELAY_SUPPORT = "exposureDelaySupport";

    public static final String DNG8_FORMAT= "_dng8Format";
    /**
     * Bare values with no leading underscore or Support suffix, unlike the key names around them.
     */
    public static final String DNG8_NORMAL = "normal";
    public static final String DNG8_EXPRESS = "express";
    public static final String DNG8_FORMAT_SUPPORT = "_dng8FormatSupport";

    public static final String LIGHT_FREQUENCY= "_lightFrequency";
    /**
     * The frequencies are kept as the strings "50" and "60", so compare them with equals rather
     * than as ints.
     */
    public static final String FREQUENCY_50HZ = "50";
    public static final String FREQUENCY_60HZ = "60";
    public static final String LIGHT_FREQUENCY_SUPPORT = "_lightFrequencySupport";

    public static final String HDR_ISO= "_hdrIso";
    public static final String HDR_SHUTTER_SPEED= "_hdrShutterSpeed";

    /** 能力key */
    public static final String WHITE_BALANCE = "whiteBalance";
    /**
     * From here most names have no leading underscore; the few that have one, such as
     * SHUTTER_SPEED, must be sent with it, since "_shutterSpeed" and "shutterSpeed" are different
     * keys.
     */
    public static final String EXPOSURE_COMPENSATION = "exposureCompensation";
    public static final String CAPTURE_STATUS = "captureStatus";
    public static final String REMAINING_PICTURES = "remainingPictures";
    public static final String REMAINING_SPACE = "remainingSpace";
    public static final String TOTAL_SPACE = "totalSpace";
    public static final String EXPOSURE_PROGRAM = "exposureProgram";
    public static final String ISO = "iso";
    public static final String SHUTTER_SPEED = "_shutterSpeed";
    public static final String APERTURE = "aperture";
    public static final String FILE_FORMAT = "fileFormat";
    public static final String IMAGE_STABILIZATION = "imageStabilization";
    public static final String POLLING_DELAY = "pollingDelay";
    public static final String CLIENT_VERSION = "clientVersion";
    public static final String CAPTURE_NUMBER = "captureNumber";
    public static final String CAPTURE_INTERVAL = "captureInterval";
    public static final String CAPTURE_MODE = "captureMode";
    public static final String OFF_DELAY = "offDelay";
    public static final String SLEEP_DELAY = "sleepDelay";
    public static final String DATE_TIME_ZONE = "dateTimeZone";
    public static final String PREVIEW_FORMAT = "previewFormat";
    /**
     * Thumbnail sizes join width and height with '*', while the RESOLUTION values use 'x' and '@',
     * so one parser cannot split both on the same character.
     */
    public static final String THUMBNAIL_SIZE_160_120 = "160*120";
    public static final String THUMBNAIL_SIZE_960_1920 = "960*1920";


    public static final String WHITE_BALANCE_TEMPERATURE= "_whiteBalanceTemperature";
    /**
     * The value is _whiteBalanceTint even though the constant name says TONE; the string is what
     * identifies the key.
     */
    public static final String WHITE_BALANCE_TONE= "_whiteBalanceTint";

    /**
     * 白平衡支持类型
     */
    public static final String[] aListWhiteBalanceSupport = new String[]{
            "auto", "incandescent", "fluorescent", "daylight",
            "cloudy-daylight"};

    /**
     * aListWhiteBalanceSupport above lists five values, from auto to cloudy-daylight; this key is
     * the plain name whiteBalance with Support appended.
     */
    public static final String WHITE_BALANCE_SUPPORT = "whiteBalanceSupport";
    public static final String EXPOSURE_COMPENSATION_SUPPORT = "exposureCompensationSupport";
    public static final String EXPOSURE_PROGRAM_SUPPORT = "exposureProgramSupport";
    public static final String ISO_SUPPORT = "isoSupport";
    public static final String SHUTTER_SPEED_SUPPORT = "shutterSpeedSupport";
    public static final String APERTURE_SUPPORT = "apertureSupport";
    public static final String FILE_FORMAT_SUPPORT = "fileFormatSupport";
    public static final String IMAGE_STABILIZATION_SUPPORT = "imageStabilizationSupport";
    public static final String CAPTURE_NUMBER_SUPPORT = "captureNumberSupport";
    public static final String CAPTURE_INTERVAL_SUPPORT = "captureIntervalSupport";
    public static final String CAPTURE_MODE_SUPPORT = "captureModeSupport";
    public static final String OFF_DELAY_SUPPORT = "offDelaySupport";
    public static final String SLEEP_DELAY_SUPPORT = "sleepDelaySupport";
    public static final String PREVIEW_FORMAT_SUPPORT = "previewFormatSupport";
    public static final String EXPOSURE_BRACKET = "exposureBracket";
    public static final String EXPOSURE_BRACKET_SUPPORT = "exposureBracketSupport";

    public static final String WIFI_STATUS = "_wifiStatus";


    /** 控制Key */
    public static final String CAPTURE_STATUS_SUPPORT = "captureStatusSupport";

    /**
     * 拍摄模式
     */
    public static final String CAPTURE_VIDEO_MODE = "video";
    /**
     * Capture mode values are lowercase words; live and livepro share a prefix, so
     * startsWith("live") matches both and only equals tells them apart.
     */
    public static final String CAPTURE_LIVE_MODE = "live";//指直播
    public static final String CAPTURE_LIVE_PRO_MODE = "livepro";
    public static final String LIVE_AUTO_SWITCH = "_liveAutoSwitch";

    public static final String CAPTURE_PHOTO_MODE = "image";
    /**
     * interval, interval_video and interval_hyper all start with interval, so match them with
     * equals rather than a prefix test.
     */
    public static final String CAPTURE_TIMELAPSE_PHOTO_MODE = "interval";
    public static final String CAPTURE_TIMELAPSE_VIDEO_MODE = "interval_video";
    public static final String CAPTURE_HYPER_LAPSE = "interval_hyper";
    public static final String CAPTURE_HDMI_MODE = "hdmi";
    public static final String CAPTURE_SUPER_HDR_MODE = "superhdr";
    public static final String CAPTURE_DNG_8_MODE = "dng8";

    public static final String GPS = "gps";
    public static final String GPS_INFO = "gpsInfo";
    public static final String GYRO = "gyro";
    public static final String GYRO_SUPPORT = "gyroSupport";
    public static final String HDR = "hdr";
    public static final String HDR_SUPPORT = "hdrSupport";

    /**
     * 分辨率("分辨率@帧率")
     */
    public static final String RESOLUTION_2K_30 = "1920x1920@30";
    /**
     * Split at 'x' and '@', 2880x2880@30 gives width 2880, height 2880 and 30 frames per second.
     * The 180 values and RESOLUTION_2K_30 are square, while the 4K and 8K ones have a width twice
     * the height, such as 7680x3840.
     */
    public static final String RESOLUTION_180_2880P_30 = "2880x2880@30";
    public static final String RESOLUTION_180_2880P_25 = "2880x2880@25";
    public static final String RESOLUTION_180_2880P_24 = "2880x2880@24";
    public static final String RESOLUTION_180_2160P_30 = "2160x2160@30";
    public static final String RESOLUTION_180_2160P_25 = "2160x2160@25";
    public static final String RESOLUTION_180_2160P_24 = "2160x2160@24";
    public static final String RESOLUTION_180_4K_30 = "3840x3840@30";
    public static final String RESOLUTION_180_4K_25 = "3840x3840@25";
    public static final String RESOLUTION_180_4K_24 = "3840x3840@24";
    public static final String RESOLUTION_4K_30 = "3840x1920@30";
    public static final String RESOLUTION_4K_25 = "3840x1920@25";
    public static final String RESOLUTION_4K_24 = "3840x1920@24";
    public static final String RESOLUTION_8K_30 = "7680x3840@30";
    public static final String RESOLUTION_8K_25 = "7680x3840@25";
    public static final String RESOLUTION_8K_24 = "7680x3840@24";
    /**
     * State compares the reported _liveProMode with LIVE_PRO_180 using equals, so only an exact
     * 180live sets mLive180Pro; 360live, any other value or a missing key clears it.
     */
    public static final String LIVE_PRO_360 = "360live";
    public static final String LIVE_PRO_180 = "180live";

    public static final String CAMERA_AP_MODE = "ap";
    public static final String CAMERA_STA_MODE = "sta";

}
