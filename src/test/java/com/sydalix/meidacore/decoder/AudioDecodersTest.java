/*
 * Tests two audio decoders on generated clips, both driven as setup(null), start, decodeFrame
 * until null, then release. PCMAudioProcessDecoder applies speed points to a clip's audio and must
 * change the PCM length to match while keeping frame times contiguous. DoubleAudioTrackDecoder
 * mixes music at a given volume over the source audio, or plays it alone, and repeats it to fill
 * the export time; the sample values check the mix.
 */
package com.sydalix.meidacore.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydalix.meidacore.Media;
import com.sydalix.meidacore.decoder.mini.Frame;
import com.sydalix.meidacore.decoder.mini.TrackDecodersTest;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.transform.timepoint.TimePoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioDecodersTest {

    /**
     * Builds a speed point of type 3 starting at timeUs.
     */
    private static TimePoint speedPoint(long timeUs, float speed) {
        TimePoint p = new TimePoint();
        p.type = 3;
        p.timeus = timeUs;
        p.speed = speed;
        return p;
    }

    @Test
    public void speedPointsChangeThePcmLength() throws Exception {
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(Media.CLIP, "mov"));
        // Track 1 of the clip is its audio track, as FFmpegExtractorTest shows.
        PCMAudioProcessDecoder d = new PCMAudioProcessDecoder(ex, 1, 0);
        d.setPointList(Arrays.asList(speedPoint(0, 2f), speedPoint(500000, 0.5f)));
        d.setup(null);
        d.start();
        long bytes = 0;
        long pts = 0;
        for (Frame f; (f = d.decodeFrame()) != null; ) {
            // Each frame must start exactly where the previous one ended, with no gap or overlap.
            assertEquals(pts, f.getPts());
            pts += f.getDurationUs();
            bytes += f.getDst().limit();
        }
        // 0.5 s at twice the speed, then 0.5 s at half: 1.25 s of 48 kHz stereo
        assertEquals(1250000, pts, 40000);
        assertEquals(1.25 * 48000 * 4, bytes, 0.04 * 48000 * 4);
        d.release();
    }

    @Test
    public void backgroundMusicIsMixedInAtItsVolumeAndRepeated() throws Exception {
        // Registers a pass-through codec for audio/raw, so codec lookups for raw PCM find one.
        TrackDecodersTest.addDecoder("audio/raw", "audio/raw", 0, 0);
        // mono source at a quarter of full scale, 1 s; stereo music at half, 24 samples of 1024 frames
        String source = Media.make("-f lavfi -i aevalsrc=0.25:s=48000:d=1 -c:a pcm_s16le", "mov");
        String music = Media.make("-f lavfi -i aevalsrc=0.5|0.5:s=48000:d=0.512 -c:a pcm_s16le", "mov");
        DoubleAudioTrackDecoder d = new DoubleAudioTrackDecoder(source, music, 0.5f);
        // 1 s of output against 0.512 s of music, so the music must repeat about twice to cover
        // it.
        d.setOption("export_total_time", 1000000L);
        d.setup(null);
        d.start();
        int frames = 0;
        for (Frame f; (f = d.decodeFrame()) != null; frames++) {
            // Frame k starts at k × 1024 / 48000 s, for example frame 3 at 64000 µs.
            assertEquals(frames * 1024 * 1000000L / 48000, f.getPts(), 1);
            ByteBuffer pcm = f.getDst();
            // Flipped before reading, since the test reads the buffer from 0 to where the decoder
            // stopped writing.
            pcm.flip();
            pcm.order(ByteOrder.LITTLE_ENDIAN);
            while (pcm.hasRemaining()) {
                // 8192 + 0.5 * 16384, on both channels
                assertEquals(16384, pcm.getShort(), 2);
            }
        }
        // 1 s holds 1000000 / 21333 ≈ 46.9 frames of 1024 samples, so at least 46.
        assertTrue(frames >= 46);
        d.release();

        // no source audio: the music alone, still at its volume
        d = new DoubleAudioTrackDecoder(null, music, 0.5f);
        d.setup(null);
        d.start();
        ByteBuffer pcm = d.decodeFrame().getDst();
        pcm.flip();
        pcm.order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            // Music alone at volume 0.5: 0.5 × 16384 = 8192.
            assertEquals(8192, pcm.getShort(), 2);
        }
        d.release();
    }
}
