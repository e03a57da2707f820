/*
 * Integer event codes numbered 0 to 33 with no gaps or repeats, so each value names exactly one
 * event. They are plain ints rather than an enum, so any int is accepted where an event is
 * expected and receivers compare against these names.
 */
package com.sydalix.camera;

public class KDEvent {
    public static final int EVENT_BATTERY_ELETRIC_CHANGED = 0;
    public static final int EVENT_CAPTURE_COMPLETED = 1;
    public static final int EVENT_HDR_COMPLETED = 2;
    public static final int EVENT_CAPTURE_START = 3;
    public static final int EVENT_SD_CARD_FULL = 4;
    public static final int EVENT_VIDEO_OFF = 5;
    public static final int EVENT_VIDEO_ON = 6;
    public static final int EVENT_FILE_ADDED = 7;
    public static final int EVENT_CONNECTION_FAILURE = 8;
    public static final int EVENT_TIME_LAPSE_STOP = 9;
    public static final int EVENT_SERVER_STREAM_ERROR = 10;
    public static final int EVENT_FILE_DOWNLOAD = 11;
    public static final int EVENT_VIDEO_RECORDING_TIME = 12;
    /**
     * Firmware update outcomes are spread over 13, 14 and 18 to 20 rather than kept in one block.
     */
    public static final int EVENT_FW_UPDATE_COMPLETED = 13;
    public static final int EVENT_FW_UPDATE_POWEROFF = 14;
    public static final int EVENT_SEARCHED_NEW_CAMERA = 15;
    public static final int EVENT_SDCARD_REMOVED = 16;
    public static final int EVENT_SDCARD_INSERT = 17;
    public static final int EVENT_FW_UPDATE_CHECK = 18;
    public static final int EVENT_FW_UPDATE_CHKSUMERR = 19;
    public static final int EVENT_FW_UPDATE_NG = 20;
    public static final int EVENT_CONNECTED = 21;
    public static final int EVENT_DISCONNECT = 22;
    /**
     * USB_INSERT and USB_REMOVE lack the EVENT_ prefix used by every other code.
     */
    public static final int USB_INSERT = 23;
    public static final int USB_REMOVE = 24;
    public static final int EVENT_BATTERY_CHARGING = 25;
    /**
     * Share names with StateItem's sdcardRemainCapacity and sdcardTotalCapacity fields.
     */
    public static final int EVENT_SDCARD_REMAIN_CAPACITY = 26;
    public static final int EVENT_SDCARD_TOTAL_CAPACITY = 27;
    public static final int EVENT_NETWORK_CABLE_INSERT = 28;
    public static final int EVENT_NETWORK_CABLE_REMOVE = 29;
    public static final int EVENT_RECORD_TIME = 30;
    public static final int EVENT_SHOOTING_CHANGED = 31;
    public static final int EVENT_HDMI_INSERT = 32;
    public static final int EVENT_HDMI_REMOVE = 33;
}
