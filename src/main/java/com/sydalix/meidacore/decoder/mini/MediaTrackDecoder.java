/*
 * Decodes one track with MediaCodec in callback mode. Codec callbacks put free input indices and
 * finished output frames into two bounded queues. decodeFrame takes a finished frame if one is
 * queued; otherwise it marks a frame as wanted and feeds one sample from the extractor. A seek
 * flushes the codec and restarts it, moves the extractor lazily on the next feed, and drops frames
 * more than 100 ms before the target until one lands close. The required order is: constructor,
 * setup, start, then decodeFrame or seekTo, then release.
 */
package com.sydalix.meidacore.decoder.mini;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.parser.extractor.IExtractor;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 *
 * decodes a single track with the asynchronous codec callbacks
 *
 */
public class MediaTrackDecoder implements ITrackDecoder {

    IExtractor mExtractor;
    MediaCodec mMediaCodec;
    MediaFormat mFormat;

    //set while a caller waits for the next decoded frame
    boolean mPendingDecodeFrame = true;
    /**
     * Output frames queued by onOutputBufferAvailable; with 100 queued, put blocks the callback
     * thread.
     */
    BlockingQueue<Frame> mFrameQueue = new ArrayBlockingQueue<Frame>(100);
    /**
     * Input buffer indices handed over by the codec that have not yet been filled.
     */
    BlockingQueue<Integer> mInputBufferIndexQueue = new ArrayBlockingQueue<Integer>(100);

    ITrackDecoder.IOnStateChangeListener mIOnStateChangeListener = null;
    /**
     * the last frame's timestamp which this decoder output
     */
    long mCurrentPts = 0;

    /**
     * id of the track buffer would be dequeued for
     */
    int mTrackId;

    Surface mSurface;

    /**
     * Seek target in microseconds, set by seekTo and used by feedInputBuffer and
     * drainOutputBuffer; -1 until the first seek.
     */
    private long mTrimStart = -1;
    private boolean isSeeking = false;
    /**
     * Starts at FINISH, so no frame is dropped before the first seek.
     */
    SEEK_STATE mSeekState = SEEK_STATE.FINISH;

    /**
     * A null extractor leaves the format null, so setup creates no codec and decodeFrame returns
     * null.
     */
    public MediaTrackDecoder(IExtractor extractor, int trackId) {

        if(extractor != null) {
            mExtractor = extractor;
            mTrackId = trackId;
            mExtractor.selectTrack(trackId);
            mFormat = mExtractor.getTrackFormat(trackId);
        }

    }

    @Override
    public void setup(Surface surface) {
        mSurface = surface;
        if (mFormat != null) {
           String mime = mFormat.getString(MediaFormat.KEY_MIME);
           // The codec is created and configured here, so setup must precede start.
           setupAsyncDecoder(mSurface, mime);
        }
    }

    @Override
    public void start() {

        // Callbacks begin arriving only after start.
        if (mMediaCodec != null){
            mMediaCodec.start();
        }
    }

    /**
     * Null does not mean end of stream, only that nothing is decoded yet. Setting the pending flag
     * lets the next output callback drain at once.
     */
    @Override
    public synchronized Frame decodeFrame() {

        Frame frame = drainOutputBuffer();
        if(frame == null){
            mPendingDecodeFrame = true;
            feedInputBuffer();
        }

        return frame;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        LogU.d("seekTo "+ timeUs);
        // The target is only stored here; the extractor moves on the next feed, while the state is
        // START.
        mTrimStart = timeUs;
        isSeeking = true;
        mSeekState = SEEK_STATE.START;
        if(mExtractor != null && mMediaCodec != null){
            // Flushing makes the queued indices and frames invalid, hence the clears. In callback
            // mode the codec needs start again after a flush to resume.
            mMediaCodec.flush();
            mFrameQueue.clear();
            mInputBufferIndexQueue.clear();
            mMediaCodec.start();
            // With both queues empty, this only sets the pending flag; the real feed happens when
            // onInputBufferAvailable next arrives.
            decodeFrame();
        }
    }

    @Override
    public synchronized void release() {

        if(mMediaCodec !=null){
            // The extractor is not released here.
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }

        mFrameQueue.clear();
        mInputBufferIndexQueue.clear();

    }

    @Override
    public MediaFormat getFormat() {
        return mFormat;
    }

    @Override
    public long getDuration() {

        // Duration in microseconds, or 0 when there is no format.
        return null != mFormat ? mFormat.getLong(MediaFormat.KEY_DURATION) : 0L;
    }

    @Override
    public long getCurrentPts() {
        return mCurrentPts;
    }

    /**
     * Options are ignored here, and getOption always returns null.
     */
    @Override
    public void setOption(String key, Object value) {

    }

    @Override
    public Object getOption(String key) {
        return null;
    }

    @Override
    public void setOnStateChangeListener(IOnStateChangeListener listener) {
        mIOnStateChangeListener = listener;
    }

