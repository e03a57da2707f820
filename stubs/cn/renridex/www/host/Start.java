// The start on this machine (the host): runs the app's MainActivity under Robolectric, as a user would start it,
// with the stand-in camera plugged in over the USB plug and the RTMP server (stubs/rtmp) up. Prints what the
// screen shows whenever it changes (texts, dialog, toasts) and presses the buttons given; saves screenshots where
// Robolectric can draw (native graphics, x86_64). Run through stubs/host/start.sh:
//   --params JSON      the launching intent's MainActivity.WECHAT_PARAMS ({"pushurl": ..., "title": ...}; '' for none)
//   --clipboard TEXT   TEXT on the system clipboard before the app starts, as the user copied it
//   --press a,b,...    accept refuse terms policy live quality settings logo ev=N back home open plug unplug drop
//                      wait=S, one each second
//   --seconds N        how long to run after the last press (default 5)
//   --screenshots DIR  a PNG per press and at the end (native graphics: the preview's pictures then don't reach the
//                      encoder, whose surface the USB plug's decoder can't post to, so the live records nothing)
// When the app's MainActivity finishes, the start takes it down as the system does, prints "finished: MainActivity"
// and ends its run.
package cn.renridex.www.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sydalix.standin.UsbCameraPlug;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.renridex.www.MainActivity;
import cn.renridex.www.R;

import static org.robolectric.Shadows.shadowOf;

public class Start {

