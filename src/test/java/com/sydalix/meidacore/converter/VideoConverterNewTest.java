/*
 * Runs the converter end to end on a generated 1 s, 60 fps clip with 48 kHz stereo PCM. setUp
 * registers pass-through shadow encoders for AVC and AAC that count video frames and capture audio
 * bytes, then builds a converter whose listener records progress, cancels once progress reaches
 * cancelAt, and posts the outcome to the one-slot done queue. Each test configures the converter,
 * calls start, and waits in result(), which advances the shadow clock while polling. The tests
 * then check the output file size, frame and byte counts, the loudness of the audio and, on
 * cancel, that the file is gone.
 */
package com.sydalix.meidacore.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalix.meidacore.Media;
import com.sydalix.meidacore.encoder.EncodeFormat;
import com.sydalix.meidacore.renderer.CommonStitchRender;
import com.sydalix.meidacore.transform.timepoint.TimePoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class VideoConverterNewTest {

    // 1 s at 60 fps, 64x48, with 48 kHz stereo PCM: a 440 Hz tone whose amplitude grows with time
    public static final String CLIP60 = "-f lavfi -i testsrc=size=64x48:rate=60 -f lavfi -i aevalsrc=0.9*t*sin(2*PI*440*t):s=48000"
            + " -t 1 -c:v libx264 -g 10 -bf 0 -pix_fmt yuv420p -c:a pcm_s16le -ac 2";
    /**
     * One 64x48 YUV 4:2:0 frame: 3072 luma bytes plus half as many chroma bytes, 4608 in all; the
     * video encoder copies each frame as it is, so the file size can be checked as frames times
     * this plus the audio bytes.
     */
    private static final int FRAME_BYTES = 64 * 48 * 3 / 2;

    /**
     * Updated from the encoder lambdas and read by the tests after completion.
     */
    private final AtomicInteger videoFrames = new AtomicInteger(), audioBytes = new AtomicInteger();
    /**
     * Every PCM byte handed to the audio encoder, in order; keepsSourceTimingAndClosesTheInput
     * reads its last 0.1 s.
     */
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Every progress value in the order it arrived; its size is compared with the number of
     * encoded frames, since one report is expected per frame.
     */
    private final List<Float> progress = Collections.synchronizedList(new ArrayList<>());
    /**
     * Capacity 1: onComplete uses add, which throws IllegalStateException if a second completion
     * arrives before result() takes the first.
     */
    private final BlockingQueue<Boolean> done = new ArrayBlockingQueue<>(1);
    /**
     * Deleted in setUp, so cancelRemovesTheFile cannot see a file left over from an earlier run.
     */
    private final File out = new File("target/test-media/converted.mp4");
    private VideoConverterNew converter;
    private String clip;
    /**
     * Above the final progress of about 1, so by default the listener never cancels;
     * cancelRemovesTheFile lowers it.
     */
    private float cancelAt = 2;

    @Before
    public void setUp() throws Exception {
        // pass-through encoders, counting what they are given
        ShadowMediaCodec.addEncoder("video/avc", new CodecConfig(8192, 8192, (in, o) -> {
            // An empty input buffer is still copied through but not counted as a frame.
            if (in.hasRemaining()) {
                videoFrames.incrementAndGet();
            }
            o.put(in);
        }));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new CodecConfig(8192, 8192, (in, o) -> {
            audioBytes.addAndGet(in.remaining());
            byte[] pcm = new byte[in.remaining()];
            // Read through a duplicate so the position of in stays put and o.put below still
            // copies every byte.
            in.duplicate().get(pcm);
            audio.write(pcm, 0, pcm.length);
            o.put(in);
        }));
        out.delete();
        // Canonical path, because inputOpen compares it with the resolved symlink targets under
        // /proc/self/fd.
        clip = new File(Media.make(CLIP60, "mov")).getCanonicalPath();
        converter = new VideoConverterNew(RuntimeEnvironment.getApplication(), clip,
                out.getPath(), new CommonStitchRender());
        converter.setVideoConverterListener(new VideoConverterNew.VideoConverterListener() {
            @Override
            public void onProgressUpdate(float p) {
                progress.add(p);
                // Cancels from inside the progress callback; with the default cancelAt of 2 this
                // never fires.
                if (p >= cancelAt) {
                    converter.cancel();
                }
            }

            @Override
            public void onComplete(boolean success) {
                done.add(success);
            }
        });
    }

    /** The result, while the Android clock runs along for the converter's delayed steps. */
    private Boolean result() throws InterruptedException {
        // At most 2000 rounds of a 10 ms wait plus a 10 ms clock step, about 20 s of real time;
        // null means onComplete never came.
        for (int i = 0; i < 2000; i++) {
            Boolean result = done.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
        return null;
    }

    @Test
    public void convertsTrimmedSpedUpClipTo30Fps() throws Exception {
        // Keeps 0.3 s to 0.8 s of the source, which is 0.5 s or 30 frames at 60 fps.
        converter.setTrimTimeUs(300000, 800000);
        TimePoint speed = new TimePoint();
        // A point of type 3 that carries a speed, as AudioDecodersTest builds it; timeus stays at
        // its default.
        speed.type = 3;
        speed.speed = 2;
        converter.setPoints(new ArrayList<>(Collections.singletonList(speed)));
        converter.setVideoFrameRateMode(VideoConverterNew.FRAME_RATE_30FPS);
        converter.start(new EncodeFormat(64, 48, 1000000));
        assertEquals(Boolean.TRUE, result());
        // the file holds what both encoders gave; each kept frame was encoded and reported
        assertEquals(out.length(), videoFrames.get() * FRAME_BYTES + audioBytes.get());
        // One progress report per encoded frame.
        assertEquals(progress.size(), videoFrames.get());
        // 0.5 s at 60 fps, sped up 2x: every other frame is kept, a 30 fps output of 0.5 s (16
        // frames); the first twice, as with a trim and audio the converter decodes it before its seek
        assertEquals(17, videoFrames.get());
        assertEquals(1f, progress.get(progress.size() - 1), 0.05f);
        // audio at 2x for the 60 to 30 fps stretch, so at its own speed: about 0.5 s of it
        assertEquals(0.5 * 48000 * 4, audioBytes.get(), 0.15 * 48000 * 4);
    }

    /** How many of this process's open files are the input clip. */
    private long inputOpen() {
        // /proc/self/fd holds one symlink per open descriptor; requireNonNull fails the test where
        // that directory doesn't exist.
        return Arrays.stream(Objects.requireNonNull(new File("/proc/self/fd").listFiles())).filter(fd -> {
            try {
                return clip.equals(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException gone) {
                // A descriptor closed between the listing and the read is not counted.
                return false;
            }
        }).count();
    }

    @Test
    public void keepsSourceTimingAndClosesTheInput() throws Exception {
        // Baseline taken before start, so only the descriptors the converter opens and keeps are
        // compared.
        long open = inputOpen();
        converter.start(new EncodeFormat(64, 48, 1000000));
        assertEquals(Boolean.TRUE, result());
        // 60 fps kept: all 60 frames, with the 1 s of audio at its own speed
        assertEquals(60, videoFrames.get());
        assertEquals(48000 * 4, audioBytes.get(), 0.15 * 48000 * 4);
        // its last 0.1 s is the source's last, near the top of the ramp (half as loud at half speed)
        ByteBuffer pcm = ByteBuffer.wrap(audio.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        int peak = 0;
        // The last 48000 × 4 / 10 = 19200 bytes, read one 16-bit sample at a time, across both
        // channels.
        for (int i = pcm.limit() - 48000 * 4 / 10; i < pcm.limit(); i += 2) {
            peak = Math.max(peak, Math.abs(pcm.getShort(i)));
        }
        // The tone's amplitude is 0.9 × t, about 0.9 of full scale near 1 s; halving the speed
        // would halve it to about 0.45, so this bound rejects that.
        assertTrue(peak > 0.45 * 32768);
        // the video's and the audio's extractors are released after the end
        for (int i = 0; i < 1000 && inputOpen() > open; i++) {
            Thread.sleep(10);
        }
        assertEquals(open, inputOpen());
    }

    @Test
    public void cancelRemovesTheFile() throws Exception {
        // Cancels at the first report of 0.3 or more; the check below then requires that progress
        // stopped short of 0.5.
        cancelAt = 0.3f;
        converter.start(new EncodeFormat(64, 48, 1000000));
        assertEquals(Boolean.FALSE, result());
        assertFalse(out.exists());
        assertTrue(progress.get(progress.size() - 1) < 0.5f);
    }
}
