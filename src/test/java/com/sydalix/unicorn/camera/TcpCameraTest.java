package com.sydalix.unicorn.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;

import com.sydalix.bean.GetInfo;
import com.sydalix.bean.StateItem;
import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.file.IFile;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.standin.StandInCamera;
import com.sydalix.standin.StandInDevice;
import com.sydalix.standin.StandInHost;
import com.sydalix.standin.StandInMedia;
import com.sydalix.standin.StandInMediaDevice;
import com.sydalix.unicorn.osc.file.FileEntity;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

/** The camera jobs through TcpCamera against the stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class TcpCameraTest {
    private StandInCamera standIn;
    private StandInDevice device;
    private TcpCamera camera;
    /**
     * Collects {what, param} pairs in arrival order for the whole test; they are never cleared, so
     * waiting code skips events it does not want.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        standIn = StandInCamera.start();
        device = standIn.device();
        camera = new TcpCamera(RuntimeEnvironment.getApplication(), "127.0.0.1", TcpCamera.AP_MODE);
        camera.setEventCallBack(new ICameraEventCallBack() {
            public void eventNotify(int what, Object param) { events.add(new Object[]{what, param}); }
        });
    }

    @After
    public void tearDown() throws Exception {
        camera.disConnect();
        standIn.close();
    }

    /** Runs the main looper (the connect sequence and the heartbeat clock) until q gets an item. */
    static <T> T await(BlockingQueue<T> q) throws InterruptedException {
        // Up to 1000 rounds, each 100 ms of looper time plus a 5 ms real wait, before throwing
        // AssertionError.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            T t = q.poll(5, TimeUnit.MILLISECONDS);
            if (t != null) return t;
        }
        throw new AssertionError("timed out");
    }

    static void awaitTrue(final Callable<Boolean> c) throws Exception {
        BlockingQueue<Boolean> q = new LinkedBlockingQueue<>();
        for (int i = 0; i < 1000 && !c.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // Nothing ever fills q; the poll on the empty queue only pauses 5 ms between rounds.
            q.poll(5, TimeUnit.MILLISECONDS);
        }
        assertTrue(c.call());
    }

    /** Runs a call with a callback and gives {code, result} of its first answer. */
    static Object[] call(Consumer<ICommandCallBack> action) throws InterruptedException {
        final BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        action.accept(new ICommandCallBack() {
            public void onResult(int code, float progress, Object result) { q.add(new Object[]{code, result}); }
        });
        return await(q);
    }

    private String connect() throws Exception {
        final BlockingQueue<String> result = new LinkedBlockingQueue<>();
        camera.connect(new ICameraConnectCallBack() {
            public void cameraConnectSuccess() { result.add("ok"); }
            public void cameraConnectFailure() { result.add("fail"); }
        });
        String r = await(result);
        // Waiting for the date here means later command counts start after the connect sequence
        // has finished its writes.
        if (r.equals("ok")) { // the date set at connect has reached the camera
            awaitTrue(() -> device.option("dateTimeZone").toString().endsWith("+0:00"));
        }
        return r;
    }

    private List<String> commandsSince(int from) {
        List<String> names = new ArrayList<>();
        // from must not exceed the current count, or subList throws.
        for (String n : device.receivedNames().subList(from, device.receivedNames().size())) {
            // state polls and a late date setting from the connect sequence are not the job's commands
            if (!n.equals("/osc/state") && !n.equals("camera.setOptions")) names.add(n);
        }
        return names;
    }

    @Test
    public void connectRunsInfoSupportListStateNameAndDate() throws Exception {
        assertEquals("ok", connect());
        assertTrue(camera.isConnect());
        // info (retried until answered), then the support list, then state
        List<String> order = new ArrayList<>(new java.util.LinkedHashSet<>(device.receivedNames()));
        assertEquals(Arrays.asList("/osc/info", "camera.getOptions", "/osc/state"), order.subList(0, 3));
        assertEquals("QC012345678", camera.getName());
        assertTrue(camera.getSupportFunctionList().contains("_shutterSpeedSupport"));
        assertEquals(true, camera.getConfig("key_sta_mode"));
    }

    @Test
    public void connectWithNothingListeningFails() throws Exception {
        standIn.close();
        // a bound socket that does not listen keeps the port refusing connections
        try (Socket refusing = new Socket()) {
            StandInCamera.bindWhenFree(refusing, StandInCamera.PORT);
            assertEquals("fail", connect());
        }
        assertFalse(camera.isConnect());
    }

    @Test
    public void infoAndStateWithBatteryEvent() throws Exception {
        connect();
        assertEquals(device.serialNumber, camera.getInfo().serialNumber);
        assertEquals(3, camera.getFirmwareVersionCode());
        // The boolean selects the table: true reads lens4k and false reads lens8k, each indexed by
        // the first argument.
        assertEquals(device.lens4k[1], camera.getLensParams(1, true));
        assertEquals(device.lens8k[0], camera.getLensParams(0, false));

        device.batteryLevel = 0.42;
        Object[] r = call(cb -> camera.getState(cb));
        assertEquals(0, r[0]);
        StateItem state = (StateItem) r[1];
        assertEquals(42, state.batteryRemainCapacity);
        assertEquals(device.storageUri, state.storageUri);
        Object[] e;
        do {
            e = await(events);
        } while (!(e[0].equals(0) && e[1].equals(42)));
    }

    @Test
    public void settings() throws Exception {
        connect();
        assertEquals(0, call(cb -> camera.setOptionValue(0xd81b, "400", cb))[0]);
        assertEquals(400, device.option("iso"));
        GetInfo iso = (GetInfo) call(cb -> camera.getOptionValue(cb, 0xd81b))[1];
        assertEquals(0xd81b, iso.propertyId);
        assertEquals("400", iso.value);
        // a value outside the camera's support list is refused
        assertEquals(-1, call(cb -> camera.setOptionValue(0xd81b, "123", cb))[0]);

        // The map key is the property id and the value is the new setting; it is sent through the
        // single id 43690, and both device options change.
        Map<Integer, Object> batch = new HashMap<>();
        batch.put(0xd81b, "800");
        batch.put(0xd81c, "1");
        call(cb -> camera.setOptionValue(43690, batch, cb));
        assertEquals(800, device.option("iso"));
        assertEquals(1, device.option("exposureProgram"));
        assertEquals("100", camera.getParameterListByPropertyId(55323).get(0).parameterInSetting);

        call(cb -> camera.setLightFrequency(1, cb));
        // Index 1 is stored on the device as "60", and reading it back gives index 1 again.
        assertEquals("60", device.option("_lightFrequency"));
        assertEquals(1, call(cb -> camera.getLightFrequency(cb))[1]);
        call(cb -> camera.setGps(22.5, 114.25, cb));
        // A delta of 0 demands that the latitude arrives exactly.
        assertEquals(22.5, ((JSONObject) device.option("gpsInfo")).getDouble("lat"), 0);
        JSONObject platform = new JSONObject().put("url", "rtmp://127.0.0.1/live");
        call(cb -> camera.setLivePlatformParameter(platform, cb));
        GetInfo live = (GetInfo) call(cb -> camera.getLivePlatformParameter(cb))[1];
        // The live platform setting is read back as GetInfo whose value is the JSON text that was
        // sent.
        assertEquals("rtmp://127.0.0.1/live", new JSONObject(live.value).getString("url"));

        camera.controlCameraScreen(false);
        // controlCameraScreen takes no callback, so the test polls the device option until it
        // turns false.
        awaitTrue(() -> Boolean.FALSE.equals(device.option("_brightScreen")));
        assertEquals(14, camera.getParameterListByPropertyId(55322).size());
        camera.changeShutterSupportList(0, null);
        // The shutter list shrinks asynchronously from 14 to 11 entries, and the first remaining
        // entry must read 1/8000s.
        awaitTrue(() -> camera.getParameterListByPropertyId(55322).size() == 11);
        assertEquals("1/8000s", camera.getParameterListByPropertyId(55322).get(0).uiStringInPreview);
        assertEquals(1, camera.getConfig("camera_type"));

        // the harmless mistake: no property id queues nothing, the next command goes out alone
        int before = device.receivedNames().size();
        final List<Object> wrong = new ArrayList<>();
        // Called with no property ids, the command must send nothing and never answer, and the
        // next call must go out alone.
        camera.getOptionValue((c, p, o) -> wrong.add(o));
        call(cb -> camera.getOptionValue(cb, 0x1112));
        assertEquals(Collections.singletonList("camera.getOptions"), commandsSince(before));
        assertTrue(wrong.isEmpty());
    }

    @Test
    public void shootingCommandsReachTheCamera() throws Exception {
        connect();
        int before = device.receivedNames().size();
        // Capture answers code 0 with a JSON result whose fileUrl names a .JPG file.
        Object[] r = call(cb -> camera.capture(cb));
        assertEquals(0, r[0]);
        assertTrue(((JSONObject) r[1]).getString("fileUrl").endsWith(".JPG"));
        List<Consumer<ICommandCallBack>> calls = Arrays.asList(
                camera::captureDng8, camera::captureSuperHdr, camera::startRecord, camera::stopRecord,
                camera::startTimeLapse, camera::stopTimeLapse, camera::startLive, camera::stopLive,
                camera::handShake, camera::startImuCalibrate,
                cb -> camera.changeCameraWifiMode("uuid-7", cb),
                cb -> camera.enterSTAMode("home", "secret", cb), camera::enterPlaybackNetMode);
        for (Consumer<ICommandCallBack> c : calls) {
            assertEquals(0, call(c)[0]);
        }
        // Several jobs share a device command: the three captures all send takePicture, and both
        // record and time lapse send startCapture and stopCapture.
        assertEquals(Arrays.asList("camera.takePicture", "camera.takePicture", "camera.takePicture",
                "camera.startCapture", "camera.stopCapture", "camera.startCapture", "camera.stopCapture",
                "camera._startLive", "camera._stopLive", "camera._handShake", "camera._imuCalibrate",
                "camera._changeWifiMode", "camera._enterStaMode", "camera._enterPlaybackNet"),
                commandsSince(before));
        // Five files remain, matching the three takePicture commands plus two completed start/stop
        // captures.
        assertEquals(5, device.fileNames().size());
        // Run after the command list check, so this extra call is not counted there. The result
        // echoes the uuid that was passed in.
        assertEquals("uuid-7", ((JSONObject) call(cb -> camera.changeCameraWifiMode("uuid-7", cb))[1]).get("uuid"));
        // stopping a recording that is not running is the camera's error
        assertEquals(-1, call(camera::stopRecord)[0]);
    }

    @Test
    public void listDeleteAndFormat() throws Exception {
        device.addFile("IMG_0100.JPG", new byte[1234], null);
        // Only this file carries metadata, a duration of 12, which later appears through
        // getDuration.
        device.addFile("VID_0101.MOV", new byte[4321], new JSONObject().put("duration", 12));
        device.addFile("VID_0102.MOV", new byte[10], null);
        connect();
        @SuppressWarnings("unchecked")
        List<FileEntity> files = (List<FileEntity>) call(cb -> camera.listFiles("video", 0, 10, cb))[1];
        // The video filter leaves out the JPG, and the two MOV files come back in the order they
        // were added.
        assertEquals(2, files.size());
        assertEquals("VID_0101.MOV", files.get(0).getName());
        assertEquals(4321, files.get(0).size);
        assertEquals(12, files.get(0).getDuration());

        List<IFile> delete = Collections.singletonList((IFile) files.get(0));
        assertEquals(0, call(cb -> camera.deleteFile(delete, cb))[0]);
        // Only the chosen file is deleted; the other two stay in their order.
        assertEquals(Arrays.asList("IMG_0100.JPG", "VID_0102.MOV"), device.fileNames());

        // formatStorage takes the storage URI reported by getState, and a successful format
        // empties the file list.
        String storage = ((StateItem) call(cb -> camera.getState(cb))[1]).storageUri;
        assertEquals(0, call(cb -> camera.formatStorage(storage, cb))[0]);
        assertTrue(device.fileNames().isEmpty());
    }

    @SuppressWarnings("unchecked")
    private FileEntity file(String type) throws Exception {
        // Returns the first entry of the first page of up to 10 files of the given type; it throws
        // if the list is empty.
        return ((List<FileEntity>) call(cb -> camera.listFiles(type, 0, 10, cb))[1]).get(0);
    }

    @Test
    public void imagePlayerPreparesAgain() throws Exception {
        device.addFile("IMG_0005.JPG", StandInMedia.png(80, 40), null);
        connect();
        IMediaPlayer player = camera.getPlayBackPlayer(file("image"));
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        player.setOnPreparedListener(mp -> q.add("prepared"));
        player.prepareAsync();
        assertEquals("prepared", await(q));
        // A second prepareAsync on a player that is already prepared must fire the prepared
        // listener again.
        player.prepareAsync();
        assertEquals("prepared", await(q));
    }

    @Test
    public void videoPlayerReportsProgressPlaysAgainAfterStopAndReleases() throws Exception {
        standIn.close();
        StandInMediaDevice media = new StandInMediaDevice();
        // The server is restarted on a StandInMediaDevice so that real media is served, and device
        // is reassigned so the helpers see the new one.
        standIn = StandInCamera.start(media);
        device = media;
        device.addFile("VID_0004.MOV", new byte[16], new JSONObject().put("duration", 1000));
        connect();
        // Without an installed video/hevc decoder the video could not be decoded in Robolectric.
        assertTrue(StandInHost.installDecoder("video/hevc"));
        List<byte[]> pcm = new CopyOnWriteArrayList<>();
        // Every PCM buffer written to an AudioTrack is recorded; the list is never cleared, so
        // counts add up across runs.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.add(data));
        File dump = new File(Environment.getExternalStorageDirectory(), "DCIM/QooCam/test.pcm");
        // The parent directory is created so the player can write the PCM dump there.
        dump.getParentFile().mkdirs();
        FileEntity f = file("video");
        IMediaPlayer player = camera.getPlayBackPlayer(f);
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        List<Float> progress = new CopyOnWriteArrayList<>();
        player.setOnPreparedListener(mp -> done.add("prepared"));
        player.setOnCompletionListener(mp -> done.add("completed"));
        player.setOnProgressChangedListener((mp, p) -> progress.add(p));
        player.setSurface(new Surface(new SurfaceTexture(0)));
        // a new surface releases the decoder of the old one
        Object decoder = ReflectionHelpers.getField(player, "mDecoder");
        player.setSurface(new Surface(new SurfaceTexture(0)));
        assertNull(ReflectionHelpers.getField(decoder, "mCodec"));
        // Two runs prove the player can start over after stop on the same instance.
        for (int run = 1; run <= 2; run++) {
            player.setDataSource(f.getFileUrl());
            while (!"prepared".equals(await(done))) ;
            progress.clear();
            player.start();
            while (!"completed".equals(await(done))) ;
            // 30 frames, each with 1/30 s of 48 kHz stereo PCM: the last chunk is at the end
            awaitTrue(() -> progress.size() == 60 && progress.get(59) == 1f);
            // The count is cumulative: 30 after the first run and 60 after the second.
            assertEquals(30 * run, pcm.size());
            final int frames = 30 * run;
            awaitTrue(() -> StandInHost.decoded().size() == frames);
            // the dump holds this run's audio and no more
            assertEquals(30 * 6400, dump.length());
            player.stop();
            // A frame of -1 shows the device stopped serving playback after stop.
            awaitTrue(() -> media.playbackFrame() == -1);
        }
        // The track is taken before release because release may clear the field, and the test then
        // checks the track is uninitialized.
        AudioTrack track = ReflectionHelpers.getField(player, "mAudioTrack");
        player.release();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    }
}
