/*
 * Checks the bytes two writers produce: the udta box as a big-endian size, its four-letter type
 * and a run of space-terminated NAME=value tags, and a tag node as a fixed 44-byte header of
 * padded name, type name and count.
 */
package com.sydalix.meidacore.parser.mp4.kdbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KdBoxTest {

    @Test
    public void udtaBoxLaysOutSizeNameAndTags() {
        UdtaBox box = new UdtaBox();
        box.setTag("SN", "A1");
        box.setTag("RAW", new byte[]{1, 2});
        ByteBuffer bb = box.write();
        assertEquals(bb.capacity(), bb.position());
        // The tags the box presets come first, then the two set above in order; the byte array
        // shows up as the raw bytes 1 and 2, one byte per char under ISO-8859-1.
        String tags = "PRODUCT=QooCam Fun PROJECT=RHINO SN=A1 VIDEO_RESOLUTION=3840x1920@30 RAW=\1\2 ";
        byte[] body = tags.getBytes(StandardCharsets.ISO_8859_1);
        // getInt reads big-endian by default, so the size counts the 8 header bytes plus the tag
        // text.
        assertEquals(8 + body.length, bb.getInt(0));
        assertArrayEquals("udta".getBytes(StandardCharsets.US_ASCII), Arrays.copyOfRange(bb.array(), 4, 8));
        assertArrayEquals(body, Arrays.copyOfRange(bb.array(), 8, bb.capacity()));
    }

    @Test
    public void tagNodeHeaderHasPaddedNameTypeAndCount() {
        KdTagNode<String> node = new KdTagNode<>("LENS", KdTagNode.KD_TAG_STR_CHAR);
        node.setData("fisheye");
        // Only a header is expected: LENS zero-padded up to byte 32, CHAR at 32, and at 40 the
        // count 7, the length of "fisheye".
        ByteBuffer bb = ByteBuffer.allocate(44);
        node.write(bb);
        byte[] expected = new byte[44];
        System.arraycopy("LENS".getBytes(StandardCharsets.US_ASCII), 0, expected, 0, 4);
        System.arraycopy("CHAR".getBytes(StandardCharsets.US_ASCII), 0, expected, 32, 4);
        expected[40] = 7; // the count, least significant byte first
        assertArrayEquals(expected, bb.array());
    }
}
