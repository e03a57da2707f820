/*
 * Public calls only post messages to a Recording, a Handler on its own HandlerThread, so GL and
 * codec work happens in the order the calls were made. Each start makes a new Recording that
 * captures the current render and external muxer, so setRender and setExternalMuxer must come
 * before it. The volatile mRecording flag decides whether frames are posted at all, and stopRecord
 * clears it before posting the stop. Frames posted earlier are still processed first. The codecs
 * report their output formats to the muxer, and samples produced before the muxer starts are kept
 * per track and written once it does.
 */
package com.sydalix.meidacore.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.gles.EglCore;
import com.sydalix.meidacore.transform.ITransformRender;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Encodes rendered video and PCM audio into an IMediaMuxer: the external muxer if one is set,
 * else an MP4 file at the record path.
 *
 * All work runs on the encoder's own thread, which has an EGL context of its own. Each frame is
 * drawn through the ITransformRender into an off-screen surface of the output size, read back and
 * queued into the video encoder's input buffers as YUV 4:2:0 semi-planar (NV12). Audio goes into
 * an AAC encoder. Presentation times start at 0 on each track.
 *
 * Two ways to feed video:
 * - startRecord: frames drawn in another EGL context are pushed by onVideoFrame, whose context
 *   this one shares so the render's texture can be read.
 * - startRecording: the render draws its own input in this encoder's context; the encoder calls
 *   the render's onSurfaceCreated at once, and the caller announces frames by frameAvailable or
 *   frameAbandon.
 */
public class VideoEncoder {

    /**
     * Called on the encoder thread after the muxer stops, or on the caller's thread when nothing
     * is recording; the path may be null if no recording was ever started.
     */
    public interface RecordCompleteListener {
        void onComplete(String path);
    }

    /**
     * Called on the encoder thread after the codecs and the context have been released.
     */
    public interface RecordErrorListener {
        void onError(String path, Exception e);
    }

    /**
     * Called after every video frame message, whether or not it was kept.
     */
    public interface IonFrameProcessedListener {
        void onFrameProcessed();
    }

    private static final int MSG_START = 1;
    private static final int MSG_VIDEO_FRAME = 2;
    private static final int MSG_AUDIO_FRAME = 3;
    private static final int MSG_STOP = 4;

    /**
     * Each buffer wait lasts 10 ms; with MAX_DRAIN_TRIES, a stalled codec is given up on after
     * about one second.
     */
    private static final long TIMEOUT_US = 10000;
    // Frames waiting for the encoder thread beyond this many are dropped.
    private static final int MAX_PENDING_FRAMES = 2;
    private static final int MAX_DRAIN_TRIES = 100;

    private ITransformRender mRender;
    private IMediaMuxer mExternalMuxer;
    /**
     * Read on the encoder thread, so a change made from another thread is seen there.
     */
    private volatile int mTextureId;
    private volatile int mLogoTextureId;
    private volatile IonFrameProcessedListener mFrameProcessedListener;

    private volatile boolean mRecording = false;
    private volatile Recording mRecordingSession;
    private String mPath;
    /**
     * Only counted, and reset on each start; it changes nothing else.
     */
    private int mAbandonedFrames;

    /**
     * Passed when drawing the logo, so the logo covers the frame untransformed.
     */
    private final float[] mIdentity = new float[16];

    public VideoEncoder() {
        Matrix.setIdentityM(mIdentity, 0);
    }

    public void setRender(ITransformRender render) {
        mRender = render;
    }

    public void setExternalMuxer(IMediaMuxer muxer) {
        mExternalMuxer = muxer;
    }

    /**
     * A 2D texture of the sharing context, handed to the render when the encoder's context is set
     * up. 0 leaves the render's own texture.
     */
    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    /**
     * A 2D texture, of the encoder's context, blended over every frame. 0 for none.
     */
    public void setLogoTextureId(int textureId) {
        mLogoTextureId = textureId;
    }

    public void setOnFrameProcessedListener(IonFrameProcessedListener listener) {
        mFrameProcessedListener = listener;
    }

