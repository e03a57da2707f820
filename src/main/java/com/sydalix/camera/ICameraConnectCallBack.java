/*
 * Receives the result of ICamera.connect as one of two calls.
 */
package com.sydalix.camera;

public interface ICameraConnectCallBack {
    void cameraConnectSuccess();
    void cameraConnectFailure();
}
