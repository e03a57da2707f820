/*
 * Rebuilds a proxy download into an MP4 file from ByteBuffer chunks. The command session's type
 * says whether a chunk is first-track video, second-track video, audio or box data. Non-frame
 * video chunks are kept as codec config until the track's first I-frame, which adds that track to
 * the muxer; video frames and audio are split into payload and trailing pts and queued. A
 * VideoMuxerThread drains the queue into an FFMuxer at the save path and reports progress from
 * first-track pts. Session state 1 asks the thread to finish: it drains the queue, passes the save
 * path and the box cache to Mp4Util and reports 8194. An error reply or stopDownload cancels the
 * thread and drops queued frames. The queue and two volatile flags are the state shared between
 * the threads.
 */
package com.sydalix.unicorn.osc.file.response;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Environment;
import android.util.Size;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.meidacore.encoder.FFMuxer;
import com.sydalix.meidacore.encoder.IMediaMuxer;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.download.Mp4Util;
import com.sydalix.unicorn.osc.decoder.InfoExtractor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProxyFileResponse extends DownloadFileResponse
{
    /**
     * The constructor gives FFMuxer flag 3 for DOWNLOAD_10BIT_TO_8BIT and 2 for any other value,
     * including DOWNLOAD_8K_TO_4K.
     */
    public final static int DOWNLOAD_10BIT_TO_8BIT = 1;

    public final static int DOWNLOAD_8K_TO_4K = 2;

    /**
     * Muxer track ids, -1 until added. The audio id is set only when the second video track is
     * added, so audio frames queued before that carry -1.
     */
    private int mVideoFirstTrackId = -1;
    private int mVideoSecondTrackId = -1;
    private int mAudioTrackId = -1;

    /**
     * Non-frame payloads of each video stream gathered before its first I-frame; addVideoTrack
     * concatenates them in arrival order into csd-0.
     */
    private List<byte[]> mListFirstCSD = new ArrayList<>();
    private List<byte[]> mListSecondCSD = new ArrayList<>();

    /**
     * Both video tracks use this fixed 3840x3840 size, which also sets a max input size of
     * 14745600 bytes.
     */
    private Size mVideoSize = new Size(3840, 3840);

    private final static String AUDIO_MIME_TYPE = "audio/mp4a-latm";

    private final static int CHANNEL_COUNT = 2;
    private final static int SAMPLE_RATE = 48000;

    // Number of trailing bytes in each frame that carry the pts
    private final static int PTS_BIT_COUNT = 8;

    private VideoMuxerThread mVideoMuxerThread = null;

    private boolean isDownloading = true;

    /**
     * Captured from the first command that delivers data, so the muxer thread, which holds no
     * command, can report progress and completion.
     */
    private ICommandCallBack mCommandCallBack = null;

    /**
     * The thread divides pts by this value times 1000: with 60000 here and a pts of 30000000 it
     * reports 30000000 / 60000000 = 0.5.
     */
    private long mDownloadDuration = 0;

    public DownloadProxyFileResponse(String savePath, long duration, int downloadType)
    {
        // The parent constructor stores mSavePath, which VideoMuxerThread's constructor needs for
        // the box cache path, and it also opens savePath as a FileOutputStream. The 0 size is
        // never read, because this class overrides handleResponse.
        super(savePath, 0);
        mDownloadDuration = duration;
        int muxerType = downloadType == DOWNLOAD_10BIT_TO_8BIT ? 3 : 2;
        mVideoMuxerThread = new VideoMuxerThread(savePath, muxerType);
        // Called before any track exists; startMuxer starts the thread only if the muxer's start()
        // returns true.
        mVideoMuxerThread.startMuxer();
    }

    @Override
    public boolean handleResponse(Object response, Command cmd)
    {
        if (response instanceof ByteBuffer) {
            ByteBuffer buffer = (ByteBuffer) response;
            if (buffer != null) {
                int remainSize = buffer.remaining();
                byte[] data = new byte[remainSize];
                buffer.get(data, 0, remainSize);

                if (mCommandCallBack == null && cmd != null) {
                    mCommandCallBack = cmd.getCommandCallBack();
                }

                boolean isVideo;
                boolean isFirstVideoTrack;
                // Session type tells which stream the data belongs to:
                // 5 first video, 6 audio, 7 box data, 10 second video
                switch (cmd.getSession().getType()) {
                    // Session type 5: until the first track exists, non-frame data goes to the CSD
                    // list. The first I-frame builds the track from that list and calls startMuxer
                    // again. Once the track exists, non-frame data is dropped.
                    case 5:
                        if (InfoExtractor.isVideoFrame(data)) {
                            if (InfoExtractor.isIFrame(data)) {
                                isVideo = true;
                                isFirstVideoTrack = true;
                                if (mVideoFirstTrackId < 0) {
                                    mVideoFirstTrackId = mVideoMuxerThread.addVideoTrack(mListFirstCSD);
                                    if (mVideoFirstTrackId >= 0) {
                                        mVideoMuxerThread.startMuxer();
                                    }
                                }
                            } else {
                                isVideo = true;
                                isFirstVideoTrack = true;
                            }
                            parseDataFrameWithPts(isVideo, isFirstVideoTrack, data);
                        } else if (mVideoFirstTrackId < 0) {
                            mListFirstCSD.add(data);
                        }
                        break;
                    // Audio goes straight to the queue; parseDataFrameWithPts ignores
                    // isFirstVideoTrack for non-video data.
                    case 6:
                        isVideo = false;
                        isFirstVideoTrack = true;
                        parseDataFrameWithPts(isVideo, isFirstVideoTrack, data);
                        break;

                    // Box data bypasses the queue and is appended to the cache file on the calling
                    // thread.
                    case 7:
                        mVideoMuxerThread.saveBoxFile(data);
                        break;

                    // Session type 10 mirrors type 5 for the second track and its own CSD list.
                    case 10:
                        if (InfoExtractor.isVideoFrame(data)) {
                            if (InfoExtractor.isIFrame(data)) {
                                isVideo = true;
                                isFirstVideoTrack = false;
                                if (mVideoSecondTrackId < 0) {
                                    mVideoSecondTrackId = mVideoMuxerThread.addVideoTrack(mListSecondCSD);
                                    if (mVideoSecondTrackId >= 0) {
                                        mVideoMuxerThread.startMuxer();
                                    }
                                }
                            } else {
                                isVideo = true;
                                isFirstVideoTrack = false;
                            }
                            parseDataFrameWithPts(isVideo, isFirstVideoTrack, data);
                        } else if (mVideoSecondTrackId < 0) {
                            mListSecondCSD.add(data);
                        }
                        break;
                }

                // State 1 only flags completion; the thread keeps writing queued frames until the
                // queue is empty and only then stops the muxer.
                if (cmd.getSession().getState() == 1) {
                    mVideoMuxerThread.stopMuxer(false);
                }
            }
        } else if (response instanceof String) {
            String result = (String) response;

            try {
                JSONObject jsonObject = new JSONObject(result);
                String state = jsonObject.optString("state");
                if (state != null && state.equals("error")) {
                    // the muxer thread would otherwise wait for a completion that never comes
                    stopDownload();
                    if (cmd.getCommandCallBack() != null) {
                        cmd.getCommandCallBack().onResult(-1, 0.0f, response);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * The last 8 bytes hold the pts in native byte order and the rest is the payload. A 108-byte
     * array gives a 100-byte frame, with the pts read from bytes 100 to 107. Arrays of 8 bytes or
     * fewer are dropped.
     */
    private void parseDataFrameWithPts(boolean isVideo, boolean isFirstVideoTrack, byte[] data)
    {
        if (data == null || data.length <= PTS_BIT_COUNT) {
            return;
        }
        // A buffer wrapped with an offset still indexes from the array start, so the absolute
        // getLong at data.length - 8 reads the trailer.
        long pts = ByteBuffer.wrap(data, data.length - PTS_BIT_COUNT, PTS_BIT_COUNT)
                             .order(ByteOrder.nativeOrder()).getLong(data.length - PTS_BIT_COUNT);

        ByteBuffer frameData = ByteBuffer.allocateDirect(data.length - PTS_BIT_COUNT);
        frameData.order(ByteOrder.nativeOrder());
        frameData.put(data, 0, data.length - PTS_BIT_COUNT);
        // flip leaves position 0 and the limit at the payload length, which the thread reads
        // through remaining() as the sample size.
        frameData.flip();
        ProxyFrame frame = new ProxyFrame();

        if (isVideo) {
            // The I-frame test runs on the full array, trailer included.
            if (InfoExtractor.isIFrame(data)) {
                frame.flags = MediaCodec.BUFFER_FLAG_SYNC_FRAME;
            }

            if (isFirstVideoTrack) {
                frame.trackId = mVideoFirstTrackId;
            } else {
                frame.trackId = mVideoSecondTrackId;
            }
        } else {
            frame.trackId = mAudioTrackId;
        }
        frame.pts = pts;
        frame.frameData = frameData;
        mVideoMuxerThread.frameCacheAdd(frame);
    }

    /**
     * Example: chunks of 30 and 10 bytes give a 40-byte buffer with the 30-byte chunk first; an
     * empty list gives a zero-capacity buffer.
     */
    private ByteBuffer getVideoCsd(List<byte[]> listCsd) {
        int size = 0;
        for (byte[] csd : listCsd) {
            size += csd.length;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(size);
        buffer.order(ByteOrder.nativeOrder());
        buffer.position(0);

        for (byte[] data: listCsd) {
            buffer.put(data);
        }
        buffer.flip();

        return buffer;
    }

    /**
     * Cancels the download: the thread clears the queue, stops the muxer and deletes the box
     * cache. Unless completion was flagged earlier, it does not call Mp4Util or report 8194.
     */
    public void stopDownload() {
        mVideoMuxerThread.stopMuxer(true);
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    private class ProxyFrame {
        int trackId = -1;

        long pts;

        ByteBuffer frameData;

        int flags = 0;
    }

    FileOutputStream outVideo2 = null;
    /**
     * Opens a fixed file under external storage on the first non-null call and appends each later
     * call to it. The stream stays open between calls, and failures are only printed.
     */
    public void saveVideoFile2(byte[] bytes)
    {
        if (bytes != null)
        {
            if (outVideo2 == null)
            {
                try
                {
                    outVideo2 = new FileOutputStream(Environment.getExternalStorageDirectory()
                            + "/DCIM/QooCam/video_test_2.mp4");
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                if (outVideo2 != null)
                    outVideo2.write(bytes);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }
    FileOutputStream outVideo1 = null;
    /**
     * Same as saveVideoFile2, with its own fixed file and stream.
     */
    public void saveVideoFile1(byte[] bytes)
    {
        if (bytes != null)
        {
            if (outVideo1 == null)
            {
                try
                {
                    outVideo1 = new FileOutputStream(Environment.getExternalStorageDirectory()
                            + "/DCIM/QooCam/video_test_1.mp4");
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                if (outVideo1 != null)
                    outVideo1.write(bytes);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Consumer of the frame queue: run writes samples until it is cancelled, or until completion
     * is flagged and the queue is empty, and then finishes the file.
     */
    private class VideoMuxerThread extends Thread
    {
        private IMediaMuxer mFileMediaMuxer = null;

        /**
         * Filled by the thread calling handleResponse and polled by run, hence a concurrent deque.
         */
        private ConcurrentLinkedDeque<ProxyFrame> frameCache = new ConcurrentLinkedDeque<>();

        private volatile boolean mCancelMuxer = false;
        private volatile boolean mMuxerCompleted = false;

        private String mBoxCachePath = null;

        private OutputStream outBox = null;

        public VideoMuxerThread(String savePath, int muxerFlag) {
            try {
                mFileMediaMuxer = new FFMuxer(savePath, muxerFlag);
                int lastIndex = mSavePath.lastIndexOf(File.separator);
                // The cache file sits next to the output: a save path of /a/b/v.mp4 gives
                // /a/b/box_cache.bin. If the path has no separator, substring throws, the catch
                // absorbs the exception and the cache path stays null.
                mBoxCachePath = mSavePath.substring(0, lastIndex) + File.separator + "box_cache.bin";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run()
        {
            // The loop polls without waiting. While frames are queued and no cancel is set, it
            // writes one frame per pass; otherwise it exits on cancel, or on completion once the
            // queue is empty. Example: if completion is flagged with 3 frames queued, all 3 are
            // written before the loop exits.
            while (true) {
                if (!frameCache.isEmpty() && !mCancelMuxer) {
                    ProxyFrame frame = frameCache.poll();
                    if (frame != null) {
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        info.offset = 0;
                        info.size = frame.frameData.remaining();
                        info.presentationTimeUs = frame.pts;
                        info.flags = frame.flags;

                        // Progress is reported from the first video track's pts
                        if (frame.trackId == mVideoFirstTrackId) {
                            // mDownloadDuration * 1000 is computed as a long before the float
                            // division.
                            float progress = (float) frame.pts / (mDownloadDuration * 1000);
                            if (mCommandCallBack != null) {
                                mCommandCallBack.onResult(1, progress, null);
                            }
                        }

                        if (mFileMediaMuxer != null) {
                            mFileMediaMuxer.writeSampleData(frame.trackId, frame.frameData, info);
                        }
                    }
                } else if (mCancelMuxer || (mMuxerCompleted && frameCache.isEmpty())) {
                    if (mCancelMuxer) {
                        frameCache.clear();
                    }
                    break;
                }
            }

            // Runs for both cancel and completion; only the completion branch below hands the file
            // to Mp4Util and reports 8194 with 100.
            mFileMediaMuxer.stop();
            closeAllFile();
            // Decided by mMuxerCompleted alone, so if completion was flagged before a cancel, this
            // path still runs after the queue is cleared.
            if (mMuxerCompleted) {
                Mp4Util.addKandaoBox(mSavePath, mBoxCachePath);
                if (mCommandCallBack != null) {
                    mCommandCallBack.onResult(8194, 100f, null);
                }
            }

            // The box cache is deleted on either exit path.
            File file = new File(mBoxCachePath);
            if (file.exists()) {
                file.delete();
            }
        }

        private void closeAllFile()
        {
            if (outBox != null) {
                try
                {
                    outBox.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                outBox = null;
            }
        }

        /**
         * Also clears isDownloading for either reason; the flags are only ever set, never reset.
         */
        public void stopMuxer(boolean cancel) {
            isDownloading = false;
            if (cancel) {
                mCancelMuxer = true;
            } else {
                mMuxerCompleted = true;
            }
        }

        public void saveBoxFile(byte[] bytes)
        {
            if (bytes != null) {
                if (outBox == null) {
                    try {
                        outBox = new FileOutputStream(mBoxCachePath);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    if (outBox != null)
                        outBox.write(bytes);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        public void frameCacheAdd(ProxyFrame frame) {
            frameCache.add(frame);
        }

        /**
         * Adds an AAC track at 48000 Hz with 2 channels; it is called only from addVideoTrack.
         */
        public int addAudioTrack() {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(AUDIO_MIME_TYPE, SAMPLE_RATE,
                                                                    CHANNEL_COUNT);

            return mFileMediaMuxer.addTrack(audioFormat);
        }

        /**
         * Adds an HEVC track with the fixed size, 30 fps and the given CSD chunks as csd-0.
         */
        public int addVideoTrack(List<byte[]> listCsd) {
            MediaFormat videoFormat = MediaFormat.createVideoFormat(
                    "video/hevc", mVideoSize.getWidth(),
                    mVideoSize.getHeight());

            videoFormat.setByteBuffer("csd-0", getVideoCsd(listCsd));

            videoFormat.setInteger(MediaFormat.KEY_WIDTH, mVideoSize.getWidth());
            videoFormat.setInteger(MediaFormat.KEY_HEIGHT, mVideoSize.getHeight());
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
            videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE,
                                              mVideoSize.getWidth() * mVideoSize.getHeight());

            int trackId = mFileMediaMuxer.addTrack(videoFormat);

            // The audio track is added once the second video track exists
            if (trackId == 1) {
                // mVideoMuxerThread is this same thread, so this is a call on itself.
                mAudioTrackId = mVideoMuxerThread.addAudioTrack();
            }
            return trackId;
        }

        public void startMuxer()
        {
            if (mFileMediaMuxer.start()) {
                start();
            }
        }
    }
}