    public boolean isRecording() {
        return mRecording;
    }

    /**
     * Starts recording with frames pushed by onVideoFrame. A recording already running is kept.
     */
    public void startRecord(String path, EncodeFormat format, RecordErrorListener listener) {
        start(path, format, listener, false);
    }

    /**
     * Starts recording with frames drawn by the render in the encoder's context and announced by
     * frameAvailable.
     */
    public void startRecording(String path, EncodeFormat format, RecordErrorListener listener) {
        start(path, format, listener, true);
    }

    /**
     * Synchronized with stopRecord, so the flag and the session change together. ownContext
     * travels as arg1 of the start message.
     */
    private synchronized void start(String path, EncodeFormat format, RecordErrorListener listener,
                                    boolean ownContext) {
        if (mRecording) {
            LogU.w("VideoEncoder: already recording " + mPath);
            return;
        }
        mPath = path;
        mAbandonedFrames = 0;
        mRecordingSession = new Recording(path, format, listener, mRender, mExternalMuxer);
        mRecording = true;
        mRecordingSession.send(MSG_START, ownContext ? 1 : 0, null);
    }

    /**
     * A frame has been drawn in eglContext; it is encoded at ptsUs. Ignored when not recording.
     */
    public void onVideoFrame(EGLContext eglContext, long ptsUs) {
        Recording recording = mRecordingSession;
        if (!mRecording || recording == null) {
            return;
        }
        // The counter is raised first and then checked, so it counts frames posted but not yet
        // handled. With a limit of 2, a third frame in flight is dropped and its increment is
        // undone.
        if (recording.pendingFrames.incrementAndGet() > MAX_PENDING_FRAMES) {
            recording.pendingFrames.decrementAndGet();
            return;
        }
        // Pushed frames are always kept, and the same time is used to draw and to encode.
        recording.send(MSG_VIDEO_FRAME, 0, new VideoFrame(eglContext, ptsUs, ptsUs, true));
    }

    /**
     * The render's latest frame is drawn and, if keep, encoded at ptsUs; then the frame processed
     * listener is called. A frame not kept is drawn only.
     */
    public void frameAvailable(long srcPtsUs, long ptsUs, boolean keep) {
        Recording recording = mRecordingSession;
        if (mRecording && recording != null) {
            // A null context marks an own-context frame: it is not counted against
            // MAX_PENDING_FRAMES and never sets up GL.
            recording.send(MSG_VIDEO_FRAME, 0, new VideoFrame(null, srcPtsUs, ptsUs, keep));
        }
    }

    /**
     * The render's latest frame is dropped: nothing is drawn or encoded.
     */
    public synchronized void frameAbandon() {
        mAbandonedFrames++;
    }

    /**
     * Encodes the first len bytes of 16-bit PCM at ptsUs. Ignored when not recording.
     */
    public void onAudioFrame(byte[] data, int len, int sampleRate, long ptsUs) {
        Recording recording = mRecordingSession;
        if (!mRecording || recording == null || data == null || len <= 0) {
            return;
        }
        // The copy lets the caller reuse its array while the message waits in the queue.
        byte[] copy = new byte[len];
        System.arraycopy(data, 0, copy, 0, len);
        recording.send(MSG_AUDIO_FRAME, 0, new AudioFrame(copy, sampleRate, ptsUs));
    }

    public void encodeAudio(byte[] data, int len, int sampleRate, long ptsUs) {
        onAudioFrame(data, len, sampleRate, ptsUs);
    }

    /**
     * Ends both streams, stops the muxer and calls the listener with the record path on the
     * encoder thread, its context still current. Without a recording the listener is called at
     * once.
     */
    public synchronized void stopRecord(RecordCompleteListener listener) {
        if (!mRecording) {
            if (listener != null) {
                listener.onComplete(mPath);
            }
            return;
        }
        // Frames already in the queue come before MSG_STOP and are still encoded.
        mRecording = false;
        mRecordingSession.send(MSG_STOP, 0, listener);
    }

