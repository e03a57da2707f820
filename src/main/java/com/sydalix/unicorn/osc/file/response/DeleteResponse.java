/*
 * Passes a JSON answer to the command's callback unchanged, with code 0 and progress 0.
 */
package com.sydalix.unicorn.osc.file.response;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;

import org.json.JSONObject;

/**
 * The camera deleted the files: the callback gets 0 with the results the camera sent.
 */
public class DeleteResponse implements IResponseProcessor {

    @Override
    public boolean handleResponse(Object response, Command command) {
        // Anything other than a JSONObject, or a command without a callback, is dropped silently.
        if (response instanceof JSONObject && command.getCommandCallBack() != null) {
            command.getCommandCallBack().onResult(0, 0, response);
        }
        // Returns false on every path, whether or not the callback ran.
        return false;
    }
}
