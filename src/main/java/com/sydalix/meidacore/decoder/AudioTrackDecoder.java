/*
 * Runs a MediaCodec decoder over the first audio track an FFmpegExtractor finds, handing out one
 * buffer per pull. Each drainOutputBuffer round feeds at most one input sample before asking for
 * output. The calls go in this order: setExportTime if wanted, then setup, start, repeated
 * drainOutputBuffer, and finally release. When an export time is set and the track ends early, the
 * extractor seeks back to the start. Later samples then get times shifted by whole track
 * durations, so the PCM runs on without a gap until the export time.
 */
package com.sydalix.meidacore.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.parser.extractor.IExtractor;

import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file (the background music) to PCM with the device's
 * decoder, one output buffer per drainOutputBuffer call. With an export time set, the music
 * starts over at its end until that time is filled, and stops there.
 */
public class AudioTrackDecoder {

    /**
     * Decoded PCM and the codec's info for it; the time goes on across repeats.
     */
    public static class Frame {
        public byte[] readData;
        public MediaCodec.BufferInfo info;
    }

    /**
     * The wait for each dequeue call, 10 ms.
     */
    private static final long TIMEOUT_US = 10 * 1000;
    /**
     * Each round can wait 10 ms for input and 10 ms for output, so one call blocks for about a
     * second at most. It then gives null without ending the stream.
     */
    private static final int MAX_TRIES = 50;

    private IExtractor mExtractor;
    private MediaCodec mCodec;
    private MediaFormat mTrackFormat;
    private MediaFormat mOutputFormat;
    /**
     * 0 means no export length, so the music plays once.
     */
    private long mExportTimeUs = 0;
    /**
     * Sum of the track durations already played through, added to every sample time.
     */
    private long mLoopOffsetUs = 0;
    /**
     * The input end is queued once. After the codec returns the end-of-stream flag, mOutputDone
     * makes every later drainOutputBuffer give null.
     */
    private boolean mInputDone = false;
    private boolean mOutputDone = false;

    public void setExportTime(long exportTimeUs) {
        mExportTimeUs = exportTimeUs;
    }

    public void setup(String path) {
        try {
            mExtractor = new FFmpegExtractor();
            mExtractor.setDataSource(path);
            for (int i = 0; i < mExtractor.getTrackCount(); i++) {
                MediaFormat format = mExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    mExtractor.selectTrack(i);
                    mTrackFormat = format;
                    // The decoder is configured without a surface, so its output lands in byte
                    // buffers that getOutputBuffer can read.
                    mCodec = MediaCodec.createDecoderByType(mime);
                    mCodec.configure(format, null, null, 0);
                    break;
                }
            }
        } catch (Exception e) {
            LogU.e("background audio setup failed " + path + " " + e);
            // A failure leaves mCodec null, so start and drainOutputBuffer do nothing. A file with
            // no audio track leaves mCodec null as well.
            mCodec = null;
        }
    }

    public void start() {
        if (mCodec != null) {
            mCodec.start();
        }
    }

    /**
     * The next decoded buffer, or null when the music (or the export time) has ended or the
     * decoder gives nothing.
     */
    public Frame drainOutputBuffer() {
        if (mCodec == null || mOutputDone) {
            return null;
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < MAX_TRIES; i++) {
            feedInput();
            int index = mCodec.dequeueOutputBuffer(info, TIMEOUT_US);
            // The format change carries the real PCM layout; it is kept for getFormat, and the
            // loop goes on.
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                mOutputFormat = mCodec.getOutputFormat();
            } else if (index >= 0) {
                // The end flag can arrive on a buffer that still holds data, so the frame is built
                // before the end is acted on.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mOutputDone = true;
                }
                Frame frame = null;
                if (info.size > 0) {
                    ByteBuffer out = mCodec.getOutputBuffer(index);
                    frame = new Frame();
                    // The PCM is copied out, because the codec's buffer is handed back at
                    // releaseOutputBuffer.
                    frame.readData = new byte[info.size];
                    out.position(info.offset);
                    out.get(frame.readData);
                    frame.info = info;
                }
                mCodec.releaseOutputBuffer(index, false);
                // An empty buffer that is not the last is skipped, and the loop tries again. At
                // the end, a null frame is returned.
                if (frame != null || mOutputDone) {
                    return frame;
                }
            }
        }
        return null;
    }

    private void feedInput() {
        if (mInputDone) {
            return;
        }
        // If no input buffer frees up within 10 ms, nothing is fed this round.
        int index = mCodec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return;
        }
        ByteBuffer in = mCodec.getInputBuffer(index);
        int size = mExtractor.readSampleData(in, 0);
        // A negative size means the extractor has run out of samples.
        if (size < 0 && mExportTimeUs > 0) {
            // The music ends before the export: start it over, its times going on from the end.
            long duration = mTrackFormat.getLong(MediaFormat.KEY_DURATION);
            // A new pass starts only when the current pass ends before the export time. With 30 s
            // of music and a 70 s export, passes start at 0, 30 and 60 s, and the time check cuts
            // the third pass at 70 s.
            if (duration > 0 && mLoopOffsetUs + duration < mExportTimeUs) {
                mLoopOffsetUs += duration;
                mExtractor.seekTo(0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                size = mExtractor.readSampleData(in, 0);
            }
        }
        // Sample times are shifted by the loop offset, so they keep rising across passes.
        long pts = mLoopOffsetUs + mExtractor.getSampleTime();
        // Running out of data, or reaching a time at or past the export end, queues an empty
        // end-of-stream buffer. Samples after that are never fed.
        if (size < 0 || (mExportTimeUs > 0 && pts >= mExportTimeUs)) {
            mCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            mInputDone = true;
        } else {
            mCodec.queueInputBuffer(index, 0, size, pts, 0);
        }
    }

    /**
     * The decoder's output format once known (its channel count is that of the PCM), else the
     * track's.
     */
    public MediaFormat getFormat() {
        // Before the first INFO_OUTPUT_FORMAT_CHANGED, the track's format is returned, and its
        // values can differ from the PCM's.
        return mOutputFormat != null ? mOutputFormat : mTrackFormat;
    }

    public void release() {
        if (mCodec != null) {
            try {
                // stop can throw when the codec never started or has failed; release still runs
                // afterwards.
                mCodec.stop();
            } catch (Exception e) {
                LogU.e("background audio stop " + e);
            }
            mCodec.release();
            mCodec = null;
        }
        if (mExtractor != null) {
            mExtractor.release();
            mExtractor = null;
        }
    }
}
