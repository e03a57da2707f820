package com.sydalix.unicorn.communicate.usb;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import com.sydalix.common.util.LogU;
import com.sydalix.unicorn.communicate.base.IClient;
import com.sydalix.unicorn.communicate.base.IReceiveListener;
import com.sydalix.unicorn.communicate.base.KdPacket;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera's claimed bulk interface as an IClient. One sender thread makes every bulk OUT
 * transfer, in order, so packets never interleave; sendBytes waits for its turn. One reader
 * thread takes each packet from the IN endpoint as two transfers, the 8-byte header and then the
 * rest of the packet.
 */
class UsbClient implements IClient {

    private static final int MAX_TRANSFER = 16384;
    private static final int TRANSFER_TIMEOUT_MS = 5000;
    private static final int MAX_PACKET_SIZE = 1024 * 1024 * 100;
    private static final long SEND_WAIT_MS = 30000;
    private static final Job STOP = new Job(new byte[0], 0);

    private final String mDeviceName;
    private final UsbDeviceConnection mConnection;
    private final UsbInterface mInterface;
    private final UsbEndpoint mIn;
    private final UsbEndpoint mOut;
    private final UsbRequest mRequest = new UsbRequest();
    private final BlockingQueue<Job> mSendQueue = new LinkedBlockingQueue<>();
    private volatile IReceiveListener mReceiveListener;
    private volatile boolean mOpen = false;

    UsbClient(String deviceName, UsbDeviceConnection connection, UsbInterface usbInterface,
              UsbEndpoint in, UsbEndpoint out) {
        mDeviceName = deviceName;
        mConnection = connection;
        mInterface = usbInterface;
        mIn = in;
        mOut = out;
    }

    String getDeviceName() {
        return mDeviceName;
    }

    boolean isOpen() {
        return mOpen;
    }

    /**
     * Claims the interface and starts the reader and sender threads.
     */
    boolean open() {
        if (!mConnection.claimInterface(mInterface, true)) {
            return false;
        }
        if (!mRequest.initialize(mConnection, mIn)) {
            mConnection.releaseInterface(mInterface);
            return false;
        }
        mOpen = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendLoop();
            }
        }, "usb-camera-send").start();
        new Thread(new Runnable() {
            @Override
            public void run() {
                receiveLoop();
            }
        }, "usb-camera-receive").start();
        return true;
    }

    @Override
    public void setReceiveListener(IReceiveListener listener) {
        mReceiveListener = listener;
    }

    @Override
    public void queueSendPkt(byte[] data, int size) {
        if (mOpen) {
            mSendQueue.offer(new Job(data, size));
        }
    }

    /**
     * Sends after the packets queued before it; blocks until the bytes are written.
     */
    @Override
    public boolean sendBytes(byte[] data, int size) {
        if (!mOpen) {
            return false;
        }
        Job job = new Job(data, size);
        job.done = new CountDownLatch(1);
        mSendQueue.offer(job);
        try {
            return job.done.await(SEND_WAIT_MS, TimeUnit.MILLISECONDS) && job.ok;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Ends both threads, releases the interface and closes the device. The listener hears
     * onDisConnect once the reader stops.
     */
    @Override
    public synchronized void disConnect() {
        if (!mOpen) {
            return;
        }
        mOpen = false;
        mSendQueue.offer(STOP);
        mRequest.close();
        mConnection.releaseInterface(mInterface);
        mConnection.close();
    }

    private void sendLoop() {
        while (true) {
            Job job;
            try {
                job = mSendQueue.take();
            } catch (InterruptedException e) {
                return;
            }
            if (job == STOP) {
                break;
            }
            job.ok = mOpen && write(job.data, job.size);
            if (job.done != null) {
                job.done.countDown();
            }
        }
        // Anyone still waiting in sendBytes is told the link is gone.
        for (Job job : mSendQueue) {
            if (job.done != null) {
                job.done.countDown();
            }
        }
        mSendQueue.clear();
    }

    private boolean write(byte[] data, int size) {
        for (int offset = 0; offset < size; offset += MAX_TRANSFER) {
            int length = Math.min(MAX_TRANSFER, size - offset);
            byte[] chunk = offset == 0 && length == data.length
                    ? data : Arrays.copyOfRange(data, offset, offset + length);
            if (mConnection.bulkTransfer(mOut, chunk, length, TRANSFER_TIMEOUT_MS) != length) {
                LogU.e("UsbClient: bulk transfer failed");
                return false;
            }
        }
        return true;
    }

    private void receiveLoop() {
        ByteBuffer header = ByteBuffer.allocate(KdPacket.HEADER_SIZE);
        while (mOpen) {
            header.clear();
            if (!read(header, KdPacket.HEADER_SIZE)) {
                break;
            }
            int packetSize = KdPacket.getPacketSize(header.array());
            if (packetSize < KdPacket.HEADER_SIZE || packetSize > MAX_PACKET_SIZE) {
                LogU.e("UsbClient: bad packet size " + packetSize);
                break;
            }
            ByteBuffer packet = ByteBuffer.allocate(packetSize).order(ByteOrder.nativeOrder());
            packet.put(header.array());
            if (packetSize > KdPacket.HEADER_SIZE) {
                ByteBuffer body = ByteBuffer.allocate(packetSize - KdPacket.HEADER_SIZE);
                if (!read(body, body.capacity())) {
                    break;
                }
                packet.put(body.array());
            }
            packet.position(0);
            IReceiveListener listener = mReceiveListener;
            if (listener != null) {
                listener.onReceivePacket(KdPacket.parseFromData(packet));
            }
        }
        disConnect();
        IReceiveListener listener = mReceiveListener;
        if (listener != null) {
            listener.onDisConnect();
        }
    }

    /**
     * One IN transfer of length bytes into the buffer.
     */
    private boolean read(ByteBuffer buffer, int length) {
        if (!mRequest.queue(buffer, length)) {
            return false;
        }
        return mConnection.requestWait() == mRequest;
    }

    private static class Job {
        final byte[] data;
        final int size;
        CountDownLatch done;
        volatile boolean ok;

        Job(byte[] data, int size) {
            this.data = data;
            this.size = size;
        }
    }
}
