/*
 * Polls the camera's /osc/state endpoint and turns each reply into updates on one shared
 * StateItem, plus change events. getRequestCommand builds a GET Command that has this object as
 * its response processor and takes a session ID from a rolling counter. When the reply arrives,
 * handleResponse decodes it to text and parses the JSON. It then compares each reported field with
 * the value kept from the previous poll and calls eventNotify only for the fields that changed.
 * The same StateItem instance goes to the command's result callback and is returned by
 * getStateItem, so readers see it change on later polls.
 */
package com.sydalix.unicorn.osc.state;

import com.sydalix.bean.StateItem;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.unicorn.adapter.UnicornAdapter;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.setting.OptionKey;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 状态总:/osc/state ;实例 ;数据格式是返回的json对象封装到stateItem中 ;
 */
public class State implements IResponseProcessor, SessionID {
    /**
     * Passed to Request together with an empty string on each call to getRequest.
     */
    private final String API = "/osc/state";
    /**
     * Session IDs cycle within [0x1000, 0x2000). Because getCurSessionId increments first, the
     * first ID is 0x1001, and 0x1000 appears only after a wrap.
     */
    private short START_STATE_GET_SESSION_ID = 0x1000;
    private short END_STATE_GET_SESSION_ID = 0x2000;
    private short mCurSessionId = START_STATE_GET_SESSION_ID;
    /**
     * One instance for the object's lifetime. handleResponse changes its fields in place and
     * compares against them to detect changes, so its starting values decide which events the
     * first poll fires.
     */
    private StateItem mStateItem = new StateItem();
    private ICameraEventCallBack mCameraEventCallBack = null;
    private String fingerprint;

    /**
     * 获取请求指令
     * 
     * @return 指令
     */
    public Command getRequestCommand() {
        // Registers this object as the processor so the reply comes back to handleResponse; each
        // call takes a new session ID and advances the counter.
        Command command = new Command(getRequest(), this);
        command.setHttpResponseReceiver(new SimpleMsgResponseReceiver(command));
        command.setSession(new Session(getCurSessionId(),
                5,
                1));
        return command;
    }

    /**
     * 获取请求
     * 
     * @return Request:指令和头信息拼接的请求
     */
    private Request getRequest() {
        Request request = new Request(API, "");
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        return request;
    }


    /**
     * Can be set at any time. Until it is non-null, eventNotify drops events, while the StateItem
     * fields still update.
     */
    public void setEventCallBack(ICameraEventCallBack eventCallBack) {
        this.mCameraEventCallBack = eventCallBack;
    }

    /**
     * 获取实例:推送到调用者--命令
     * 
     * @return StateItem :请求处理后的信息
     */
    public StateItem getStateItem() {
        return mStateItem;
    }

