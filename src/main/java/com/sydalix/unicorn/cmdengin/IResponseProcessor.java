/*
 * Single-method contract that receives a decoded answer payload together with the Command it
 * answers.
 */
package com.sydalix.unicorn.cmdengin;

/**
 * Handles what the camera answers to a command: a String for text (JSON) packets, a ByteBuffer
 * for binary ones. The command's session already carries the end flag and type of the packet.
 */
public interface IResponseProcessor {
    boolean handleResponse(Object result, Command cmd);
}
