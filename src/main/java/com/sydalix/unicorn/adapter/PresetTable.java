/*
 * Static tables of camera settings. Each ...InSetting array holds the values exchanged with the
 * camera, and a matching ...InPreview array, where one exists, holds the label at the same index,
 * so a value is displayed by finding its index in one array and reading the other. It also keeps
 * the support names gathered at connect in a shared ordered set and builds fixed fileFormat JSON
 * objects. All fields are static and are built when the class loads.
 */
package com.sydalix.unicorn.adapter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The camera's fixed value tables: the values each setting takes as the camera names them
 * ("InSetting") next to the text shown for them ("InPreview", same length and order), the
 * option names asked for at connect, and the shared config map.
 */
public class PresetTable {

    /**
     * Per-camera config read through ICamera.getConfig; Camera fills it on construction and
     * connect.
     */
    public static final Map<String, Object> mConfig = new ConcurrentHashMap<>();

    /**
     * The capture modes (OSC _captureMode values) each camera family offers; the value of the
     * "shoot_mode" config.
     */
    public static final String[] UNICORN_SHOOT_MODE = {"image", "dng8", "superhdr", "video",
            "interval", "interval_video", "interval_hyper", "livepro"};
    public static final String[] PANDA_SHOOT_MODE = {"image", "video", "livepro", "hdmi"};

    /**
     * The "...Support" options asked for when connecting.
     */
    public static final String[] aSupportList = {"_shutterSpeedSupport", "isoSupport",
            "exposureProgramSupport", "whiteBalanceSupport", "exposureCompensationSupport",
            "captureModeSupport", "fileFormatSupport", "_dng8FormatSupport", "_sleepTimeSupport",
            "_powerOffTimeSupport", "_fanSwitchSupport", "_videoBitDepthSupport",
            "_sportModeTypeSupport", "_lightFrequencySupport"};

    /**
     * LinkedHashSet keeps the order in which the camera reported names and drops duplicates; the
     * synchronized wrapper guards single calls made from different threads.
     */
    private static final Set<String> sFunctionSupportList = Collections.synchronizedSet(new LinkedHashSet<String>());

    // exposureProgram (OSC): 2 auto, 1 manual, 4 shutter priority, 9 ISO priority
    public static final String[] aExposureModeInPreview = {"AUTO", "M", "S", "ISO"};
    /**
     * Index-matched with the preview labels, so "AUTO" is sent as "2" and "ISO" as "9".
     */
    public static final String[] aExposureModeInSetting = {"2", "1", "4", "9"};

    public static final String[] aWhiteBalanceModeInSetting = {"auto", "incandescent", "fluorescent",
            "daylight", "cloudy-daylight"};

    public static final String[] aIsoInSetting = {"100", "200", "400", "800", "1600", "3200", "6400"};

    /**
     * Ordered from the fastest exposure to the slowest, from 1/8000 s up to 1 s.
     */
    public static final String[] aShutterInSetting = {"1/8000", "1/4000", "1/2000", "1/1000", "1/500",
            "1/250", "1/125", "1/60", "1/30", "1/15", "1/8", "1/4", "1/2", "1"};

    public static final String[] aEvInSetting = {"-2.0", "-1.7", "-1.3", "-1.0", "-0.7", "-0.3", "0.0",
            "0.3", "0.7", "1.0", "1.3", "1.7", "2.0"};

    // fileFormat of a photo: the setting names and the option values they stand for
    public static final String PHOTO_FORMAT_JPG_INSETTING = "jpg";
    public static final String[] aPhotoFormatInPreview = {"JPG", "JPG+DNG"};
    public static final String[] aPhotoFormatInSetting = {PHOTO_FORMAT_JPG_INSETTING, "jpg+dng"};
    /**
     * For "jpg" the camera gets {"type":"jpeg","width":7680,"height":3840}, with no framerate key
     * because fileFormat drops a rate of 0.
     */
    public static final JSONObject JPG_JSON = fileFormat("jpeg", 7680, 3840, 0);
    public static final JSONObject JPG_DNG_JSON = fileFormat("raw+jpeg", 7680, 3840, 0);

    public static final String[] aDng8ModeInPreview = {"Normal", "Express"};
    public static final String[] aDng8ModeInSetting = {"normal", "express"};

    // fileFormat of a video: resolution and frame rate
    public static final String Fps30InSetting = "7680x3840@30";
    public static final String[] aFpsAndResolutionInPreview = {"8K 30fps", "4K 120fps"};
    /**
     * Each string is width x height @ rate of the JSON object beside it, so "7680x3840@30" matches
     * FPS_30_8K.
     */
    public static final String[] aFpsAndResolutionInSetting = {Fps30InSetting, "3840x1920@120"};
    public static final JSONObject FPS_30_8K = fileFormat("mp4", 7680, 3840, 30);
    public static final JSONObject FPS_120_4K = fileFormat("mp4", 3840, 1920, 120);

    public static final String[] aSportsModeInPreview = {"Off", "On"};
    public static final String[] aSportsModeInSetting = {"0", "1"};

    // seconds; 0 = never
    public static final String[] aPowerOffTimeInSetting = {"0", "60", "180", "300", "600"};
    public static final String[] aSleepTimeInSetting = {"0", "30", "60", "180", "300"};

    public static final String[] aLiveFanInSetting = {"off", "on", "auto"};

    public static final String[] aVideoDepthInSetting = {"8", "10"};

    public static final String[] aSwitchState = {"0", "1"};

    // seconds
    public static final int[] aIntervalPhotoInSetting = {3, 5, 10, 15, 30, 60};
    public static final int[] aIntervalVideoInSetting = {1, 2, 5, 10, 30};
    public static final int[] aTimerInSetting = {0, 3, 5, 10};

    private PresetTable() {
    }

    /**
     * The names of the "...Support" options the camera answered at connect.
     */
    public static Set<String> getFunctionSupportList() {
        // Returns the live set, not a copy; under the synchronizedSet contract, iterating it needs
        // a lock on the set itself, since initSupportList may be refilling it at the same time.
        return sFunctionSupportList;
    }

    /**
     * Takes what the connect-time getOptions reported: SupportBean items (or plain names).
     */
    public static void initSupportList(List<?> supportList) {
        // Clearing first means the set holds only the latest answer; a null list throws
        // NullPointerException after the clear and leaves the set empty.
        sFunctionSupportList.clear();
        for (Object item : supportList) {
            if (item instanceof SupportBean) {
                sFunctionSupportList.add(((SupportBean) item).supportName);
            } else if (item != null) {
                // Items that are neither SupportBean nor null are kept as their toString text;
                // null items are skipped.
                sFunctionSupportList.add(item.toString());
            }
        }
    }

    /**
     * Each element as text; null for a null array.
     */
    public static String[] JSONArrayToStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        // The result has one string per index, each read with optString, so numbers come back as
        // their text.
        String[] result = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            result[i] = array.optString(i);
        }
        return result;
    }

    private static JSONObject fileFormat(String type, int width, int height, int framerate) {
        JSONObject format = new JSONObject();
        try {
            format.put("type", type);
            format.put("width", width);
            format.put("height", height);
            // A rate of 0 or below leaves the key out, which is how the photo formats carry no
            // framerate.
            if (framerate > 0) {
                format.put("framerate", framerate);
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked; because the constants are
            // built in static fields, any such failure would surface as an error loading
            // PresetTable.
            throw new IllegalStateException(e);
        }
        return format;
    }
}
