/*
 * Packet transport contract with two send paths, queued or immediate, a single listener for
 * incoming packets, and teardown through disConnect.
 */
package com.sydalix.unicorn.communicate.base;

/**
 * Sends whole packets to the camera and hands received packets to its listener.
 */
public interface IClient {
    void setReceiveListener(IReceiveListener listener);

    /**
     * Sends later, on the client's own thread.
     */
    void queueSendPkt(byte[] data, int size);

    /**
     * Sends on the calling thread; false when not connected or the write failed.
     */
    boolean sendBytes(byte[] data, int size);

    void disConnect();
}
