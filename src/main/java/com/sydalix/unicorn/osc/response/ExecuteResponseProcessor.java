/*
 * Turns the raw answer into text, parses it as JSON and reports through the command's callback or
 * the inner processor, according to the state listed above. The return value is false for parse
 * failures and errors, and true for progress and for done without an inner processor. Otherwise it
 * is whatever the inner processor returns.
 */
package com.sydalix.unicorn.osc.response;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the answer to /osc/commands/execute: {"name", "state": "done" | "inProgress" | "error",
 * "results": {...}, "error": {"code", "message"}}.
 * <ul>
 * <li>error (or text that is no JSON): the callback gets -1 with the answer text;</li>
 * <li>inProgress: the callback gets 1 with progress.completion;</li>
 * <li>done: the inner processor gets results.options when results holds an options object (the
 * answer to getOptions), else results (an empty object when absent); without an inner processor
 * the callback gets 0 with results.</li>
 * </ul>
 */
public class ExecuteResponseProcessor implements IResponseProcessor {
    private final IResponseProcessor mInner;

    public ExecuteResponseProcessor(IResponseProcessor inner) {
        mInner = inner;
    }

    @Override
    public boolean handleResponse(Object result, Command cmd) {
        String text = null;
        // Only String and ByteBuffer are read; any other type leaves text null, which the catch
        // below turns into -1 with a null payload.
        if (result instanceof String) {
            text = (String) result;
        } else if (result instanceof ByteBuffer) {
            // Decoding reads the buffer's remaining bytes and moves its position to the limit, so
            // the same buffer cannot be decoded a second time.
            text = Charset.forName("utf-8").decode((ByteBuffer) result).toString();
        }
        ICommandCallBack cb = cmd.getCommandCallBack();
        JSONObject json;
        try {
            json = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            if (cb != null) {
                cb.onResult(-1, 0, text);
            }
            return false;
        }
        String state = json.optString("state");
        // optString gives "" when state is absent; such an answer counts as an error only if it
        // carries an error key, otherwise it falls through to done.
        if ("error".equals(state) || (state.isEmpty() && json.has("error"))) {
            if (cb != null) {
                cb.onResult(-1, 0, text);
            }
            return false;
        }
        if ("inProgress".equals(state)) {
            if (cb != null) {
                JSONObject progress = json.optJSONObject("progress");
                // completion becomes a float progress and the whole answer is the payload; e.g.
                // {"state":"inProgress","progress":{"completion":0.25}} gives onResult(1, 0.25,
                // json).
                cb.onResult(1, progress == null ? 0 : (float) progress.optDouble("completion", 0), json);
            }
            return true;
        }
        // Any state other than error or inProgress, including an unknown one, is handled as done.
        JSONObject results = json.optJSONObject("results");
        if (results == null) {
            results = new JSONObject();
        }
        if (mInner != null) {
            // For a getOptions answer {"results":{"options":{"iso":100}}}, the inner processor
            // receives {"iso":100}.
            JSONObject options = results.optJSONObject("options");
            return mInner.handleResponse(options != null ? options : results, cmd);
        }
        if (cb != null) {
            cb.onResult(0, 0, results);
        }
        return true;
    }
}
