package com.sydalix.meidacore.decoder.mini;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.decoder.config.DecoderConfig;
import com.sydalix.meidacore.decoder.util.CodecUtil;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.parser.extractor.IExtractor;
import com.sydalix.meidacore.view.KdSurface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * decodes a single track synchronously
 *
 */
public class MediaSyncTrackDecoder implements ITrackDecoder {

    IExtractor mExtractor;
    MediaCodec mMediaCodec;
    MediaFormat mFormat;
    Surface mSurface;

    ITrackDecoder.IOnStateChangeListener mIOnStateChangeListener = null;

    /**
     * the last frame's timestamp which this decoder output
     */
    long mCurrentPts = 0;

    /**
     * id of the track buffer would be dequeued for
     */
    int mTrackId;

    Map<String, Object> mOptionMap = new HashMap<>();

    long mTrimStart = -1;

    /**
     * With a null extractor nothing is set, so mFormat stays null and setup will not create a
     * codec.
     */
    public MediaSyncTrackDecoder(IExtractor extractor, int trackId) {

        if (extractor != null) {
            mExtractor = extractor;
            mTrackId = trackId;
            mExtractor.selectTrack(trackId);
            mFormat = mExtractor.getTrackFormat(trackId);
        }

    }


    /**
     * The string is the media path. Failures are only logged, which leaves mFormat null and the
     * decoder unusable.
     */
    public MediaSyncTrackDecoder(String path, int trackId) {

        try {
            mExtractor = new FFmpegExtractor();
            mExtractor.setDataSource(path);
            mExtractor.selectTrack(trackId);
            mFormat = mExtractor.getTrackFormat(trackId);
            mTrackId = trackId;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void setup(Surface surface) {
        mSurface = surface;
        // Without a track format no codec is created, and decodeFrame then returns null.
        if (mFormat != null) {
            String mime = mFormat.getString(MediaFormat.KEY_MIME);
            setupSyncDecoder(mSurface, mime);
        }
    }

    @Override
    public void start() {

        LogU.d("start decoder "  + this);
        if (mMediaCodec != null) {
            try {
                mMediaCodec.start();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    @Override
    public Frame decodeFrame() {

        return decodeFrameInternal(true);
    }

    /**
     * Each pass feeds one sample and waits briefly for one output. With render false the frame is
     * released without being drawn, which seekTo uses to skip frames.
     */
    private Frame decodeFrameInternal(boolean render) {

        if (mMediaCodec == null) {
            LogU.e("decoder is null ");
            return null;
        }

        int outputIndex = -1;
        int sampleSize = -1;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        while (true) {

            int inputIndex = -1;
            try {
                // The timeout is in microseconds, so 10 * 1000 waits 10 ms.
                inputIndex = mMediaCodec.dequeueInputBuffer(10 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // No free input buffer: sleep 10 ms and retry. This loop has no upper bound.
            if (inputIndex < 0) {
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                ByteBuffer src = mMediaCodec.getInputBuffer(inputIndex);
                sampleSize = mExtractor.readSampleData(src, 0);
            } catch (Exception e) {
                e.printStackTrace();
                sampleSize = -1;
            }

            if (sampleSize < 0) {

                LogU.e(" sample time " + mExtractor.getSampleTime() + " sampleSize " + sampleSize + " duration " + getDuration());
                // A failed read is the end of the stream, wherever the sample time stands (-1 at
                // the end, for the platform's extractor): the input buffer goes back to the codec
                // as its end of stream, and EOF is reported.
                try {
                    mMediaCodec.queueInputBuffer(inputIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (mIOnStateChangeListener != null) {
                    mIOnStateChangeListener.onStateChange(ITrackDecoder.STATE.EOF, "eof");
                }

                return null;
            } else {

                try {
                    // The sample is stamped with its own time, read before the extractor moves on.
                    mMediaCodec.queueInputBuffer(inputIndex, 0, sampleSize, mExtractor.getSampleTime(), 0);
                    mExtractor.advance();
                    outputIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10 * 1000);
                }catch (IllegalStateException e){
                    e.printStackTrace();
                    return null;
                } catch (Exception e) {
                    e.printStackTrace();
                    outputIndex = -1;
                }

                // Try-again and format changes loop to feed another sample. Other negative codes
                // leave the switch and also loop.
                switch (outputIndex) {
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        continue;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        MediaFormat decoderFormat = mMediaCodec.getOutputFormat();
                        LogU.d("INFO_OUTPUT_FORMAT_CHANGED format : " + decoderFormat);
                        continue;
                    default:
                        if (outputIndex >= 0) {
                            //output buffer index is valid

                            if (mOptionMap.containsKey(ITrackDecoder.OPTION_TRIM_ENABLE)) {

                                // The trim start is captured once, from the first frame rendered
                                // after trimming is enabled (not from those a seek skips). It is
                                // stored in the options so callers can read it with getOption.
                                if (mTrimStart < 0 && render) {
                                    mTrimStart = bufferInfo.presentationTimeUs;
                                    mOptionMap.put(OPTION_TRIM_START_TIME, mTrimStart);
                                    mCurrentPts = 0;

                                    if (mSurface instanceof KdSurface) {
                                        ((KdSurface)mSurface).setActualStartTimeUs(mTrimStart);
                                    }
                                }

                            }

                            // Pts is made relative to the trim start. For example, start 2,000,000
                            // and frame 2,500,000 give 500,000. Earlier frames are clamped to 0
                            // below.
                            if (mTrimStart > 0) {
                                mCurrentPts = bufferInfo.presentationTimeUs - mTrimStart;
                            } else {
                                mCurrentPts = bufferInfo.presentationTimeUs;
                            }

                            if (mCurrentPts < 0) {
                                mCurrentPts = 0;
                            }

                            Frame frame = new Frame( outputIndex, bufferInfo);
                            //no surface,get buffer
                            //store the image data
                            if (mSurface == null) {
                                //get output byte buffer
                                ByteBuffer image = mMediaCodec.getOutputBuffer(outputIndex);
                                byte[] buffer = new byte[bufferInfo.size];
                                image.position(0);
                                //copy image data from native
                                image.get(buffer);
                                ByteBuffer bufTmp = ByteBuffer.allocate(bufferInfo.size);
                                bufTmp.put(buffer, 0, bufferInfo.size);
                                frame.setDst(bufTmp);
                            }

                            frame.setPts(mCurrentPts);

                            try {
                                if (render) {
                                    // The long overload takes a render time in nanoseconds, hence
                                    // the microsecond pts times 1000.
                                    mMediaCodec.releaseOutputBuffer(outputIndex, mCurrentPts * 1000L);
                                } else {
                                    mMediaCodec.releaseOutputBuffer(outputIndex, false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return frame;
                        }
                        break;
                }
            }
        }

    }

    @Override
    public void seekTo(long timeUs) {

        LogU.d("seekTo timeUs " + timeUs + " mExtractor " + mExtractor);

        if (mExtractor == null) {
            LogU.e("extractor is null");
            return;
        }

        // The extractor lands on the sync frame at or before the target. The loop below then
        // decodes without rendering until it gets close, so frames come up to the target from
        // below.
        mExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // Flush drops queued input and output so decoding restarts from the new extractor
        // position.
        if (mMediaCodec != null && timeUs >= 0L) {
            try {
                mMediaCodec.flush();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        while (true) {
            LogU.d(" before decode frame  " );
            Frame frame = decodeFrameInternal(false);
            LogU.d(" frame " + frame);
            // A frame within 150 ms of the target ends the search. One more frame is then decoded
            // with rendering so the display shows the new position. Frames are compared by the
            // codec's own time: with a trim, getPts counts from the trim start.
            if (frame != null && Math.abs(timeUs - ((MediaCodec.BufferInfo) frame.getSrc()).presentationTimeUs) < 150000L) {
                decodeFrameInternal(true);
                break;
            }

            // Null means the codec failed or the stream ended, so the seek stops where it is.
            if(null == frame){
                LogU.e("decode failed ");
                break;
            }

            LogU.d(" timeUs " + timeUs +" " +frame.getPts());

            // A frame past the target ends the search too.
            if(((MediaCodec.BufferInfo) frame.getSrc()).presentationTimeUs > timeUs){
                LogU.e("seek failed ");
                break;
            }
        }

        LogU.d("seek complete ");
    }

    @Override
    public void release() {

        LogU.d(" release " + mMediaCodec);

        if (mMediaCodec != null) {
            try {
                // A codec never started cannot be flushed; it is released all the same.
                mMediaCodec.flush();
                mMediaCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }

        if (mExtractor != null) {
            // The extractor is released as well, including one passed in through the constructor.
            mExtractor.release();
            mExtractor = null;
        }
    }

    @Override
    public MediaFormat getFormat() {
        return mFormat;
    }

    @Override
    public long getDuration() {

        // Returns 0 when there is no format.
        return null != mFormat ? mFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
    }

    @Override
    public long getCurrentPts() {
        return mCurrentPts;
    }

    @Override
    public void setOption(String key, Object value) {

        mOptionMap.put(key, value);


    }

    @Override
    public Object getOption(String key) {

        if (mOptionMap.containsKey(key)) {
            return mOptionMap.get(key);
        }

        return null;
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {
        mIOnStateChangeListener = listener;
    }

    /**
     *
     * create a hardware or software decoder, depending on device support and the hard decode option
     */
    private boolean setupSyncDecoder(Surface surface, String mime) {

        LogU.d("setupSyncDecoder mime " + mime + " surface " + surface);

        boolean ret = true;
        boolean hardDecode = true;

        try {

            // The default comes from device 4K support. The option can only turn hardware decoding
            // off: any value other than Boolean true forces software. It must be set before setup.
            hardDecode = DecoderConfig.support4KHardDecode();
            if(mOptionMap.containsKey(OPTION_HARD_DECODE_TYPE)){
                if(!mOptionMap.get(OPTION_HARD_DECODE_TYPE).equals(true)){
                    hardDecode = false;
                }
            }

            if(hardDecode){
                mMediaCodec = MediaCodec.createDecoderByType(mime);
            }else{
                String name = CodecUtil.getSoftWareDecoderName(mime);
                LogU.d(" decoderName " + name);
                mMediaCodec = MediaCodec.createByCodecName(name);
            }

        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        LogU.d(" setupSyncDecoder " + mFormat);

        // If creation failed, mMediaCodec is null here. The resulting exception is caught and the
        // method returns false.
        try {
            mMediaCodec.configure(mFormat, surface, null, 0);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        return ret;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode())
                + " id= " + mTrackId
                ;
    }

}
