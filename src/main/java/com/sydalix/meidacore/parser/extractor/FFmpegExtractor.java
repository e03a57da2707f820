/*
 * Reads tracks and samples from a media file through a native FFmpeg demuxer and presents each
 * track as an Android MediaFormat. The constructor loads the libraries and gets a native handle
 * that every later call passes back, so setDataSource(String) must succeed before track queries.
 * getTrackFormat selects a track natively, then turns its extradata into the csd buffers Android
 * decoders take: Annex B parameter sets for HEVC, and a separate SPS and PPS for an avcC record.
 * Samples go into direct buffers, through a temporary one when the caller's buffer is on the heap.
 */
package com.sydalix.meidacore.parser.extractor;

import android.content.res.AssetFileDescriptor;
import android.media.MediaFormat;

import com.sydalix.common.util.LogU;
import com.sydalix.meidacore.ffmpeg.FFmpegLibraries;
import com.mp4parser.iso14496.part15.AvcDecoderConfigurationRecord;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

public class FFmpegExtractor implements IExtractor {
    /**
     * Keys passed to the native getters alongside the standard MediaFormat key strings.
     */
    public static final String TRACK_COUNT              = "track_count";
    public static final String CURRENT_POSITION         = "current_position";
    public static final String EXTRADATA_SIZE           = "extradata_size";

    /**
     * Handle from nativeInit, passed to every native call; release() does not clear it.
     */
    private long mNativePtr = 0;

    /**
     * The 4-byte Annex B start code placed before each parameter set written to a csd buffer.
     */
    private final byte[] CODEC_PREFIX = { 0, 0, 0, 1 };

    public FFmpegExtractor() {
        FFmpegLibraries.loadLibrariesOnce();
        mNativePtr = nativeInit();
    }

    @Override
    public void setDataSource(String path) throws IOException {
        // A negative native result is the only failure signal, and it becomes an IOException.
        int result = nativeSetDataSource(mNativePtr, path);
        if (result < 0) {
            throw new IOException("open failed: " + path);
        }
    }

    /**
     * Has no body, so no native source is set from a descriptor.
     */
    @Override
    public void setDataSource(AssetFileDescriptor afd) {
    }

    @Override
    public int getTrackCount() {
        return nativeGetInt(mNativePtr, TRACK_COUNT);
    }

    @Override
    public void selectTrack(int trackId) {
        // The native result is only logged, so a failed selection is not reported to the caller.
        int retVale = nativeSelectTrack(mNativePtr, trackId);
        LogU.d("trackId " + trackId + " retVale " + retVale);
    }

    @Override
    public MediaFormat getTrackFormat(int trackId) {
        MediaFormat mediaFormat = new MediaFormat();
        // The track is selected before the native getters run, since they take no track id, and it
        // stays selected after this returns.
        selectTrack(trackId);
        mediaFormat.setInteger(MediaFormat.KEY_TRACK_ID, nativeGetInt(mNativePtr, MediaFormat.KEY_TRACK_ID));
        mediaFormat.setLong(MediaFormat.KEY_DURATION, nativeGetLong(mNativePtr, MediaFormat.KEY_DURATION));
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, nativeGetInt(mNativePtr, MediaFormat.KEY_BIT_RATE));

