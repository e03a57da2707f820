/*
 * Drives MainActivity under Robolectric through privacy consent, push URL intake, camera attach
 * and preview, battery display, exposure, quality, live streaming, reconnection, logo change,
 * settings and crash-report setup. start builds each activity and idles the main looper. Tests
 * that need the camera attach LiveCameraDevice through UsbCameraPlug, and previewOn then hands
 * over the preview surface. Background work is awaited with waitFor, which alternates real sleeps
 * with advances of the paused main looper. Stream results are checked by parsing the FLV recording
 * that RtmpServer keeps per stream name.
 */
package cn.renridex.www;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.sydalix.sdk.smuze.Camera;
import com.sydalix.sdk.smuze.CameraManager;
import com.sydalix.standin.UsbCameraPlug;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.renridex.www.host.LiveCameraDevice;
import cn.renridex.www.host.PcmH264Encoder;
import cn.renridex.www.host.RtmpServer;
import cn.renridex.www.host.ShadowShownSurfaceView;
import cn.renridex.www.privacy.PrivacyDialog;
import cn.renridex.www.privacy.PrivacyPolicyActivity;
import cn.renridex.www.privacy.SPUtil;
import cn.renridex.www.privacy.TermsActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app does, run from MainActivity with the stand-in camera on the USB plug and the RTMP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbCameraPlug.ShadowPluggedConnection.class, ShadowShownSurfaceView.class})
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    // One device per test instance; tearDown closes it whatever the outcome.
    private final LiveCameraDevice device = new LiveCameraDevice(10);

    @Before
    public void setUp() {
        // Camera and CameraManager keep static instances; clearing them gives each test fresh
        // ones, not ones bound to an earlier test's activity or device.
        ReflectionHelpers.setStaticField(Camera.class, "mInstance", null);
        ReflectionHelpers.setStaticField(CameraManager.class, "mCameraManager", null);
        UsbCameraPlug.addPassThroughCodecs(1 << 16);
        // A small picture keeps the host's work small; the app streams what it is told to.
        MainActivity.vOutWidth = 64;
        MainActivity.vOutHeight = 32;
        // The encoder is installed at the same 64x32 size the app is set to stream.
        PcmH264Encoder.install(64, 32);
    }

    @After
    public void tearDown() {
        device.close();
    }

    private ActivityController<MainActivity> start(String params) {
        Intent intent = new Intent(app, MainActivity.class);
        if (params != null) {
            // Without an extra, the app has no push URL; pushUrlComesFromTheIntentOrTheClipboard
            // shows the title then reads pushurl_is_not_ok.
            intent.putExtra(MainActivity.WECHAT_PARAMS, params);
        }
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs main-thread work posted during setup, so dialogs and views are settled before the
        // controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Live at rtmp://127.0.0.1:19350/live/stream with the camera plugged in and previewing. */
    private ActivityController<MainActivity> startLiveCamera(String stream) throws Exception {
        RtmpServer.ensureRunning();
        // The pushurl JSON is built by concatenation, so a stream name must not contain quotes;
        // e.g. "drop" yields {"pushurl":"<RtmpServer.URL>drop"}.
        ActivityController<MainActivity> c = start("{\"pushurl\":\"" + RtmpServer.URL + stream + "\"}");
        plugIn(c.get());
        return c;
    }

    private UsbCameraPlug plugIn(MainActivity a) throws Exception {
        UsbCameraPlug plug = UsbCameraPlug.plugIn(app, device);
        previewOn(a);
        return plug;
    }

    /** Waits for the opened camera to show its preview, then gives the preview its surface. */
    private static void previewOn(MainActivity a) throws Exception {
        SurfaceView view = a.findViewById(R.id.surfaceView);
        // surfaceCreated can only reach the app once the view is visible and the app has
        // registered a holder callback, so both are awaited.
        waitFor(() -> view.getVisibility() == View.VISIBLE && !shadowOf(view).getFakeSurfaceHolder().getCallbacks().isEmpty());
        // Iterates a copy, so a callback that adds or removes callbacks during surfaceCreated
        // cannot disturb the loop.
        for (SurfaceHolder.Callback c : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            c.surfaceCreated(view.getHolder());
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 10 s; fail throws an AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The real sleep lets background threads progress, while idleFor moves the paused
            // main-looper clock by the same 20 ms, so delayed main-thread posts such as the
            // per-second battery refresh still fire.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the server has recorded at least three audio and three video tags of the stream. */
    private static void waitForAudioAndVideo(String stream) throws Exception {
        waitFor(() -> {
            int[] tags = flvTags(RtmpServer.recording(stream));
            // Slot 9 counts video tags and slot 8 counts audio tags; the first video tag, the
            // sequence header, is included in the count.
            return tags[9] >= 3 && tags[8] >= 3;
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static ClickableSpan link(TextView tips, int key) {
        String k = tips.getResources().getString(key);
        int at = tips.getText().toString().indexOf(k);
        // Finds the clickable span over the localized key text; indexing [0] throws if the text or
        // span is missing, which fails the test.
        return ((Spanned) tips.getText()).getSpans(at, at + k.length(), ClickableSpan.class)[0];
    }

    /** Counts of FLV tags by type (8 audio, 9 video); at [0] the offset of the first video tag's body. */
    private static int[] flvTags(byte[] flv) {
        // Sized 32 because the tag type is masked with 0x1f. Scanning starts at 13, past the
        // 9-byte FLV header and the 4-byte first back pointer, and stops when fewer than 11 header
        // bytes remain, so a recording still being written can be read.
        int[] count = new int[32];
        for (int p = 13; p + 11 <= flv.length; ) {
            // The body size is the 24-bit big-endian value in header bytes 1 to 3.
            int size = ((flv[p + 1] & 0xff) << 16) | ((flv[p + 2] & 0xff) << 8) | (flv[p + 3] & 0xff);
            // The post-increment counts every video tag, but only the first one, when the count
            // was 0, records its body offset p + 11 in slot 0; later video tags fall through both
            // branches.
            if (flv[p] == 9 && count[9]++ == 0) {
                count[0] = p + 11;
            } else if (flv[p] != 9) {
                count[flv[p] & 0x1f]++;
            }
            // Skips the 11-byte header, the body and the 4-byte back pointer; e.g. a tag at 13
            // with size 40 puts the next one at 68.
            p += 11 + size + 4;
        }
        return count;
    }

    @Test
    public void privacyDialogAsksUntilAcceptedForThisVersion() {
        MainActivity first = start(null).get();
        PrivacyDialog dialog = (PrivacyDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
        link(tips, R.string.privacy_tips_key1).onClick(tips);
        assertEquals(TermsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        link(tips, R.string.privacy_tips_key2).onClick(tips);
        assertEquals(PrivacyPolicyActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        dialog.findViewById(R.id.btn_exit).performClick();
        assertTrue(first.isFinishing());
        assertEquals(false, SPUtil.get(app, "sp_privacy", true));

        start(null);
        PrivacyDialog again = (PrivacyDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.btn_enter).performClick();
        assertFalse(again.isShowing());
        assertEquals(true, SPUtil.get(app, "sp_privacy", false));
        // Acceptance is recorded against version code 104.
        assertEquals(104L, SPUtil.get(app, "sp_version_code", 0L));

        start(null);
        // No dialog was created on this launch, so the latest one is still the accepted dialog.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushUrlComesFromTheIntentOrTheClipboard() {
        MainActivity fromIntent = start("{\"pushurl\":\"rtmp://127.0.0.1/live/a\",\"title\":\"今日直播\"}").get();
        assertEquals("今日直播", text(fromIntent, R.id.live_title));
        assertEquals("rtmp://127.0.0.1/live/a", ReflectionHelpers.getField(fromIntent, "pushUrl"));

        ActivityController<MainActivity> c = start(null);
        assertEquals(app.getString(R.string.pushurl_is_not_ok), text(c.get(), R.id.live_title));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", "rtmp://127.0.0.1/live/b"));
        // Stopping, restarting and resuming the activity with a URL on the clipboard is expected
        // to make it pick that URL up; the 100 ms idle runs any delayed work before the check.
        c.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("rtmp://127.0.0.1/live/b", ReflectionHelpers.getField(c.get(), "pushUrl"));
    }

    @Test
    public void cameraAttachesOpensAndPreviews() throws Exception {
        MainActivity a = start(null).get();
        // The preview surface stays hidden until a camera is opened.
        assertEquals(View.GONE, a.findViewById(R.id.surfaceView).getVisibility());
        plugIn(a);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.camera_connected)));
        assertTrue(ShadowToast.showedToast(app.getString(R.string.camera_is_opened)));
        assertEquals(View.GONE, a.findViewById(R.id.launch).getVisibility());
        waitFor(device::isPreviewing);
    }

    @Test
    public void batteryTextAndBarFollowTheCameraEverySecond() throws Exception {
        MainActivity a = start(null).get();
        // Before any camera is attached, the battery text reads camera_not_open.
        waitFor(() -> text(a, R.id.batteryText).equals(app.getString(R.string.camera_not_open)));
        plugIn(a);
        // A level of 0.5 must show as "50%"; the bar's percent field follows as a float, compared
        // to 0.2 within 1e-6.
        device.batteryLevel = 0.5;
        waitFor(() -> text(a, R.id.batteryText).equals("50%"));
        device.batteryLevel = 0.2;
        waitFor(() -> text(a, R.id.batteryText).equals("20%"));
        assertEquals(0.2f, (float) ReflectionHelpers.getField(a.findViewById(R.id.batteryProgressBar), "percent"), 1e-6);
    }

    @Test
    public void evSliderSetsTheCamerasExposure() throws Exception {
        MainActivity a = start(null).get();
        plugIn(a);
        SeekBar ev = a.findViewById(R.id.evSeekBar);
        // The slider starts at 625; moving it to 750 must make the device report 41 for
        // exposureCompensation.
        assertEquals(625, ev.getProgress());
        ev.setProgress(750);    // EV +1
        waitFor(() -> Integer.valueOf(41).equals(device.option("exposureCompensation")));
    }

    @Test
    public void qualityCyclesAndIsLockedWhileLive() throws Exception {
        // Each press of regulate moves to the next of three labels and wraps back to the first;
        // going live disables the button, and stopping enables it again.
        MainActivity a = startLiveCamera("quality").get();
        assertEquals("高清", text(a, R.id.bitrate));
        click(a, R.id.regulate);
        assertEquals("超清", text(a, R.id.bitrate));
        click(a, R.id.regulate);
        assertEquals("标清", text(a, R.id.bitrate));
        click(a, R.id.regulate);
        assertEquals("高清", text(a, R.id.bitrate));

        click(a, R.id.streamButton);
        assertFalse(a.findViewById(R.id.regulate).isEnabled());
        click(a, R.id.streamButton);
        assertTrue(a.findViewById(R.id.regulate).isEnabled());
    }

    @Test
    public void startLiveChecksThenStreamsTheCameraToTheServer() throws Exception {
        RtmpServer.ensureRunning();
        MainActivity noUrl = start(null).get();
        MainActivity http = start("{\"pushurl\":\"http://127.0.0.1/live/a\"}").get();
        MainActivity a = start("{\"pushurl\":\"" + RtmpServer.URL + "live\"}").get();
        click(a, R.id.streamButton);
        assertEquals(app.getString(R.string.need_open_camera), toast());

        UsbCameraPlug.plugIn(app, device);  // attached, not yet opened
        noUrl.findViewById(R.id.streamButton).performClick();
        assertEquals(app.getString(R.string.pushurl_is_not_ok), toast());
        // Both the missing and the http URL give the same text, so clearing the toasts makes sure
        // the second check sees a fresh toast.
        ShadowToast.reset();
        http.findViewById(R.id.streamButton).performClick();
        assertEquals(app.getString(R.string.pushurl_is_not_ok), toast());
        a.findViewById(R.id.streamButton).performClick();
        assertEquals(app.getString(R.string.camera_not_open), toast());
        assertEquals(app.getString(R.string.start_live), text(a, R.id.streamText));

        previewOn(a);
        click(a, R.id.streamButton);
        assertEquals(app.getString(R.string.stop_live), text(a, R.id.streamText));
        waitFor(() -> app.getString(R.string.rtmp_connected).equals(toast()));
        waitForAudioAndVideo("live");
        // The timer is zero-padded HH:MM:SS, so string comparison orders it like time; reaching
        // "00:00:02" means at least 2 s streamed.
        waitFor(() -> text(a, R.id.streamTimeText).compareTo("00:00:02") >= 0);

        click(a, R.id.streamButton);
        assertEquals(app.getString(R.string.start_live), text(a, R.id.streamText));
        assertEquals("00:00:00", text(a, R.id.streamTimeText));
        // Waits for the server to see the publish end and for the app's disconnect toast before
        // reading the finished recording.
        waitFor(() -> !RtmpServer.publishing("live") && app.getString(R.string.rtmp_disconnected).equals(toast()));
        byte[] flv = RtmpServer.recording("live");
        int video = flvTags(flv)[0];
        // The first video tag is the AVC sequence header (key frame, AVC, config record from the encoder's SPS).
        assertArrayEquals(new byte[]{0x17, 0, 0, 0, 0, 1, 66}, Arrays.copyOfRange(flv, video, video + 7));
    }

    @Test
    public void replugPreviewsAgainOnTheShownSurfaceAndStreams() throws Exception {
        RtmpServer.ensureRunning();
        MainActivity a = start("{\"pushurl\":\"" + RtmpServer.URL + "replug\"}").get();
        UsbCameraPlug plug = plugIn(a);
        waitFor(device::isPreviewing);
        plug.unplug();
        // Cleared so the camera_is_opened check below can only match the second opening.
        ShadowToast.reset();
        UsbCameraPlug.plugIn(app, device);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.camera_is_opened)));
        click(a, R.id.streamButton);
        waitForAudioAndVideo("replug");
        click(a, R.id.streamButton);
    }

    @Test
    public void droppedConnectionReconnectsAfterThreeSecondsButLeavingTheAppEndsTheLive() throws Exception {
        ActivityController<MainActivity> c = startLiveCamera("drop");
        MainActivity a = c.get();
        click(a, R.id.streamButton);
        waitFor(() -> RtmpServer.publishing("drop"));
        RtmpServer.drop("drop");
        waitFor(() -> app.getString(R.string.no_network).equals(toast()));
        assertFalse(RtmpServer.publishing("drop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        // The real sleep gives background threads time to act on what the looper ran, so a
        // reconnect arriving too early would show here.
        Thread.sleep(300);
        assertFalse(RtmpServer.publishing("drop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        waitFor(() -> RtmpServer.publishing("drop"));
        assertEquals(app.getString(R.string.stop_live), text(a, R.id.streamText));

        c.pause().stop();
        waitFor(() -> !RtmpServer.publishing("drop"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        assertFalse(RtmpServer.publishing("drop"));
        assertEquals(app.getString(R.string.start_live), text(a, R.id.streamText));
    }

    @Test
    public void changeLogoCopiesTransformsAndShowsThePickedImage() throws Exception {
        MainActivity a = start(null).get();
        SimpleDraweeView shown = a.findViewById(R.id.change_logo);
        // Before any pick, the logo view shows a resource URI; after the pick it shows a file URI.
        assertTrue(shown.getController().toString().contains("uri=res://cn.renridex.www/2131427358"));
        plugIn(a);
        click(a, R.id.change_logo);
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The stream is registered before the result is delivered and is closed once receiveResult
        // returns, so the app's copy has to happen during that call.
        try (InputStream in = app.getAssets().open("images/Logo.png")) {
            shadowOf(app.getContentResolver()).registerInputStream(picked, in);
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        }
        // Both the untouched copy and the transformed Logo.png are written to the app's files
        // directory.
        assertTrue(new File(app.getFilesDir(), "OriginLogo.png").exists());
        assertTrue(new File(app.getFilesDir(), "Logo.png").exists());
        Bitmap logo = ReflectionHelpers.getField(Camera.getInstance(app), "mLogo");
        assertEquals(128, logo.getWidth());     // the 64x64 image as the 128-wide nadir band
        assertTrue(shown.getController().toString().contains("uri=file:///"));
    }

    @Test
    public void settingsOpenOnlyWhenNotLive() throws Exception {
        // While not live, settings opens SettingsActivity, whose version text is checked.
        // clearNextStartedActivities drops that intent, so the null check after going live proves
        // the button started nothing. The final click ends the live.
        MainActivity a = startLiveCamera("settings").get();
        click(a, R.id.settingButton);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertEquals("版本 1.0.4", text(settings, R.id.settings_version));

        shadowOf(a).clearNextStartedActivities();
        click(a, R.id.streamButton);
        click(a, R.id.settingButton);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, R.id.streamButton);
    }

    @Test
    public void buglyInitRuns() {
        start(null);
        // Launching the activity is enough to initialise crash reporting with the configured app
        // id.
        assertEquals("YOUR_BUGLY_APP_ID", CrashReport.getAppID());
    }
}
