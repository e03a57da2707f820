/*
 * Drives the background-music player through Robolectric's MediaPlayer shadow, which tracks the
 * state of the MediaPlayer the player keeps in its mAudioPlayer field. The first test walks setup,
 * play, pause, seek, completion, disabled music and release. The second test makes the shadow
 * reject any call the real MediaPlayer would refuse. With that in place it checks that music which
 * never set up, or failed to open, is never started, paused or stopped, and that a later setup
 * still works.
 */
package com.sydalix.meidacore.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import com.sydalix.media.IMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class KdBackgroundAudioPlayerTest {

    @Test
    public void playsPausesSeeksAndReleasesTheMusic() {
        // The shadow only opens sources registered beforehand; this gives /music.mp3 a 5000 ms
        // duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        KdBackgroundAudioPlayer player = new KdBackgroundAudioPlayer();
        // The private MediaPlayer is read by reflection so the assertions follow the very instance
        // setup acts on.
        MediaPlayer mp = ReflectionHelpers.getField(player, "mAudioPlayer");
        ShadowMediaPlayer host = shadowOf(mp);
        player.setup("/music.mp3");
        // The shadow is PREPARED as soon as setup returns, before any looper is idled.
        assertEquals(ShadowMediaPlayer.State.PREPARED, host.getState());

        player.setLooping(true);
        player.setVolume(0.3f);
        player.setCurrentState(IMediaPlayer.STATE.PLAYING);
        assertTrue(mp.isPlaying());
        assertTrue(mp.isLooping());
        // The volume reaches the left channel unchanged.
        assertEquals(0.3f, host.getLeftVolume(), 0);

        player.setCurrentState(IMediaPlayer.STATE.PAUSE);
        assertEquals(ShadowMediaPlayer.State.PAUSED, host.getState());
        // The player takes microseconds: 2500000 µs arrives as 2500 ms once the main looper runs
        // the shadow's pending seek.
        player.seekTo(2500000);
        shadowOf(getMainLooper()).idle();
        assertEquals(2500, mp.getCurrentPosition());
        // Completion rewinds the music to 0 ms, again visible only after the looper is idled.
        player.setCurrentState(IMediaPlayer.STATE.COMPLETED);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, mp.getCurrentPosition());

        // without music, play leaves the player paused
        player.setHasBackgroundMusic(false);
        player.play();
        assertFalse(mp.isPlaying());

        player.release();
        assertEquals(ShadowMediaPlayer.State.END, host.getState());
    }

    // a call the real player refuses in its state throws here
    @Test
    public void unpreparedMusicIsNotStartedPausedOrStopped() {
        ShadowMediaPlayer.addException(DataSource.toDataSource("/gone.mp3"), new IOException("gone"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music.mp3"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        KdBackgroundAudioPlayer player = new KdBackgroundAudioPlayer();
        MediaPlayer mp = ReflectionHelpers.getField(player, "mAudioPlayer");
        ShadowMediaPlayer host = shadowOf(mp);
        // From here on a refused call fails the test, so every step below also proves which
        // MediaPlayer calls the player leaves out.
        host.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);

        // no music set up yet: the editor pauses at the end of the file
        player.setCurrentState(IMediaPlayer.STATE.READ_EOF);
        // the music cannot be opened: it is not started, and a later setup opens the next one
        player.setup("/gone.mp3");
        assertFalse(player.isAudioPlaying());
        // Asking to play right after the failed setup must not start the MediaPlayer, which holds
        // no prepared source.
        player.setCurrentState(IMediaPlayer.STATE.PLAYING);
        player.setup("/music.mp3");
        player.setCurrentState(IMediaPlayer.STATE.PLAYING);
        // The second setup opens the registered file, and playing now starts it.
        assertTrue(mp.isPlaying());

        // released after a reset, the player is released all the same
        player.resetMedia();
        player.release();
        assertEquals(ShadowMediaPlayer.State.END, host.getState());
    }
}
