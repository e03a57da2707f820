/*
 * The expected call order is setDataSource, setSurfaces, any setOption calls, setup, start, and
 * then decodeFrame in a loop; seekTo may come between frames. Options set before setup are kept in
 * a map and copied to each track decoder as it is created, and later options are forwarded to the
 * existing ones. An end of stream is reported once to the listener. It can come from any track
 * decoder or from the first track passing the trim end. After that, decodeFrame returns null until
 * the next seekTo clears the flag.
 */
package com.sydalix.meidacore.decoder.mini;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.decoder.config.DecoderConfig;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.view.KdSurface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes the video tracks of one file in step, track i onto surface i (a 360 clip keeps one
 * track per lens). Each track has its own decoder: MediaSyncTrackDecoder where a hardware decoder
 * takes the clip, else FFTrackDecoder, whose pictures are drawn on the surface here. With a trim,
 * decoding starts at the trim start, pts are relative to where it actually starts, and the end of
 * the trim is the end of the stream. decodeFrame returns the first track's frame.
 */
public class MultiTrackDecoder implements ITrackDecoder {

    private String mPath;
    private MediaFormat mFormat;
    private final List<Integer> mVideoTracks = new ArrayList<>();
    private final List<MediaFormat> mVideoFormats = new ArrayList<>();
    private List<Surface> mSurfaces = new ArrayList<>();
    private final List<ITrackDecoder> mDecoders = new ArrayList<>();
    private final Map<String, Object> mOptionMap = new HashMap<>();
    /**
     * Gets the single EOF notice from notifyEof, whichever track or trim check triggered it.
     */
    private IOnStateChangeListener mListener;
    private boolean mHardDecode;
    /**
     * One ARGB bitmap reused by draw across frames and tracks, and rebuilt only when the picture
     * size changes.
     */
    private Bitmap mBitmap;

    private boolean mTrimEnable = false;
    private long mTrimStartUs = 0;
    private long mTrimEndUs = Long.MAX_VALUE;
    /**
     * Where decoding actually starts: the software path starts at the requested time, the
     * hardware path where its decoder reports it.
     */
    private long mActualStartUs = 0;
    private long mCurrentPts = 0;
    private boolean mEof = false;

    public void setTrim(long startUs, long endUs) {
        mTrimEnable = true;
        // A negative start is clamped to 0; the end is kept as given, and Long.MAX_VALUE means no
        // end.
        mTrimStartUs = Math.max(0, startUs);
        mTrimEndUs = endUs;
    }

