/*
 * Plain JUnit tests without Robolectric for three small encoder paths: VideoEncoder's static RGBA
 * to NV12 conversion of a read-back frame, EncodeFormat.copy carrying the MIME over, and
 * stopRecord on an encoder that never started, which must call back at once.
 */
package com.sydalix.meidacore.encoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class VideoEncoderTest {

    @Test
    public void readBackRowsAreFlippedIntoNv12() {
        // GL's first row is the bottom one: white below, red above, in a 2x2 frame.
        ByteBuffer rgba = ByteBuffer.wrap(new byte[]{
                -1, -1, -1, -1, -1, -1, -1, -1,
                -1, 0, 0, -1, -1, 0, 0, -1});
        // A 2x2 NV12 frame is 4 luma bytes followed by one interleaved U, V pair: 6 bytes.
        byte[] yuv = new byte[6];
        VideoEncoder.rgbaToNv12(rgba, 2, 2, yuv);
        // Red on top (Y 82, U 90, V 240), then white (Y 235); chroma comes from the top row.
        assertArrayEquals(new byte[]{82, 82, (byte) 235, (byte) 235, 90, (byte) 240}, yuv);
    }

    @Test
    public void copyKeepsTheMime() {
        // The constructor's MIME is replaced, so the copy must carry the changed field and not the
        // default.
        EncodeFormat hevc = new EncodeFormat(3840, 1920, 40000000);
        hevc.mime = "video/hevc";
        assertEquals("video/hevc", EncodeFormat.copy(hevc).mime);
    }

    @Test
    public void stopWithoutRecordingCompletesAtOnce() {
        VideoEncoder encoder = new VideoEncoder();
        List<String> completed = new ArrayList<>();
        // The callback must already have run when stopRecord returns, with no recording to end.
        encoder.stopRecord(completed::add);
        assertEquals(1, completed.size());
        assertFalse(encoder.isRecording());
    }
}