    /**
     * One recording: its thread, EGL context, codecs and muxer.
     */
    private class Recording extends Handler {
        /**
         * Raised by onVideoFrame and lowered when the encoder thread takes a frame that carries a
         * context.
         */
        final AtomicInteger pendingFrames = new AtomicInteger();
        private final HandlerThread mThread;
        private final String mPath;
        private final EncodeFormat mFormat;
        private final RecordErrorListener mErrorListener;
        private final ITransformRender mRender;
        private final IMediaMuxer mExternalMuxer;
        private EglCore mEglCore;
        private EGLSurface mEglSurface;
        private IMediaMuxer mMuxer;
        private Track mVideoTrack;
        private Track mAudioTrack;
        /**
         * The read-back and NV12 buffers are sized once in prepare and reused for every frame.
         */
        private ByteBuffer mPixels;
        private byte[] mYuv;

        Recording(String path, EncodeFormat format, RecordErrorListener errorListener,
                  ITransformRender render, IMediaMuxer externalMuxer) {
            // The thread is started first, because the Handler's super constructor needs its
            // looper.
            this(newThread(), path, format, errorListener, render, externalMuxer);
        }

        private Recording(HandlerThread thread, String path, EncodeFormat format,
                          RecordErrorListener errorListener, ITransformRender render,
                          IMediaMuxer externalMuxer) {
            super(thread.getLooper());
            mThread = thread;
            mPath = path;
            mFormat = format;
            mErrorListener = errorListener;
            mRender = render;
            mExternalMuxer = externalMuxer;
        }

