/*
 * Single-method contract that gives the packet client for whatever transport backs the camera
 * link.
 */
package com.sydalix.unicorn.communicate.base;

/**
 * A link to the camera (TCP, USB). getCommandClient may start the link and returns null while
 * there is none.
 */
public interface ICameraConnection {
    IClient getCommandClient();
}
