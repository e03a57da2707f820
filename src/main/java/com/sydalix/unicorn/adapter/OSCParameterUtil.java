/*
 * Translates between numeric camera property ids and their string keys, and between capture-mode
 * codes and mode names, through two static maps filled on first use. Forward lookups are direct
 * map gets. Reverse lookups first check containsValue and then scan the entries for the first
 * match, so they cost two linear passes. Since some values appear under several keys, a reverse
 * lookup returns whichever key the HashMap yields first.
 */
package com.sydalix.unicorn.adapter;

import com.sydalix.camera.KDPropertyId;

import java.util.HashMap;
import java.util.Map;

public class OSCParameterUtil {

    private static Map<Integer,String> PROPERTY_MAP;


    /**
     * Returns null for an id that has no key.
     */
    public static String getKeyByPropertyId(int propertyId){
        if(PROPERTY_MAP==null){
            initPropertyMap();
        }
        if(PROPERTY_MAP.containsKey(propertyId))
        {
            return PROPERTY_MAP.get(propertyId);
        }
        return null;
    }

    /**
     * Returns KDPropertyId.CAMERA_INVALID_CMD when no id maps to the key, including for a null
     * key.
     */
    public static int getPropertyIdByKey(String key){
        if(PROPERTY_MAP==null){
            initPropertyMap();
        }

        if(PROPERTY_MAP.containsValue(key))
        {
            for (Map.Entry<Integer, String> entry : PROPERTY_MAP.entrySet())
            {
                if(entry.getValue() != null && entry.getValue().equals(key))
                {
                    return entry.getKey();
                }
            }
        }
        return KDPropertyId.CAMERA_INVALID_CMD;
    }


    private static void initPropertyMap(){
        PROPERTY_MAP = new HashMap<>();
        PROPERTY_MAP.put(0xd81f,"captureMode");
        PROPERTY_MAP.put(0xd81c,"exposureProgram");
        PROPERTY_MAP.put(0xd81d,"exposureCompensation");
        PROPERTY_MAP.put(0xd81a,"_shutterSpeed");
        PROPERTY_MAP.put(0xd81b,"iso");
        PROPERTY_MAP.put(0xd811,"whiteBalance");
        PROPERTY_MAP.put(0xd818,"_whiteBalanceTemperature");
        PROPERTY_MAP.put(0xd819,"_whiteBalanceTint");
        PROPERTY_MAP.put(0x5012,"exposureDelay");
        PROPERTY_MAP.put(0xd806,"captureInterval");
        // 0xD605 and 0xd821 share "fileFormat", as 0x1129 and 0x1132 share "_liveAudioSwitch", so
        // getPropertyIdByKey returns only one id of each pair.
        PROPERTY_MAP.put(0xD605,"fileFormat");//sdk camera fps
        PROPERTY_MAP.put(0xd821,"fileFormat");
        PROPERTY_MAP.put(0x1112,"_lightFrequency");
        PROPERTY_MAP.put(0xd81e,"_sportModeType");
        PROPERTY_MAP.put(0x1113,"_liveProParam");
        PROPERTY_MAP.put(0xd825,"_dng8Format");
        PROPERTY_MAP.put(0x1115,"_vlogOperationDetails");
        PROPERTY_MAP.put(0x1116,"_hdrIso");
        PROPERTY_MAP.put(0x1117,"_hdrShutterSpeed");
        PROPERTY_MAP.put(0x1118,"_imuSwitch");
        PROPERTY_MAP.put(0x5011,"dateTimeZone");
        PROPERTY_MAP.put(0x1133,"_liveProMode");
        PROPERTY_MAP.put(0x1119,"_sleepTime");
        PROPERTY_MAP.put(0x1121,"_powerOffTime");
        PROPERTY_MAP.put(0x1123,"_fanSwitch");
        PROPERTY_MAP.put(0x1125,"_liveAutoSwitch");
        PROPERTY_MAP.put(0x1126,"_livePictureInvertSwitch");
        PROPERTY_MAP.put(0x1127,"_liveLedSwitch");
        PROPERTY_MAP.put(0x1128,"_liveLcdSwitch");
        PROPERTY_MAP.put(0x1129,"_liveAudioSwitch");
        PROPERTY_MAP.put(0x1131,"_videoBitDepth");
        PROPERTY_MAP.put(0x1130,"_removeLiveProPlatform");
        PROPERTY_MAP.put(0x1132,"_liveAudioSwitch");
        PROPERTY_MAP.put(0x1134,"_livePro10Bits");
        PROPERTY_MAP.put(0x1135,"_wifiRemoveSsid");
        PROPERTY_MAP.put(0x1136,"_wifiStatus");
        PROPERTY_MAP.put(0x1137,"_wifiHistoryList");
        PROPERTY_MAP.put(0x1140,"_isLogoOn");
        PROPERTY_MAP.put(0x1138,"_imuSwitchAndPreviewBitrate");
        PROPERTY_MAP.put(0xD828,"offDelay");

    }

    private static Map<Integer,String> CAPTURE_MODE_MAP;

    /**
     * Returns null for a code with no mode name.
     */
    public static String getCaptureModeByCode(int code){
        if(CAPTURE_MODE_MAP==null){
            initCaptureModeMap();
        }
        if(CAPTURE_MODE_MAP.containsKey(code))
        {
            return CAPTURE_MODE_MAP.get(code);
        }
        return null;
    }

    /**
     * Codes 0x0000, 0x0007, 0x0009 and 0x000c all map to "video", so "video" resolves to one of
     * them. The fallback 0 is itself a video code, so a null or unknown value cannot be told apart
     * from "video".
     */
    public static int getCaptureModeByValue(String value){
        if(CAPTURE_MODE_MAP==null){
            initCaptureModeMap();
        }

        if(value != null && CAPTURE_MODE_MAP.containsValue(value))
        {
            for (Map.Entry<Integer, String> entry : CAPTURE_MODE_MAP.entrySet())
            {
                if(entry.getValue() != null && entry.getValue().equals(value))
                {
                    return entry.getKey();
                }
            }
        }
        return 0;
    }

    /**
     * Public and reentrant: calling it again clears and refills the existing map instead of
     * replacing it.
     */
    public static void initCaptureModeMap(){

        if(CAPTURE_MODE_MAP!=null){
            CAPTURE_MODE_MAP.clear();
        }else {
            CAPTURE_MODE_MAP= new HashMap<>();
        }
        CAPTURE_MODE_MAP.put(0x0000,"video");
        CAPTURE_MODE_MAP.put(0x0001,"image");
        CAPTURE_MODE_MAP.put(0x0002,"dng8");
        CAPTURE_MODE_MAP.put(0x0003,"interval");
        CAPTURE_MODE_MAP.put(0x0004,"interval_video");
        CAPTURE_MODE_MAP.put(0x0005,"interval_hyper");
        CAPTURE_MODE_MAP.put(0x0007,"video");
        CAPTURE_MODE_MAP.put(0x0008,"livepro");
        CAPTURE_MODE_MAP.put(0x0009,"video");
        CAPTURE_MODE_MAP.put(0x000a,"superhdr");
        CAPTURE_MODE_MAP.put(0x00b,"hdmi");//HDMI
        CAPTURE_MODE_MAP.put(0x00c,"video");
    }
}
