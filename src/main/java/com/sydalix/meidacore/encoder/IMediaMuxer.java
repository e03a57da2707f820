/*
 * Lets an encoder write either to its own file or to a muxer shared with other producers, through
 * one small track-and-sample interface.
 */
package com.sydalix.meidacore.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Destination of encoded tracks, in the shape of android.media.MediaMuxer: add the tracks, start,
 * write samples by track index, stop.
 */
public interface IMediaMuxer {
    /**
     * Callers check this before writing, to decide whether to keep samples.
     */
    boolean isStarted();

    /**
     * Returns whether the muxer is started after this call.
     */
    boolean start();

    /**
     * Ends the output; whether it is called once or more is up to the implementation.
     */
    void stop();

    /**
     * Returns the index to pass to writeSampleData for this track.
     */
    int addTrack(MediaFormat format);

    void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo);
}
