/*
 * Mixes a source file's audio with a background track into one stream of 16-bit PCM frames, both
 * held at two channels. setup must run before decodeFrame: it builds the background
 * AudioTrackDecoder and opens the first audio track of the source with an FFmpegExtractor. Each
 * decodeFrame call reads one source sample and drains one background buffer. The background is
 * scaled by its volume, mono input on either side is widened to twice its byte length, and
 * whichever parts exist are mixed or passed through. Seeking, duration and current time follow the
 * source extractor only.
 */
package com.sydalix.meidacore.decoder;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.decoder.mini.Frame;
import com.sydalix.meidacore.decoder.mini.ITrackDecoder;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.parser.extractor.IExtractor;
import com.sydalix.meidacore.util.AudioJNIUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

public class DoubleAudioTrackDecoder implements ITrackDecoder {
    private AudioTrackDecoder mAudioTrackDecoder = null;
    private IExtractor mSourceAudioExtractor = null;
    private String mSourceAudioPath = null;
    private String mBackgroundAudioPath = null;
    private int mSourceChannelCount = 1;
    private float mBackgroundVolume = 1f;
    /**
     * Reused for every source sample; it is allocated once in setup at 4096 bytes and rewound
     * before each read-out.
     */
    private ByteBuffer mSourceAudioData;
    private MediaFormat mSourceAudioFormat;
    private int mSourceAudioTrackId = -1;

    /**
     * Options are only read inside setup, so setOption calls must come before setup to have any
     * effect.
     */
    private Map<String, Object> mOptionMap = new HashMap<>();

    public DoubleAudioTrackDecoder(String sourceAudioPath, String backgroundAudioPath, float backgroundVolume) {
        mBackgroundAudioPath = backgroundAudioPath;
        mSourceAudioPath = sourceAudioPath;
        mBackgroundVolume = backgroundVolume;
    }


