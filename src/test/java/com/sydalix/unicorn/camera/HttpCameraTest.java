/*
 * Runs HttpCamera against a StandInHttpCamera server and its StandInDevice on loopback, with the
 * camera address passed through a system property that setUp sets and tearDown clears. Each test
 * drives one job through the camera's asynchronous API and checks two things: the answer delivered
 * to the callback, and the commands or state the device recorded. The helpers idle Robolectric's
 * main looper while polling, so handlers posted by the camera get to run. tearDown disconnects the
 * camera before closing the server, so no connection outlives the server.
 */
package com.sydalix.unicorn.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.sydalix.bean.GetInfo;
import com.sydalix.bean.StateItem;
import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.standin.StandInDevice;
import com.sydalix.standin.StandInHttpCamera;
import com.sydalix.unicorn.http.HttpCommandManager;
import com.sydalix.unicorn.osc.file.FileEntity;
import com.sydalix.unicorn.osc.preview.PreviewIjk;
import com.sydalix.unicorn.player.IjkMediaPlayerImpl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTTP jobs through HttpCamera against the stand-in camera's HTTP and RTSP faces on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraTest {
    private StandInHttpCamera standIn;
    private StandInDevice device;
    private HttpCamera camera;

    @Before
    public void setUp() throws Exception {
        standIn = StandInHttpCamera.start(new StandInDevice());
        device = standIn.device();
        // The property must be set before HttpCamera is built, since the camera is created right
        // after it with no address argument.
        System.setProperty(HttpCommandManager.CAMERA_ADDRESS_PROPERTY, standIn.address());
        camera = new HttpCamera(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        camera.disConnect();
        standIn.close();
        System.clearProperty(HttpCommandManager.CAMERA_ADDRESS_PROPERTY);
    }

    /** Runs the main looper until c holds (bounded). */
    private static void awaitTrue(Callable<Boolean> c) throws Exception {
        // Bounded at 1000 rounds of 100 ms of looper time plus a 5 ms real sleep, which is roughly
        // 100 s of simulated time. The final assertTrue reports a timeout as a plain assertion
        // failure.
        for (int i = 0; i < 1000 && !c.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(c.call());
    }

    /** {code, result} of the first answer to a call. */
    private static Object[] call(Consumer<ICommandCallBack> action) throws Exception {
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // The lambda drops progress and keeps only code and result. The helper returns only the
        // first answer, and any later answers stay in the local queue and are lost.
        action.accept((code, progress, result) -> q.add(new Object[]{code, result}));
        awaitTrue(() -> !q.isEmpty());
        return q.poll();
    }

    private String connect() throws Exception {
        BlockingQueue<String> result = new LinkedBlockingQueue<>();
        camera.connect(new ICameraConnectCallBack() {
            public void cameraConnectSuccess() { result.add("ok"); }
            public void cameraConnectFailure() { result.add("fail"); }
        });
        awaitTrue(() -> !result.isEmpty());
        return result.poll();
    }

    private List<String> commands() {
        List<String> names = new ArrayList<>(device.receivedNames());
        // State polls can arrive at any time, so they are removed to leave only the job commands
        // in order.
        names.removeIf(n -> n.equals("/osc/state"));
        return names;
    }

    @Test
    public void connectAndInfo() throws Exception {
        assertEquals("ok", connect());
        assertTrue(camera.isConnect());
        // info first (repeated every 2 s until it answers), then the support list
        int options = commands().indexOf("camera.getOptions");
        // An index above 0 proves at least one /osc/info went out before the support list was
        // requested.
        assertTrue(options > 0);
        // Every entry before camera.getOptions must be /osc/info, so no other command may slip in
        // between the info retries.
        assertEquals(Collections.nCopies(options, "/osc/info"), commands().subList(0, options));
        assertTrue(device.receivedNames().contains("/osc/state"));
        assertEquals("QC012345678", camera.getName());
        assertEquals(device.serialNumber, camera.getInfo().serialNumber);
        assertEquals(device.lens8k[1], camera.getLensParams(1, false));
        // The date is sent after the connect callback fires, so the test waits for the device to
        // record a zone ending in +0:00.
        awaitTrue(() -> device.option("dateTimeZone").toString().endsWith("+0:00"));
    }

    @Test
    public void connectWithNoCameraFails() throws Exception {
        // With the server closed before connect, nothing answers at the address and the failure
        // callback must fire.
        standIn.close();
        assertEquals("fail", connect());
        assertFalse(camera.isConnect());
    }

    @Test
    public void state() throws Exception {
        // The device holds a fraction, and StateItem reports it as a whole percentage: 0.42
        // becomes 42.
        device.batteryLevel = 0.42;
        Object[] r = call(cb -> camera.getState(cb));
        assertEquals(0, r[0]);
        assertEquals(42, ((StateItem) r[1]).batteryRemainCapacity);
    }

    @Test
    public void setAndGetOption() throws Exception {
        assertEquals(0, call(cb -> camera.setOptionValue(0xd81b, "400", cb))[0]);
        // The value goes out as the string "400" and the device stores the number 400, while
        // reading it back gives the string again.
        assertEquals(400, device.option("iso"));
        GetInfo iso = (GetInfo) call(cb -> camera.getOptionValue(cb, 0xd81b))[1];
        assertEquals("400", iso.value);
        // the camera's refusal (HTTP 400 with its error) reaches the caller as -1
        Object[] refused = call(cb -> camera.setOptionValue(0xd81b, "123", cb));
        assertEquals(-1, refused[0]);
        assertTrue(refused[1].toString().contains("invalidParameterValue"));
    }

    @Test
    public void listFiles() throws Exception {
        // The file size reported later comes from the length of this byte array, here 1234; the
        // metadata is null.
        device.addFile("IMG_0001.JPG", new byte[1234], null);
        Object[] r = call(cb -> camera.listFiles("all", 0, 10, cb));
        assertEquals(0, r[0]);
        FileEntity file = (FileEntity) ((List<?>) r[1]).get(0);
        assertEquals(1, ((List<?>) r[1]).size());
        assertEquals("IMG_0001.JPG", file.getName());
        assertEquals(1234, file.size);
        assertEquals(StandInDevice.URL_PREFIX + "IMG_0001.JPG", file.getFileUrl());
    }

    @Test
    public void previewPlaysTheRtspStreamUntilStopped() throws Exception {
        List<StandInDevice.Chunk> video = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten chunks that differ only in their last byte form the preview stream served over
            // RTSP.
            video.add(new StandInDevice.Chunk(3, new byte[]{0, 0, 0, 1, 2, 1, (byte) i}));
        }
        device.setStream(StandInDevice.PREVIEW, video);
        Field field = PreviewIjk.class.getDeclaredField("mIjkMediaPlayerImpl");
        field.setAccessible(true);
        // The player is private to PreviewIjk, so reflection lets the test watch playback and see
        // the field cleared on release.
        IjkMediaPlayerImpl player = (IjkMediaPlayerImpl) field.get(camera.getPreview());

        camera.startPreview(new Surface(new SurfaceTexture(0)), 0, null);
        // Requires all three: the device previewing, the player playing, and a position past 0,
        // which means frames were actually consumed.
        awaitTrue(() -> device.isPreviewing() && player.isPlaying() && player.getCurrentPosition() > 0);
        assertEquals(960, player.getVideoRes().getWidth());
        assertTrue(player.getDataSource().startsWith("rtsp://127.0.0.1:8554/"));

        camera.stopPreview(null);
        // A stop without a callback still releases the player; the field going null is the only
        // sign of that.
        awaitTrue(() -> field.get(camera.getPreview()) == null);
        assertFalse(device.isPreviewing());
        assertFalse(player.isPlaying());

        // started again it plays on a new player, which a stop with the caller's callback releases
        camera.startPreview(new Surface(new SurfaceTexture(0)), 0, null);
        // The field is read fresh on each poll, because the earlier player reference is released
        // and a new one is created.
        awaitTrue(() -> device.isPreviewing() && field.get(camera.getPreview()) != null
                && ((IjkMediaPlayerImpl) field.get(camera.getPreview())).isPlaying());
        // By the time the stop callback answers with code 0, the player field must already be
        // cleared.
        assertEquals(0, call(cb -> camera.stopPreview(cb))[0]);
        assertNull(field.get(camera.getPreview()));
        assertFalse(device.isPreviewing());
    }

    @Test
    public void releaseWithoutStopEndsProgressPolling() throws Exception {
        // The player is built directly, without the camera, to test its own progress timer.
        IjkMediaPlayerImpl player = new IjkMediaPlayerImpl();
        BlockingQueue<Thread> ticks = new LinkedBlockingQueue<>();
        player.setOnProgressChangedListener((mp, p) -> ticks.add(Thread.currentThread()));
        // The first tick carries the thread that delivers progress, and that is the thread release
        // must end.
        Thread timer = ticks.poll(60, TimeUnit.SECONDS);
        player.release();
        // No stop is called; release alone must let that thread finish.
        awaitTrue(() -> !timer.isAlive());
    }
}
