package com.sydalix.unicorn.http.receiver;

import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Session;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the body of an HTTP answer to a command and hands it on as the TCP link would: the
 * command's session gets the end flag and type, then the command's processor gets the data.
 */
public abstract class ResponseReceiver {
    protected final Command mCommand;

    public ResponseReceiver(Command command) {
        mCommand = command;
    }

    public Command getCommand() {
        return mCommand;
    }

    /**
     * Reads the body to its end. contentLength is -1 when unknown. Returns what the last
     * processor call returned (false when there is no processor).
     */
    public abstract boolean receive(InputStream body, long contentLength) throws IOException;

    /**
     * The request failed (no connection, HTTP error, broken body): the caller's callback gets -1.
     */
    public void onFailure(Object reason) {
        if (mCommand.getCommandCallBack() != null) {
            mCommand.getCommandCallBack().onResult(-1, 0, reason);
        }
    }

    protected boolean dispatch(Object data, int end, int type) {
        Session session = mCommand.getSession();
        if (session != null) {
            session.updateState(end);
            session.updateType(type);
        }
        IResponseProcessor processor = mCommand.getResponseProcessor();
        return processor != null && processor.handleResponse(data, mCommand);
    }
}
