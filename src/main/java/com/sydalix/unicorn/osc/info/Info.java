/*
 * Requests the camera's /osc/info endpoint with GET and parses the reply into a DeviceInfoItem.
 * getRequestCommand builds a Command with this object as its response processor, plus a
 * SimpleMsgResponseReceiver and a session. handleResponse decodes the reply from a String or a
 * UTF-8 ByteBuffer, fills a fresh DeviceInfoItem and passes it to the command callback. The parsed
 * item stays in mInfoItem, which getInfo returns; before any reply, getInfo creates an empty one.
 * Helpers read the supported-function list and reduce the firmware version string to an integer
 * code.
 */
package com.sydalix.unicorn.osc.info;

import android.util.Log;

import com.sydalix.bean.DeviceInfoItem;
import com.sydalix.bean.LensParams;
import com.sydalix.common.util.LogU;
import com.sydalix.common.util.StringUtil;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Camera deviceInfo about firmwareVersion.serialNumber.supportUrl
 */
public class Info implements IResponseProcessor, SessionID {
    private String TAG = "Info";
    private final String API = "/osc/info";
    private final short SESSION_INFO_GET = 0x0101;

    DeviceInfoItem mInfoItem = null;

    public Info() {
    }

    /**
     * Created lazily so callers never get null; each handled response replaces it with a new item.
     */
    public DeviceInfoItem getInfo() {
        if ( null == mInfoItem) {
            mInfoItem = new DeviceInfoItem();
        }

        return mInfoItem;
    }

    ////////////////////////////////////////////////////CMDENGIN///////////////////////////////////
    public Command getRequestCommand() {

        // Passing this as the processor routes the reply to handleResponse below.
        Command cmd = new Command(getRequest(), this);
        cmd.setHttpResponseReceiver(new SimpleMsgResponseReceiver(cmd));

        Session session = new Session(SESSION_INFO_GET, 5, 1);
        cmd.setSession(session);

        return cmd;
    }

    private Request getRequest() {
        Request request = new Request(API, "");
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        return request;
    }

    @Override
    public boolean handleResponse(Object result, Command cmd) {
        Log.d(TAG, " is String " + (result instanceof String) + " handleResponse " + result + " command " + cmd);

        // A result of any other type leaves resultStr null, so nothing is parsed and no callback
        // runs.
        String resultStr = null;
        if (result instanceof String) {
            resultStr = (String) result;
        } else if (result instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) result;
            // Decoding reads the buffer's remaining bytes and advances its position to the limit.
            resultStr = Charset.forName("utf-8").decode(buffer).toString();
        }

