/*
 * Tests three track decoders on generated clips: MediaSyncTrackDecoder from a path or an
 * extractor, MediaTrackDecoder with callbacks, and FFTrackDecoder rendering to a surface.
 * addDecoder adds a codec to the shadow codec list and registers a copying codec under both its
 * name and its MIME; other test classes reuse it. listen clears the shared states list and fills
 * it with state ordinals, so tests can check for EOF or SEEKING_COMPLETE. For MediaTrackDecoder
 * the main looper is idled after each step so its posted work runs before the current pts is read.
 */
package com.sydalix.meidacore.decoder.mini;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.sydalix.meidacore.Media;
import com.sydalix.meidacore.parser.extractor.FFmpegExtractor;
import com.sydalix.meidacore.view.KdSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackDecodersTest {

    /** The phone's codecs: pass-through decoders, listed under name and found by name or type. */
    public static void addDecoder(String name, String mime, int width, int height) {
        // Every video codec added here advertises AVC High profile at level 5.1.
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder();
        if (mime.startsWith("video/")) {
            // Video capabilities carry the given width and height, which is how a 4K hardware
            // codec and a 1920x1088 software one differ in these tests.
            caps.setMediaFormat(MediaFormat.createVideoFormat(mime, width, height)).setColorFormats(new int[]{0x7f420888})
                    .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level});
        } else {
            // Other types always get a 48 kHz stereo audio format; width and height are ignored.
            caps.setMediaFormat(MediaFormat.createAudioFormat(mime, 48000, 2));
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build());
        // 64 KiB buffers that copy input to output, so each decoded frame holds the compressed
        // sample as it was given, start code included.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder(name, copy);
        // Registered under both name and MIME, so a decoder created by name and one created by
        // type both find this config.
        ShadowMediaCodec.addDecoder(mime, copy);
    }

    /**
     * State ordinals in arrival order; static and cleared by listen, so it serves one decoder at a
     * time.
     */
    private static List<Long> states = new ArrayList<>();

    private static void listen(ITrackDecoder decoder) {
        states.clear();
        decoder.setOnStateChangeListener((state, extra) -> states.add((long) state.ordinal()));
    }

    /**
     * Stored as long to match the list's Long entries in contains.
     */
    private static final long EOF = ITrackDecoder.STATE.EOF.ordinal();

    @Test
    public void syncDecoderFromPathGivesFramesSeeksAndTrims() throws Exception {
        // only a software decoder on this phone: OMX.google is taken by name
        addDecoder("OMX.google.h264.decoder", "video/avc", 1920, 1088);
        MediaSyncTrackDecoder d = new MediaSyncTrackDecoder(Media.make(Media.CLIP, "mov"), 0);
        listen(d);
        d.setup(null);
        d.start();
        Frame first = d.decodeFrame();
        assertEquals(0, first.getPts());
        // The copying codec passes the Annex-B sample through, so the frame starts with a 4-byte
        // start code.
        assertArrayEquals(new byte[]{0, 0, 0, 1}, Arrays.copyOf(first.getDst().array(), 4));
        int n = 1;
        for (Frame f; (f = d.decodeFrame()) != null; n++) {
            // 30 fps: frame n at n × 33333 µs, within 1 µs for rounding.
            assertEquals(n * 1000000L / 30, f.getPts(), 1);
        }
        // (null comes at the end of the input, so a frame still in the codec at the end may stay there)
        assertTrue(n >= 29);
        assertTrue(states.contains(EOF));

        // lands within 150 ms of the target (one more frame is rendered on the way)
        d.seekTo(500000);
        // 433333 µs is frame 13, about 67 ms before the 500 ms target.
        assertEquals(433333, d.decodeFrame().getPts(), 1);
        // a trim starts at the next frame: times count from there
        d.setOption(ITrackDecoder.OPTION_TRIM_ENABLE, true);
        assertEquals(0, d.decodeFrame().getPts());
        // The trim starts at frame 14, 466666 µs, the one after the frame already shown.
        assertEquals(466666, (long) d.getOption(ITrackDecoder.OPTION_TRIM_START_TIME), 1);
        // The next frame, 500000 µs in the source, is reported 33333 µs after the trim start.
        assertEquals(33333, d.decodeFrame().getPts(), 1);
        d.release();
    }

    /** 4 fps for 4 s: frames 250 ms apart, sync frames at 0 and 2.5 s, the last 250 ms before the end. */
    private static final String SPARSE = "-f lavfi -i testsrc=size=64x48:rate=4 -t 4 -c:v libx264 -g 10 -sc_threshold 0 -bf 0 -pix_fmt yuv420p";

    @Test
    public void syncDecoderSeeksForwardToATrimAndEndsAfterItsLastFrame() throws Exception {
        addDecoder("OMX.google.h264.decoder", "video/avc", 1920, 1088);
        MediaSyncTrackDecoder d = new MediaSyncTrackDecoder(Media.make(SPARSE, "mov"), 0);
        listen(d);
        d.setup(null);
        d.start();
        assertEquals(0, d.decodeFrame().getPts());
        // decodes on from the sync frame at 2.5 s to 2.75 s and shows 3 s, where the trim starts
        d.setOption(ITrackDecoder.OPTION_TRIM_ENABLE, true);
        // 2.8 s lies between the frames at 2.75 s and 3 s, so the trim lands on 3 s.
        d.seekTo(2800000);
        assertEquals(3000000L, d.getOption(ITrackDecoder.OPTION_TRIM_START_TIME));
        // seeking there again (as the converter does) lands there again, its frame times counting from the trim
        d.seekTo(2800000);
        // (on a thread: a decoder that misses the end waits for input buffers for ever)
        assertEquals(250000, Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }).submit(() -> {
            Frame next = d.decodeFrame();
            while (d.decodeFrame() != null) {
            }
            // The first frame after the second seek is 3.25 s in the source, reported as 250000 µs
            // after the 3 s trim start.
            return next.getPts();
        }).get(60, TimeUnit.SECONDS).longValue());
        assertTrue(states.contains(EOF));
        d.release();
    }

    @Test
    public void syncDecoderFromExtractorDecodesPcmWithA4KHardwarePhone() throws Exception {
        // a hardware decoder takes 4K, so the decoder is chosen by type
        addDecoder("OMX.qcom.video.decoder.avc", "video/avc", 3840, 2160);
        addDecoder("audio/raw", "audio/raw", 0, 0);
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(Media.CLIP, "mov"));
        // Track 1 is the raw PCM audio, hence the audio/raw MIME.
        MediaSyncTrackDecoder d = new MediaSyncTrackDecoder(ex, 1);
        assertEquals("audio/raw", d.getFormat().getString(MediaFormat.KEY_MIME));
        d.setup(null);
        d.start();
        for (int i = 0; i < 5; i++) {
            Frame f = d.decodeFrame();
            assertEquals(i * 1024 * 1000000L / 48000, f.getPts(), 1);
            // 1024 samples × 2 channels × 2 bytes = 4096 bytes per frame.
            assertEquals(4096, f.getDst().limit());
        }
        d.release();
    }

    @Test
    public void asyncDecoderRendersEachFrameAndSeeks() throws Exception {
        // Registered under the MIME as its name, so only a lookup by type can find it.
        addDecoder("video/avc", "video/avc", 1920, 1088);
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(Media.CLIP, "mov"));
        MediaTrackDecoder d = new MediaTrackDecoder(ex, 0);
        listen(d);
        d.setup(null);
        d.start();
        List<Long> pts = new ArrayList<>();
        for (int i = 0; i < 40 && !states.contains(EOF); i++) {
            d.decodeFrame();
            // Runs the decoder's work posted to the main looper before the current pts is read.
            shadowOf(getMainLooper()).idle();
            pts.add(d.getCurrentPts());
            if (i == 4) {
                d.seekTo(500000);
                shadowOf(getMainLooper()).idle();
                // frames more than 100 ms before the target are dropped
                assertEquals(400000, d.getCurrentPts());
                assertTrue(states.contains((long) ITrackDecoder.STATE.SEEKING_COMPLETE.ordinal()));
            }
        }
        for (int i = 0; i < 5; i++) {
            assertEquals(i * 1000000L / 30, pts.get(i), 1);
        }
        // The entry after the seek: frame 13, the next after 400000.
        assertEquals(433333, pts.get(5), 1);
        // The last frame is 29, at 966666 µs.
        assertEquals(966666, pts.get(pts.size() - 1), 1);
        assertTrue(states.contains(EOF));
    }

    @Test
    public void asyncDecoderSeeksBetweenFramesFarApart() throws Exception {
        addDecoder("video/avc", "video/avc", 1920, 1088);
        FFmpegExtractor ex = new FFmpegExtractor();
        ex.setDataSource(Media.make(SPARSE, "mov"));
        MediaTrackDecoder d = new MediaTrackDecoder(ex, 0);
        listen(d);
        d.setup(null);
        d.start();
        d.decodeFrame();
        shadowOf(getMainLooper()).idle();
        // 625 ms lies 125 ms from both neighbours: the seek ends at the frame after it
        d.seekTo(625000);
        shadowOf(getMainLooper()).idle();
        assertTrue(states.contains((long) ITrackDecoder.STATE.SEEKING_COMPLETE.ordinal()));
        // The frames around 625 ms are at 500 and 750 ms; the seek settles on 750000.
        assertEquals(750000, d.getCurrentPts());
        d.release();
    }

    @Test
    public void ffTrackDecoderDecodesPicturesToTheSurfaceAndSeeks() throws Exception {
        String clip = Media.make(Media.CLIP, "mov");
        // Reference picture: ffmpeg's raw YUV of the clip's first frame.
        byte[] firstPicture = Files.readAllBytes(Paths.get(Media.make("-i " + clip + " -frames:v 1 -f rawvideo", "yuv")));
        FFTrackDecoder d = new FFTrackDecoder(clip, 0);
        KdSurface surface = new KdSurface(new SurfaceTexture(0));
        d.setup(surface);
        d.start();
        // The duration is in microseconds: 1 s.
        assertEquals(1000000, d.getDuration());
        Frame f = d.decodeFrame();
        assertEquals(0, f.getPts());
        byte[] picture = new byte[f.getDst().remaining()];
        f.getDst().get(picture);
        assertArrayEquals(firstPicture, picture);
        int n = 1;
        for (; (f = d.decodeFrame()) != null; n++) {
            assertEquals(n * 1000000L / 30, f.getPts(), 1);
            // Each decoded frame's time is what the surface reports as its frame DTS.
            assertEquals(surface.getFrameDTS(), f.getPts());
        }
        // All 30 frames of the 1 s clip at 30 fps.
        assertEquals(30, n);
        d.seekTo(500000);
        // Unlike the sync decoder, this one returns the target time exactly.
        assertEquals(500000, d.decodeFrame().getPts());
        d.release();
    }
}
