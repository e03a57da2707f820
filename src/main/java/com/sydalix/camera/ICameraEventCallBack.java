/*
 * Single-method listener through which a camera delivers unprompted events, each with its own kind
 * of payload.
 */
package com.sydalix.camera;

/**
 * Receives events the camera reports on its own, such as battery, storage or recording changes.
 * The type of data depends on the event.
 */
public interface ICameraEventCallBack {
    void eventNotify(int event, Object data);
}
