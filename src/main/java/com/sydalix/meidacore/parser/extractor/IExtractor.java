package com.sydalix.meidacore.parser.extractor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A demuxer with the calls of android.media.MediaExtractor, so that the track decoders can read
 * samples from FFmpegExtractor as they would from the platform's extractor.
 */
public interface IExtractor {

    void setDataSource(String path) throws IOException;

    void setDataSource(AssetFileDescriptor afd);

    int getTrackCount();

    void selectTrack(int trackId);

    MediaFormat getTrackFormat(int trackId);

    /**
     * Puts the current sample into byteBuf and returns its size, or a negative value at the end.
     */
    int readSampleData(ByteBuffer byteBuf, int offset);

    long getSampleTime();

    boolean advance();

    void seekTo(long timeUs, int mode);

    void release();
}
