/*
 * Finds a supported camera among the attached USB devices and maps it to a CameraManager type code
 * by matching vendor and product id pairs.
 */
package com.sydalix.sdk.smuze.util;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.sydalix.sdk.smuze.CameraManager;

import java.util.HashMap;

public class UsbUtil {

    private static final int RHINO_CAMERA_VENDOR_ID = 16981;
    private static final int RHINO_CAMERA_PRODUCT_ID = 1;

    private static final int UNICORN_CAMERA_VENDOR_ID = 4817;
    private static final int UNICORN_CAMERA_PRODUCT_ID = 17187;
    
    /**
     * Returns the first matching device in the HashMap's iteration order, which is unspecified
     * when several cameras are attached. Returns null if the manager is null or nothing matches.
     */
    public static UsbDevice findUsbCameraDevice(UsbManager usbManager){
        if(usbManager != null){
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                if(usbDevice != null){
                    int vendorId = usbDevice.getVendorId();
                    int productId = usbDevice.getProductId();

                    // && binds tighter than ||, so the second half is grouped as its own
                    // vendor-and-product pair.
                    if ((vendorId == UNICORN_CAMERA_VENDOR_ID && productId == UNICORN_CAMERA_PRODUCT_ID)
                            || vendorId == RHINO_CAMERA_VENDOR_ID && productId == RHINO_CAMERA_PRODUCT_ID)
                    {
                        return usbDevice;
                    }
                }
            }
        }

        return null;
    }

    public static int getCameraTypeByUsbDevice(UsbDevice usbDevice){
        // A null or unrecognized device defaults to UNICORN_CAMERA_USB rather than signalling a
        // failure.
        int cameraType = CameraManager.UNICORN_CAMERA_USB;

        if(usbDevice != null){
            int vendorId = usbDevice.getVendorId();
            int productId = usbDevice.getProductId();

            if ((vendorId == UNICORN_CAMERA_VENDOR_ID && productId == UNICORN_CAMERA_PRODUCT_ID)){
                cameraType = CameraManager.UNICORN_CAMERA_USB;
            }else if(vendorId == RHINO_CAMERA_VENDOR_ID && productId == RHINO_CAMERA_PRODUCT_ID){
                cameraType = CameraManager.RHINO_CAMERA;
            }
        }
        return cameraType;
    }
}