    /**
     *
     * create a decoder for the mime type that works through codec callbacks
     */
    private boolean setupAsyncDecoder(Surface surface, String mime) {


        try {
            mMediaCodec = MediaCodec.createDecoderByType(mime);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The callback is set before configure, as callback mode needs.
        mMediaCodec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {

                try {
                    mInputBufferIndexQueue.put(index);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A waiting caller gets this buffer filled at once, from the codec's callback
                // thread.
                if(mPendingDecodeFrame){
                    feedInputBuffer();
                }
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {

                // Only the index and info are kept; the output buffer is fetched when drained.
                Frame frame = new Frame( index,info);
                try {
                    mFrameQueue.put(frame);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if(mPendingDecodeFrame){
                    mPendingDecodeFrame = false;
                    // The drained frame is rendered or dropped here, and its Frame object is not
                    // passed to any caller.
                    drainOutputBuffer();
                }

            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {

                e.printStackTrace();
            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                LogU.i(" format= " +format);
            }
        });
        LogU.d(" format " + getFormat());
        LogU.d(" surface " + surface);
        mMediaCodec.configure(getFormat(), surface , null, 0);

        return true;
    }


    private synchronized void feedInputBuffer(){

        // With no free index this returns, and the next onInputBufferAvailable feeds if a frame is
        // still wanted.
        Integer index = mInputBufferIndexQueue.poll();

        if(index == null){
            return;
        }

        int idx = index.intValue();
        if(idx<0){
            LogU.d("feed input buffer error ");
            return;
        }
        try {
            ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(idx);
            inputBuffer.clear();
            int sampleSize = 0;
            mExtractor.selectTrack(mTrackId);

            // The first feed after a seek lands on the sync frame at or before the target.
            if(mSeekState == SEEK_STATE.START) {
                mExtractor.seekTo(mTrimStart,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                mSeekState = SEEK_STATE.SEEKING;
                LogU.d("after seek time stamp " + mExtractor.getSampleTime());
            }

            sampleSize = mExtractor.readSampleData(inputBuffer, 0);

            if(sampleSize < 0){
                // An empty buffer flagged end of stream tells the codec that input is over.
                mMediaCodec.queueInputBuffer(idx, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                if(mIOnStateChangeListener != null){
                    mIOnStateChangeListener.onStateChange(STATE.EOF, "eof");
                }

            }else{
                LogU.d("time stamp " + mExtractor.getSampleTime() + " decoder " + this + " mTrackId " + mTrackId);
                // The sample time is read before advance moves the extractor on.
                mMediaCodec.queueInputBuffer(idx, 0, sampleSize, mExtractor.getSampleTime() , 0);
                mExtractor.advance();

            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private synchronized Frame drainOutputBuffer(){

        // Returns null when no frame is queued.
        Frame frame = mFrameQueue.poll();

        if(frame == null){
            return null;
        }

        MediaCodec.BufferInfo bufferInfo = (MediaCodec.BufferInfo)frame.getSrc();
        int idx = frame.index;
        ByteBuffer byteBuffer = mMediaCodec.getOutputBuffer(idx);

        frame.setDst(byteBuffer);
        frame.setPts(bufferInfo.presentationTimeUs);

        if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0){

            LogU.d(" timestamp " + bufferInfo.presentationTimeUs + " decoder " + this + " mTrackId " + mTrackId);
            // Updated even for frames that the seek check below drops.
            mCurrentPts = bufferInfo.presentationTimeUs;

            // For example, with a target of 5,000,000: a frame at 4,850,000 is 150,000 early and
            // is dropped. A frame at 4,920,000 is 80,000 early, and a frame after the target gives
            // a negative gap; either one is kept.
            try {

                // while seeking, the extractor lands on the key frame before the target time,
                // so frames more than 100ms before the target are dropped and decoding goes on

                if(mSeekState == SEEK_STATE.SEEKING && mTrimStart - bufferInfo.presentationTimeUs > 100000 ){
                    // The dropped frame is not drawn, and decodeFrame is called again to request
                    // the next one, which is returned in its place.
                    mMediaCodec.releaseOutputBuffer(idx, false);
                    // The result is the next queued frame, or null after feeding again when the
                    // queue is empty.
                    frame = decodeFrame();
                }else{
                    // Any state other than FINISH, START included, is closed here and reported
                    // once as SEEKING_COMPLETE.
                    if(mSeekState != SEEK_STATE.FINISH) {
                        mSeekState = SEEK_STATE.FINISH;
                        if(mIOnStateChangeListener != null) {
                            mIOnStateChangeListener.onStateChange(STATE.SEEKING_COMPLETE, "SEEK_COMPLETE");
                        }
                    }
                    // Renders at the frame time in nanoseconds: 4,920,000 µs becomes 4,920,000,000
                    // ns.
                    mMediaCodec.releaseOutputBuffer(idx, bufferInfo.presentationTimeUs*1000);
                }

            }catch (Exception e){
                e.printStackTrace();
            }

        }else{
            // End of stream releases the codec and clears the queues, though the frame is still
            // returned. After that, decodeFrame finds both queues empty and returns null.
            release();
        }

        return frame;
    }

    /**
     * START: seek requested but extractor not moved yet. SEEKING: extractor moved, waiting for a
     * frame no more than 100 ms before the target. FINISH: normal decoding.
     */
    enum SEEK_STATE{
        START,
        SEEKING,
        FINISH
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()) ;
    }
}