        // Track id, duration and bit rate are set for every track, but the mime and the other
        // fields only for video and audio, so other tracks get no KEY_MIME.
        String mime = nativeGetString(mNativePtr, MediaFormat.KEY_MIME);
        if (mime != null && mime.startsWith("video")) {
            mediaFormat.setString(MediaFormat.KEY_MIME, mime);
            mediaFormat.setInteger(MediaFormat.KEY_WIDTH, nativeGetInt(mNativePtr, MediaFormat.KEY_WIDTH));
            mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, nativeGetInt(mNativePtr, MediaFormat.KEY_HEIGHT));
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, nativeGetInt(mNativePtr, MediaFormat.KEY_FRAME_RATE));

            // The buffer is sized from the native extradata size and filled by nativeGetBuf, which
            // returns the length used; this raw extradata stays as csd-0 unless a branch below
            // replaces it.
            ByteBuffer extrada = ByteBuffer.allocateDirect(nativeGetInt(mNativePtr, EXTRADATA_SIZE));
            ((Buffer) extrada).position(0);
            int extradaLen = nativeGetBuf(mNativePtr, "extra_data", extrada);
            mediaFormat.setByteBuffer("csd-0", extrada);

            // Scratch space for the rebuilt Annex B units, sized 12 bytes past the extradata
            // length.
            ByteBuffer byteBuffer = ByteBuffer.allocate(extradaLen + 12);
            if (mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC)) {
                HevcDecoderConfigurationRecord hevcDecoderConfigurationRecord = new HevcDecoderConfigurationRecord();
                hevcDecoderConfigurationRecord.parse(extrada);
                List<HevcDecoderConfigurationRecord.Array> arrays = hevcDecoderConfigurationRecord.getArrays();
                ((Buffer) byteBuffer).position(0);
                // Only the first unit of each qualifying array is written; with a 24-byte VPS, a
                // 40-byte SPS and a 7-byte PPS the output is 4+24+4+40+4+7 = 83 bytes.
                for (int iIndex = 0; iIndex < arrays.size(); iIndex++) {
                    HevcDecoderConfigurationRecord.Array array = arrays.get(iIndex);
                    // VPS, SPS and PPS units only
                    if (array.nal_unit_type < 35 && array.nal_unit_type > 31) {
                        byteBuffer.put(CODEC_PREFIX);
                        byteBuffer.put(arrays.get(iIndex).nalUnits.get(0), 0, arrays.get(iIndex).nalUnits.get(0).length);
                    }
                }
                // Copies exactly the written bytes into a new buffer and flips it, giving position
                // 0 and limit 83 in that example.
                ByteBuffer finalByteBuffer = ByteBuffer.allocate(byteBuffer.position());
                finalByteBuffer.put(byteBuffer.array(), 0, byteBuffer.position());
                ((Buffer) finalByteBuffer).flip();
                mediaFormat.setByteBuffer("csd-0", finalByteBuffer);
            } else if (mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) && extradaLen > 0 && extrada.get(0) == 1) {
                // For H.264, the SPS goes in csd-0 and the PPS in csd-1, each with its own start
                // code. Only the first of each is used. Only an avcC record (version 1) is parsed,
                // and only one with both kinds of set is replaced; other extradata, such as the
                // Annex B units of an MPEG-TS stream, stays raw in csd-0.
                AvcDecoderConfigurationRecord avcDecoderConfigurationRecord = new AvcDecoderConfigurationRecord(extrada.duplicate());
                // The record was parsed from extrada.duplicate(), which has its own position, so
                // parsing leaves extrada unmoved while it stays as csd-0 when no replacement
                // happens.
                if (!avcDecoderConfigurationRecord.sequenceParameterSets.isEmpty()
                        && !avcDecoderConfigurationRecord.pictureParameterSets.isEmpty()) {
                    byte[] spsData = avcDecoderConfigurationRecord.sequenceParameterSets.get(0);
                    byte[] ppsData = avcDecoderConfigurationRecord.pictureParameterSets.get(0);
                    // Each buffer holds the start code and then the set, and flip() leaves
                    // position 0 and the limit at 4 plus the set length.
                    ByteBuffer spsBuf = ByteBuffer.allocate(spsData.length + 4);
                    ByteBuffer ppsBuf = ByteBuffer.allocate(ppsData.length + 4);
                    spsBuf.put(CODEC_PREFIX);
                    spsBuf.put(spsData, 0, spsData.length);
                    ((Buffer) spsBuf).flip();

                    ppsBuf.put(CODEC_PREFIX);
                    ppsBuf.put(ppsData, 0, ppsData.length);
                    ((Buffer) ppsBuf).flip();
                    mediaFormat.setByteBuffer("csd-0", spsBuf);
                    mediaFormat.setByteBuffer("csd-1", ppsBuf);
                }
            }
        } else if (mime != null && mime.startsWith("audio")) {
            // pcm is tested before aac, and the two map to Android's raw-audio and AAC mime
            // strings; other audio mimes pass through unchanged.
            if (mime.contains("pcm")) {
                mediaFormat.setString(MediaFormat.KEY_MIME, "audio/raw");
            } else if (mime.contains("aac")) {
                mediaFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
            } else {
                mediaFormat.setString(MediaFormat.KEY_MIME, mime);
            }
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, nativeGetInt(mNativePtr, MediaFormat.KEY_SAMPLE_RATE));
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, nativeGetInt(mNativePtr, MediaFormat.KEY_CHANNEL_COUNT));
        }

        LogU.d(" mediaFormat " + mediaFormat);
        return mediaFormat;
    }

    @Override
    public int readSampleData(ByteBuffer byteBuf, int offset) {
        ByteBuffer dst;
        // The native read needs a direct buffer. A heap buffer gets a temporary direct buffer of
        // the capacity past offset, and the sample read into it is copied back at offset.
        if (byteBuf.isDirect()) {
            // A direct buffer is passed as given, and offset is not applied to it.
            dst = byteBuf;

        } else {
            dst = ByteBuffer.allocateDirect(byteBuf.capacity() - offset);
        }

        int size = nativeReadSample(mNativePtr, dst);

        // Nothing is copied back when the native read returns 0 or less, and that value is
        // returned as is.
        if (!byteBuf.isDirect() && size > 0) {
            ((Buffer) byteBuf).position(offset);
            byteBuf.put(dst);
        }

        return size;
    }

    @Override
    public long getSampleTime() {
        return nativeGetLong(mNativePtr, CURRENT_POSITION);
    }

    @Override
    public boolean advance() {
        return true;
    }

    @Override
    public void seekTo(long timeUs, int mode) {
        // mode is not passed on, because the native seek takes only the time, and its result is
        // only logged.
        boolean result = nativeSeek(mNativePtr, timeUs);
        LogU.i(" seek timeUs " + timeUs + " result: " + result);
    }

    @Override
    public void release() {
        // The handle keeps its value after nativeRelease, so no method should be called on this
        // instance afterwards.
        nativeRelease(mNativePtr);
    }

    /**
     * FFmpeg Native Function
     */
    private native long nativeInit();
    private native int  nativeSetDataSource(long ptr, String path);
    private native int  nativeSelectTrack(long ptr, int trackId);
    private native int  nativeGetInt(long ptr,String key);
    private native long nativeGetLong(long ptr,String key);
    private native int  nativeGetBuf(long ptr,String key, ByteBuffer buffer);
    private native String nativeGetString(long ptr,String key);
    private native int  nativeReadSample(long ptr,ByteBuffer buffer);
    private native boolean nativeSeek(long ptr,long timeUs);
    private native void nativeRelease(long ptr);
}
