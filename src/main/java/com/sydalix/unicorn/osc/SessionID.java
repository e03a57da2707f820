package com.sydalix.unicorn.osc;

/**
 * Marks the classes that build camera commands, each of which owns its own range of session ids
 * (the ids that match the camera's answers to the commands).
 */
public interface SessionID {
}