    @Override
    public void setup(Surface surface) {
        mAudioTrackDecoder = new AudioTrackDecoder();
        // The export time is handed over before the background decoder's own setup, which is the
        // order this code keeps.
        if (mOptionMap.containsKey(OPTION_EXPORT_TOTAL_TIME)) {
            mAudioTrackDecoder.setExportTime((long) mOptionMap.get(OPTION_EXPORT_TOTAL_TIME));
        }
        mAudioTrackDecoder.setup(mBackgroundAudioPath);
        if (mSourceAudioPath != null) {
            mSourceAudioData = ByteBuffer.allocateDirect(4096);
            mSourceAudioData.order(ByteOrder.nativeOrder());
            ((Buffer) mSourceAudioData).position(0);
            IExtractor extractor = new FFmpegExtractor();
            try {
                // A failed open is only logged; the track scan below then runs on whatever the
                // extractor reports, and zero audio tracks leads to its release.
                extractor.setDataSource(mSourceAudioPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogU.d(" track count " + extractor.getTrackCount());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat currentFormat = extractor.getTrackFormat(i);
                LogU.d("setVideoResolution format = " + currentFormat);
                String mime = currentFormat.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "audio/" is selected; the loop
                // stops there.
                if (mime.startsWith("audio/")) {
                    mSourceAudioTrackId = i;
                    extractor.selectTrack(i);
                    mSourceChannelCount = currentFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    mSourceAudioFormat = currentFormat;
                    break;
                }
            }
            // With no audio track the extractor is released and the field stays null, so
            // decodeFrame later produces background-only frames.
            if (mSourceAudioTrackId < 0) {
                extractor.release();
            } else {
                mSourceAudioExtractor = extractor;
            }
        }
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {

    }

    @Override
    public void start() {
        if (null != mAudioTrackDecoder) {
            mAudioTrackDecoder.start();
        }
    }

    @Override
    public Frame decodeFrame() {
        int size = 0;
        // Without a source extractor size stays 0, which routes the code into the no-source
        // branch.
        if (mSourceAudioExtractor != null) {
            size = mSourceAudioExtractor.readSampleData(mSourceAudioData, 0);
        }
        byte[] merged = null;
        long pts = 0;
        if (size > 0) {
            byte[] tempBuf = new byte[size];
            // A direct buffer has no array() on the JVM, so the sample is read out through get.
            ((Buffer) mSourceAudioData).position(0);
            mSourceAudioData.get(tempBuf);
            // Mono samples are widened to match stereo; for example, a 1024-byte mono sample
            // becomes a 2048-byte buffer.
            if (mSourceChannelCount == 1) {
                merged = new byte[size * 2];
                AudioJNIUtils.byteMerger(tempBuf, merged);
            } else {
                merged = tempBuf;
            }
        } else {
            merged = null;
            LogU.e(" sample size " + size);
        }

        byte[] backgroundMerged = null;
        if (mAudioTrackDecoder != null) {
            AudioTrackDecoder.Frame backgroundFrame = mAudioTrackDecoder.drainOutputBuffer();
            if (backgroundFrame != null && backgroundFrame.readData != null) {
                pts = backgroundFrame.info.presentationTimeUs;
                byte[] backgroundReader = backgroundFrame.readData;
                int backgroundAudioSize = backgroundReader.length;
                byte[] backgroundAmplifier = new byte[backgroundAudioSize];
                //adjust the background music by volume
                AudioJNIUtils.amplifyPCMData(backgroundReader, backgroundAmplifier, mBackgroundVolume);
                MediaFormat format = mAudioTrackDecoder.getFormat();
                // Defaults to mono when the background decoder has no format yet, so such data is
                // widened as well.
                int backgroundChannelCount = 1;
                if (format != null) {
                    backgroundChannelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
                if (backgroundChannelCount == 1) {
                    backgroundMerged = new byte[backgroundAudioSize * 2];
                    AudioJNIUtils.byteMerger(backgroundAmplifier, backgroundMerged);
                } else {
                    backgroundMerged = backgroundAmplifier;
                }
            } else {
                LogU.e("frame is null ");
            }

        } else {
            LogU.i(" background audio is null");
        }

        Frame frame = null;
        //mix two audio source
        if (merged != null && backgroundMerged != null) {
            byte[] mixBuffer = new byte[merged.length];
            // The background is already at its volume.
            AudioJNIUtils.audioMix(merged, backgroundMerged, mixBuffer, 1, 1);
            // When source audio is present, its extractor's sample time is the frame time, not the
            // background frame's pts.
            frame = new Frame((int) mSourceAudioExtractor.getSampleTime(), null);
            frame.setPts(mSourceAudioExtractor.getSampleTime());
            ByteBuffer outputBuffer = ByteBuffer.allocate(mixBuffer.length);
            outputBuffer.put(mixBuffer, 0, mixBuffer.length);
            frame.setDst(outputBuffer);
        } else if (backgroundMerged != null) {
            frame = new Frame((int) pts, null);
            frame.setPts(pts);
            ByteBuffer outputBuffer = ByteBuffer.allocate(backgroundMerged.length);
            outputBuffer.put(backgroundMerged, 0, backgroundMerged.length);
            frame.setDst(outputBuffer);
        } else if (merged != null) {
            frame = new Frame((int) mSourceAudioExtractor.getSampleTime(), null);
            frame.setPts(mSourceAudioExtractor.getSampleTime());
            ByteBuffer outputBuffer = ByteBuffer.allocate(merged.length);
            outputBuffer.put(merged, 0, merged.length);
            frame.setDst(outputBuffer);
        }
        LogU.d("result frame= " + frame);
        return frame;
    }

    @Override
    public void seekTo(long destTime) {
        // Only the source extractor is repositioned; the background decoder keeps its own
        // position.
        if (mSourceAudioExtractor != null) {
            mSourceAudioExtractor.seekTo(destTime, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
    }

    @Override
    public void release() {
        if (mAudioTrackDecoder != null) {
            mAudioTrackDecoder.release();
        }
        if (mSourceAudioExtractor != null) {
            mSourceAudioExtractor.release();
        }
    }

    @Override
    public MediaFormat getFormat() {
        //return the source audio format
        return mSourceAudioFormat;
    }

    @Override
    public long getDuration() {
        if (mSourceAudioFormat != null) {
            // Reaching this line means setup found an audio track, so the extractor and track
            // index are both valid here.
            MediaFormat format = mSourceAudioExtractor.getTrackFormat(mSourceAudioTrackId);
            return format.getLong(MediaFormat.KEY_DURATION);
        }
        return 0;
    }

    @Override
    public long getCurrentPts() {
        if (mSourceAudioExtractor != null) {
            return mSourceAudioExtractor.getSampleTime();
        }
        return 0;
    }

    @Override
    public void setOption(String key, Object value) {
        mOptionMap.put(key, value);
    }

    @Override
    public Object getOption(String key) {
        return mOptionMap.get(key);
    }
}
