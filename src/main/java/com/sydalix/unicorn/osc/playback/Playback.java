/*
 * Each public method fills that command's parameters, and build wraps them with the command name
 * into {"name", "parameters"}, posts the result to the execute endpoint with the common headers,
 * and attaches a Session carrying the method's own id. Apart from start, every command answers
 * through an ExecuteResponseProcessor with no inner processor, so the callback sees code 0 with
 * the results object. The class holds no state, so each call builds an independent command.
 */
package com.sydalix.unicorn.osc.playback;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.PresetHttpHeader;
import com.sydalix.unicorn.osc.SessionID;
import com.sydalix.unicorn.osc.response.ExecuteResponseProcessor;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Builds the commands that play a video held on the camera over the camera link. The camera
 * opens the file (answering with its duration in ms), then streams it under the start command's
 * session: video chunks (type 5, with a 4-byte trailer) and PCM audio (type 4), the last chunk
 * with the end flag. Each call returns a new Command and sends nothing itself.
 */
public class Playback implements SessionID {

    private static final String API = "/osc/commands/execute";

    /**
     * One session id per command kind; build hands it to the Session of every command of that
     * kind.
     */
    private static final short SESSION_SET_DATA_SOURCE = 28673;
    private static final short SESSION_START = 28674;
    private static final short SESSION_RESUME = 28675;
    private static final short SESSION_PAUSE = 28676;
    private static final short SESSION_STOP = 28677;
    private static final short SESSION_SEEK = 28678;

    public Playback() {
    }

    /**
     * Opens the file at fileUri for playback; loop asks the camera to start over at the end.
     * The callback gets the results object, which holds "duration".
     */
    public Command setDataSource(String fileUri, boolean loop) {
        Map<String, Object> params = new HashMap<>();
        params.put("fileUri", fileUri);
        params.put("loop", loop);
        // loop is sent as a JSON boolean; e.g. ("/x.mp4", true) gives parameters
        // {"fileUri":"/x.mp4","loop":true}.
        return build("camera._setPlaybackSource", params, new ExecuteResponseProcessor(null),
                SESSION_SET_DATA_SOURCE);
    }

    /**
     * Starts streaming. The camera's JSON answer goes to the callback; the stream chunks go to
     * streamProcessor. The session never times out, as the stream lasts as long as the video.
     */
    public Command start(final IResponseProcessor streamProcessor, boolean loop) {
        final IResponseProcessor answer = new ExecuteResponseProcessor(null);
        // Splits what arrives for this command: a String is the camera's JSON answer and goes to
        // the ExecuteResponseProcessor; anything else is a stream chunk for streamProcessor. When
        // streamProcessor is null, chunks return false.
        IResponseProcessor processor = new IResponseProcessor() {
            @Override
            public boolean handleResponse(Object result, Command cmd) {
                if (result instanceof String) {
                    return answer.handleResponse(result, cmd);
                }
                return streamProcessor != null && streamProcessor.handleResponse(result, cmd);
            }
        };
        Map<String, Object> params = new HashMap<>();
        params.put("loop", loop);
        Command command = build("camera._startPlayback", params, processor, SESSION_START);
        // Applied after build, so it changes only the Session that build created for this command.
        command.getSession().setTimeout(-1);
        return command;
    }

    public Command resume() {
        return build("camera._resumePlayback", null, new ExecuteResponseProcessor(null), SESSION_RESUME);
    }

    public Command pause() {
        return build("camera._pausePlayback", null, new ExecuteResponseProcessor(null), SESSION_PAUSE);
    }

    public Command stop() {
        return build("camera._stopPlayback", null, new ExecuteResponseProcessor(null), SESSION_STOP);
    }

    /**
     * Moves playback to the given position in ms.
     */
    public Command seekTo(long position) {
        Map<String, Object> params = new HashMap<>();
        // position is boxed as a Long and written as a JSON number of milliseconds.
        params.put("position", position);
        return build("camera._seekPlayback", params, new ExecuteResponseProcessor(null), SESSION_SEEK);
    }

    private Command build(String name, Map<String, Object> params, IResponseProcessor processor,
                          short sessionId) {
        Map<String, Object> body = new HashMap<>();
        body.put("name", name);
        // A null map becomes an empty object, so the body always has parameters; e.g. pause()
        // sends {"name":"camera._pausePlayback","parameters":{}}.
        body.put("parameters", params == null ? new HashMap<String, Object>() : params);
        Request request = new Request(API, new JSONObject(body).toString());
        request.setMethod("POST");
        request.setHeader(PresetHttpHeader.getCommonMsgHeader());
        Command command = new Command(request, processor);
        // Every command gets a fresh Session with the same two trailing values; only start adjusts
        // it afterwards.
        command.setSession(new Session(sessionId, 5, 1));
        return command;
    }
}
