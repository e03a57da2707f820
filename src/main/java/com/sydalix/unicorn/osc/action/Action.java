package com.sydalix.unicorn.osc.action;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the shooting and mode commands. Each is a POST to the execute endpoint; its answer goes
 * through ExecuteResponseProcessor, so the callback gets 0 with the results or -1 with the error.
 */
public class Action implements SessionID {
    private final String API = "/osc/commands/execute";

    /**
     * Action commands cycle through 0x2001 to 0x2FFF, a range no other command uses.
     */
    private final short START_ACTION_SESSION_ID = 0x2000;
    private final short END_ACTION_SESSION_ID = 0x3000;
    private short mCurSessionId = START_ACTION_SESSION_ID;

    private final long CAPTURE_TIMEOUT = 30000;
    private final long CALIBRATE_TIMEOUT = 60000;

    public Command takePicture() {
        return build("camera.takePicture", null, CAPTURE_TIMEOUT);
    }

    public Command startCapture() {
        return build("camera.startCapture", null, CAPTURE_TIMEOUT);
    }

    public Command stopCapture() {
        return build("camera.stopCapture", null, CAPTURE_TIMEOUT);
    }

    public Command startLive() {
        return build("camera._startLive", null, CAPTURE_TIMEOUT);
    }

    public Command stopLive() {
        return build("camera._stopLive", null, CAPTURE_TIMEOUT);
    }

    public Command handShake() {
        return build("camera._handShake", null, Session.DEFAULT_TIMEOUT);
    }

    public Command imuCalibrate() {
        return build("camera._imuCalibrate", null, CALIBRATE_TIMEOUT);
    }

    public Command changeWifiMode(String uuid) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("uuid", uuid);
        return build("camera._changeWifiMode", parameters, Session.DEFAULT_TIMEOUT);
    }

    public Command enterSTAMode(String ssid, String password) {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("ssid", ssid);
        parameters.put("password", password);
        return build("camera._enterStaMode", parameters, Session.DEFAULT_TIMEOUT);
    }

    private Command build(String name, Map<String, Object> parameters, long timeout) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        body.put("parameters", parameters != null ? parameters : new HashMap<String, Object>());
        Request request = new Request(API, new JSONObject(body).toString());
        request.setMethod("POST");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        Command command = new Command(request, new ExecuteResponseProcessor(null));
        command.setHttpResponseReceiver(new SimpleMsgResponseReceiver(command));
        Session session = new Session(getCurSessionId(), 5, 1);
        session.setTimeout(timeout);
        command.setSession(session);
        return command;
    }

    private short getCurSessionId() {
        mCurSessionId++;
        if (mCurSessionId >= END_ACTION_SESSION_ID) {
            mCurSessionId = START_ACTION_SESSION_ID + 1;
        }
        return mCurSessionId;
    }
}
