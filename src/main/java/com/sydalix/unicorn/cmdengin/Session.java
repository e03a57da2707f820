/*
 * Holds a command's packet session: the id is fixed, while state and type are updated as packets
 * pass. The update time starts at construction and can be reset through setUpdateTime, and
 * together with the timeout it bounds how long the session may go without an answer.
 */
package com.sydalix.unicorn.cmdengin;

/**
 * The packet-level identity of a command: its session id, the state (end flag) and type of the
 * last packet sent or received, and how long it may wait for an answer. A timeout of -1 (or any
 * negative value) never expires.
 */
public class Session {
    /**
     * Ten seconds, in milliseconds, used when setTimeout is never called.
     */
    public static final long DEFAULT_TIMEOUT = 10000;

    /**
     * A short, to match the 16-bit session id in the packet header.
     */
    private final short mId;
    private int mState;
    private int mType;
    private long mTimeout = DEFAULT_TIMEOUT;
    private long mUpdateTime = System.currentTimeMillis();

    public Session(short id, int state, int type) {
        mId = id;
        mState = state;
        mType = type;
    }

    public short getId() {
        return mId;
    }

    public int getState() {
        return mState;
    }

    public int getType() {
        return mType;
    }

    public void updateState(int state) {
        mState = state;
    }

    public void updateType(int type) {
        mType = type;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    /**
     * In milliseconds; Long.MAX_VALUE when the session never expires.
     */
    public long getTimeout() {
        // Mapping negative values to Long.MAX_VALUE lets callers compare elapsed time without a
        // special case; toString still shows the raw value, such as -1.
        return mTimeout < 0 ? Long.MAX_VALUE : mTimeout;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    @Override
    public String toString() {
        return "Session{id=" + mId + ", state=" + mState + ", type=" + mType + ", timeout=" + mTimeout + "}";
    }
}
