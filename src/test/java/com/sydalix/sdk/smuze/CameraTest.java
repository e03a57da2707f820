package com.sydalix.sdk.smuze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.standin.StandInDevice;
import com.sydalix.standin.UsbCameraPlug;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The camera facade, driven against the stand-in camera on the USB plug.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCameraPlug.ShadowPluggedConnection.class)
public class CameraTest {
    /**
     * Upper bound for each await, in wall-clock milliseconds.
     */
    private static final long WAIT_MS = 10000;

    /**
     * Records every command it receives as JSON and serves the battery level, preview stream and
     * uploads the tests check.
     */
    private final StandInDevice device = new StandInDevice();
    /**
     * Callback threads add to this list while the test thread reads it, hence copy-on-write.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Application app;
    private Camera camera;

    @Before
    public void setUp() {
        // Without clearing these static fields, getInstance would hand back the camera and manager
        // an earlier test built, with that test's device and callbacks.
        ReflectionHelpers.setStaticField(Camera.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CameraManager.class, "mCameraManager", null);
        app = RuntimeEnvironment.getApplication();
        UsbCameraPlug.addPassThroughCodecs(1 << 16);
        camera = Camera.getInstance(app);
        // Each state change is recorded as one word, so a test can wait for one event or compare
        // the whole sequence.
        camera.setStateCallback(new Camera.StateCallback() {
            public void onAttached() { events.add("attached"); }
            public void onDetached() { events.add("detached"); }
            public void onOpened() { events.add("opened"); }
            public void onOpenFailed(String message) { events.add("openFailed"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onClosed() { events.add("closed"); }
        });
    }

    @Test
    public void attachGivesOnAttachedAndOpenOpensOnlyTheCamera() {
        // With the extra arguments 1, 1 the device attaches but cannot be opened: open still
        // returns true, and the failure arrives later as onOpenFailed.
        UsbCameraPlug.plugIn(app, device, 1, 1);
        await(() -> events.contains("attached"));
        assertTrue(camera.open());
        await(() -> events.contains("openFailed"));
        openCamera();
        assertTrue(camera.isOpened());
    }

    @Test
    public void previewSetsBitrateOptionFirstAndStreamCarriesTheCamerasMedia() throws Exception {
        // The bytes follow i * 7 cut to a byte, so a dropped or reordered byte changes the array
        // compared at the end.
        byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        byte[] picture = {0, 0, 0, 1, 0x26, 1, 2, 3};
        // The preview sends two pictures with pts 1000 and 34000 around one audio chunk with pts
        // 1000, each chunk ending in its pts.
        device.setStream(StandInDevice.PREVIEW, Arrays.asList(
                new StandInDevice.Chunk(5, withPts(picture, 1000)),
                new StandInDevice.Chunk(6, withPts(pcm, 1000)),
                new StandInDevice.Chunk(5, withPts(picture, 34000))));
        openCamera();
        List<String> got = new CopyOnWriteArrayList<>();
        ByteArrayOutputStream audio = new ByteArrayOutputStream();
        // Video frames are recorded by their size; audio bytes are joined so the whole PCM block
        // can be compared with what the device sent.
        Camera.StreamCallback callback = new Camera.StreamCallback() {
            public void onVideoFormat(MediaFormat format) { got.add(format.getString(MediaFormat.KEY_MIME)); }
            public void onAudioFormat(MediaFormat format) { got.add(format.getString(MediaFormat.KEY_MIME)); }
            public void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) { got.add("video " + info.size); }
            public synchronized void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                audio.write(data, 0, data.length);
            }
            public void onError(int errorCode, String message) { got.add("error"); }
            public void onComplete() { got.add("complete"); }
        };
        camera.startStream(new Camera.StreamConfig(64, 32, Camera.StreamConfig.ENCODER_H264, 1000), callback);
        startPreview();
        // Waits until every PCM byte has come through and a video frame of the expected size has
        // been encoded.
        await(() -> audio.size() == pcm.length && got.contains("video 3072"));
        // Stopping the stream ends with onComplete on the same callback.
        camera.stopStream(callback);
        await(() -> got.contains("complete"));
        // Both formats are reported, AVC for video and AAC for audio, no error occurs, and the
        // audio arrives unchanged and in order.
        assertTrue(got.containsAll(Arrays.asList(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)));
        assertFalse(got.contains("error"));
        assertArrayEquals(pcm, audio.toByteArray());
        List<String> names = device.receivedNames();
        // RhinoCamera.generateBitrateGyroOption(30, true): 30 Mbps, IMU off.
        int option = indexOfOption("_imuSwitchAndPreviewBitrate", 30);
        // The bitrate option must be among the commands the camera received before the live
        // preview command.
        assertTrue(option >= 0 && option < names.indexOf("camera._startRtspLivePreview"));
    }

    @Test
    public void evAndShutdownDelayAreSentAndBatteryComesFromEvent0() {
        openCamera();
        // The level read while connecting: the camera's 80 %.
        assertEquals(80, camera.getBatteryLevel());
        // EV 1 is expected to arrive as exposureCompensation 41 and a shutdown delay of 0 as
        // offDelay "1"; both are sent asynchronously, hence the await.
        camera.setEV(1f);
        camera.setShutDownDelay(0);
        await(() -> indexOfOption("exposureCompensation", 41) >= 0 && indexOfOption("offDelay", "1") >= 0);
        device.batteryLevel = 0.5;
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return camera.getBatteryLevel() == 50;
        });
    }

    @Test
    public void setLogoTakesBitmapsAndImageFilesAndTransformLogoWritesTheNadirBand() throws Exception {
        // The asset is copied to a real file because setLogo and transformLogo below also take
        // paths.
        File logo = new File(app.getFilesDir(), "logo.png");
        try (InputStream in = app.getAssets().open("images/Logo.png");
             FileOutputStream out = new FileOutputStream(logo)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // setLogo takes an in-memory Bitmap as well as an image file path; both succeed.
        assertTrue(camera.setLogo(Bitmap.createBitmap(8, 8, Bitmap.Config.RGB_565)));
        assertTrue(camera.setLogo(logo.getPath()));
        File band = new File(app.getFilesDir(), "band.png");
        // A missing input file makes transformLogo return false and write nothing.
        assertFalse(camera.transformLogo("missing.png", band.getPath(), 30));
        assertTrue(camera.transformLogo(logo.getPath(), band.getPath(), 30));
        Bitmap bitmap = BitmapFactory.decodeFile(band.getPath());
        // The 64x64 logo becomes a 128-wide band reaching 30 of the 90 degrees to the horizon.
        assertEquals(128, bitmap.getWidth());
        assertEquals(21, bitmap.getHeight());

        // A logo set once the renderer runs replaces the one it started with.
        openCamera();
        startPreview();
        await(() -> device.isPreviewing());
        // GL texture id 0 means no texture, so a nonzero id shows the renderer loaded the first
        // logo.
        int first = watermarkTexture();
        assertTrue(first != 0);
        assertTrue(camera.setLogo(bitmap));
        // The id changes once the renderer has taken up the new bitmap.
        await(() -> watermarkTexture() != first);
    }

    /**
     * Reads the running stitch renderer's watermark texture id through two reflected fields.
     */
    private int watermarkTexture() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "mStitchRenderer"), "mWatermarkTextureId");
    }

    @Test
    public void captureGivesTheStitchedSizeOnceOpen() {
        List<Object> results = new CopyOnWriteArrayList<>();
        Camera.CaptureCallback callback = new Camera.CaptureCallback() {
            public void onComplete(Bitmap picture) { results.add(picture); }
            public void onError(int errorCode, String message) { results.add(errorCode); }
        };
        // Before open, capture fails at once, on the calling thread, with ERROR_NOT_OPEN as the
        // error code.
        camera.capture(callback);
        assertEquals(Arrays.asList((Object) Camera.ERROR_NOT_OPEN), results);
        openCamera();
        startPreview();
        // The render thread takes captures once it has started the camera's preview.
        await(() -> device.isPreviewing());
        camera.capture(callback);
        await(() -> results.size() == 2);
        Bitmap picture = (Bitmap) results.get(1);
        // The capture is the stitched 3840x1920 picture, twice as wide as it is high.
        assertEquals(3840, picture.getWidth());
        assertEquals(1920, picture.getHeight());
    }

    @Test
    public void upgradeUploadsAndInstallsFirmwareAndStopEndsAnUpload() throws Exception {
        openCamera();
        byte[] firmware = new byte[300000];
        // One byte value throughout, so any change in transit shows up in the array comparison.
        Arrays.fill(firmware, (byte) 0x5a);
        File file = new File(app.getFilesDir(), "fw.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        List<String> upgrade = new CopyOnWriteArrayList<>();
        camera.startUpgradeFirmware(file.getPath(), new IUpgradeCallBack() {
            public void transferComplete() { upgrade.add("transferred"); }
            public void upgradeProgress(int progress) { }
            public void transferFailure(String reason) { upgrade.add("failure"); }
            public void upgrading() { }
            public void upgradSuccessed() { upgrade.add("success"); }
            public void upgradeFailed(String reason) { upgrade.add("failed"); }
        });
        await(() -> upgrade.contains("success"));
        // transferComplete then upgradSuccessed, in that order and with no failure in between.
        assertEquals(Arrays.asList("transferred", "success"), upgrade);
        assertEquals("fw.bin", device.firmwareInstalled());
        // The uploaded bytes match the firmware exactly, and the file installed carries its name.
        assertArrayEquals(firmware, device.uploaded("fw.bin"));

        // The renamed file gives the second upload its own name, so uploaded can tell it apart
        // from the first.
        File second = new File(app.getFilesDir(), "fw2.bin");
        assertTrue(file.renameTo(second));
        // Both calls pass null callbacks, so the stop must reach the camera with nobody to report
        // to.
        camera.startUpgradeFirmware(second.getPath(), null);
        camera.stopUpgradeFirmware(null);
        // indexOfUpload looks for the latest command with each action, so the last stop must
        // follow the last begin.
        await(() -> indexOfUpload("stop") > indexOfUpload("begin"));
        // The stopped upload leaves no file under the second name on the device.
        assertNull(device.uploaded("fw2.bin"));
    }

    @Test
    public void closeGivesOnDisconnectAndDetachGivesOnDetached() {
        UsbCameraPlug plug = openCamera();
        // close returns true and isOpened turns false at once; onDisconnect follows
        // asynchronously, and unplugging then gives onDetached.
        assertTrue(camera.close());
        assertFalse(camera.isOpened());
        await(() -> events.contains("disconnect"));
        plug.unplug();
        await(() -> events.contains("detached"));
        assertFalse(camera.isAttached());
    }

    @Test
    public void openAfterCloseOpensTheCameraAgainAndItsStreamCarriesFrames() {
        byte[] picture = {0, 0, 0, 1, 0x26, 1, 2, 3};
        device.setStream(StandInDevice.PREVIEW, Arrays.asList(new StandInDevice.Chunk(5, withPts(picture, 1000)),
                new StandInDevice.Chunk(6, withPts(new byte[4096], 1000)), new StandInDevice.Chunk(5, withPts(picture, 34000))));
        List<String> frames = new CopyOnWriteArrayList<>();
        Camera.StreamCallback callback = new Camera.StreamCallback() {
            public void onVideoFormat(MediaFormat format) { }
            public void onAudioFormat(MediaFormat format) { }
            public void onVideoFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) { frames.add("video"); }
            public void onAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) { }
            public void onError(int errorCode, String message) { }
            public void onComplete() { }
        };
        openCamera();
        // Streaming, closing and reopening twice shows that a reopened camera streams again and
        // that a second close leaves nothing behind.
        for (int open = 1; open <= 2; open++) {
            camera.startStream(new Camera.StreamConfig(64, 32, Camera.StreamConfig.ENCODER_H264, 1000), callback);
            SurfaceView view = startPreview();
            await(() -> !frames.isEmpty());
            assertTrue(camera.close());
            // The shadow SurfaceView never tears down its surface itself, so each holder callback
            // is told by hand; the list is copied before callbacks run.
            for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                c.surfaceDestroyed(view.getHolder());
            }
            await(() -> events.contains("disconnect") && events.contains("closed"));
            // Cleared so the check after open sees only what this reopen produced.
            events.clear();
            frames.clear();
            assertTrue(camera.open());
            await(() -> events.contains("opened") || events.contains("openFailed"));
            // Exactly one event follows the open: opened, with no failure and no stray close.
            assertEquals(Arrays.asList("opened"), events);
        }
    }

    private UsbCameraPlug openCamera() {
        UsbCameraPlug plug = UsbCameraPlug.plugIn(app, device);
        await(() -> camera.isAttached());
        assertTrue(camera.open());
        await(() -> events.contains("opened"));
        return plug;
    }

    /**
     * The shadow SurfaceView never creates its surface itself, so after startPreview each holder
     * callback added to the view is told the surface was created; the list is copied before the
     * callbacks run.
     */
    private SurfaceView startPreview() {
        SurfaceView view = new SurfaceView(app);
        camera.startPreview(view);
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
        return view;
    }

    /**
     * Adds the pts after the payload as an 8-byte long in native order, so the 8-byte picture
     * becomes 16 bytes.
     */
    private static byte[] withPts(byte[] data, long pts) {
        return ByteBuffer.allocate(data.length + 8).order(ByteOrder.nativeOrder()).put(data).putLong(pts).array();
    }

    /** Position among the commands the camera got of the first setOptions giving key this value. */
    private int indexOfOption(String key, Object value) {
        List<JSONObject> received = device.received();
        for (int i = 0; i < received.size(); i++) {
            // optJSONObject returns null for a missing key, so a command without parameters or
            // options is skipped rather than throwing.
            JSONObject options = received.get(i).optJSONObject("parameters");
            options = options == null ? null : options.optJSONObject("options");
            if ("camera.setOptions".equals(received.get(i).optString("name"))
                    && options != null && value.equals(options.opt(key))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches from the newest command back for one whose options carry this action, whatever its
     * name; -1 when there is none.
     */
    private int indexOfUpload(String action) {
        List<JSONObject> received = device.received();
        for (int i = received.size() - 1; i >= 0; i--) {
            JSONObject options = received.get(i).optJSONObject("parameters");
            options = options == null ? null : options.optJSONObject("options");
            if (options != null && action.equals(options.optString("action"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls every 10 ms, idling the main looper before each sleep, and fails after WAIT_MS; an
     * interrupt becomes an AssertionError since the method declares no checked exceptions.
     */
    private void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
