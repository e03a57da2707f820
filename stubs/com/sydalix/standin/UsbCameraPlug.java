/*
 * Stand-in for the USB cable and the host's USB stack, under Robolectric: plugs a StandInDevice
 * into ShadowUsbManager as a USB device with one bulk IN/OUT interface, and once the host claims
 * that interface, carries the host's bulk OUT transfers (ShadowUsbDeviceConnection's outgoing
 * stream) into a StandInStream and the device's packets back (writeIncomingData) to the host's
 * IN requests. addPassThroughCodecs registers the host's codecs: pass-through encoders, and an
 * H.265 decoder that puts each picture onto its output Surface (so a SurfaceTexture hears of it).
 * A test using the plug runs with @Config(shadows = UsbCameraPlug.ShadowPluggedConnection.class).
 */
package com.sydalix.standin;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Parcelable;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UsbCameraPlug {
    /** The Rhino camera's USB ids. */
    public static final int RHINO_VENDOR_ID = 16981;
    public static final int RHINO_PRODUCT_ID = 1;

    private static final Map<String, UsbCameraPlug> PLUGGED = new ConcurrentHashMap<>();
    private static int sDeviceNumber = 0;

    private final Context mContext;
    private final StandInDevice mDevice;
    private final UsbDevice mUsbDevice;
    private volatile boolean mPlugged = true;

    private UsbCameraPlug(Context context, StandInDevice device, UsbDevice usbDevice) {
        mContext = context;
        mDevice = device;
        mUsbDevice = usbDevice;
    }

    /** Attaches the device as the Rhino camera, with permission, and broadcasts the attach. */
    public static UsbCameraPlug plugIn(Context context, StandInDevice device) {
        device.takeRhinoEv();
        return plugIn(context, device, RHINO_VENDOR_ID, RHINO_PRODUCT_ID);
    }

    public static synchronized UsbCameraPlug plugIn(Context context, final StandInDevice device,
                                                    int vendorId, int productId) {
        String name = "/dev/bus/usb/001/" + String.format("%03d", ++sDeviceNumber);
        UsbInterface usbInterface = new UsbInterface(0, 0, "camera",
                UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 250);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice usbDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in",
                device.model, "1.0", new UsbConfiguration[]{configuration}, device.serialNumber,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return device.serialNumber;
                    }
                });
        UsbCameraPlug plug = new UsbCameraPlug(context, device, usbDevice);
        PLUGGED.put(name, plug);
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).addOrUpdateUsbDevice(usbDevice, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
        return plug;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    /** Detaches the device and broadcasts the detach. */
    public void unplug() {
        mPlugged = false;
        PLUGGED.remove(mUsbDevice.getDeviceName());
        UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(manager)).removeUsbDevice(mUsbDevice);
        mContext.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, mUsbDevice));
    }

    /**
     * The host's codecs: pass-through encoders for H.264, H.265 and AAC and a pass-through H.265
     * decoder, each with buffers of bufferSize bytes.
     */
    public static void addPassThroughCodecs(int bufferSize) {
        ShadowMediaCodec.CodecConfig.Codec copy = new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        };
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaFormat.MIMETYPE_VIDEO_HEVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            ShadowMediaCodec.addEncoder(mime,
                    new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, copy));
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, new SurfaceDecoder()));
    }

    /** A decoder whose every non-empty input is a picture put onto its output Surface. */
    private static class SurfaceDecoder implements ShadowMediaCodec.CodecConfig.Codec {
        private volatile Surface mSurface;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            mSurface = surface;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            boolean picture = in.hasRemaining();
            out.put(in);
            Surface surface = mSurface;
            if (!picture || surface == null) {
                return;
            }
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
            if (texture != null) {
                // What the platform does when a buffer reaches a SurfaceTexture's queue.
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class,
                                new WeakReference<>(texture)));
            }
        }
    }

    /** The host claimed the plugged device's interface: the cable starts carrying bytes. */
    private void onClaimed(final ShadowUsbDeviceConnection connection) {
        final OutputStream toHost = new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                if (mPlugged) {
                    connection.writeIncomingData(Arrays.copyOfRange(b, off, off + len));
                    flushIncoming(connection);
                }
            }
        };
        final InputStream fromHost = connection.getOutgoingDataStream();
        Thread cable = new Thread(new Runnable() {
            @Override
            public void run() {
                StandInStream stream = new StandInStream(mDevice, toHost);
                byte[] buffer = new byte[64 * 1024];
                try {
                    int n;
                    while (mPlugged && (n = fromHost.read(buffer)) >= 0) {
                        stream.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the host released the interface
                }
            }
        }, "usb-cable");
        cable.setDaemon(true);
        cable.start();
    }

    /** ShadowUsbDeviceConnection that tells the plug of its device when the host claims it. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowPluggedConnection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection mRealConnection;

        @Override
        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            boolean claimed = super.claimInterface(intf, force);
            UsbDevice device = ReflectionHelpers.getField(mRealConnection, "mDevice");
            UsbCameraPlug plug = device == null ? null : PLUGGED.get(device.getDeviceName());
            if (claimed && plug != null) {
                plug.onClaimed(this);
            }
            return claimed;
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            int sent = super.bulkTransfer(endpoint, buffer, length, timeout);
            flush(ReflectionHelpers.<OutputStream>getField(this, "outgoingDataPipedOutputStream"));
            return sent;
        }
    }

    /*
     * Robolectric's shadows carry the bytes through java.io pipes, whose reader sleeps up to a
     * second unless the writer flushes; the shadows do not, so the cable flushes after each write.
     */
    private static void flushIncoming(ShadowUsbDeviceConnection connection) {
        Object listener = ReflectionHelpers.getField(connection, "dataListener");
        if (listener != null) {
            UsbRequest request = ReflectionHelpers.callInstanceMethod(listener, "getUsbRequest");
            flush(ReflectionHelpers.<OutputStream>getField(Shadow.extract(request),
                    "incomingDataPipedOutputStream"));
        }
    }

    private static void flush(OutputStream out) {
        try {
            out.flush();
        } catch (IOException e) {
            // the pipe is closed: nothing waits on it
        }
    }
}
