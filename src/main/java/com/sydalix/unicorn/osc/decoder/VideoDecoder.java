package com.sydalix.unicorn.osc.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;

import java.nio.ByteBuffer;

/**
 * Decodes the camera's H.265 video, pushed in one chunk at a time, with a MediaCodec decoder that
 * renders onto the Surface it is given. setFormat configures and starts the decoder; chunks that
 * come before it, or after release, are dropped.
 */
public class VideoDecoder {

    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_HEVC;

    /** Longest wait for a free input buffer before the chunk is dropped. */
    private static final long INPUT_TIMEOUT_US = 20000;

    private final Surface mSurface;
    private MediaCodec mCodec;
    private final MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public VideoDecoder(Surface surface) {
        mSurface = surface;
    }

    /**
     * Sets the size and frame rate of the stream and starts a decoder for it, in place of any
     * decoder started before. If the device has no H.265 decoder the chunks are dropped.
     */
    public synchronized void setFormat(int width, int height, int fps) {
        releaseCodec();
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        // One byte per pixel holds any coded picture of this size.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, width * height);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(MIME);
            codec.configure(format, mSurface, null, 0);
            codec.start();
            mCodec = codec;
        } catch (Exception e) {
            LogU.e("VideoDecoder: no decoder for " + MIME + " " + width + "x" + height + ": " + e);
            if (codec != null) {
                codec.release();
            }
        }
    }

    /**
     * Queues the first len bytes of data, an Annex-B chunk, with its presentation time in
     * microseconds, then renders every picture the decoder has ready. Chunks holding only
     * parameter sets go in as codec config.
     */
    public synchronized void decodeFrame(byte[] data, int len, long pts) {
        if (mCodec == null || data == null || len <= 0) {
            return;
        }
        try {
            int index = mCodec.dequeueInputBuffer(INPUT_TIMEOUT_US);
            if (index >= 0) {
                ByteBuffer input = mCodec.getInputBuffer(index);
                input.clear();
                int size = Math.min(len, input.capacity());
                input.put(data, 0, size);
                int flags = 0;
                if (!InfoExtractor.isVideoFrame(data)) {
                    flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                } else if (InfoExtractor.isIFrame(data)) {
                    flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                }
                mCodec.queueInputBuffer(index, 0, size, pts, flags);
            } else {
                LogU.d("VideoDecoder: no input buffer, chunk dropped");
            }
            drain();
        } catch (IllegalStateException e) {
            LogU.e("VideoDecoder: decode failed: " + e);
        }
    }

    private void drain() {
        while (true) {
            int index = mCodec.dequeueOutputBuffer(mInfo, 0);
            if (index >= 0) {
                mCodec.releaseOutputBuffer(index, mInfo.size > 0
                        && (mInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0);
            } else if (index != MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
                    && index != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return;
            }
        }
    }

    /**
     * Stops the decoder; later chunks are dropped. The Surface stays the caller's.
     */
    public synchronized void release() {
        releaseCodec();
    }

    private void releaseCodec() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (IllegalStateException e) {
                LogU.e("VideoDecoder: stop failed: " + e);
            }
            mCodec.release();
            mCodec = null;
        }
    }
}
