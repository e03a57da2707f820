/*
 * Listener for one upload: percentages while sending, then completion or failure.
 */
package com.sydalix.camera;

/**
 * Reports the upload of one file to the camera.
 */
public interface IUploadFileCallBack {
    void uploadComplete(String fileName);

    void uploadProgress(int percent);

    void uploadFailure(String reason);
}
