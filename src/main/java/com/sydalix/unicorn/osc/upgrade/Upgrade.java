/*
 * Builds ready-to-send Command objects that drive a camera's file upload, firmware upgrade and
 * live logo setting through the OSC execute endpoint. Each public builder turns its arguments into
 * a parameters map and wraps it as a JSON POST body to /osc/commands/execute. It pairs that
 * request with an ExecuteResponseProcessor made with null and attaches a Session carrying one of
 * the 0x600x codes. The upload actions begin, end and stop all go through camera._uploadFile and
 * differ only in the action and in which optional keys are present.
 */
package com.sydalix.unicorn.osc.upgrade;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Upgrade implements IResponseProcessor, SessionID {
    /**
     * Session codes that tag each built Command; SESSION_TRANSFER_FILE is never given to a Session
     * here but is sent as the sessionId option when an upload begins.
     */
    private final short SESSION_UPLOADFILE_BEGIN = 0x6001;
    private final short SESSION_UPLOADFILE_END = 0x6002;
    private final short SESSION_UPLOADFILE_STOP = 0x6003;
    private final short SESSION_UPGRADE_START = 0x6004;
    private final short SESSION_TRANSFER_FILE = 0x6005;
    private final short SESSION_SET_BOTTOM_LOGO_FILE = 0x6006;


    private final String COMMANDS_UPLOAD = "camera._uploadFile";
    private final String COMMANDS_UPGRADE = "camera._updateFirmware";
    private final String COMMANDS_UPLOAD_LOGO = "camera._setLive360Logo";
    private String API = "/osc/commands/execute";


    public Command startUploadFile(String fileName) {
        ExecuteResponseProcessor p = new ExecuteResponseProcessor(null);
        // The short becomes a decimal string by concatenation, so 0x6005 is sent as "24581"; the
        // CRC32 argument is null and so is left out.
        Request request = wrapRequest(COMMANDS_UPLOAD, getParameters("begin", fileName, null, getTransferFileSessionId() + ""));
        Command command = new Command(request, p);
        Session session = new Session(SESSION_UPLOADFILE_BEGIN, 5, 1);
        command.setSession(session);
        return command;
    }

    /**
     * Sends options {action: "end", CRC32: crc32} with the uppercase key; a null crc32 leaves only
     * the action.
     */
    public Command uploadFileComplete(String crc32) {
        ExecuteResponseProcessor p = new ExecuteResponseProcessor(null);
        Request request = wrapRequest(COMMANDS_UPLOAD, getParameters("end", null, crc32, null));
        Command command = new Command(request, p);
        Session session = new Session(SESSION_UPLOADFILE_END, 5, 1);
        session.setTimeout(-1);
        command.setSession(session);
        return command;
    }

    public Command stopUploadFile() {
        ExecuteResponseProcessor p = new ExecuteResponseProcessor(null);
        Request request = wrapRequest(COMMANDS_UPLOAD, getParameters("stop", null, null, null));
        Command command = new Command(request, p);
        Session session = new Session(SESSION_UPLOADFILE_STOP, 5, 1);
        command.setSession(session);
        return command;
    }

    public Command startUpgrade(String fileName) {
        ExecuteResponseProcessor p = new ExecuteResponseProcessor(null);
        Request request = wrapRequest(COMMANDS_UPGRADE, getParameters("_startUpgrade", fileName, null, null));
        Command command = new Command(request, p);
        Session session = new Session(SESSION_UPGRADE_START, 5, 1);
        session.setTimeout(-1);
        command.setSession(session);
        return command;
    }

    /**
     * The logo command uses its own options shape: name goes under fileName and path under
     * subName, and both keys are put even when null, unlike getParameters.
     */
    public Command startUploadBottomLogo(String path,String name){
        ExecuteResponseProcessor p = new ExecuteResponseProcessor(null);
        Request request = wrapRequest(COMMANDS_UPLOAD_LOGO, getUploadLogoParameters(path, name));
        Command command = new Command(request, p);
        Session session = new Session(SESSION_SET_BOTTOM_LOGO_FILE, 5, 1);
        session.setTimeout(-1);
        command.setSession(session);
        return command;
    }

    /**
     * Produces a body such as
     * {"name":"camera._uploadFile","parameters":{"options":{"action":"stop"}}}; key order follows
     * HashMap iteration and is not fixed, and parameters is left out only for a null map, which no
     * caller here passes.
     */
    private Request wrapRequest(String commadName, Map<String, Object> parameters) {
        Map<String, Object> commandMap = new HashMap<>();
        commandMap.put("name", commadName);
        if (parameters != null)
            commandMap.put("parameters", parameters);
        JSONObject jsonObject = new JSONObject(commandMap);
        Request request = new Request(API, jsonObject.toString());
        request.setMethod("POST");
        return request;
    }

    private Map<String,Object> getUploadLogoParameters(String path,String fileName){
        Map<String,Object> options = new HashMap<>();
        options.put("fileName",fileName);
        options.put("subName",path);
        Map<String,Object> map = new HashMap<>();
        map.put("options",options);
        return map;
    }

    /**
     * Each null argument is skipped rather than written, so the upload and upgrade commands share
     * one builder and send only the keys they need.
     */
    private Map<String, Object> getParameters(String action, String fileName, String crc32, String sessionId) {
        Map<String, Object> options = new HashMap();
        options.put("action", action);
        if (fileName != null)
            options.put("fileName", fileName);
        if (crc32 != null)
            options.put("CRC32", crc32);
        if (sessionId != null)
            options.put("sessionId", sessionId);

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("options", options);
        return parameters;
    }

    public short getTransferFileSessionId() {
        return SESSION_TRANSFER_FILE;
    }

    /**
     * Returns false for any output; the commands built here carry their own
     * ExecuteResponseProcessor rather than this object.
     */
    @Override
    public boolean handleResponse(Object output, Command command) {
        return false;
    }
}
