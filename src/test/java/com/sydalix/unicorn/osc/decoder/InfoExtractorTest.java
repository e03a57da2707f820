/*
 * Checks InfoExtractor's frame tests on hand-built H.265 Annex B byte strings. Parameter sets
 * alone count as neither a video frame nor a key frame, while an IDR picture after them counts as
 * both. A trailing picture is a video frame but not a key frame, even when its timestamp bytes
 * look like a start code. A bare IDR NAL unit with no start code still counts as a key frame.
 */
package com.sydalix.unicorn.osc.decoder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InfoExtractorTest {
    private static final byte[] SC = {0, 0, 0, 1};

    private static byte[] cat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) {
            n += p.length;
        }
        byte[] out = new byte[n];
        n = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, n, p.length);
            n += p.length;
        }
        return out;
    }

    @Test
    public void tellsParameterSetsIdrAndTrailingPicturesApart() {
        // The NAL type is bits 1 to 6 of the first header byte: 0x40 gives 32 (VPS), 0x42 gives 33
        // (SPS), 0x26 gives 19 (IDR), and 0x02 below gives 1 (trailing picture).
        byte[] vps = {0x40, 0x01, 0x0c}, sps = {0x42, 0x01, 0x01}, idr = {0x26, 0x01, (byte) 0xaf};
        byte[] trail = {0x02, 0x01, (byte) 0xd0};
        byte[] csd = cat(SC, vps, SC, sps);
        assertFalse(InfoExtractor.isVideoFrame(csd));
        assertFalse(InfoExtractor.isIFrame(csd));
        // parameter sets in front of an IDR picture, three-byte start code
        byte[] key = cat(csd, new byte[]{0, 0, 1}, idr);
        assertTrue(InfoExtractor.isVideoFrame(key));
        assertTrue(InfoExtractor.isIFrame(key));
        // a P picture whose trailing pts (1, little-endian) follows 00 00: no NAL header there
        byte[] p = cat(SC, trail, new byte[]{0, 0}, new byte[]{1, 0, 0, 0, 0, 0, 0, 0});
        assertTrue(InfoExtractor.isVideoFrame(p));
        assertFalse(InfoExtractor.isIFrame(p));
        // Here 00 00 01 is followed by 00, which is NAL type 0, so the start-code-like bytes do
        // not mark an IDR picture.
        assertFalse(InfoExtractor.isIFrame(cat(csd, new byte[]{0, 0}, new byte[]{1, 0, 0, 0})));
        // a bare NAL unit with no start code
        assertTrue(InfoExtractor.isIFrame(idr));
    }
}