    public static void main(String[] args) throws Exception {
        System.setProperty("start.args", String.join("\u0001", args));
        // Bugly reports over HTTP at once: it goes to a closed loopback port, never off this machine.
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", "9");
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        RtmpServer.ensureRunning();
        boolean draws = Arrays.asList(args).contains("--screenshots") && System.getProperty("os.arch").matches("amd64|x86_64");
        org.junit.runner.Result result = JUnitCore.runClasses(draws ? Drawn.class : Session.class);
        for (Failure f : result.getFailures()) {
            System.out.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = {UsbCameraPlug.ShadowPluggedConnection.class, ShadowShownSurfaceView.class}, qualifiers = "w800dp-h450dp-land")
    public static class Session {
        private final long mStart = System.currentTimeMillis();
        private ActivityController<MainActivity> mMain;
        private ActivityController<? extends Activity> mTop;
        private UsbCameraPlug mPlug;
        private final LiveCameraDevice mDevice = new LiveCameraDevice(2);
        private final java.util.Set<SurfaceHolder.Callback> mSurfaceTold = new java.util.HashSet<>();
        private String mScreen = "";
        private int mToasts;
        private String mShots;
        private int mShot;
        private boolean mFinished;

        @Test
        public void run() throws Exception {
            List<String> args = Arrays.asList(System.getProperty("start.args").split("\u0001", -1));
            String params = option(args, "--params", "{\"pushurl\":\"" + RtmpServer.URL + "demo\",\"title\":\"演示直播\"}");
            String press = option(args, "--press", "");
            mShots = getClass() == Drawn.class ? option(args, "--screenshots", null) : null;
            if (mShots == null && args.contains("--screenshots")) {
                System.out.println("no screenshots: Robolectric draws only on x86_64");
            }
            UsbCameraPlug.addPassThroughCodecs(1 << 16);
            PcmH264Encoder.install(MainActivity.vOutWidth, MainActivity.vOutHeight);
            if (mShots != null) {
                // Native graphics gives the decoder a native Surface, which the plug's decoder cannot post to.
                ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
            }
            // Installed before the app's Bugly, which then hands crashes on to it instead of ending silently.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (thread.getName().startsWith("Fresco") && e instanceof LinkageError) {
                    System.out.println("image not shown: Fresco has no native image pipeline on this host");
                } else {
                    System.out.println("crash in " + thread.getName() + ":");
                    e.printStackTrace(System.out);
                    System.exit(1);
                }
            });
            String clip = option(args, "--clipboard", null);
            if (clip != null) {
                ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newPlainText("text", clip));
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN);
            if (!params.isEmpty()) {
                intent.putExtra(MainActivity.WECHAT_PARAMS, params);
            }
            System.out.println("start: " + intent + " " + params);
            mMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
            mTop = mMain;
            run(1);
            perform("plug");
            for (String p : press.isEmpty() ? new String[0] : press.split(",")) {
                if (!mFinished) {
                    perform(p.trim());
                }
            }
            run(Integer.parseInt(option(args, "--seconds", "5")));
            shot("end");
            if (!mFinished && mMain.get().getString(R.string.stop_live).equals(text(mMain.get(), R.id.streamText))) {
                perform("live");    // the user ends the live
            }
        }

        private static String option(List<String> args, String name, String def) {
            int i = args.indexOf(name);
            return i >= 0 && i + 1 < args.size() ? args.get(i + 1) : def;
        }

        private void perform(String press) throws Exception {
            System.out.println(String.format("%6.1fs press: %s", (System.currentTimeMillis() - mStart) / 1000.0, press));
            MainActivity main = mMain.get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            String[] kv = press.split("=");
            switch (kv[0]) {
                case "accept":
                case "refuse":
                    tap(dialog.findViewById(kv[0].equals("accept") ? R.id.btn_enter : R.id.btn_exit));
                    break;
                case "terms":
                case "policy":
                    TextView tips = dialog.findViewById(R.id.tv_privacy_tips);
                    String key = main.getString(kv[0].equals("terms") ? R.string.privacy_tips_key1 : R.string.privacy_tips_key2);
                    int at = tips.getText().toString().indexOf(key);
                    ((Spanned) tips.getText()).getSpans(at, at + 1, ClickableSpan.class)[0].onClick(tips);
                    break;
                case "live":
                    tap(main.findViewById(R.id.streamButton));
                    break;
                case "quality":
                    tap(main.findViewById(R.id.regulate));
                    break;
                case "settings":
                    tap(main.findViewById(R.id.settingButton));
                    break;
                case "logo":
                    tap(main.findViewById(R.id.change_logo));
                    break;
                case "ev":
                    ((SeekBar) main.findViewById(R.id.evSeekBar)).setProgress(Integer.parseInt(kv[1]));
                    break;
                case "back":
                    if (mTop != mMain) {
                        mTop.pause();
                        mMain.restart().resume();
                        mTop.stop().destroy();
                        mTop = mMain;
                    }
                    break;
                case "home":
                    mTop.pause().stop();
                    break;
                case "open":
                    mTop.restart().resume();
                    break;
                case "plug":
                    mPlug = UsbCameraPlug.plugIn(RuntimeEnvironment.getApplication(), mDevice);
                    break;
                case "unplug":
                    mPlug.unplug();
                    break;
                case "drop":
                    String url = ReflectionHelpers.getField(main, "pushUrl");
                    RtmpServer.drop(Uri.parse(url).getLastPathSegment());
                    break;
                case "wait":
                    run(Integer.parseInt(kv[1]) - 1);
                    break;
                default:
                    System.out.println("unknown press: " + press);
            }
            run(1);
            shot(kv[0]);
        }

        /** A finger's tap: a disabled view takes none. */
        private static void tap(View v) {
            if (v.isEnabled()) {
                v.performClick();
            }
        }

        /** Lets the app run for some seconds, as the system would: its looper, started activities, surfaces. */
        private void run(int seconds) throws Exception {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (!mFinished && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                startActivities();
                SurfaceView surface = mMain.get().findViewById(R.id.surfaceView);
                java.util.Collection<SurfaceHolder.Callback> callbacks = shadowOf(surface).getFakeSurfaceHolder().getCallbacks();
                for (SurfaceHolder.Callback c : new ArrayList<>(callbacks)) {
                    if (surface.getVisibility() == View.VISIBLE && mSurfaceTold.add(c)) {
                        c.surfaceCreated(surface.getHolder());     // the window gives the visible view its surface
                    }
                }
                print();
                if (mMain.get().isFinishing()) {
                    mMain.pause().stop().destroy();
                    mFinished = true;
                    System.out.println(String.format("%6.1fs finished: ", (System.currentTimeMillis() - mStart) / 1000.0)
                            + mMain.get().getClass().getSimpleName());
                }
            }
        }

        private void startActivities() throws Exception {
            Intent next = shadowOf(mMain.get()).getNextStartedActivity();
            if (next == null) {
                return;
            }
            if (Intent.ACTION_GET_CONTENT.equals(next.getAction())) {
                // The picker: the user picks the app's own logo image.
                File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.png");
                try (InputStream in = mMain.get().getAssets().open("images/Logo.png")) {
                    Files.copy(in, picked.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                System.out.println("picker: " + picked);
                shadowOf(mMain.get()).receiveResult(next, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(mMain.get().getPackageName())) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                mMain.pause();
                mTop = Robolectric.buildActivity(type, next).setup();
                mMain.stop();
            }
        }

        private void print() {
            Activity top = mTop.get();
            StringBuilder s = new StringBuilder(top.getClass().getSimpleName()).append(':');
            describe(top.getWindow().getDecorView(), s);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                describe(dialog.getWindow().getDecorView(), s.append(" | dialog:"));
            }
            String time = String.format("%6.1fs ", (System.currentTimeMillis() - mStart) / 1000.0);
            if (!s.toString().equals(mScreen)) {
                mScreen = s.toString();
                System.out.println(time + "screen: " + mScreen);
            }
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; mToasts < toasts.size(); mToasts++) {
                System.out.println(time + "toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
            }
        }

        private static void describe(View v, StringBuilder s) {
            if (v.getVisibility() != View.VISIBLE) {
                return;
            }
            String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : null;
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                s.append(' ').append(name == null ? "" : name + "=").append('"').append(((TextView) v).getText()).append('"');
            } else if (v instanceof SeekBar) {
                s.append(' ').append(name).append('=').append(((SeekBar) v).getProgress());
            } else if (name != null && !(v instanceof ViewGroup) && !(v instanceof TextView)) {
                s.append(' ').append(name).append(v.isEnabled() ? "" : "(disabled)");
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    describe(((ViewGroup) v).getChildAt(i), s);
                }
            }
        }

        private void shot(String name) throws Exception {
            if (mShots == null) {
                return;
            }
            new File(mShots).mkdirs();
            View decor = mTop.get().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                canvas.translate((decor.getWidth() - d.getWidth()) / 2f, (decor.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
            }
            File file = new File(mShots, String.format("%02d-%s.png", ++mShot, name));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file);
        }

        private static String text(Activity a, int id) {
            return ((TextView) a.findViewById(id)).getText().toString();
        }
    }

    /** The same run where Robolectric draws for real, so screenshots show the screen. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Drawn extends Session {
    }
}