    /**
     * 处理网络请求结果
     */
    @Override
    public boolean handleResponse(Object result, Command command) {
        // Only String and ByteBuffer results are read. Any other type, or null, leaves jsonRet
        // null, so no field changes, no callback runs, and true is still returned.
        String jsonRet = null;
        if (result instanceof String) {
            jsonRet = (String) result;
        } else if (result instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) result;
            Charset charset = Charset.forName("utf-8");
            // Decodes the buffer's remaining bytes as UTF-8. Charset.decode moves the buffer's
            // position to its limit, so the same buffer cannot be decoded a second time.
            jsonRet = charset.decode(buffer).toString();
        }
        if (jsonRet != null) {
            try {

                JSONObject json = new JSONObject(jsonRet);
                fingerprint = json.optString("fingerprint");
                JSONObject rootState = json.optJSONObject("state");
                if (rootState != null) {
                    // batteryLevel is a fraction. Multiplying by 100 and casting truncates, so
                    // 0.875 gives 87; a missing key gives NaN, which the int cast turns into 0.
                    int batteryRemainCapacity = (int) (rootState.optDouble("batteryLevel") * 100);
                    if (batteryRemainCapacity != mStateItem.batteryRemainCapacity) {
                        mStateItem.batteryRemainCapacity = batteryRemainCapacity;
                        eventNotify(KDEvent.EVENT_BATTERY_ELETRIC_CHANGED, mStateItem.batteryRemainCapacity);
                    }
                    // storageChanged and storageUri are copied on every poll and fire no event.
                    mStateItem.storageChanged = rootState
                            .optBoolean("storageChanged");
                    mStateItem.storageUri = rootState.optString("storageUri");
                    boolean isShooting = rootState.optBoolean("_isShooting");
                    // The event fires before isShooting is stored, so a listener that reads
                    // mStateItem during the call still sees the old value.
                    if (isShooting != mStateItem.isShooting) {
                        eventNotify(KDEvent.EVENT_SHOOTING_CHANGED, isShooting);
                    }
                    mStateItem.isShooting = isShooting;
                    // A missing _networkAvailable counts as true, so a reply without it fires the
                    // insert event if the last stored value was false.
                    boolean networkAvailable = rootState.optBoolean("_networkAvailable", true);
                    if (networkAvailable != mStateItem.networkAvailable){
                        if (networkAvailable){
                            eventNotify(KDEvent.EVENT_NETWORK_CABLE_INSERT,true);
                        }else {
                            eventNotify(KDEvent.EVENT_NETWORK_CABLE_REMOVE,false);
                        }

                        mStateItem.networkAvailable = networkAvailable;
                    }

                    String sdCardMode = rootState.optString("_storageMode");
                    // _SDCardAvailable is read only in sd_card mode; any other mode, or a missing
                    // key, forces existSDCard to true without an event. A later return to sd_card
                    // with no card therefore fires EVENT_SDCARD_REMOVED. The event carries the
                    // time-lapse count from the previous poll, because that field is updated
                    // further down.
                    if (sdCardMode != null&&sdCardMode.equals("sd_card")){
                        boolean sdcardAvailable = rootState.optBoolean("_SDCardAvailable");
                        if (mStateItem.existSDCard != sdcardAvailable){
                            mStateItem.existSDCard = sdcardAvailable;
                            if (mStateItem.existSDCard){
                                eventNotify(KDEvent.EVENT_SDCARD_INSERT, mStateItem.mTimeLapseCount);
                            }else {
                                eventNotify(KDEvent.EVENT_SDCARD_REMOVED, mStateItem.mTimeLapseCount);
                            }

                        }
                    }else {
                        mStateItem.existSDCard = true;
                    }

                    String cameraCaptureMode = rootState.optString("_captureMode");
                    // Maps the mode string to the int that the recording-time check below compares
                    // with 8.
                    mStateItem.captureMode = UnicornAdapter.getCameraModeByValue(cameraCaptureMode);

                    int timeLapseCount = rootState.optInt("_timeLapseCount");
                    // Any change fires EVENT_CAPTURE_COMPLETED with the new count, including a
                    // drop to 0 or a missing key. When the new count is exactly 1,
                    // EVENT_CAPTURE_START fires first, so going from 0 to 1 sends both events and
                    // going from 1 to 2 sends only the completion.
                    if (timeLapseCount != mStateItem.mTimeLapseCount) {
                        mStateItem.mTimeLapseCount = timeLapseCount;
                        if(timeLapseCount == 1){
                            eventNotify(KDEvent.EVENT_CAPTURE_START, 1);
                        }
                        eventNotify(KDEvent.EVENT_CAPTURE_COMPLETED, mStateItem.mTimeLapseCount);
                    }

                    int hdrPhotoCount = rootState.optInt("_superHdrCount");
                    // Uses the same change test as the time-lapse count but fires no start event.
                    if (hdrPhotoCount != mStateItem.mHdrPhotoCount){
                        mStateItem.mHdrPhotoCount = hdrPhotoCount;
                        eventNotify(KDEvent.EVENT_HDR_COMPLETED, mStateItem.mHdrPhotoCount);
                    }

                    // A missing key yields NaN. Float.compare takes NaN as equal to itself, so
                    // events 27 and 26 below fire only on a change.
                    float sdcardCapacity = (float) rootState.optDouble("_sdcardTotalMemery");
                    boolean batteryCharging = rootState.optBoolean("_batteryCharging", false);
                    if (mStateItem.batteryCharging != batteryCharging) {
                        mStateItem.batteryCharging = batteryCharging;
                        eventNotify(KDEvent.EVENT_BATTERY_CHARGING, mStateItem.batteryCharging);
                    }

                    if (Float.compare(mStateItem.sdcardTotalCapacity, sdcardCapacity) != 0){
                        mStateItem.sdcardTotalCapacity = sdcardCapacity;
                        eventNotify(KDEvent.EVENT_SDCARD_TOTAL_CAPACITY, mStateItem.sdcardTotalCapacity);
                    }
                    float sdcardRemaimCapacity = (float) rootState.optDouble("_sdcardAvailableMemery");
                    if (Float.compare(sdcardRemaimCapacity, mStateItem.sdcardRemainCapacity) != 0){
                        mStateItem.sdcardRemainCapacity = sdcardRemaimCapacity;
                        eventNotify(KDEvent.EVENT_SDCARD_REMAIN_CAPACITY, mStateItem.sdcardRemainCapacity);
                    }

                    int keepTime = rootState.optInt("_recordingKeepTime");
                    // Recording time is reported only while shooting in captureMode 8 and only
                    // when it changed, but RecordingKeepTime is stored on every poll. A value
                    // reached while not recording is therefore not reported again when recording
                    // in mode 8 starts.
                    if (mStateItem.isShooting && mStateItem.captureMode == 8){
                        // 录像中，已经录制的时间
                        if (keepTime != mStateItem.RecordingKeepTime){
                            eventNotify(KDEvent.EVENT_RECORD_TIME, keepTime);
                        }
                    }
                    mStateItem.RecordingKeepTime = keepTime;

                    String liveProMode = rootState.optString("_liveProMode");
                    // Recomputed on every poll with no event, so mLive180Pro always reflects the
                    // latest reply.
                    if (liveProMode != null && liveProMode.equals(OptionKey.LIVE_PRO_180)){
                        mStateItem.mLive180Pro = true;
                    }else {
                        mStateItem.mLive180Pro = false;
                    }

                    boolean hdmiIn = rootState.optBoolean("_hdmiIn", false);
                    if (hdmiIn != mStateItem.mHdmiIn) {
                        mStateItem.mHdmiIn = hdmiIn;
                        // The event type follows the new value: true sends the HDMI insert event
                        // and false the remove event, with the boolean as the argument.
                        int evntType = mStateItem.mHdmiIn?KDEvent.EVENT_HDMI_INSERT:KDEvent.EVENT_HDMI_REMOVE;
                        eventNotify(evntType, hdmiIn);
                    }
                }
                // The result callback runs even when the "state" object is absent. When the JSON
                // fails to parse it gets -1 and the text.
                if (command.getCommandCallBack() != null) {
                    // Passes mStateItem itself with code 0.
                    command.getCommandCallBack().onResult(0,
                            0.0F, mStateItem);
                }
            } catch (JSONException e) {
                // Every read above uses an opt method, so only the JSONObject constructor can
                // throw here; on failure mStateItem is untouched and fingerprint keeps its
                // previous value.
                e.printStackTrace();
                if (command.getCommandCallBack() != null) {
                    command.getCommandCallBack().onResult(-1, 0.0F, jsonRet);
                }
            }
        }
        // Returns true on every path, including unreadable and unparsable results.
        return true;
    }

    private void eventNotify(int type, Object arg) {
        // Copies the listener into a local so that the null check and the call use the same
        // reference even if setEventCallBack runs between them.
        ICameraEventCallBack eventCallBack = this.mCameraEventCallBack;
        if (eventCallBack != null) {
            eventCallBack.eventNotify(type, arg);
        }
    }

    private short getCurSessionId() {
        // From 0x1FFF the increment gives 0x2000, which is reset to 0x1000 and returned; the next
        // call returns 0x1001.
        mCurSessionId++;
        if (mCurSessionId >= END_STATE_GET_SESSION_ID) {
            mCurSessionId = START_STATE_GET_SESSION_ID;
        }
        return mCurSessionId;
    }
}
