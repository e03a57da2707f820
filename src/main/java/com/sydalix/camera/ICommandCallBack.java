/*
 * One callback carries success, failure, timeout and streaming progress, told apart by code.
 */
package com.sydalix.camera;

/**
 * Receives the outcome of a camera command. A code of 0 or more is success, -1 an error and -2
 * a timeout; streaming commands also report progress and data with their own positive codes.
 */
public interface ICommandCallBack {
    void onResult(int code, float progress, Object result);
}
