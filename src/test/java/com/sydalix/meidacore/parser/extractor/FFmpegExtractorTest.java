/*
 * Drives FFmpegExtractor the way a MediaExtractor is driven: setDataSource, getTrackFormat,
 * readSampleData, getSampleTime, seekTo and release. getTrackFormat also selects the track whose
 * samples are read, so the last track formatted is the one read. Tests cover the track formats and
 * csd of an AVC MOV clip, reads into heap and direct buffers and at an offset, a seek back to a
 * sync sample, csd rebuilt from MPEG-TS and HEVC MP4 sources, and an IOException for a missing
 * path.
 */
package com.sydalix.meidacore.parser.extractor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.sydalix.meidacore.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FFmpegExtractorTest {

    /**
     * Copies the remaining bytes through a duplicate, so b's position is not moved.
     */
    private static byte[] bytes(ByteBuffer b) {
        byte[] out = new byte[b.remaining()];
        b.duplicate().get(out);
        return out;
    }

    @Test
    public void demuxesFormatsSamplesAndSeeks() throws Exception {
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(Media.CLIP, "mov"));
        assertEquals(2, ex.getTrackCount());

        MediaFormat audio = ex.getTrackFormat(1);
        assertEquals("audio/raw", audio.getString(MediaFormat.KEY_MIME));
        assertEquals(48000, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(2, audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));

        // Formatting track 0 after track 1 makes video the selected track for the reads below.
        MediaFormat video = ex.getTrackFormat(0);
        assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
        assertEquals(64, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(48, video.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(30, video.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(1000000, video.getLong(MediaFormat.KEY_DURATION));
        byte[] sps = bytes(video.getByteBuffer("csd-0"));
        byte[] pps = bytes(video.getByteBuffer("csd-1"));
        // A start code followed by the NAL header byte of an SPS; the PPS below starts with 0x68.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, Arrays.copyOf(sps, 5));
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x68}, Arrays.copyOf(pps, 5));

        // samples of the selected (last formatted) track, in Annex-B, one per frame time
        ByteBuffer heap = ByteBuffer.allocate(64 * 1024);
        // Reads into a heap buffer at offset 0; the position ends just after the sample.
        int size = ex.readSampleData(heap, 0);
        assertTrue(size > 0);
        assertEquals(size, heap.position());
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(heap.array(), 4));
        ByteBuffer direct = ByteBuffer.allocateDirect(64 * 1024);
        // The first sample was read above, so counting starts at 1.
        int frames = 1;
        while (ex.readSampleData(direct, 0) > 0) {
            // The time of the sample just read: frame k at k × 33333 µs.
            assertEquals(frames * 1000000L / 30, ex.getSampleTime(), 1);
            frames++;
        }
        // 1 s at 30 fps is 30 samples.
        assertEquals(30, frames);

        // back to the sync sample before 500 ms: frame 10
        ex.seekTo(500000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        assertTrue(ex.readSampleData(direct, 0) > 0);
        assertEquals(333333, ex.getSampleTime(), 1);
        ex.release();
    }

    @Test
    public void heapBufferTakesEachSampleAtTheOffset() throws Exception {
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(Media.CLIP, "mov"));
        // Only selects the video track; the format itself is not used.
        ex.getTrackFormat(0);
        // one heap buffer for every read, its position left where the last sample ended
        ByteBuffer heap = ByteBuffer.allocate(64 * 1024);
        int frames = 0, end = 0;
        // Each read writes at offset 8 into the same buffer, so a sample overwrites the previous
        // one; end remembers 8 plus the size of the last one.
        for (int size; (size = ex.readSampleData(heap, 8)) > 0; frames++, end = 8 + size) {
            assertEquals(8 + size, heap.position());
            assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOfRange(heap.array(), 8, 12));
        }
        assertEquals(30, frames);
        // the end of the track leaves the buffer as it was
        assertEquals(end, heap.position());
        ex.release();
    }

    @Test
    public void avcWithAnnexBExtradataKeepsItInCsd() throws Exception {
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make("-f lavfi -i testsrc=size=64x48:rate=10 -t 0.3 -c:v libx264 -pix_fmt yuv420p", "ts"));
        MediaFormat video = ex.getTrackFormat(0);
        assertEquals("video/avc", video.getString(MediaFormat.KEY_MIME));
        // MPEG-TS gives no avcC record but the SPS and the PPS, each behind a start code
        byte[] csd = bytes(video.getByteBuffer("csd-0"));
        StringBuilder types = new StringBuilder();
        // Matches 3-byte start codes, which also finds 4-byte ones; the low 5 bits of the next
        // byte are the AVC NAL type.
        for (int i = 3; i < csd.length; i++) {
            if (csd[i - 3] == 0 && csd[i - 2] == 0 && csd[i - 1] == 1) {
                types.append(csd[i] & 0x1f).append(' ');
            }
        }
        assertEquals("7 8 ", types.toString());
        ex.release();
    }

    @Test
    public void hevcCsdHoldsParameterSetsAndABadPathThrows() throws Exception {
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make("-f lavfi -i testsrc=size=64x48:rate=10 -t 0.3 -c:v libx265"
                + " -x265-params log-level=error -pix_fmt yuv420p", "mp4"));
        MediaFormat video = ex.getTrackFormat(0);
        assertEquals("video/hevc", video.getString(MediaFormat.KEY_MIME));
        byte[] csd = bytes(video.getByteBuffer("csd-0"));
        // VPS, SPS and PPS, each behind a start code
        int[] types = new int[3];
        int n = 0;
        // Stopping at i + 4 < length keeps csd[i + 4] in bounds.
        for (int i = 0; i + 4 < csd.length; i++) {
            if (csd[i] == 0 && csd[i + 1] == 0 && csd[i + 2] == 0 && csd[i + 3] == 1) {
                // The HEVC NAL type is bits 1 to 6 of the first header byte; a fourth start code
                // would overflow types and fail the test.
                types[n++] = (csd[i + 4] >> 1) & 0x3f;
            }
        }
        assertArrayEquals(new int[]{32, 33, 34}, types);
        ex.release();
        try {
            // A missing file must throw IOException; returning normally reaches the AssertionError
            // below.
            new FFmpegExtractor().setDataSource("/nonexistent.mp4");
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
        }
    }
}
