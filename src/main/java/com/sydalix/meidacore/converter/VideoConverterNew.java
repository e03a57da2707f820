/*
 * Transcodes an input video into an output file, optionally trimmed, speed-changed by time points,
 * or stretched to a 30 fps timeline. start() builds a VideoEncoder around the renderer and starts
 * a dedicated Looper thread whose DecodeHandler processes messages one at a time: MSG_SETUP reads
 * the source and configures audio and encoder, and the renderer's surface callback posts MSG_START
 * to start the decoders. After that, each processed or abandoned frame posts MSG_NEXT to decode
 * one more video frame and interleave audio, until end of file or cancel() leads to stop().
 * Renderer callbacks and the decode thread share fields such as lastVideoPts, mBlendEnable and
 * mIsSoftDecoder.
 */
package com.sydalix.meidacore.converter;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.decoder.DoubleAudioTrackDecoder;
import com.sydalix.meidacore.decoder.PCMAudioProcessDecoder;
import com.sydalix.meidacore.decoder.mini.Frame;
import com.sydalix.meidacore.decoder.mini.ITrackDecoder;
import com.sydalix.meidacore.decoder.mini.MultiTrackDecoder;
import com.sydalix.meidacore.encoder.EncodeFormat;
import com.sydalix.meidacore.encoder.VideoEncoder;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.renderer.CommonStitchRender;
import com.sydalix.meidacore.renderer.KeyPointRender;
import com.sydalix.meidacore.transform.ITransformRender;
import com.sydalix.meidacore.transform.timepoint.TimePoint;
import com.sydalix.meidacore.transform.timepoint.TimePointUtil;
import com.sydalix.meidacore.util.GLUtil;
import com.sydalix.meidacore.view.KdSurface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class VideoConverterNew {
    public static final int FRAME_RATE_AUTO = 0;
    public static final int FRAME_RATE_30FPS = 1;
    private static final String TAG = "VideoConverterNew";

    /**
     * Written into the encode format by start(); the channel count is later replaced by the
     * source's count when the source audio is decoded without a background track.
     */
    private final int mAudioBitrate = 128 * 1000;
    private Context mContext = null;
    private final int mAudioChannels = 2;
    private final int DEFAULT_AUDIO_SAMPLERATE = 48000;

    private Handler mDecodeHandler;
    MultiTrackDecoder mNativeMediaDecoder = new MultiTrackDecoder();
    private VideoEncoder mVideoEncoder;
    private EncodeFormat mEncodeFormat = null;
    private VideoConverterListener mListener;
    private ITransformRender mRenderer;
    private String mInputFile;
    private String mOutputFile;

    /**
     * Trim window in microseconds; setup() and setupAudio() read it only when mTrimEnable is true,
     * and setTrimTimeUs sets both values in that case.
     */
    private long mStartTimeUs = 0;
    private long mEndTimeUs = 20 * 1000 * 1000;
    private boolean mTrimEnable = false;

    /**
     * mOutputFileDuratuionUs is the divisor for progress: the trim length if trimming, else the
     * source duration set in setup(). lastVideoPts holds the last kept output pts in the
     * nanosecond unit of onNewFrame, while lastAudioPts is compared against lastVideoPts / 1000,
     * so it is in microseconds.
     */
    private long mInputFileDurationUs = 0;
    private long mOutputFileDuratuionUs = 0;
    private long lastVideoPts = 0;
    private long lastAudioPts = 0;
    private int mSourceFrameRate;

    /**
     * mPoints keeps every point for audio setup; mSpeedPoints holds only the type 3 points and
     * drives video pts remapping.
     */
    private List<TimePoint> mPoints = new ArrayList<TimePoint>();
    private List<TimePoint> mSpeedPoints = new ArrayList<>();
    private int mFrameRateMode = FRAME_RATE_AUTO; // 0: keep source frame rate, 1: convert to 30fps

    private boolean mPlaneLogoEnable = false;
    private boolean mVrPlaneLogoEnable = false;
    private boolean mBlendEnable = false;
    /**
     * Volatile because cancel() writes it from the caller's thread while decodeVideoFrame reads it
     * on the decode thread.
     */
    private volatile boolean mCancelled = false;
    /**
     * Set in startDecoder from the decoder's hard-decode option and read in onNewFrame to pick DTS
     * over PTS.
     */
    private boolean mIsSoftDecoder = false;

    private Surface mInputSurface = null;
    private boolean mStopFlag = false;
    private byte[] audioOutputlock = new byte[0];

    private ITrackDecoder mAudioTrakckDecoder = null;


    /**
     * Only stores its arguments; nothing is opened until start().
     */
    public VideoConverterNew(Context context, String inputFile, String outputFile, ITransformRender renderer) {
        this.mContext = context;
        mInputFile = inputFile;
        mOutputFile = outputFile;
        mRenderer = renderer;
    }

    public void setRenderer(ITransformRender renderer) {
        mRenderer = renderer;
    }

    public ITransformRender getRenderer() {
        return mRenderer;
    }

    /**
     * Must come before start(), because setup() reads mTrimEnable on the decode thread. A negative
     * start is clamped to 0, and the duration uses the clamped start, so (-1,000,000, 5,000,000)
     * gives start 0 and an output duration of 5,000,000 µs.
     */
    public void setTrimTimeUs(long startime, long endtime) {
        mStartTimeUs = startime;
        mEndTimeUs = endtime;
        if (startime < 0)
            mStartTimeUs = 0;

        mTrimEnable = true;
        mOutputFileDuratuionUs = endtime - mStartTimeUs;
        LogU.d("trim startime " + mStartTimeUs + " endtime " + mEndTimeUs + " duration " + mInputFileDurationUs);
    }

    /**
     * The list is kept by reference. setupAudio reads it once during setup, while mSpeedPoints is
     * read for every video frame; an empty list leaves video timing unchanged.
     */
    public void setPoints(List<TimePoint> points) {
        mPoints = points;

        mSpeedPoints.clear();
        for (TimePoint point : mPoints) {
            // type 3: speed point
            if (point.type == 3) {
                mSpeedPoints.add(point);
            }
        }
    }

    public void setPlaneLogoVisible(boolean visible) {
        mPlaneLogoEnable = visible;
    }

    public void setVrPlaneLogoEnable(boolean visible) {
        mVrPlaneLogoEnable = visible;
    }


    public void setVideoConverterListener(VideoConverterListener listener) {
        mListener = listener;
    }

    /**
     * Throws if no renderer is set. Otherwise it forces audioPassthrough off, overwrites audio
     * bitrate and channels, registers the renderer and encoder callbacks, and then starts the
     * decode thread. The callbacks post to mDecodeHandler, which that thread creates.
     */
    public void start(EncodeFormat encodeFormat) {
        LogU.d("start ");
        if (mRenderer == null) {
            throw new RuntimeException("Renderer not set.");
        }
        mCancelled = false;


        mEncodeFormat = encodeFormat;

        encodeFormat.audioPassthrough = false;
        this.mEncodeFormat.audioBitrate = mAudioBitrate;
        this.mEncodeFormat.channels = mAudioChannels;

        mVideoEncoder = new VideoEncoder();
        mVideoEncoder.setRender(mRenderer);

        mRenderer.setInputListener(new ITransformRender.InputListener() {
            @Override
            public void onInputSurfaceCreated(Surface surface) {
                Log.d(TAG, "onInputSurfaceCreated");
                // Kept so onNewFrame can read the frame DTS from a KdSurface when soft decoding.
                mInputSurface = surface;
                // Decoder setup needs the surface, so it is handed to the decode thread instead of
                // being done in this callback.
                mDecodeHandler.sendMessage(mDecodeHandler.obtainMessage(DecodeHandler.MSG_START, surface));
                if (mPlaneLogoEnable && mContext != null) {
                    int textureId = GLUtil.loadTexture(mContext, mRenderer.getRenderConfig().waterMarkLogo);
                    mVideoEncoder.setLogoTextureId(textureId);
                }
            }

            @Override
            public void onNewFrame(long pts) {

                // soft decoder: use the frame DTS instead of the PTS
                if (mIsSoftDecoder && mInputSurface instanceof KdSurface) {
                    pts = ((KdSurface) mInputSurface).getFrameDTS() * 1000;
                }
                // srcPts stays on the source timeline for the encoder's first argument and for
                // progress, while nowPts may be remapped.
                long srcPts = pts;
                Log.d(TAG, "onNewFrame pts " + srcPts + " pts " + pts);

                // 处理快速播放
                long nowPts = pts;
                if (mSpeedPoints.size() > 0) {
                    nowPts = getCurrentFramePts(pts);
                    if (mFrameRateMode == FRAME_RATE_30FPS)
                        nowPts *= mSourceFrameRate * 1.0f / 30;

                    LogU.d("onNewFrame pts srcPts " + pts + " new pts  " + nowPts + " lastPts " + lastVideoPts);
                    // Frames that land less than 30,000,000 ns (30 ms) after the last kept frame,
                    // or before it, are not kept as new frames; pts 0 always passes. For example,
                    // at speed 2 a 30 fps source's 33.3 ms spacing becomes 16.7 ms, so every other
                    // frame is dropped. lastVideoPts is not updated in this case.
                    if (nowPts != 0 && nowPts - lastVideoPts < 30 * 1000 * 1000) {
                        if (!mBlendEnable) {
                            LogU.d("abandon this frame decode next");
                            // The encoder processes nothing here, so no onFrameProcessed will
                            // arrive; the next decode is scheduled directly after 50 ms instead.
                            mVideoEncoder.frameAbandon();
                            mDecodeHandler.sendEmptyMessageDelayed(DecodeHandler.MSG_NEXT, 50);
                        } else {
                            // With blending on, the frame still goes to the encoder, but with
                            // false as its last argument.
                            mVideoEncoder.frameAvailable(srcPts / 1000, nowPts / 1000, false);
                        }
                        return;
                    }
                } else {
                    // Without speed points, only sources faster than 30 fps are stretched.
                    if (mSourceFrameRate > 30 && mFrameRateMode == FRAME_RATE_30FPS) {
                        nowPts *= mSourceFrameRate * 1.0f / 30;
                    }
                }

                lastVideoPts = nowPts;
                mVideoEncoder.frameAvailable(srcPts / 1000, nowPts / 1000, true);
                // Microseconds over microseconds, e.g. srcPts 2,500,000,000 ns with a 10,000,000
                // µs output gives 0.25.
                float progress = (float) ((srcPts / 1000.0) / mOutputFileDuratuionUs);
                if (mListener != null)
                    mListener.onProgressUpdate(progress);
            }

            @Override
            public void onRenderPrepared() {
                // The first MSG_NEXT, which starts the decode loop.
                mDecodeHandler.sendEmptyMessage(DecodeHandler.MSG_NEXT);
            }
        });

        mVideoEncoder.setOnFrameProcessedListener(new VideoEncoder.IonFrameProcessedListener() {
            @Override
            public void onFrameProcessed() {
                LogU.d("onFrameProcessed ");
                // Each processed frame pulls the next one, so only one video frame is in flight at
                // a time. The null check covers a callback that fires before the decode thread has
                // created the handler.
                if (mDecodeHandler != null)
                    mDecodeHandler.sendEmptyMessage(DecodeHandler.MSG_NEXT);
            }
        });


        // A Looper thread, so setup, start, decode and stop all run in order on this one thread.
        Thread decodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                mDecodeHandler = new DecodeHandler(mInputFile);
                mDecodeHandler.sendEmptyMessage(DecodeHandler.MSG_SETUP);
                Looper.loop();
            }
        });
        decodeThread.start();

    }

    /**
     * Takes effect at the next MSG_NEXT, which stops the conversion with finished false and so
     * deletes the output.
     */
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Becomes false once stop() quits the looper and the thread ends.
     */
    public boolean isConvertering() {
        return mDecodeHandler != null && mDecodeHandler.getLooper().getThread().isAlive();
    }

    /**
     * Must be set before start(): setup() and setupAudio() read it once, and onNewFrame reads it
     * for every frame.
     */
    public void setVideoFrameRateMode(int framerate) {
        mFrameRateMode = framerate;
    }

    // Maps a source pts (in ns) to the output pts according to the speed points.
    private long getCurrentFramePts(long pts) {
        // oldPts is in microseconds, the unit of TimePoint.timeus.
        long oldPts = pts / 1000;
        TimePoint curPoint = TimePointUtil.getCurrentPoint(oldPts, mSpeedPoints);
        if (curPoint == null) {
            curPoint = TimePointUtil.getPrePoint(oldPts, mSpeedPoints);
        }
        if (curPoint != null) {
            // The active point's blend flag decides, in onNewFrame, whether a dropped frame is
            // abandoned or blended.
            mBlendEnable = curPoint.blend;
        }
        if (oldPts == 0) {
            return pts;
        }
        LogU.d("startTime 0 oldPts " + oldPts);
        // The base point is the point at 0 or, failing that, the first point after 0.
        TimePoint startPoint = TimePointUtil.getCurrentPoint(0L, mSpeedPoints);
        if (startPoint == null) {
            startPoint = TimePointUtil.getNextPoint(0L, mSpeedPoints);
        }
        if (startPoint == null) {
            return pts;
        }
        TimePoint nextPoint = TimePointUtil.getNextPoint(startPoint.timeus, mSpeedPoints);
        TimePoint prePoint = TimePointUtil.getPrePoint(oldPts, mSpeedPoints);
        if (prePoint == null || mSpeedPoints.size() == 0) {
            return pts;
        }

        long newPts = oldPts;
        // Before the first speed point, time runs at speed 1, so the pts is returned unchanged
        // apart from the unit.
        if (startPoint.timeus >= oldPts) {
            LogU.d(" first point left");
        } else {
            // The time before the first point is copied 1:1, so it seeds the output offset.
            long offset = startPoint.timeus - 0;
            float duration;
            float speed;
            // Example with points at 1 s (speed 2) and 3 s (speed 0.5) and oldPts 4 s: the loop
            // adds 0 for the 1 s point and (3 - 1) / 2 = 1 s for the 3 s point, so offset = 2 s.
            // Then (4 - 3) / 0.5 = 2 s is added, giving 4 s. At oldPts 2 s the else branch gives
            // (2 - 1) / 2 + 1 = 1.5 s.
            if (mSpeedPoints.size() != 1 && oldPts >= nextPoint.timeus) {
                LogU.d(" first and some other point right ");
                // accumulate the scaled length of every segment up to the previous point
                TimePoint lastPoint = startPoint;
                for (TimePoint point : mSpeedPoints) {
                    if (point.timeus < startPoint.timeus) {
                        continue;
                    }
                    if (point.timeus > prePoint.timeus) {
                        break;
                    }
                    offset += (long) ((point.timeus - lastPoint.timeus) / lastPoint.speed);
                    lastPoint = point;
                }
                duration = oldPts - prePoint.timeus;
                speed = prePoint.speed;
            } else {
                duration = oldPts - startPoint.timeus;
                speed = startPoint.speed;
            }
            newPts = (long) (duration / speed) + offset;
        }
        // Back to nanoseconds for onNewFrame.
        return newPts * 1000;
    }

    /**
     * progress is a fraction of the output duration. onComplete is true after end of file; it is
     * false after cancel, in which case the output file is deleted first.
     */
    public interface VideoConverterListener {
        void onProgressUpdate(float progress);

        void onComplete(boolean success);
    }

    /**
     * Constructed on the decode thread after Looper.prepare(), so it is bound to that thread's
     * looper.
     */
    private class DecodeHandler extends Handler {
        public static final int MSG_SETUP = 0;
        public static final int MSG_START = 1;
        public static final int MSG_NEXT = 2;
        public static final int MSG_STOP = 3;

        private String mInputFile;

        public DecodeHandler(String mainMoviePath) {
            mInputFile = mainMoviePath;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SETUP:
                    setup();
                    break;
                case MSG_START:
                    startDecoder((Surface) msg.obj);
                    break;
                case MSG_NEXT:
                    decodeVideoFrame();
                    break;
                case MSG_STOP:
                    stop((Boolean) msg.obj);
                    break;
            }
        }

        /**
         * Reads the source format, configures trimming and frame rate, sets up audio, starts the
         * encoder, and then listens for end of file.
         */
        private void setup() {
            LogU.d(" mOutputFileDuratuionUs " + mOutputFileDuratuionUs + " mTrimEnable " + mTrimEnable);
            if (mTrimEnable) {
                mNativeMediaDecoder.setTrim(mStartTimeUs, mEndTimeUs);
            }
            // Must precede getFormat(), which describes this source.
            mNativeMediaDecoder.setDataSource(mInputFile);
            MediaFormat format = mNativeMediaDecoder.getFormat();
            int frameRate = 30;
            // getInteger throws when the key is absent, leaving the 30 fps default.
            try {
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            long duration = format.getLong(MediaFormat.KEY_DURATION);
            LogU.d(" setup  frameRate " + frameRate + " duration " + duration);
            mInputFileDurationUs = duration;

            mSourceFrameRate = frameRate;

            // The real source rate stays in mSourceFrameRate for timestamp scaling; only the
            // encoder is told 30.
            if (mFrameRateMode == FRAME_RATE_30FPS) {
                frameRate = 30;
            }

            mEncodeFormat.frameRate = frameRate;
            mEncodeFormat.channels = mAudioChannels;

            LogU.d("trim mTrimEnable " + mTrimEnable + " mStartTimeUs " + mStartTimeUs + " mEndTimeUs " + mEndTimeUs);
            if (mTrimEnable) {
                mNativeMediaDecoder.setTrim(mStartTimeUs, mEndTimeUs);
            } else {
                mOutputFileDuratuionUs = mInputFileDurationUs;
            }
            //setup audio
            setupAudio();

            // Started after setupAudio because that step can change sampleRate, channels and
            // hasAudio in the encode format.
            mVideoEncoder.startRecording(mOutputFile, mEncodeFormat, null);
            mNativeMediaDecoder.setOnStateChangeListener(new ITrackDecoder.IOnStateChangeListener() {
                @Override
                public void onStateChange(ITrackDecoder.STATE state, Object obj) {
                    LogU.d(" onStateChange " + state);
                    // End of file stops with finished true, so the output is kept.
                    if (state == ITrackDecoder.STATE.EOF) {
                        Message msg = mDecodeHandler.obtainMessage(DecodeHandler.MSG_STOP);
                        msg.obj = true;
                        msg.sendToTarget();
                    }
                }
            });
        }

        /**
         * Opens its own FFmpegExtractor and takes the first audio track. A background track
         * selects DoubleAudioTrackDecoder, source audio alone selects PCMAudioProcessDecoder with
         * scaled speed points, and neither leaves mAudioTrakckDecoder null, so no audio is
         * encoded.
         */
        private void setupAudio() {

            FFmpegExtractor extractor = new FFmpegExtractor();
            try {
                // A failed open is only printed; the track scan below still runs.
                extractor.setDataSource(mInputFile);
            } catch (IOException e) {
                e.printStackTrace();
            }

            LogU.d(" track count " + extractor.getTrackCount());
            int audioTrack = -1;
            String sourceMime = null;
            int srcChannelCount = 2;
            for (int index = 0; index < extractor.getTrackCount(); ++index) {
                MediaFormat trackFormat = extractor.getTrackFormat(index);
                LogU.d("setupAudio format = " + trackFormat);
                String mime = trackFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio/")) {
                    sourceMime = mime;
                    audioTrack = index;
                    srcChannelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    int sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    // Sample rates below 1024 are ignored, keeping the encode format's existing
                    // value.
                    if (sampleRate >= 1024)
                        mEncodeFormat.sampleRate = sampleRate;
                    break;
                }
            }

            // No source audio track turns source audio off, though background audio may still be
            // used below.
            if (sourceMime == null)
                mEncodeFormat.hasAudio = false;

            LogU.d("sourceMime " + sourceMime + " has_src_audio " + mEncodeFormat.hasAudio + " has_bg_audio_ " + mEncodeFormat.hasBackgoundAudio + " points " + mPoints);
            if (sourceMime != null && mEncodeFormat.hasAudio) {
                if (mEncodeFormat.hasBackgoundAudio) {
                    mEncodeFormat.audioPassthrough = false;
                    // The extractor is not passed to this decoder, so it is released at once.
                    mAudioTrakckDecoder = new DoubleAudioTrackDecoder(mInputFile, mEncodeFormat.backgoundAudioUrl, mEncodeFormat.backgoundAudioVolume);
                    extractor.release();
                } else {
                    List<TimePoint> timePoints = new ArrayList<>();

                    // This decoder is given the extractor, so it is not released here but with the
                    // decoder at the stop.
                    mAudioTrakckDecoder = new PCMAudioProcessDecoder(extractor, audioTrack, mStartTimeUs);
                    mEncodeFormat.channels = srcChannelCount;


                    // In the 30 fps mode audio speeds are scaled by 30 / source frame rate, as the
                    // video is stretched; for a 60 fps source a speed of 1 becomes 0.5.
                    float rate = mFrameRateMode == FRAME_RATE_30FPS ? 30.0f / mSourceFrameRate : 1.0f;

                    // New TimePoint objects carry the scaled speeds, so mPoints and the video
                    // remapping keep the original speeds.
                    if (mPoints != null && mPoints.size() > 0) {
                        for (TimePoint point : mPoints) {
                            if (point.type == 3) {
                                TimePoint tp = new TimePoint();
                                tp.set(point);
                                // scale the speed to the 30fps output
                                tp.speed = rate * point.speed;
                                timePoints.add(tp);
                            }
                        }
                    } else if (mSourceFrameRate > 30 && mFrameRateMode == FRAME_RATE_30FPS) {
                        TimePoint point = new TimePoint();
                        point.timeus = 0;
                        point.speed = rate;
                        point.type = 3;
                        timePoints.add(point);
                    }

                    if (mAudioTrakckDecoder instanceof PCMAudioProcessDecoder) {
                        if (timePoints.size() > 0) {
                            ((PCMAudioProcessDecoder) mAudioTrakckDecoder).setPointList(timePoints);
                        }
                        if (mTrimEnable) {
                            // The audio decoder receives only the trim end; the start is passed to
                            // its constructor.
                            mAudioTrakckDecoder.setOption(ITrackDecoder.OPTION_TRIM_END_TIME, mEndTimeUs);
                        }
                    }

                }
            } else if (mEncodeFormat.hasBackgoundAudio) {
                mEncodeFormat.audioPassthrough = false;
                mAudioTrakckDecoder =
                        new DoubleAudioTrackDecoder(null, mEncodeFormat.backgoundAudioUrl, mEncodeFormat.backgoundAudioVolume);
                extractor.release();
            } else {
                extractor.release();
            }

            if (mAudioTrakckDecoder != null) {
                mAudioTrakckDecoder.setOption(ITrackDecoder.OPTION_EXPORT_TOTAL_TIME, mOutputFileDuratuionUs);
            }
        }

        /**
         * Gives the decoder the renderer's input surface plus a second surface for KeyPointRender
         * or CommonStitchRender, then starts video and audio decoding.
         */
        private void startDecoder(Surface surface) {
            LogU.d("startDecoder");
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(surface);
            if (mRenderer instanceof KeyPointRender) {
                surfaces.add(((KeyPointRender) mRenderer).getSurface2());
            } else if (mRenderer instanceof CommonStitchRender) {
                surfaces.add(((CommonStitchRender) mRenderer).getSurface2());
            }
            mNativeMediaDecoder.setSurfaces(surfaces);
            mNativeMediaDecoder.setup(null);
            // Boolean.FALSE.equals treats a null option as hard decoding.
            mIsSoftDecoder = Boolean.FALSE.equals(mNativeMediaDecoder.getOption(ITrackDecoder.OPTION_HARD_DECODE_TYPE));
            mNativeMediaDecoder.start();

            if (mAudioTrakckDecoder != null) {
                mAudioTrakckDecoder.setup(null);

                // Inside the audio branch, one video frame is decoded before seeking to the trim
                // start. Audio then seeks to the trim start the video decoder reports, or to the
                // requested start when it reports none.
                if (mTrimEnable && mStartTimeUs > 0) {
                    mNativeMediaDecoder.decodeFrame();
                    mNativeMediaDecoder.seekTo(mStartTimeUs);
                    Object trimStart = mNativeMediaDecoder.getOption(ITrackDecoder.OPTION_TRIM_START_TIME);
                    long us = mStartTimeUs;
                    if (trimStart != null)
                        us = (long) trimStart;

                    mAudioTrakckDecoder.seekTo(us);
                }
                mAudioTrakckDecoder.start();
            }
        }

        /**
         * Decodes one video frame, then encodes audio until it catches up with the last kept video
         * pts, so the two streams stay interleaved.
         */
        private void decodeVideoFrame() {
            if (mCancelled) {
                // Cancelled: stop and drop the output file.
                stop(false);
                return;
            }

            Frame frame = mNativeMediaDecoder.decodeFrame();

            long videoTimestamp = 0;
            // With no frame, the timestamp stays 0; it is used only in the log.
            if (frame != null) {
                videoTimestamp = frame.getPts();
            }

            if (mAudioTrakckDecoder != null) {
                // Audio is decoded only while it is at most 33 ms ahead. For example, lastVideoPts
                // 1,000,000,000 ns allows audio up to 1,033,000 µs.
                if (lastAudioPts <= (lastVideoPts / 1000 + 33 * 1000)) {
                    while (true) {
                        Frame audioFrame = mAudioTrakckDecoder.decodeFrame();
                        if (audioFrame == null) {
                            return;
                        }

                        ByteBuffer data = audioFrame.getDst();
                        LogU.d("handleEncodeAudio audio pts =  "
                                + audioFrame.getPts()
                                + " videoTimestamp "
                                + videoTimestamp
                                + " lastVideoPts "
                                + lastVideoPts
                                + "data  "
                                + data);
                        if (data == null) {
                            return;
                        }

                        lastAudioPts = audioFrame.getPts();
                        mVideoEncoder.encodeAudio(data.array(), data.limit(), mEncodeFormat.sampleRate, audioFrame.getPts());
                        // Stops after the first audio frame that reaches the video position or has
                        // a pts of 0 or less, leaving later audio for the next MSG_NEXT.
                        if (audioFrame.getPts() >= lastVideoPts / 1000 || audioFrame.getPts() <= 0) {
                            return;
                        }
                    }
                } else {
                    LogU.d("need not decode audio ");
                }
            }
        }

        /**
         * The encoder finishes asynchronously, and its callback releases the renderer and notifies
         * the listener. The decoders are released and the looper quit right away, which ends the
         * decode thread.
         */
        private void stop(final boolean finished) {
            mVideoEncoder.stopRecord(new VideoEncoder.RecordCompleteListener() {

                @Override
                public void onComplete(String path) {
                    mRenderer.release();
                    LogU.d("onComplete RecordCompleteListener " + path);
                    if (!finished) {
                        File file = new File(mOutputFile);
                        if (file.exists())
                            file.delete();
                        if (mListener != null)
                            mListener.onComplete(false);
                    } else if (mListener != null) {
                        mListener.onComplete(true);
                    }
                }
            });
            mStopFlag = true;
            mNativeMediaDecoder.release();
            // The audio decoder releases its extractor with it.
            if (mAudioTrakckDecoder != null)
                mAudioTrakckDecoder.release();
            // myLooper() is the decode thread's looper because handler messages run on that
            // thread.
            Looper.myLooper().quit();
        }

    }

}
