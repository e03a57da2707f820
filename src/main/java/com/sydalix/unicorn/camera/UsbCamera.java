/*
 * Camera variant over a USB connection. The connection reports when the device becomes available
 * or unavailable, and the constructor turns those reports into USB_INSERT and USB_REMOVE events
 * carrying CAMERA_CODE. A BaseCommandManager sends commands over the same connection, and its
 * events also go through eventNotify.
 */
package com.sydalix.unicorn.camera;

import android.content.Context;

import com.sydalix.camera.KDEvent;
import com.sydalix.unicorn.communicate.base.BaseCommandManager;
import com.sydalix.unicorn.communicate.usb.UsbCameraConnection;

public class UsbCamera extends Camera {

    /**
     * Sent as the parameter of the USB insert and remove events.
     */
    public final static String CAMERA_CODE = "unicorn";
    private UsbCameraConnection mUsbCameraConnection;

    public UsbCamera(Context context) {
        super(context);
        mPreview.setBitRate(10);
        mUsbCameraConnection = new UsbCameraConnection(context);
        mUsbCameraConnection.setAvailabilityCallback(new UsbCameraConnection.IAvailabilityCallback() {
            @Override
            public void onCameraAvailable() {
                UsbCamera.this.eventNotify(KDEvent.USB_INSERT,CAMERA_CODE);
            }

            @Override
            public void onCameraUnavailable() {
                UsbCamera.this.eventNotify(KDEvent.USB_REMOVE,CAMERA_CODE);
            }

        });
        mCommandManager = new BaseCommandManager(mUsbCameraConnection);
        // The link's loss (event 22) is passed on through this camera's eventNotify.
        mCommandManager.setEventCallBack(this::eventNotify);
    }

    @Override
    public void disConnect() {
        // The command manager holds the USB connection, so disconnecting goes through it; the
        // constructor sets the field.
        mCommandManager.disConnect();
    }

}
