/*
 * Wraps a raw PCM decoder to change playback speed with Sonic. The speed in force at each frame's
 * time comes from a list of time points. When no points were set, or a frame lies before every
 * point, frames pass through unchanged. Otherwise each frame's bytes are fed to Sonic and whatever
 * Sonic can return is emitted as a new frame. That frame's timestamp is chained from the previous
 * output, so the output timeline stays gapless after stretching. An optional trim end time drops
 * frames past it.
 */
package com.sydalix.meidacore.decoder;

import android.media.MediaFormat;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.audio.Sonic;
import com.sydalix.meidacore.decoder.mini.Frame;
import com.sydalix.meidacore.decoder.mini.RawDataDecoder;
import com.sydalix.meidacore.parser.extractor.IExtractor;
import com.sydalix.meidacore.transform.timepoint.TimePoint;
import com.sydalix.meidacore.transform.timepoint.TimePointUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCMAudioProcessDecoder extends RawDataDecoder {

    List<TimePoint> mTimePoints;//变速时间点
    Frame mLastFrame = new Frame(0, null);//上一帧

    int mChannels = 2;//原始音频通道
    int mSampleRate = 48000;//采样率
    Sonic mSonic;//音效处理器
    Map<String, Object> mOptionMap = new HashMap<>();

    /**
     * Only ever false in this class, so a finished input frame makes decodeFrame return null.
     */
    private boolean mFlushed = false;

    public PCMAudioProcessDecoder(IExtractor extractor, int audioTrackIndex, long timeOffset) {
        super(extractor, audioTrackIndex, timeOffset);
        MediaFormat format = getFormat();
        mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
    }

    @Override
    public Frame decodeFrame() {
        Frame frame;
        while (true) {
            frame = super.decodeFrame();
            TimePoint prePoint = null;
            if (frame != null) {
                // Looks up the time point in force at this frame's pts; null means none applies
                // and the frame is returned as decoded.
                prePoint = TimePointUtil.getPrePoint(frame.getPts(), mTimePoints);
            }
            if (mSonic == null || prePoint == null) {
                break;
            }
            // Frames after the trim end are turned into null, which the next check returns as end
            // of output.
            if (mOptionMap.containsKey(OPTION_TRIM_END_TIME)) {
                long endTime = (long) mOptionMap.get(OPTION_TRIM_END_TIME);
                if (frame.getPts() > endTime) {
                    frame = null;
                }
            }

            if (frame == null || frame.isFinish() && !mFlushed) {
                frame = null;
            } else {
                mSonic.setSpeed(prePoint.speed);
                mSonic.setPitch(1);
                mSonic.setRate(1);
                if (frame.getDst() != null) {
                    ByteBuffer dst = frame.getDst();
                    // Reads the frame's backing array up to its limit, so the parent must deliver
                    // heap buffers.
                    mSonic.putBytes(dst.array(), dst.limit());
                }
                byte[] out = new byte[4096];
                int available = mSonic.availableBytes(); //可读取的字节数
                // Sonic may buffer input before producing output, for example while slowing down,
                // so decoding moves on to the next frame instead of returning an empty one.
                if (available <= 0) {
                    mFlushed = false;
                    //暂无输出，继续解码下一帧
                    continue;
                }
                // Grows the buffer when Sonic holds more than 4096 bytes; for example, 5000
                // available bytes gives a 10000-byte array.
                if (out.length < available) {
                    out = new byte[available * 2];
                }
                //读取变速或者变调后的音频数据
                int receiveBytes = mSonic.receiveBytes(out, available);
                LogU.d(" receiveBytes " + receiveBytes + " available " + available + mLastFrame);
                if (receiveBytes > 0) {
                    // Treats samples as 16-bit, interleaved over all channels: 4096 bytes at 2
                    // channels and 48000 Hz is 1024 frames, about 21333 microseconds.
                    long durationTime = (long) (receiveBytes / mChannels / 2 * 1E06 / mSampleRate); //微秒
                    // Each output starts where the previous one ended, because stretched audio no
                    // longer matches the input pts.
                    frame.setPts(mLastFrame.getPts() + mLastFrame.getDurationUs());
                    frame.setDurationUs(durationTime);
                    mLastFrame = frame;
                    ByteBuffer byteBuffer = ByteBuffer.allocate(receiveBytes);
                    byteBuffer.put(out, 0, receiveBytes);
                    ((Buffer) byteBuffer).position(0);
                    frame.setDst(byteBuffer);
                } else {
                    frame = null;
                }
            }
            LogU.d("pcm audio frame " + frame);
            return frame;
        }
        mLastFrame = frame;
        return frame;
    }

    /**
     * Sonic is created only for a non-empty list, so calling this with null or an empty list
     * leaves decoding unprocessed.
     */
    public void setPointList(List<TimePoint> pointList) {
        mTimePoints = pointList;
        if (mTimePoints != null && mTimePoints.size() > 0) {
            mSonic = new Sonic(mSampleRate, mChannels);
        }
    }

    @Override
    public void setOption(String key, Object value) {
        mOptionMap.put(key, value);
    }

    @Override
    public Object getOption(String key) {
        return mOptionMap.get(key);
    }

    @Override
    public void release() {
        super.release();
        if (mSonic != null) {
            mSonic.close();
        }
    }

}
