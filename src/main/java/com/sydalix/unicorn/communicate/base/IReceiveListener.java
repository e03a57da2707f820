/*
 * Callbacks from a client: one for each received packet and one when the link drops.
 */
package com.sydalix.unicorn.communicate.base;

public interface IReceiveListener {
    void onReceivePacket(KdPacket packet);

    void onDisConnect();
}
