/*
 * Integer codes for camera properties, commands and mode values, kept as plain ints. Several
 * groups reuse the same small numbers: 0 is CAMERA_VIDEO_MODE, UP_DOWN_CALIBRATION_MODE and
 * STATE_IDLE, and 2 is CAMERA_DNG_8_MODE and STATE_CAPTURE_ON, so a value only has meaning
 * together with the property or field it belongs to.
 */
package com.sydalix.camera;

public class KDPropertyId {
    // cmd for light frequency
    public static final int SET_LIGHT_FREQUENCY = 0x1112;
    /**
     * The 0x11xx ids in this class climb from 0x1111 to 0x1140 as if counted in decimal, so 0x111A
     * to 0x111F are unused; in hex 0x1119 + 1 is 0x111A, not 0x1120.
     */
    public static final int SET_LIVE_PARAMETERS = 0x1113;
    public static final int SET_CAMERA_PREVIEW_BITRATE = 0x1114;
    public static final int SET_VLOG_OPERATION_DETAILS = 0x1115;
    public static final int CAMERA_MULTIPARAMETER_SET = 0xAAAA;
    public static final int CAMERA_SWITCH_UNIT = 0xAAA0;

    /**
     * photo type
     **/
    public static final int CAMERA_PHOTO_MODE = 0x01;
    /**
     * Mode values fill 0x00 to 0x0C across the photo and video groups, with 0x06 unused: 0 video,
     * 1 photo, 2 DNG8, 3 timelapse photo, 4 timelapse video, 5 hyper lapse, 7 live, 8 live pro, 9
     * vlog, 0x0A HDR, 0x0B HDMI, 0x0C panoramic call.
     */
    public static final int CAMERA_TIMELAPSE_PHOTO_MODE = 0x03;
    // Hyper Lapse\Time Lapse
    public static final int CAMERA_HYPER_LAPSE = 0x05;
    public static final int CAMERA_VLOG_MODE = 0x09;
    public static final int CAMERA_HDR_MODE = 0x0A;
    public static final int CAMERA_HDMI_MODE = 0x0B;
    public static final int CAMERA_DNG_8_MODE = 0x0002;

    public static final int CAMERA_PANORAMIC_CALL_MODE = 0x0C;

    // video type
    public static final int CAMERA_VIDEO_MODE = 0x0;
    public static final int CAMERA_TIMELAPSE_VIDEO_MODE = 0x0004;
    public static final int CAMERA_LIVE_MODE = 0x07;
    public static final int CAMERA_LIVE_PRO_MODE = 0x08;
    // warping
    public static final int CAMERA_WARPING_MODE = 0xD801;
    public static final int APP_PARAMETER_TIMELAPSE_VIDEO = 0xC001;
    public static final int CAMERA_LIVE_BOTTOM_LOGO_SWITCH = 0x1140;
    public static final int CAMERA_LIVE_LED_SWITCH = 0x1127;
    public static final int CAMERA_LIVE_LCD_SWITCH = 0x1128;
    public static final int CAMERA_LIVE_PRO_360_180 = 0x1133;
    public static final int CAMERA_MICROPHONE_SWITCH = 0x1132;
    public static final int CAMERA_LIVE_PRO_10Bit_SWITCH = 0x1134;
    public static final int CAMERA_VIDEO_BIT_DEPTH = 0x1131;
    public static final int CAMERA_HDR_ISO = 0x1116;
    public static final int CAMERA_HDR_SHUTTER_SPEED = 0x1117;
    public static final int CAMERA_SLEEP_TIME = 0x1119;
    public static final int CAMERA_IMU_SWITCH = 0x1118;
    public static final int SET_SPORT_MODE_CMD = 0x1111;
    // cali mode
    public static final int UP_DOWN_CALIBRATION_MODE = 0;
    public static final int LEFT_RIGHT_CALIBRATION_MODE = 1;
    // const 0 is idle, 1 capture off, 2 capture on
    public static final int STATE_IDLE = 0;
    public static final int STATE_CAPTURE_OFF = 1;
    public static final int STATE_CAPTURE_ON = 2;
    //remove device
    public static final int CAMERA_REMOVE_LIVEPRO_PLATFORM = 0x1130;
    public static final int CAMERA_SLEEPTIME_SUPPORT = 0x1120;// 0:shutdown,1:sleep 2:off

