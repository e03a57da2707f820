/*
 * Plays real clips through the editor's video player under Robolectric. Decoded pictures go to a
 * SurfaceTexture whose frame listener stands in for the renderer. Decoded audio is counted through
 * the AudioTrack shadow, and a MediaPlayer shadow hosts the background music. The tests cover
 * play, pause, debounced seeks, single-frame steps and release, a clip above 30 fps, a missing
 * file, and a resume that races the worker threads' pause wait. The workers run in real time, so
 * checks poll through await.
 */
package com.sydalix.meidacore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.sydalix.meidacore.Media;
import com.sydalix.meidacore.converter.VideoConverterNewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class KdMediaPlayerTest {

    /**
     * Polls every 5 ms of wall-clock time and fails with "timed out" after 10 s; it never idles
     * the main looper, so work posted there runs only where a test idles it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    @Test
    public void playsPausesSeeksStepsAndReleases() throws Exception {
        // The clip built from Media.CLIP is expected to last about one second; the step check
        // below places its frames at 30 per second.
        String clip = Media.make(Media.CLIP, "mov");
        String music = "/sdcard/music.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(5000, 0));
        AtomicReference<ShadowMediaPlayer> bg = new AtomicReference<>();
        // Keeps the shadow of the last MediaPlayer created, which the assertions treat as the
        // background-music player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> bg.set(shadow));
        AtomicInteger pcm = new AtomicInteger();
        // Adds up the PCM bytes written to any AudioTrack, so a positive count shows the clip's
        // audio was played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));

        KdMediaPlayer player = new KdMediaPlayer();
        AtomicInteger prepared = new AtomicInteger(), seeks = new AtomicInteger(), frames = new AtomicInteger();
        CountDownLatch completed = new CountDownLatch(1);
        player.setOnPreparedListener(p -> prepared.incrementAndGet());
        player.setOnSeekCompleteListener(p -> seeks.incrementAndGet());
        player.setOnCompletionListener(p -> completed.countDown());
        player.setDataSource(clip);
        // The prepared listener has already fired once when setDataSource returns.
        assertEquals(1, prepared.get());
        // The duration is in microseconds and must lie within 50 ms of one second.
        assertEquals(1000000, player.getDuration(), 50000);

        // the renderer: counts the pictures put on its surface and hands back each one
        HandlerThread gl = new HandlerThread("gl");
        gl.start();
        SurfaceTexture texture = new SurfaceTexture(0);
        // Runs on the gl thread and answers each picture with notifyFrameAvailable; the other
        // tests set no surface and turn render notices off instead.
        texture.setOnFrameAvailableListener(t -> {
            frames.incrementAndGet();
            player.notifyFrameAvailable();
        }, new Handler(gl.getLooper()));
        player.setSurface(new Surface(texture));
        player.setBackgroundAudioSource(music);
        player.setBackgroundEnable(true);
        player.start();
        // At least five pictures and some PCM must come out, so both the video and the audio paths
        // are running.
        await(() -> frames.get() >= 5 && pcm.get() > 0);
        assertTrue(player.isPlaying());
        // Starting the player also starts the background music.
        assertEquals(State.STARTED, bg.get().getState());

        player.pause();
        assertFalse(player.isPlaying());
        assertEquals(State.PAUSED, bg.get().getState());
        // The first sleep lets pictures already in flight arrive; after that the count must stay
        // the same for another 150 ms.
        Thread.sleep(100);
        int paused = frames.get();
        Thread.sleep(150);
        assertEquals(paused, frames.get());

        // rapid seeks collapse into the last one, 35 ms after it (on the Android clock)
        player.seekTo(100000);
        player.seekTo(300000);
        player.seekTo(500000);
        // 34 ms of Android time is one short of the delay, so no seek may complete; the real-time
        // sleep gives the workers the chance to act early.
        ShadowSystemClock.advanceBy(Duration.ofMillis(34));
        Thread.sleep(100);
        assertEquals(0, seeks.get());
        // The final millisecond lets the single pending seek run, to the last target of 500000 µs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        await(() -> seeks.get() == 1);
        // A further wait proves the two earlier requests were dropped, not merely delayed.
        Thread.sleep(100);
        assertEquals(1, seeks.get());
        assertEquals(500000, player.getCurrentPosition());
        // The music's seek completes on the main looper; 500000 µs becomes 500 ms.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, bg.get().getCurrentPositionRaw());

        // step mode: one picture per request
        player.setPlayMode(KdMediaPlayer.PLAYMODE_WHEN_REQUEST);
        int before = frames.get();
        player.nextFrame();
        await(() -> frames.get() == before + 1);
        player.nextFrame();
        await(() -> frames.get() == before + 2);
        // the seek went to the sync frame at 10/30 s; two steps showed frames 10 and 11
        assertEquals(11 * 1000000 / 30, player.getCurrentPosition(), 1);

        // Back in continuous mode, play must resume free-running output, six or more pictures past
        // the count before the steps.
        player.setPlayMode(KdMediaPlayer.PLAYMODE_CONTINUELLY);
        player.play();
        assertTrue(player.isPlaying());
        await(() -> frames.get() >= before + 6);
        // The completion listener fires on release, and the background MediaPlayer reaches END.
        player.release();
        assertTrue(completed.await(5, TimeUnit.SECONDS));
        await(() -> bg.get().getState() == State.END);
        gl.quit();
    }

    @Test
    public void fasterThan30FpsPlaysWithoutAudio() throws Exception {
        AtomicInteger pcm = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.addAndGet(data.length));
        KdMediaPlayer player = new KdMediaPlayer();
        // No surface is set here, so render notices are switched off.
        player.setRenderNoticeSwitch(false);
        // The 60 fps clip from the converter tests, above the 30 fps at which audio is still
        // played.
        player.setDataSource(Media.make(VideoConverterNewTest.CLIP60, "mov"));
        player.start();
        // Once 0.3 s of video has played, not one PCM byte may have been written.
        await(() -> player.getCurrentPosition() >= 300000);
        assertEquals(0, pcm.get());
        player.release();
    }

    @Test
    public void badPathGivesErrorAndNoPrepare() throws Exception {
        KdMediaPlayer player = new KdMediaPlayer();
        AtomicInteger prepared = new AtomicInteger();
        CountDownLatch released = new CountDownLatch(1);
        player.setOnPreparedListener(p -> prepared.incrementAndGet());
        player.setOnCompletionListener(p -> released.countDown());
        // A missing file fails preparation: no prepared callback, a duration of 0, and a log line
        // with the path followed by "failed".
        player.setDataSource("/no/such/clip.mp4");
        assertEquals(0, prepared.get());
        assertEquals(0, player.getDuration());
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("/no/such/clip.mp4 failed")));
        // release without an audio track still ends
        player.release();
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }

    // a resume while a worker is between its pause check and its wait is not lost
    @Test
    public void resumeRightAfterTheWorkersSawThePauseAndReleaseInStepMode() throws Exception {
        KdMediaPlayer player = new KdMediaPlayer();
        player.setRenderNoticeSwitch(false);
        // A three-second clip, so playback is still running through both phases of the test.
        player.setDataSource(Media.make(Media.CLIP.replace("-t 1", "-t 3"), "mov"));
        player.start();
        await(() -> player.getCurrentPosition() > 0);
        // Holding the player's state monitor keeps the decode thread from reaching its wait after
        // it sees the pause.
        Object monitor = ReflectionHelpers.getField(player, "mObjPlayerState");
        Thread decode = ReflectionHelpers.getField(player, "mVideoDecodeThread");
        synchronized (monitor) {
            player.pause();
            // The decode thread is BLOCKED on this very monitor, so it has checked the pause but
            // not yet waited; play is called inside that window.
            await(() -> {
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(decode.getId());
                return info.getThreadState() == Thread.State.BLOCKED
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(monitor);
            });
            player.play();
        }
        // Once the monitor is released, playback must advance by 200 ms, which it cannot do if the
        // resume was lost.
        long at = player.getCurrentPosition();
        await(() -> player.getCurrentPosition() >= at + 200000);

        // release while paused in step mode ends the workers
        Thread reader = ReflectionHelpers.getField(player, "mReadeThread");
        // Step mode with no nextFrame request parks the decode thread in WAITING, which release
        // must end.
        player.setPlayMode(KdMediaPlayer.PLAYMODE_WHEN_REQUEST);
        await(() -> decode.getState() == Thread.State.WAITING);
        player.release();
        // Both the decode thread and the reader thread must stop.
        await(() -> !decode.isAlive() && !reader.isAlive());
    }
}
