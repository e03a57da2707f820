/*
 * Contract for the engine that carries Command objects to the camera, passes camera events to a
 * registered callback and closes the link on disConnect.
 */
package com.sydalix.unicorn.cmdengin;

import com.sydalix.camera.ICameraEventCallBack;

/**
 * Sends commands to a camera and routes its answers back to each command's processor.
 */
public interface ICommandManager {
    boolean queueCommand(Command command);

    /**
     * Sends raw data under the given session at once; no answer is expected.
     */
    boolean transferData(Session session, byte[] data);

    void setEventCallBack(ICameraEventCallBack callBack);

    void disConnect();
}
