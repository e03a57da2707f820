/*
 * Builds, without sending, the Command objects for the camera's file operations: listing,
 * downloading whole files, thumbnails and proxy files, stopping downloads, deleting files and
 * formatting storage. Each builder wraps a JSON body into a Request to the one execute path with
 * the common message header. The body holds a command name and a parameters map. The builder then
 * attaches the response handling and usually a Session with an id and a timeout. Thumbnail, USB
 * and proxy downloads draw a new session id from a counter on this instance, so successive calls
 * get different ids, while the other commands reuse fixed ids.
 */
package com.sydalix.unicorn.osc.file;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.http.receiver.FileResponseReceiver;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.file.response.DeleteResponse;
import com.sydalix.unicorn.osc.file.response.DownloadFileResponse;
import com.sydalix.unicorn.osc.file.response.ListFileResponse;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;
import com.sydalix.unicorn.osc.setting.OptionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FileManager implements SessionID {
    /**
     * Values meant for listFile's fileType argument; listFile sends whatever string it is given
     * unchanged.
     */
    public static final String FILE_TYPE_ALL = "all";

    public static final String FILE_TYPE_IMAGE = "image";

    public static final String FILE_TYPE_VIDEO = "video";

    private final String TAG = FileManager.class.getSimpleName();

    private final String API = "/osc/commands/execute";

    /**
     * Fixed session ids for the commands that do not stream data; stopDownload and
     * stopDownloadProxyFile both use 12290. The streaming downloads instead take ids from 12293 to
     * 16384 through getCurSessionId.
     */
    private short SESSION_FILE_LIST = 12289;
    private short SESSION_FILE_DOWNLOAD_STOP = 12290;
    private short SESSION_FILE_DELETE = 12291;
    private short SESSION_FORMAT_STORAGE = 12292;
    private short SESSION_FILE_DOWNLOAD_START = 12293;
    private short END_DOWNLOAD_SESSION_ID = 16384;

    /**
     * Last download session id handed out. getCurSessionId increments before returning, so the
     * first id a new instance issues is 12294, and 12293 appears only after a wrap.
     */
    private short mCurDownloadSessionId = SESSION_FILE_DOWNLOAD_START;

    public FileManager() {

    }

    /**
     * Builds a POST camera.listFiles request for entryCount entries from startPosition. The reply
     * goes through SimpleMsgResponseReceiver and is parsed by ListFileResponse inside
     * ExecuteResponseProcessor, under session 12289 with a 120000 timeout, the longest set here.
     */
    public Command listFile(String fileType, int startPosition, int entryCount) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera.listFiles");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("fileType", fileType);
        nameParams.put("startPosition", startPosition);
        nameParams.put("entryCount", entryCount);
        // Thumbnail size is fixed at 640 whatever the caller passes.
        nameParams.put("maxThumbSize", 640);

        tempParams.put("parameters", nameParams);

        // JSONObject(Map) turns the nested map into a nested object, so the body has the shape
        // {"name": ..., "parameters": {...}}; every builder in this class sends that shape.
        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        request.setMethod("POST");

        ExecuteResponseProcessor processor = new ExecuteResponseProcessor(new ListFileResponse());
        Command command = new Command(request, processor);
        command.setHttpResponseReceiver(new SimpleMsgResponseReceiver(command));
        Session session = new Session(SESSION_FILE_LIST, 5, 1);
        session.setTimeout(120000);
        command.setSession(session);
        return command;
    }

    /**
     * Sends camera._downloadFile with no response processor and no session, so the bytes are
     * handled only by FileResponseReceiver, which is given savePath. downloadFileUsb sends the
     * same body but writes through DownloadFileResponse.
     */
    public Command downloadFile(FileEntity fileEntity, String savePath) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._downloadFile");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("fileUri", fileEntity.fileUrl);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        Command command = new Command(request, null);
        command.setHttpResponseReceiver(new FileResponseReceiver(command, savePath));
        return command;
    }

    /**
     * Requests a thumbnail at the fixed OptionKey.THUMBNAIL_SIZE_960_1920 resolution.
     * DownloadFileResponse opens savePath for writing as soon as it is constructed here, before
     * the command is sent, and uses fileEntity.size as the divisor for progress.
     */
    public Command downloadThumbnail(FileEntity fileEntity, String savePath) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._getThumbnail");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("fileUri", fileEntity.fileUrl);
        nameParams.put("resolution", OptionKey.THUMBNAIL_SIZE_960_1920);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        Command command = new Command(request, new DownloadFileResponse(savePath, fileEntity.size));
        // Each call consumes a fresh id from the rolling download range.
        Session session = new Session(getCurSessionId(), 5, 1);
        session.setTimeout(30000);
        command.setSession(session);
        return command;
    }

    /**
     * Same request body as downloadFile, but chunks are written by DownloadFileResponse under a
     * session with a fresh download id and a timeout of -1.
     */
    public Command downloadFileUsb(FileEntity fileEntity, String savePath) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._downloadFile");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("fileUri", fileEntity.fileUrl);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        Command command = new Command(request, new DownloadFileResponse(savePath, fileEntity.size));
        Session session = new Session(getCurSessionId(), 5, 1);
        session.setTimeout(-1);
        command.setSession(session);
        return command;
    }

    /**
     * Builds camera._stopDownloadFile with an empty parameters object; like formatStorage, it
     * passes null as ExecuteResponseProcessor's inner handler.
     */
    public Command stopDownload() {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._stopDownloadFile");
        tempParams.put("parameters", new HashMap<String, Object>());

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        ExecuteResponseProcessor reProcessor = new ExecuteResponseProcessor(null);
        Command command = new Command(request, reProcessor);
        command.setSession(new Session(SESSION_FILE_DOWNLOAD_STOP, 5, 1));
        return command;
    }

    public Command stopDownloadProxyFile() {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._stopDownloadProxyFile");
        tempParams.put("parameters", new HashMap<String, Object>());

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        ExecuteResponseProcessor reProcessor = new ExecuteResponseProcessor(null);
        Command command = new Command(request, reProcessor);
        // Shares session id 12290 with stopDownload, so the two stop commands cannot be told apart
        // by id.
        command.setSession(new Session(SESSION_FILE_DOWNLOAD_STOP, 5, 1));
        return command;
    }

    /**
     * Unlike the other downloads, the caller supplies the response processor, for example a
     * DownloadProxyFileResponse, and swType is passed to the camera as given. Like
     * downloadFileUsb, the session gets a fresh download id and a -1 timeout.
     */
    public Command downloadProxyFile(FileEntity fileEntity, IResponseProcessor processor, String swType) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._downloadProxyFile");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("fileUri", fileEntity.fileUrl);
        nameParams.put("swType", swType);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setMethod("GET");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());

        Command command = new Command(request, processor);
        Session session = new Session(getCurSessionId(), 5, 1);
        session.setTimeout(-1);
        command.setSession(session);
        return command;
    }

    public Command deleteFile(List<FileEntity> fileList) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera.delete");

        Map<String, Object> nameParams = new HashMap<>();

        List<String> listUrl = new ArrayList<>();
        // fileUrls keeps the list's order. An empty list sends an empty array, and a null list
        // throws NullPointerException here before any request is built.
        for (FileEntity file : fileList) {
            listUrl.add(file.getFileUrl());
        }
        nameParams.put("fileUrls", listUrl);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        request.setMethod("POST");

        ExecuteResponseProcessor processor = new ExecuteResponseProcessor(new DeleteResponse());
        Command command = new Command(request, processor);
        Session session = new Session(SESSION_FILE_DELETE, 5, 1);
        session.setTimeout(60000);
        command.setSession(session);
        command.setHttpResponseReceiver(new SimpleMsgResponseReceiver(command));
        return command;
    }

    /**
     * Builds a POST camera._formatStorage for the given deviceType string, with session 12292 and
     * a 60000 timeout, the same timeout as deleteFile.
     */
    public Command formatStorage(String deviceType) {
        Map<String, Object> tempParams = new HashMap();
        tempParams.put("name", "camera._formatStorage");

        Map<String, Object> nameParams = new HashMap<>();
        nameParams.put("deviceType", deviceType);

        tempParams.put("parameters", nameParams);

        JSONObject jsonObject = new JSONObject(tempParams);

        Request request = new Request(API, jsonObject.toString());
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        request.setMethod("POST");

        ExecuteResponseProcessor processor = new ExecuteResponseProcessor(null);
        Command command = new Command(request, processor);
        Session session = new Session(SESSION_FORMAT_STORAGE, 5, 1);
        session.setTimeout(60000);
        command.setSession(session);
        return command;
    }

    // Cycles through the download session id range, wrapping back to the start
    private short getCurSessionId() {
        // Example: if the last id was 16384, this makes 16385, the check below resets it and 12293
        // is returned. From 12293 the next call returns 12294.
        mCurDownloadSessionId++;
        if (mCurDownloadSessionId > END_DOWNLOAD_SESSION_ID) {
            mCurDownloadSessionId = SESSION_FILE_DOWNLOAD_START;
        }
        return mCurDownloadSessionId;
    }
}