    /**
     * Finds the video tracks; the format of the first is this decoder's format.
     */
    public void setDataSource(String path) {
        mPath = path;
        mVideoTracks.clear();
        mVideoFormats.clear();
        // The extractor is only used to list the tracks and is released here in all cases. If it
        // fails midway, the tracks found so far are kept, and with none, getFormat returns null
        // and getDuration returns 0.
        FFmpegExtractor extractor = new FFmpegExtractor();
        try {
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) {
                    mVideoTracks.add(i);
                    mVideoFormats.add(format);
                }
            }
        } catch (Exception e) {
            LogU.e("MultiTrackDecoder setDataSource " + path + " failed " + e);
        } finally {
            extractor.release();
        }
        mFormat = mVideoFormats.isEmpty() ? null : mVideoFormats.get(0);
    }

    public void setSurfaces(List<Surface> surfaces) {
        mSurfaces = surfaces;
    }

    /**
     * One decoder per video track that has a surface; the argument is not used, the surfaces come
     * from setSurfaces.
     */
    @Override
    public void setup(Surface surface) {
        Object hard = mOptionMap.get(OPTION_HARD_DECODE_TYPE);
        // A boolean stored under OPTION_HARD_DECODE_TYPE chooses the path; without one,
        // DecoderConfig.support4KHardDecode decides. The choice is written back so every track
        // decoder gets it with the other options.
        mHardDecode = hard == null ? DecoderConfig.support4KHardDecode() : hard.equals(true);
        mOptionMap.put(OPTION_HARD_DECODE_TYPE, mHardDecode);
        // There is at least one decoder when a video track exists, even without surfaces. For
        // example, 2 tracks and 0 surfaces give one decoder with a null surface, while 0 tracks
        // give none and decodeFrame returns null.
        int count = Math.max(1, Math.min(mVideoTracks.size(), mSurfaces.size()));
        for (int i = 0; i < count && i < mVideoTracks.size(); i++) {
            ITrackDecoder decoder;
            if (mHardDecode) {
                decoder = new MediaSyncTrackDecoder(mPath, mVideoTracks.get(i));
            } else {
                decoder = new FFTrackDecoder(mPath, mVideoTracks.get(i));
            }
            for (Map.Entry<String, Object> option : mOptionMap.entrySet()) {
                decoder.setOption(option.getKey(), option.getValue());
            }
            // A track decoder's EOF ends the whole decoder, because the tracks must stay in step.
            decoder.setOnStateChangeListener(new IOnStateChangeListener() {
                @Override
                public void onStateChange(STATE state, Object extra) {
                    if (state == STATE.EOF) {
                        notifyEof();
                    }
                }
            });
            decoder.setup(i < mSurfaces.size() ? mSurfaces.get(i) : null);
            mDecoders.add(decoder);
        }
    }

    @Override
    public void start() {
        for (ITrackDecoder decoder : mDecoders) {
            decoder.start();
        }
        // Seeking after the decoders start lets seekTo set the trim options and mActualStartUs
        // from the real start.
        if (mTrimEnable && mTrimStartUs > 0) {
            seekTo(mTrimStartUs);
        }
    }

    @Override
    public Frame decodeFrame() {
        if (mDecoders.isEmpty() || mEof) {
            return null;
        }
        // Every track is pulled once per call, so all tracks advance together even though only the
        // first track's frame is returned.
        Frame[] frames = new Frame[mDecoders.size()];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = mDecoders.get(i).decodeFrame();
            if (frames[i] != null && !mHardDecode) {
                // the native decoder gives pts from the file's start
                frames[i].setPts(Math.max(0, frames[i].getPts() - mActualStartUs));
            }
        }
        Frame first = frames[0];
        // The trim end is compared in relative time. For example, with a trim of 5 s to 8 s and
        // the actual start at 5,000,000, a frame at file time 8,040,000 becomes 3,040,000, which
        // is more than 3,000,000, so the stream ends.
        if (first == null || (mTrimEnable && first.getPts() > mTrimEndUs - mActualStartUs)) {
            notifyEof();
            return null;
        }
        // Only software frames are drawn here.
        for (int i = 0; i < frames.length && !mHardDecode; i++) {
            if (frames[i] != null && i < mSurfaces.size()) {
                draw(mSurfaces.get(i), frames[i], mVideoFormats.get(i));
            }
        }
        mCurrentPts = first.getPts();
        return first;
    }

    @Override
    public void seekTo(long timeus) {
        // Without a trim, pts stay file-relative because the offset is 0.
        mActualStartUs = mTrimEnable ? timeus : 0;
        for (ITrackDecoder decoder : mDecoders) {
            if (mTrimEnable) {
                decoder.setOption(OPTION_TRIM_ENABLE, true);
            }
            decoder.seekTo(timeus);
        }
        if (mTrimEnable && mHardDecode && !mDecoders.isEmpty()) {
            // The hardware decoder reports where it actually started; the value is unboxed from a
            // Long.
            Object start = mDecoders.get(0).getOption(OPTION_TRIM_START_TIME);
            if (start != null) {
                mActualStartUs = (long) start;
            }
        }
        if (mTrimEnable) {
            mOptionMap.put(OPTION_TRIM_START_TIME, mActualStartUs);
            for (Surface surface : mSurfaces) {
                if (surface instanceof KdSurface) {
                    ((KdSurface) surface).setActualStartTimeUs(mActualStartUs);
                }
            }
        }
        // Clearing the flag after the seek lets decodeFrame return frames again after an earlier
        // EOF.
        mEof = false;
    }

    @Override
    public void release() {
        for (ITrackDecoder decoder : mDecoders) {
            decoder.release();
        }
        // Emptying the list makes decodeFrame return null from then on.
        mDecoders.clear();
    }

    @Override
    public MediaFormat getFormat() {
        return mFormat;
    }

    @Override
    public long getDuration() {
        return mFormat != null && mFormat.containsKey(MediaFormat.KEY_DURATION)
                ? mFormat.getLong(MediaFormat.KEY_DURATION) : 0;
    }

    @Override
    public long getCurrentPts() {
        return mCurrentPts;
    }

    @Override
    public void setOption(String key, Object value) {
        mOptionMap.put(key, value);
        for (ITrackDecoder decoder : mDecoders) {
            decoder.setOption(key, value);
        }
    }

    @Override
    public Object getOption(String key) {
        return mOptionMap.get(key);
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {
        mListener = listener;
    }

    private void notifyEof() {
        if (!mEof) {
            mEof = true;
            if (mListener != null) {
                mListener.onStateChange(STATE.EOF, "eof");
            }
        }
    }

    /**
     * Puts a software-decoded YUV 4:2:0 picture on the surface, as a hardware decoder's output
     * would be. Other layouts are not drawn.
     */
    private void draw(Surface surface, Frame frame, MediaFormat format) {
        ByteBuffer yuv = frame.getDst();
        int w = format.getInteger(MediaFormat.KEY_WIDTH);
        int h = format.getInteger(MediaFormat.KEY_HEIGHT);
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        // A tightly packed planar frame is w*h luma bytes plus two chroma planes of cw*ch bytes
        // each. For 1920x1080 that is 2,073,600 + 2*518,400 = 3,110,400 bytes, and an odd width
        // such as 1921 rounds cw up to 961. A buffer of any other size is skipped, as is an
        // invalid surface.
        if (surface == null || !surface.isValid() || yuv == null || yuv.limit() != w * h + 2 * cw * ch) {
            return;
        }
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // These are BT.601 video-range integer coefficients. For example, Y=235 and
                // U=V=128 give c=219 and r=(298*219+128)>>8=255, which is white. The U plane
                // follows luma and the V plane follows U, and each chroma sample covers a 2x2
                // block.
                int c = (yuv.get(y * w + x) & 0xff) - 16;
                int d = (yuv.get(w * h + (y / 2) * cw + x / 2) & 0xff) - 128;
                int e = (yuv.get(w * h + cw * ch + (y / 2) * cw + x / 2) & 0xff) - 128;
                int r = clip((298 * c + 409 * e + 128) >> 8);
                int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
                int b = clip((298 * c + 516 * d + 128) >> 8);
                argb[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        if (mBitmap == null || mBitmap.getWidth() != w || mBitmap.getHeight() != h) {
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        mBitmap.setPixels(argb, 0, w, 0, 0, w, h);
        try {
            // If locking or posting throws, the error is logged and the frame is not shown;
            // decoding carries on.
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(mBitmap, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        } catch (Exception e) {
            LogU.e("MultiTrackDecoder draw failed " + e);
        }
    }

    private static int clip(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
