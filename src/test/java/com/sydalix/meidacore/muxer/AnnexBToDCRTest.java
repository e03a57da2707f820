/*
 * Checks the conversion of Annex-B parameter sets from a MediaFormat's csd buffers into decoder
 * configuration records. annexB prefixes each NAL unit with a 4-byte start code, the converters
 * read csd-0 and csd-1 (AVC) or csd-0 alone (HEVC), and record copies exactly
 * getDecoderConfigurationRecordLen bytes from the returned buffer. The result is parsed back with
 * mp4parser's record classes to check the profile, level, length size and the NAL units, unchanged
 * and sorted by type.
 */
package com.sydalix.meidacore.muxer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.MediaFormat;

import com.mp4parser.iso14496.part15.AvcDecoderConfigurationRecord;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AnnexBToDCRTest {
    private static final byte[] SPS = {0x67, 0x64, 0x00, 0x33, (byte) 0xac, 0x1b, 0x1a, (byte) 0x80};
    private static final byte[] PPS = {0x68, (byte) 0xee, 0x3c, (byte) 0x80};
    private static final byte[] VPS = {0x40, 0x01, 0x0c, 0x01};
    private static final byte[] HSPS = {0x42, 0x01, 0x01, 0x01, 0x60};
    private static final byte[] HPPS = {0x44, 0x01, (byte) 0xc1, 0x72};

    private static ByteBuffer annexB(byte[]... nals) {
        // 4 start-code bytes per NAL unit plus the payloads, for example 4 + 8 = 12 for the SPS
        // alone.
        ByteBuffer b = ByteBuffer.allocate(nals.length * 4 + total(nals));
        for (byte[] nal : nals) {
            b.put(new byte[]{0, 0, 0, 1}).put(nal);
        }
        // Flipped so the converter reads from 0 to the end of what was written.
        b.flip();
        return b;
    }

    private static int total(byte[][] nals) {
        int n = 0;
        for (byte[] nal : nals) {
            n += nal.length;
        }
        return n;
    }

    private static ByteBuffer record(AnnexBToDCR dcr, MediaFormat format) {
        ByteBuffer buf = dcr.getDecodeConfigRecord(format);
        // The length is read after getDecodeConfigRecord, and only that many bytes are copied,
        // since the buffer may hold more.
        byte[] bytes = new byte[dcr.getDecoderConfigurationRecordLen()];
        buf.get(bytes);
        return ByteBuffer.wrap(bytes);
    }

    @Test
    public void avcRecordHoldsSpsPpsAndProfile() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 3840, 1920);
        format.setByteBuffer("csd-0", annexB(SPS));
        format.setByteBuffer("csd-1", annexB(PPS));
        AvcDecoderConfigurationRecord rec = new AvcDecoderConfigurationRecord(record(new AvcAnnexBToDCR(), format));
        // The profile and level expected here are the SPS's second and fourth bytes.
        assertEquals(0x64, rec.avcProfileIndication);
        assertEquals(0x33, rec.avcLevelIndication);
        // 3 means each NAL unit in the samples is prefixed by a 4-byte length.
        assertEquals(3, rec.lengthSizeMinusOne);
        assertArrayEquals(SPS, rec.sequenceParameterSets.get(0));
        assertArrayEquals(PPS, rec.pictureParameterSets.get(0));
    }

    @Test
    public void hevcRecordSplitsParameterSetsByType() {
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 3840, 1920);
        // HEVC carries all three parameter sets in csd-0, each behind its own start code.
        format.setByteBuffer("csd-0", annexB(VPS, HSPS, HPPS));
        HevcDecoderConfigurationRecord rec = new HevcDecoderConfigurationRecord();
        rec.parse(record(new HevcAnnexBToDCR(), format));
        assertEquals(3, rec.getArrays().size());
        // HEVC NAL types for VPS, SPS and PPS, in the order the record must list them.
        int[] types = {32, 33, 34};
        byte[][] nals = {VPS, HSPS, HPPS};
        for (int i = 0; i < 3; i++) {
            assertEquals(types[i], rec.getArrays().get(i).nal_unit_type);
            assertArrayEquals(nals[i], rec.getArrays().get(i).nalUnits.get(0));
        }
    }
}