        void send(int what, int arg, Object obj) {
            obtainMessage(what, arg, 0, obj).sendToTarget();
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case MSG_START:
                        prepare(msg.arg1 == 1);
                        break;
                    case MSG_VIDEO_FRAME:
                        handleVideoFrame((VideoFrame) msg.obj);
                        break;
                    case MSG_AUDIO_FRAME:
                        handleAudioFrame((AudioFrame) msg.obj);
                        break;
                    case MSG_STOP:
                        finish((RecordCompleteListener) msg.obj);
                        // quitSafely runs after finish has released everything, and ends the
                        // thread once queued messages are done.
                        mThread.quitSafely();
                        break;
                }
            } catch (Exception e) {
                LogU.e("VideoEncoder: " + e);
                // Frames still queued find no codec; a later stopRecord completes at once.
                synchronized (VideoEncoder.this) {
                    if (mRecordingSession == this) {
                        mRecording = false;
                    }
                }
                releaseAll();
                mThread.quitSafely();
                if (mErrorListener != null) {
                    mErrorListener.onError(mPath, e);
                }
            }
        }

        private void prepare(boolean ownContext) throws IOException {
            EncodeFormat format = mFormat;
            MediaFormat videoFormat = MediaFormat.createVideoFormat(format.mime, format.width,
                    format.height);
            // The semi-planar input format matches what rgbaToNv12 writes.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.videoBitrate);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, format.frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
            mVideoTrack = new Track(MediaCodec.createEncoderByType(format.mime));
            mVideoTrack.codec.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mVideoTrack.codec.start();
            // The file muxer waits for this many format changes before it starts, one from each
            // codec.
            int trackCount = 1;
            if (format.hasAudio) {
                MediaFormat audioFormat = MediaFormat.createAudioFormat(
                        MediaFormat.MIMETYPE_AUDIO_AAC, format.sampleRate, format.channels);
                audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                        MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.audioBitrate);
                mAudioTrack = new Track(
                        MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC));
                mAudioTrack.codec.configure(audioFormat, null, null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE);
                mAudioTrack.codec.start();
                trackCount++;
            }
            mMuxer = mExternalMuxer != null ? mExternalMuxer : new FileMuxer(mPath, trackCount);
            // Four bytes per RGBA pixel. For example, 1920x1080 needs 8,294,400 bytes to read back
            // and 3,110,400 bytes of NV12.
            mPixels = ByteBuffer.allocateDirect(format.width * format.height * 4)
                    .order(ByteOrder.nativeOrder());
            mYuv = new byte[format.width * format.height * 3 / 2];
            // Only the own-context mode sets up GL here; the startRecord mode waits for the first
            // frame to learn which context to share.
            if (ownContext) {
                setupGl(null);
            }
        }

        private void setupGl(EGLContext sharedContext) {
            mEglCore = new EglCore(sharedContext);
            mEglSurface = mEglCore.createOffscreenSurface(mFormat.width, mFormat.height);
            // The context is current before the render callbacks, because they issue GL calls; the
            // texture is set before onSurfaceCreated.
            mEglCore.makeCurrent(mEglSurface);
            if (mRender != null) {
                if (mTextureId != 0) {
                    mRender.setTexture(GLES20.GL_TEXTURE_2D, mTextureId);
                }
                mRender.onSurfaceCreated();
                mRender.onSurfaceChanged(mFormat.width, mFormat.height);
            }
        }

        private void handleVideoFrame(VideoFrame frame) {
            if (frame.eglContext != null) {
                pendingFrames.decrementAndGet();
            }
            // Frames queued before stopRecord are still encoded; none come after the codecs go.
            if (mVideoTrack == null) {
                return;
            }
            if (mEglCore == null) {
                // The first pushed frame brings the context to share, so the render's texture is
                // readable here.
                setupGl(frame.eglContext);
            }
            // The surface is made current on every frame, because the render and the read-back
            // both act on the current surface.
            mEglCore.makeCurrent(mEglSurface);
            if (mRender != null) {
                mRender.onDrawFrame(frame.srcPtsUs);
                int logoTextureId = mLogoTextureId;
                if (logoTextureId != 0) {
                    GLES20.glEnable(GLES20.GL_BLEND);
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                    mRender.drawTexture(GLES20.GL_TEXTURE_2D, logoTextureId, mIdentity);
                    GLES20.glDisable(GLES20.GL_BLEND);
                }
            }
            // A frame not kept still moves the render on, but is neither read back nor encoded.
            if (frame.keep) {
                int width = mFormat.width;
                int height = mFormat.height;
                mPixels.clear();
                // The read takes the off-screen surface, bottom row first; rgbaToNv12 flips it.
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        mPixels);
                rgbaToNv12(mPixels, width, height, mYuv);
                queueInput(mVideoTrack, mYuv, 0, mYuv.length, frame.ptsUs);
                drain(mVideoTrack, false);
            }
            IonFrameProcessedListener listener = mFrameProcessedListener;
            if (listener != null) {
                listener.onFrameProcessed();
            }
        }

        private void handleAudioFrame(AudioFrame frame) {
            if (mAudioTrack == null) {
                return;
            }
            // For example, stereo is 4 bytes per frame.
            int bytesPerFrame = 2 * Math.max(1, mFormat.channels);
            int offset = 0;
            while (offset < frame.data.length) {
                // Each chunk's pts moves on by the frames already queued. For example, offset
                // 8,192 in stereo at 48,000 Hz is 2,048 frames, or 42,666 µs.
                long ptsUs = frame.ptsUs
                        + (long) (offset / bytesPerFrame) * 1000000L / frame.sampleRate;
                // The loop continues because one input buffer may take less than the rest of the
                // chunk.
                offset += queueInput(mAudioTrack, frame.data, offset, frame.data.length - offset,
                        ptsUs);
                drain(mAudioTrack, false);
            }
        }

        /**
         * Queues as much of the data as one input buffer holds.
         *
         * @return the number of bytes queued.
         */
        private int queueInput(Track track, byte[] data, int offset, int length, long ptsUs) {
            int index;
            int tries = 0;
            // Draining output while waiting frees the codec to take input; after MAX_DRAIN_TRIES
            // the exception ends the recording through handleMessage.
            while ((index = track.codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(track, false);
                if (++tries >= MAX_DRAIN_TRIES) {
                    throw new IllegalStateException("encoder takes no input");
                }
            }
            ByteBuffer input = track.codec.getInputBuffer(index);
            input.clear();
            int size = Math.min(length, input.remaining());
            input.put(data, offset, size);
            // Each track's first pts becomes 0. For example, a first pts of 3,000,000 followed by
            // 3,033,333 gives 0 and then 33,333, and earlier times are clamped to 0.
            if (track.firstPtsUs < 0) {
                track.firstPtsUs = ptsUs;
            }
            // lastPtsUs is also the time given to the end-of-stream buffer.
            track.lastPtsUs = Math.max(0, ptsUs - track.firstPtsUs);
            track.codec.queueInputBuffer(index, 0, size, track.lastPtsUs, 0);
            return size;
        }

        /**
         * Hands the encoder's output to the muxer until it has no more, or, at the end of stream,
         * until the last buffer.
         */
        private void drain(Track track, boolean endOfStream) {
            int tries = 0;
            while (true) {
                // An ordinary drain only polls, while the end-of-stream drain waits up to
                // TIMEOUT_US on each try.
                int index = track.codec.dequeueOutputBuffer(track.info,
                        endOfStream ? TIMEOUT_US : 0);
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream || ++tries >= MAX_DRAIN_TRIES) {
                        return;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Each codec's format change adds its track and counts one start; the muxer
                    // itself decides when it really starts.
                    track.trackIndex = mMuxer.addTrack(track.codec.getOutputFormat());
                    mMuxer.start();
                } else if (index >= 0) {
                    ByteBuffer output = track.codec.getOutputBuffer(index);
                    // The codec config is in the output format the muxer already has.
                    if ((track.info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0
                            && track.info.size > 0) {
                        writeSample(track, output, track.info);
                    }
                    track.codec.releaseOutputBuffer(index, false);
                    if ((track.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return;
                    }
                }
            }
        }

        /**
         * Writes a sample, or keeps a copy while the muxer waits for the other track.
         */
        private void writeSample(Track track, ByteBuffer data, MediaCodec.BufferInfo info) {
            // Position and limit are set so that only this sample's bytes are copied or written.
            data.position(info.offset);
            data.limit(info.offset + info.size);
            if (!mMuxer.isStarted()) {
                // A copy is needed because the codec buffer is released right after this call.
                ByteBuffer copy = ByteBuffer.allocate(info.size);
                copy.put(data);
                copy.flip();
                MediaCodec.BufferInfo copyInfo = new MediaCodec.BufferInfo();
                copyInfo.set(0, info.size, info.presentationTimeUs, info.flags);
                track.pending.add(new Sample(copy, copyInfo));
                return;
            }
            // Samples kept while waiting for the muxer go first on both tracks, so they come
            // before this newer sample; the lists are empty after the first flush.
            writePending(mVideoTrack);
            writePending(mAudioTrack);
            mMuxer.writeSampleData(track.trackIndex, data, info);
        }

        private void writePending(Track track) {
            if (track == null) {
                return;
            }
            for (Sample sample : track.pending) {
                mMuxer.writeSampleData(track.trackIndex, sample.data, sample.info);
            }
            track.pending.clear();
        }

        /**
         * The video stream ends before the audio stream, the muxer stops, and the listener runs
         * while the context is still current, before release.
         */
        private void finish(RecordCompleteListener listener) {
            endStream(mVideoTrack);
            endStream(mAudioTrack);
            if (mMuxer != null) {
                mMuxer.stop();
            }
            if (listener != null) {
                listener.onComplete(mPath);
            }
            releaseAll();
        }

        private void endStream(Track track) {
            if (track == null) {
                return;
            }
            // If no input buffer comes within TIMEOUT_US, the track gets no end-of-stream buffer
            // and no final drain.
            int index = track.codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                track.codec.queueInputBuffer(index, 0, 0, track.lastPtsUs,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                drain(track, true);
            }
        }

        private void releaseAll() {
            for (Track track : new Track[]{mVideoTrack, mAudioTrack}) {
                if (track != null) {
                    try {
                        // A codec in an error state may refuse stop; it is released anyway.
                        track.codec.stop();
                    } catch (IllegalStateException e) {
                        LogU.e("VideoEncoder: stop failed: " + e);
                    }
                    track.codec.release();
                }
            }
            // Null tracks make frames that arrive later return early. The muxer itself is not
            // released here.
            mVideoTrack = null;
            mAudioTrack = null;
            if (mEglCore != null) {
                mEglCore.releaseSurface(mEglSurface);
                mEglCore.release();
                mEglCore = null;
                mEglSurface = null;
            }
        }
    }

    private static HandlerThread newThread() {
        HandlerThread thread = new HandlerThread("VideoEncoder");
        thread.start();
        return thread;
    }

    /**
     * RGBA rows read from GL, bottom row first, into NV12 top row first (BT.601, video range).
     */
    static void rgbaToNv12(ByteBuffer rgba, int width, int height, byte[] yuv) {
        int uvStart = width * height;
        for (int y = 0; y < height; y++) {
            int row = (height - 1 - y) * width * 4;
            for (int x = 0; x < width; x++) {
                int p = row + x * 4;
                int r = rgba.get(p) & 0xff;
                int g = rgba.get(p + 1) & 0xff;
                int b = rgba.get(p + 2) & 0xff;
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = uvStart + (y / 2) * width + x;
                    yuv[uv] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv + 1] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }

    /**
     * trackIndex stays -1 until the codec reports its format, and firstPtsUs of -1 means no input
     * has been queued yet.
     */
    private static class Track {
        final MediaCodec codec;
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final List<Sample> pending = new ArrayList<>();
        int trackIndex = -1;
        long firstPtsUs = -1;
        long lastPtsUs = 0;

        Track(MediaCodec codec) {
            this.codec = codec;
        }
    }

    /**
     * Owns a heap copy of one encoded sample, with its offset at 0.
     */
    private static class Sample {
        final ByteBuffer data;
        final MediaCodec.BufferInfo info;

        Sample(ByteBuffer data, MediaCodec.BufferInfo info) {
            this.data = data;
            this.info = info;
        }
    }

    /**
     * A null eglContext marks a frame from the own-context mode; srcPtsUs drives the render and
     * ptsUs the encoder.
     */
    private static class VideoFrame {
        final EGLContext eglContext;
        final long srcPtsUs;
        final long ptsUs;
        final boolean keep;

        VideoFrame(EGLContext eglContext, long srcPtsUs, long ptsUs, boolean keep) {
            this.eglContext = eglContext;
            this.srcPtsUs = srcPtsUs;
            this.ptsUs = ptsUs;
            this.keep = keep;
        }
    }

    private static class AudioFrame {
        final byte[] data;
        final int sampleRate;
        final long ptsUs;

        AudioFrame(byte[] data, int sampleRate, long ptsUs) {
            this.data = data;
            this.sampleRate = sampleRate;
            this.ptsUs = ptsUs;
        }
    }

    /**
     * An MP4 file; android.media.MediaMuxer starts once every track is added.
     */
    private static class FileMuxer implements IMediaMuxer {
        private final MediaMuxer mMuxer;
        private final int mTrackCount;
        private int mStartCount;
        private boolean mStarted;

        FileMuxer(String path, int trackCount) throws IOException {
            mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mTrackCount = trackCount;
        }

        @Override
        public boolean isStarted() {
            return mStarted;
        }

        @Override
        public boolean start() {
            if (++mStartCount == mTrackCount) {
                mMuxer.start();
                mStarted = true;
            }
            return mStarted;
        }

        @Override
        public void stop() {
            if (mStarted) {
                mMuxer.stop();
                mStarted = false;
            }
            mMuxer.release();
        }

        @Override
        public int addTrack(MediaFormat format) {
            return mMuxer.addTrack(format);
        }

        @Override
        public void writeSampleData(int trackIndex, ByteBuffer data, MediaCodec.BufferInfo info) {
            mMuxer.writeSampleData(trackIndex, data, info);
        }
    }
}