    public static final int CAMERA_POWER_OFF_TIME = 0x1121;
    public static final int CAMERA_FAN_SWITCH = 0x1123;
    public static final int CAMERA_LIVE_AUTO_SWITCH = 0x1125;
    public static final int CAMERA_LIVE_PICTURE_INVERT_SWITCH = 0x1126;
    public static final int CAMERA_LIVE_AUDIO_SWITCH = 0x1129;

    /*****************application parameter******************/
    public static final int CAMERA_INVALID_CMD = -100;
    public static final int CAMERA_APP_SETTING_STATUS = 0xD826;
    public static final int CAMERA_DATE = 0x5011;
    public static final int CAMERA_PIMA_DPC_APP_DELAY_TIMER_DNG8 = 0xD824;
    /*****************master camera state******************/
    public static final int CAMERA_MODE = 0xD816;

    public static final int CAMERA_RECORD_TIME = 0xD813;

    public static final int CAMERA_SD_REMAIN = 0xD80F;

    public static final int CAMERA_PIMA_DPC_CAPTURE_DELAY = 0x5012;

    public static final int VIDEO_SIZE = 0xD605;

    public static final int CAMERA_PARAMETER_WB_MODE = 0xD811;
    public static final int CAMERA_PARAMETER_WB = 0xD818;
    public static final int CAMERA_PARAMETER_TONE = 0xD819;
    public static final int CAMERA_PARAMETER_EXP_TIME = 0xD81A;
    public static final int CAMERA_PARAMETER_ISO = 0xD81B;
    public static final int CAMERA_PARAMETER_EXP_MODE = 0xD81C;
    public static final int CAMERA_PARAMETER_EV = 0xD81D;
    public static final int CAMERA_PARAMETER_SPORT_MODE = 0xD81E;
    public static final int CAMERA_PARAMETER_PHOTO_TYPE = 0xD821;
    public static final int CAMERA_PARAMETER_DNG_PHOTO_MODE = 0xD825;

    public static final int CAMERA_PHOTO_TIMELAPSE_INTERVAL = 0xD806;
    /**
     * CAMERA_MODE_PARAMETER and CAMERA_CAPTURE_MODE_PARAMETER both equal 0xD81F, so either name
     * reaches the same property and both cannot be case labels in one switch.
     */
    public static final int CAMERA_MODE_PARAMETER = 0xD81F;
    public static final int CAMERA_CAPTURE_MODE_PARAMETER = 0xD81F;
    public static final int CAMERA_HLAPSE_INTERVAL = 0xD822;
    /**number of photos of timelapse*/
    public static final int CAMERA_PHOTO_TIMELAPSE_COUNT = 0xD815;
    public static final int CAMERA_WIFI_STATUS = 0x1136;
    public static final int CAMERA_WIFI_REMOVE_SSID = 0x1135;
    public static final int CAMERA_WIFI_HISTORY_LIST = 0x1137;
    public static final int CAMERA_IMU_SWITCH_AND_PREVIEW_BITRATE = 0x1138;
    public static final int SET_PHONE_IMU_SWITCH = 0x1139;
    public static final int CAMERA_USB_PIMA_DPC_APP_GPS_INFO = 0xD827;
    public static final int CAMERA_SHUTDOWN_DELAY = 0xD828;
    /**
     * Three consecutive ids, 0xd802 to 0xd804, one per lens number; 0xD801 just before them is
     * CAMERA_WARPING_MODE.
     */
    public static final int CAMERA_LENS1_PARAMS = 0xd802;
    public static final int CAMERA_LENS2_PARAMS = 0xd803;
    public static final int CAMERA_LENS3_PARAMS = 0xd804;

}