        if (resultStr != null) {
            try {
                // The new item is assigned before parsing. If the JSON is invalid, the exception
                // is caught after this point, so getInfo returns an empty item and the callback is
                // skipped.
                mInfoItem = new DeviceInfoItem();
                JSONObject resultJson = new JSONObject(resultStr);

                // deviceInfo
                {
                    JSONArray array = resultJson.optJSONArray("api");
                    Log.d(TAG, "apilist " + array);
                    if (array != null) {
                        List<String> apiList = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            // toString keeps elements that are not strings as their text form.
                            apiList.add(array.get(i).toString());
                        }

                        mInfoItem.api = apiList;
                    }
                    mInfoItem.manufacturer = resultJson.optString("manufacturer");
                    mInfoItem.model = resultJson.optString("model");
                    mInfoItem.serialNumber = resultJson.optString("serialNumber");
                    mInfoItem.firmwareVersion = resultJson.optString("firmwareVersion");
                    mInfoItem.firmwareVersionCode = parseFirmwareVersionCode(mInfoItem.firmwareVersion);
                    mInfoItem.supportUrl = resultJson.optString("supportUrl");
                    mInfoItem.gps = resultJson.optBoolean("gps");
                    mInfoItem.gyro = resultJson.optBoolean("gyro");

                    // The underscore-prefixed flags default to false when the camera omits them.
                    mInfoItem.cameraHdrMerge = resultJson.optBoolean("_hdrMerge", false);
                    mInfoItem.live180Pro = resultJson.optBoolean("_live180Pro", false);//360° or 180°
                    mInfoItem.live10Bit = resultJson.optBoolean("_live10Bit", false);
                    mInfoItem.supportStaMode = resultJson.optBoolean("_supportStaMode", false);//是否支持stamode
                    parseFunctionList(resultJson.optJSONArray("_supportFunction"));

                    // Any positive level sets the flag; a missing, zero or negative level clears
                    // it.
                    if (resultJson.optInt("_supportFileProxyLevel", 0) > 0) {
                        mInfoItem.download10BitTo8bit = true;
                    } else {
                        mInfoItem.download10BitTo8bit = false;
                    }

                    JSONObject endpointsObject = resultJson.optJSONObject("endpoints");
                    // The ports are set only when "endpoints" is present; otherwise they keep the
                    // values the new item starts with.
                    if (endpointsObject != null) {
                        mInfoItem.httpPort = endpointsObject.optInt("httpPort");
                        mInfoItem.httpUpdatesPort = endpointsObject.optInt("httpUpdatesPort");
                    }

                    array = resultJson.optJSONArray("apiLevel");
                    LogU.d("serialNumber " + mInfoItem.serialNumber);

                    Log.d(TAG, "apiLevel = " + array + " length " + (array != null ? array.length() : 0));
                    if (array != null) {
                        // The array matches the JSON length. An element that is not an Integer
                        // throws in the cast, is caught, and leaves that slot at 0 while the loop
                        // continues.
                        int[] apiLevel = new int[array.length()];
                        for (int i = 0; i < array.length(); i++) {
                            Object obj = array.get(i);
                            try {
                                apiLevel[i] = (Integer) obj;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                        }
                        mInfoItem.apiLevel = apiLevel;
                    }

                    JSONObject lensInfo = resultJson.optJSONObject("_calibaration");
                    if (null != lensInfo) {
                        LensParams lensParam = new LensParams();
                        JSONObject clg4kObject = lensInfo.optJSONObject("4k");
                        if (null != clg4kObject) {
                            String len1 = clg4kObject.optString("len1");
                            String len2 = clg4kObject.optString("len2");
                            // Both strings need at least two characters, or that resolution's
                            // parameters stay unset, while lensParams is still assigned below.
                            if (null != len1 && len1.length() > 1
                                    && null != len2 && len2.length() > 1) {
                                String[] clgInfo = new String[]{len1, len2};
                                lensParam.setLensParams_4K(clgInfo);
                            }
                        }

                        JSONObject clg8kObject = lensInfo.optJSONObject("8k");
                        if (null != clg8kObject) {
                            String len1 = clg8kObject.optString("len1");
                            String len2 = clg8kObject.optString("len2");
                            if (null != len1 && len1.length() > 1
                                    && null != len2 && len2.length() > 1) {
                                String[] clgInfo = new String[]{len1, len2};
                                lensParam.setLensParams_8k(clgInfo);
                            }
                        }

                        mInfoItem.lensParams = lensParam;
                    }
                }

                Log.d(TAG, "getCommandCallBack= " + cmd.getCommandCallBack());
                // The callback runs only after the whole parse has succeeded. An exception thrown
                // from the callback itself is caught and printed as well.
                if (cmd.getCommandCallBack() != null) {
                    cmd.getCommandCallBack().onResult(0, 0, mInfoItem);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Returns true for every input, including unsupported types and failed parses.
        return true;
    }

    /**
     * The three flags start false, and each recognised name sets one of them. Unknown names are
     * ignored, and a repeated name has no further effect.
     */
    private void parseFunctionList(JSONArray array) {
        mInfoItem.supportSetLiveBottomLogo = false;
        mInfoItem.supportLiveEncoderChangeable = false;
        mInfoItem.supportSwitchModeChangePreview = false;
        if (array == null || array.length() <= 0) return;

        for (int i = 0; i < array.length(); i++) {
            String item = array.optString(i);
            if (item != null) {
                switch (item) {
                    case "SetLiveBottomLogo":
                        mInfoItem.supportSetLiveBottomLogo = true;
                        break;
                    case "LiveEncoderChangeable":
                        mInfoItem.supportLiveEncoderChangeable = true;
                        break;
                    case "SwitchModeChangePreview":
                        mInfoItem.supportSwitchModeChangePreview = true;
                        break;
                }
            }
        }
    }

    /**
     * Takes the text before the first dot, removes each "U0U" in it and converts the rest with
     * StringUtil.stringToInt. For "3.1.0", only "3" is converted. A null version gives 0, while a
     * result of 0 from a non-null version becomes 9999.
     */
    private int parseFirmwareVersionCode(String firmwareVersion) {
        int firmwareVersionCode = 0;
        if (firmwareVersion != null) {
            String[] eles = firmwareVersion.split("\\.");
            String tmpVersionString = null;
            // A string made only of dots splits into an empty array, so tmpVersionString stays
            // null and the code ends up 9999.
            if (eles != null && eles.length > 0) {
                tmpVersionString = eles[0];
            }

            if (tmpVersionString != null) {
                firmwareVersionCode = StringUtil.stringToInt(tmpVersionString.replaceAll("U0U", ""));
            }

            if (firmwareVersionCode == 0) {
                firmwareVersionCode = 9999;
            }
        }

        return firmwareVersionCode;
    }

}
