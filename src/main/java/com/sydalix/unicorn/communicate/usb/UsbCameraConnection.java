/*
 * Finds and opens a USB camera through the platform UsbManager and watches attach and detach
 * broadcasts. getCommandClient creates the client lazily and replaces it once it is closed, and
 * the detach handler closes it. Both paths lock on this object, so neither can swap the client
 * field while the other is using it. The constructor registers the receiver on the given context,
 * so broadcasts start arriving as soon as the object exists.
 */
package com.sydalix.unicorn.communicate.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.sydalix.common.util.LogU;
import com.sydalix.unicorn.communicate.base.ICameraConnection;
import com.sydalix.unicorn.communicate.base.IClient;

/**
 * The camera over USB: the first attached device with an interface that has a bulk IN and a bulk
 * OUT endpoint. getCommandClient opens it and claims that interface; packets go out by bulk
 * transfers and come in by requests on the IN endpoint. Attach and detach broadcasts of such a
 * device are passed to the availability callback; a detach also closes the client.
 */
public class UsbCameraConnection implements ICameraConnection {

    public interface IAvailabilityCallback {
        void onCameraAvailable();

        void onCameraUnavailable();
    }

    private static final String ACTION_USB_PERMISSION = "com.sydalix.unicorn.USB_PERMISSION";

    private final Context mContext;
    private final UsbManager mUsbManager;
    private IAvailabilityCallback mAvailabilityCallback;
    private UsbClient mClient;

    /**
     * Devices without a bulk IN/OUT interface are ignored, so plugging in other USB hardware
     * triggers no callback.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null || findBulkInterface(device) == null) {
                return;
            }
            // Read once, so a setAvailabilityCallback on another thread cannot change the callback
            // between the null check and the call.
            IAvailabilityCallback callback = mAvailabilityCallback;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                if (callback != null) {
                    callback.onCameraAvailable();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                synchronized (UsbCameraConnection.this) {
                    // Only the device the open client belongs to gets closed; detaching some other
                    // matching device leaves the client alone but still reports unavailable.
                    if (mClient != null && device.getDeviceName().equals(mClient.getDeviceName())) {
                        mClient.disConnect();
                        mClient = null;
                    }
                }
                // The callback runs outside the lock, so it may call getCommandClient without
                // blocking on this object.
                if (callback != null) {
                    callback.onCameraUnavailable();
                }
            }
        }
    };

    public UsbCameraConnection(Context context) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(mUsbReceiver, filter);
    }

    public void setAvailabilityCallback(IAvailabilityCallback callback) {
        mAvailabilityCallback = callback;
    }

    /**
     * The open client, or a newly opened one. Null while no camera is attached, permission is
     * still asked for, or opening fails.
     */
    @Override
    public synchronized IClient getCommandClient() {
        // A client that exists but reports itself closed is replaced by a newly opened one instead
        // of being reused.
        if (mClient == null || !mClient.isOpen()) {
            mClient = openCamera();
        }
        return mClient;
    }

    private UsbClient openCamera() {
        if (mUsbManager == null) {
            return null;
        }
        // Devices are tried in map order, and the first one with a bulk interface decides the
        // outcome: a missing permission, a failed open or a failed claim returns null without
        // trying other devices.
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            UsbInterface usbInterface = findBulkInterface(device);
            if (usbInterface == null) {
                continue;
            }
            if (!mUsbManager.hasPermission(device)) {
                LogU.d("UsbCameraConnection: asking permission for " + device.getDeviceName());
                PendingIntent permission = PendingIntent.getBroadcast(mContext, 0,
                        new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
                // The request only brings up the system prompt, and this call still returns null;
                // a later getCommandClient opens the device once hasPermission is true.
                mUsbManager.requestPermission(device, permission);
                return null;
            }
            UsbDeviceConnection connection = mUsbManager.openDevice(device);
            if (connection == null) {
                LogU.e("UsbCameraConnection: cannot open " + device.getDeviceName());
                return null;
            }
            UsbClient client = new UsbClient(device.getDeviceName(), connection, usbInterface,
                    findEndpoint(usbInterface, UsbConstants.USB_DIR_IN),
                    findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT));
            if (!client.open()) {
                LogU.e("UsbCameraConnection: cannot claim " + device.getDeviceName());
                // Closing the connection here keeps a device that could not be claimed from
                // staying open.
                connection.close();
                return null;
            }
            return client;
        }
        return null;
    }

    /**
     * The device's first interface with both a bulk IN and a bulk OUT endpoint, or null.
     */
    static UsbInterface findBulkInterface(UsbDevice device) {
        // Interfaces are tried in index order, and the first with both directions wins even when a
        // later one also fits.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (findEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && findEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // Interrupt, isochronous and control endpoints are skipped; the first bulk endpoint in
            // the wanted direction is returned.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }
}
