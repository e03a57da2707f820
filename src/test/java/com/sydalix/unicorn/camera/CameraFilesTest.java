package com.sydalix.unicorn.camera;

import static org.junit.Assert.*;
import static com.sydalix.unicorn.camera.TcpCameraTest.await;
import static com.sydalix.unicorn.camera.TcpCameraTest.awaitTrue;
import static com.sydalix.unicorn.camera.TcpCameraTest.call;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.util.Size;
import android.view.Surface;

import com.sydalix.bean.AudioPacket;

import com.sydalix.camera.ICameraConnectCallBack;
import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.ICommandCallBack;
import com.sydalix.camera.IUpgradeCallBack;
import com.sydalix.media.IMediaPlayer;
import com.sydalix.standin.StandInCamera;
import com.sydalix.standin.StandInDevice;
import com.sydalix.standin.StandInHost;
import com.sydalix.standin.StandInMedia;
import com.sydalix.standin.StandInMediaDevice;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.osc.file.FileEntity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

/** The file jobs, the preview and the players through TcpCamera against the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class CameraFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    StandInMediaDevice device = new StandInMediaDevice();
    StandInCamera standIn;
    TcpCamera camera;

    @Before
    public void connect() throws Exception {
        standIn = StandInCamera.start(device);
        camera = new TcpCamera(RuntimeEnvironment.getApplication(), "127.0.0.1", TcpCamera.AP_MODE);
        assertTrue(connected());
    }

    /**
     * Connects and returns what the connect callback reports, true on success; used again after a
     * dropped link.
     */
    boolean connected() throws Exception {
        BlockingQueue<Boolean> ok = new LinkedBlockingQueue<>();
        camera.connect(new ICameraConnectCallBack() {
            public void cameraConnectSuccess() { ok.add(true); }
            public void cameraConnectFailure() { ok.add(false); }
        });
        return await(ok);
    }

    @After
    public void close() throws Exception {
        camera.disConnect();
        standIn.close();
    }

    @Test
    public void reconnectsAfterTheLinkDrops() throws Exception {
        BlockingQueue<Integer> events = new LinkedBlockingQueue<>();
        camera.setEventCallBack((what, param) -> events.add(what));
        standIn.drop();
        while (await(events) != 22) ;
        assertTrue(connected());
        assertEquals(2, standIn.connections());
    }

    /** The session id the stand-in last received the named command on. */
    int sessionOf(String name) {
        int id = -1;
        // Every received command is scanned, so the last match wins; -1 if the command never
        // arrived.
        for (JSONObject c : device.received()) {
            if (name.equals(c.optString("name"))) id = c.optInt("sessionId");
        }
        return id;
    }

    /** A callback that queues each result code. */
    static ICommandCallBack codes(BlockingQueue<Integer> q) {
        return (code, progress, result) -> q.add(code);
    }

    FileEntity file(String name, byte[] data, JSONObject meta) throws Exception {
        device.addFile(name, data, meta);
        BlockingQueue<Object> q = new LinkedBlockingQueue<>();
        camera.listFiles("all", 0, 100, (c, p, r) -> q.add(r));
        // The listing comes as the third callback argument, a list of FileEntity.
        for (FileEntity f : (List<FileEntity>) await(q)) {
            if (f.getName().equals(name)) return f;
        }
        throw new AssertionError(name);
    }

    static byte[] random(int n) {
        byte[] b = new byte[n];
        // Seeded with the length, so a given size always yields the same bytes and a failing run
        // repeats exactly.
        new Random(n).nextBytes(b);
        return b;
    }

    File write(String name, byte[] data) throws Exception {
        // Created in the rule's temporary folder, which is removed after each test.
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void downloadToAPathThatCannotBeOpenedOrWrittenFails() throws Exception {
        FileEntity f = file("IMG_0006.JPG", random(200000), null);
        // A path under a directory that does not exist cannot be opened, and /dev/full opens but
        // fails every write; both must end in -1.
        for (String path : new String[]{new File(tmp.getRoot(), "none/a.jpg").getPath(), "/dev/full"}) {
            BlockingQueue<Integer> q = new LinkedBlockingQueue<>();
            camera.downloadFile(f, path, codes(q));
            int code;
            while ((code = await(q)) == 1) ;
            assertEquals(-1, code);
        }
    }

    @Test
    public void downloadsFileWithProgressAndStopsOneUnderWay() throws Exception {
        byte[] data = random(2000000);
        FileEntity f = file("IMG_0001.JPG", data, null);
        File out = new File(tmp.getRoot(), "a.jpg");
        BlockingQueue<Integer> q = new LinkedBlockingQueue<>();
        camera.downloadFile(f, out.getPath(), codes(q));
        // The first report is 1, then reports are skipped until 8194, after which the file must
        // match the data byte for byte.
        assertEquals(1, (int) await(q));
        while (await(q) != 8194) ;
        assertArrayEquals(data, read(out));

        // A 30 ms delay per packet keeps the second download running long enough for the stop to
        // cut it short.
        device.packetDelayMs = 30;
        File cut = new File(tmp.getRoot(), "b.jpg");
        camera.downloadFile(f, cut.getPath(), codes(q));
        assertEquals(1, (int) await(q));
        // call runs the stop with a callback and returns what it reported; the stop must report
        // code 0.
        assertEquals(0, call(cb -> camera.stopDownloadFile(cb))[0]);
        awaitTrue(() -> device.stoppedTransfers() == 1);
        // The queue is shared, but the first download's 8194 was already taken, so any 8194 here
        // would come from the stopped one.
        assertFalse(q.contains(8194));
        assertTrue(cut.length() < data.length);
    }

    @Test
    public void thumbnailIsTheImageTheCameraSends() throws Exception {
        // The file is 64x32 but the thumbnail 48x24, so the size shows which image getThumbnail
        // decoded.
        FileEntity f = file("IMG_0002.JPG", StandInMedia.png(64, 32), null);
        device.setThumbnail("IMG_0002.JPG", StandInMedia.png(48, 24));
        Bitmap b = camera.getThumbnail(f, 0, 0);
        assertEquals(48, b.getWidth());
        assertEquals(24, b.getHeight());
    }

    @Test
    public void proxyDownloadMuxesTheTracksAndAppendsTheBox() throws Exception {
        // The 16 bytes of content never reach the output; the download writes the stream set below
        // for the file's URL instead.
        FileEntity f = file("VID_0003.MOV", new byte[16],
                new JSONObject().put("bits", 10).put("framerate", 120).put("duration", 400));
        byte[] box = StandInMedia.box("udta", "lens calibration".getBytes());
        List<StandInDevice.Chunk> stream = StandInMedia.proxyStream(12, 6, 30, box);
        device.setStream(f.getFileUrl(), stream);
        File out = new File(tmp.getRoot(), "proxy.mp4");
        BlockingQueue<Integer> q = new LinkedBlockingQueue<>();
        camera.downloadFile(f, out.getPath(), codes(q));
        assertEquals(1, (int) await(q));
        while (await(q) != 8194) ;

        // MediaMuxer on this host writes the samples as they come: every frame without its pts
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Skips the first two chunks and the last, which add no sample bytes, and drops the 8-byte
        // pts ending each sample chunk.
        for (StandInDevice.Chunk c : stream.subList(2, stream.size() - 1)) {
            expected.write(c.data, 0, c.data.length - 8);
        }
        // The box from the stream comes after the muxed samples, unchanged.
        expected.write(box);
        assertArrayEquals(expected.toByteArray(), read(out));
    }

    @Test
    public void upgradeSendsFirmwareWithItsCrcAndFailsOnMismatch() throws Exception {
        File fw = write("fw.bin", random(150000));
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        // A one-element array so the anonymous callback can clear the flag; only the first upload
        // is spoiled.
        boolean[] corrupt = {true};
        IUpgradeCallBack cb = new IUpgradeCallBack() {
            public void transferFailure(String s) { q.add("failure"); }
            public void transferComplete() { q.add("complete"); }
            public void upgradeProgress(int p) {
                // the file changes after its last chunk is read: the CRC sent no longer matches
                if (p == 100 && corrupt[0]) {
                    corrupt[0] = false;
                    try (RandomAccessFile o = new RandomAccessFile(fw, "rw")) {
                        // Flips the lowest bit of the first byte and writes it back at offset 0.
                        int b = o.read();
                        o.seek(0);
                        o.write(b ^ 1);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            public void upgrading() { }
            public void upgradSuccessed() { q.add("success"); }
            public void upgradeFailed(String s) { q.add("failed"); }
        };
        camera.upgradeFirmware(fw.getPath(), cb);
        // The mismatch is reported as transferFailure, and no file is kept on the device.
        assertEquals("failure", await(q));
        assertNull(device.uploaded("fw.bin"));

        // The second run reads the file as it now stands, so its CRC matches and the upgrade
        // completes and installs.
        camera.upgradeFirmware(fw.getPath(), cb);
        assertEquals("complete", await(q));
        assertEquals("success", await(q));
        // The device holds the changed file, with its flipped bit.
        assertArrayEquals(read(fw), device.uploaded("fw.bin"));
        assertEquals("fw.bin", device.firmwareInstalled());
    }

    /**
     * A callback that queues one word for each outcome and ignores progress and the upgrading
     * notice.
     */
    static IUpgradeCallBack upgrade(BlockingQueue<String> q) {
        return new IUpgradeCallBack() {
            public void transferFailure(String s) { q.add("failure"); }
            public void transferComplete() { q.add("complete"); }
            public void upgradeProgress(int p) { }
            public void upgrading() { }
            public void upgradSuccessed() { q.add("success"); }
            public void upgradeFailed(String s) { q.add("failed"); }
        };
    }

    @Test
    public void eachUpgradeReportsToItsOwnCallbackOnTheUpgradeSession() throws Exception {
        File fw = write("fw.bin", random(1000));
        BlockingQueue<String> first = new LinkedBlockingQueue<>();
        BlockingQueue<String> second = new LinkedBlockingQueue<>();
        camera.upgradeFirmware(fw.getPath(), upgrade(first));
        assertEquals("complete", await(first));
        assertEquals("success", await(first));
        camera.upgradeFirmware(fw.getPath(), upgrade(second));
        assertEquals("complete", await(second));
        assertEquals("success", await(second));
        // None of the second upgrade's reports reached the first callback.
        assertTrue(first.isEmpty());
        // The upgrade command went out on session 0x6004.
        assertEquals(0x6004, sessionOf("camera._updateFirmware"));
    }

    @Test
    public void upgradeFailsOnceWhenItsFileCannotBeReadOrSent() throws Exception {
        // the link takes the commands, but no chunk of a file goes out
        ICommandManager real = camera.mCommandManager;
        List<String> queued = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread[] sender = {null};
        // Forwards commands to the real manager while recording their bodies, refuses every data
        // chunk, and notes the thread that tried to send one.
        camera.mCommandManager = new ICommandManager() {
            public boolean queueCommand(Command c) { queued.add(c.getRequest().getBody()); return real.queueCommand(c); }
            public boolean transferData(Session s, byte[] d) { sender[0] = Thread.currentThread(); return false; }
            public void setEventCallBack(ICameraEventCallBack cb) { }
            public void disConnect() { real.disConnect(); }
        };
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        // A file that does not exist fails with exactly one transferFailure.
        camera.upgradeFirmware(new File(tmp.getRoot(), "none.bin").getPath(), upgrade(q));
        assertEquals("failure", await(q));
        // a chunk that is not sent fails the upload, and no completion command follows
        camera.upgradeFirmware(write("fw.bin", random(1000)).getPath(), upgrade(q));
        assertEquals("failure", await(q));
        // Joining the sending thread makes sure every command it would queue is recorded before
        // the check.
        sender[0].join(30000);
        // No command body contains "end", so the upload was not closed after the refused chunk.
        assertFalse(queued.toString().contains("\"end\""));
        // Each upload failed only once; nothing further was queued.
        assertTrue(q.isEmpty());
    }

    @Test
    public void bottomLogoUploadsBothImagesThenSetsIt() throws Exception {
        File thumb = write("logo_s.png", StandInMedia.png(32, 16));
        File equi = write("logo_e.png", StandInMedia.png(64, 32));
        // Both images are uploaded before the logo command, and the callback reports code 0.
        assertEquals(0, call(cb -> camera.setBottomLogo(thumb.getPath(), equi.getPath(), cb))[0]);
        assertArrayEquals(read(thumb), device.uploaded("logo_s.png"));
        assertArrayEquals(read(equi), device.uploaded("logo_e.png"));
        // The logo command went out on session 0x6006.
        assertEquals(0x6006, sessionOf("camera._setLive360Logo"));
        // an image that cannot be read fails the logo
        assertEquals(-1, call(cb -> camera.setBottomLogo(new File(tmp.getRoot(), "none.png").getPath(),
                equi.getPath(), cb))[0]);
    }

    /**
     * A Surface over a SurfaceTexture with texture name 0, for the decoders and players to draw
     * into.
     */
    static Surface surface() {
        return new Surface(new SurfaceTexture(0));
    }

    @Test
    public void previewDecodesVideoAndHandsOnAudioImuAndShr() throws Exception {
        // Registers a video/hevc decoder whose input StandInHost.decoded records, so the pictures
        // can be compared later.
        assertTrue(StandInHost.installDecoder("video/hevc"));
        List<StandInDevice.Chunk> stream = StandInMedia.previewStream(5, 30);
        device.setStream(StandInDevice.PREVIEW, stream);
        BlockingQueue<Object[]> q = new LinkedBlockingQueue<>();
        // Each callback is queued as its code and result, one for every chunk that is not video.
        camera.startPreview(surface(), 0, (c, p, r) -> q.add(new Object[]{c, r}));
        List<byte[]> video = new ArrayList<>();
        // Walks the stream in order and strips the 8-byte pts from each chunk; video goes to the
        // decoder, and every other chunk must match the next callback.
        for (StandInDevice.Chunk c : stream) {
            byte[] data = Arrays.copyOf(c.data, c.data.length - 8);
            if (c.type == 5) {
                video.add(data);
                continue;
            }
            Object[] r = await(q);
            // Type 4 arrives as code 8195 with an AudioPacket holding the payload and, as pts, the
            // trailing little-endian long.
            if (c.type == 4) {
                assertEquals(8195, r[0]);
                assertArrayEquals(data, ((AudioPacket) r[1]).data);
                assertEquals(ByteBuffer.wrap(c.data).order(ByteOrder.LITTLE_ENDIAN).getLong(data.length),
                        ((AudioPacket) r[1]).pts);
            } else {
                // Other chunks are handed on with their pts still attached: type 8 as code 8197,
                // the rest as 8196.
                assertEquals(c.type == 8 ? 8197 : 8196, r[0]);
                assertArrayEquals(c.data, (byte[]) r[1]);
            }
        }
        // Decoding runs apart from the callbacks, so its list is awaited before the pictures are
        // compared one by one.
        awaitTrue(() -> StandInHost.decoded().size() == video.size());
        for (int i = 0; i < video.size(); i++) assertArrayEquals(video.get(i), StandInHost.decoded().get(i));
        assertEquals(0, call(cb -> camera.stopPreview(cb))[0]);
        assertFalse(device.isPreviewing());
    }

    @Test
    public void videoPlayerPlaysPausesSeeksResumesAndCompletes() throws Exception {
        assertTrue(StandInHost.installDecoder("video/hevc"));
        List<byte[]> pcm = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> pcm.add(data));
        FileEntity f = file("VID_0004.MOV", new byte[16], new JSONObject().put("duration", 1000));
        IMediaPlayer player = camera.getPlayBackPlayer(f);
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        AtomicInteger progress = new AtomicInteger();
        player.setOnPreparedListener(mp -> done.add("prepared"));
        player.setOnCompletionListener(mp -> done.add("completed"));
        player.setOnProgressChangedListener((mp, p) -> progress.incrementAndGet());
        // Setting the data source alone brings the prepared callback; the surface and prepareAsync
        // come after it.
        player.setDataSource(f.getFileUrl());
        assertEquals("prepared", await(done));
        player.setSurface(surface());
        player.prepareAsync();
        // 30 ms per packet slows playback so the pause and the seek land before the end of the
        // file.
        device.packetDelayMs = 30;
        player.start();
        awaitTrue(() -> progress.get() > 0);
        player.pause();
        // Pausing the player pauses playback on the camera.
        awaitTrue(device::isPlaybackPaused);
        player.seekTo(700);
        // The camera must restart from frame 20 after the seek.
        awaitTrue(() -> device.playbackFrame() == 20);
        player.start();
        while (!"completed".equals(await(done))) ;

        // frames 0 to some m before the pause, then 20 to 29 from the key frame sought
        List<byte[]> decoded = StandInHost.decoded();
        // The last ten pictures are frames 20 to 29, and tail counts those shown before the pause:
        // with 25 decoded, tail is 15, so frames 0 to 14 then 20 to 29.
        int tail = decoded.size() - 10;
        assertTrue(tail > 0 && tail < 20);
        for (int i = 0; i < decoded.size(); i++) {
            assertArrayEquals(StandInMedia.playbackPicture(i < tail ? i : 20 + i - tail, 10), decoded.get(i));
        }
        // One PCM buffer per decoded picture, the last being the audio of frame 29.
        assertEquals(decoded.size(), pcm.size());
        assertArrayEquals(StandInMedia.pcm(29, 30), pcm.get(pcm.size() - 1));
        player.stop();
        // After stop the camera has no current playback frame, reported as -1.
        awaitTrue(() -> device.playbackFrame() == -1);
        player.release();
    }

    @Test
    public void imagePlayerDownloadsAndShowsThePhoto() throws Exception {
        // An 80x40 PNG served as a photo.
        FileEntity f = file("IMG_0005.JPG", StandInMedia.png(80, 40), null);
        IMediaPlayer player = camera.getPlayBackPlayer(f);
        BlockingQueue<String> q = new LinkedBlockingQueue<>();
        player.setOnPreparedListener(mp -> q.add("prepared"));
        player.setSurface(surface());
        player.setDataSource(f.getFileUrl());
        player.prepareAsync();
        assertEquals("prepared", await(q));
        // Once prepared, the player reports the photo's own size.
        assertEquals(new Size(80, 40), player.getVideoRes());
        player.start();
        player.pause();
        player.seekTo(0);
        File cache = new File(Environment.getExternalStorageDirectory(), "Kandao/QooCam/Cache/Playback");
        // Playing a photo downloads it to the playback cache on external storage; stop removes the
        // whole cache directory.
        assertTrue(new File(cache, "IMG_0005.JPG").exists());
        player.stop();
        assertFalse(cache.exists());
        player.release();
    }
}
