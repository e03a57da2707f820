/*
 * Mutable carrier passed along by a command manager. The request and processor are fixed at
 * construction, while the session, callback and HTTP receiver are attached later and stay null
 * until they are set.
 */
package com.sydalix.unicorn.cmdengin;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.unicorn.http.receiver.ResponseReceiver;

/**
 * One command to the camera: its request, the processor for the answer, the session it travels
 * under, the caller's callback and, over HTTP, the receiver that reads the response body.
 */
public class Command {
    /**
     * Final, so the request and processor a command was built with cannot be swapped later.
     */
    private final Request mRequest;
    private final IResponseProcessor mResponseProcessor;
    private Session mSession;
    private ICommandCallBack mCommandCallBack;
    private ResponseReceiver mHttpResponseReceiver;

    public Command(Request request, IResponseProcessor processor) {
        mRequest = request;
        mResponseProcessor = processor;
    }

    public Request getRequest() {
        return mRequest;
    }

    public IResponseProcessor getResponseProcessor() {
        return mResponseProcessor;
    }

    public void setSession(Session session) {
        mSession = session;
    }

    public Session getSession() {
        return mSession;
    }

    public void setCommandCallBack(ICommandCallBack callBack) {
        mCommandCallBack = callBack;
    }

    public ICommandCallBack getCommandCallBack() {
        return mCommandCallBack;
    }

    public void setHttpResponseReceiver(ResponseReceiver receiver) {
        mHttpResponseReceiver = receiver;
    }

    public ResponseReceiver getHttpResponseReceiver() {
        return mHttpResponseReceiver;
    }

    @Override
    public String toString() {
        // Prints the request through its own toString (method, URL and body), then the session, or
        // "null" when none is set.
        return "Command{" + mRequest + ", " + mSession + "}";
    }
}
