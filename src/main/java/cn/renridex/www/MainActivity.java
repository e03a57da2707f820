/*
 * Runs a single screen that streams video from a USB-attached camera to an RTMP server and lets
 * the user start, stop and tune the stream. The push URL and title come from a JSON extra on the
 * launching intent, or later from the clipboard. startLive checks them and opens the RTMP
 * connection through an FLV muxer. Only when that connection reports success does the camera start
 * encoding, and its formats and frames then flow through the stream callback into the muxer.
 * Network errors pause the camera stream and start a three-second reconnect timer plus a longer
 * check timer that decides when reconnection has settled; the needReconnect flag lets a user stop
 * or a move to the background suppress retries. Around this sit a privacy-consent dialog tied to
 * the app version, a logo picker, exposure and bitrate controls, and one-second timers for battery
 * level and elapsed live time.
 */
package cn.renridex.www;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.renridex.www.privacy.AppUtil;
import cn.renridex.www.privacy.PrivacyDialog;
import cn.renridex.www.privacy.PrivacyPolicyActivity;
import cn.renridex.www.privacy.SPUtil;
import cn.renridex.www.privacy.TermsActivity;
import cn.renridex.www.util.AppStateMonitor;
import cn.renridex.www.util.IntentPath;
import cn.renridex.www.util.Util;

import com.blankj.utilcode.constant.TimeConstants;
import com.blankj.utilcode.util.ClipboardUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.JsonUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.github.faucamp.simplertmp.RtmpHandler;
import com.sydalix.sdk.smuze.Camera;
import com.sydalix.sdk.smuze.util.UsbUtil;
import com.tencent.bugly.Bugly;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import net.ossrs.yasea.SrsFlvMuxer;
import net.ossrs.yasea.SrsMp4Muxer;
import net.ossrs.yasea.SrsRecordHandler;

/**
 * Receives RTMP connection events directly, because the FLV muxer is built with an RtmpHandler
 * wrapping this activity; the recording callbacks only log.
 */
public class MainActivity extends AppCompatActivity implements RtmpHandler.RtmpListener,
    SrsRecordHandler.SrsRecordListener {
    private static final String TAG = "MainActivity";
    private static final Boolean DEBUG = true;

    /**
     * Holds the most recently created instance of this activity; it is assigned in onCreate and
     * not cleared anywhere in this class.
     */
    public static Activity mainActivity;

    /**
     * Intent extra key whose value is a JSON string; getLiveInfo reads its pushurl and title
     * fields.
     */
    public static final String WECHAT_PARAMS = "MainActivity.WechatParams";

    private Camera mCamera = null;

    private ImageView mImageView = null;
    private TextView mStreamTimeTextView = null;
    private Button mStreamButton = null;
    private TextView mStreamText = null;
    private TextView mInfoView = null;
    /**
     * Exposure is mapped onto a slider running from 0 to EV_SLIDER_MAX, with EV_SLIDER_MID as EV
     * 0, so the slider covers EV -2 to +2 and the default 0.5 sits at progress 625.
     */
    private static final float DEFAULT_EV = 0.5f;
    private static final int EV_SLIDER_MAX = 1000;
    private static final int EV_SLIDER_MID = 500;
    private Timer mBatteryTimer = null;
    private Timer mLiveTimeTimer = null;
    /**
     * Seconds shown on the live clock; it is incremented on the UI thread by the live-time timer
     * and reset to 0 only by a stop.
     */
    private int mLiveTime = 0;
    private SeekBar mEvSlider = null;
    /**
     * Set by the camera state callbacks; startLive refuses to start without it, and the battery
     * display switches its text on it.
     */
    private boolean mIsCameraOpend = false;

    /**
     * True from a successful startLive until stopLive; pauseLive leaves it true, so the logo
     * picker and settings stay blocked during reconnects.
     */
    private boolean isStreaming = false;
    private int  mStreamCallbackIsCompolete = 0;
    /**
     * -1 marks a deliberate stop (the stop button or the app moving to the background) and blocks
     * automatic reconnects; a user start sets 0, and the reconnect timer restarts the stream only
     * for 0 or 1.
     */
    private int  needReconnect = 0;

    private TextView    mBitrateText = null;
    private ImageView mRegulateButton = null;

    private SurfaceView mSurfaceView = null;
    private ImageView mReadmeImageView = null;
    private ProgressBar mLoadingProgressBar = null;
    private Button  mButtonSetting = null;
    private SimpleDraweeView mSimpleDraweeView = null;
    private String mAppPath = null;
    private String mLogoInputPath = null;
    private String mLogoPath = null;

    private TextView mLiveTitle = null;

    /**
     * Video bitrate handed to the camera's stream config in onRtmpConnected; the quality button
     * cycles it among 6,144,000, 8,192,000 and 10,240,000, starting at the middle value.
     */
    private Integer vBitrate = 8192 * 1000;
    /**
     * RTMP target, filled from the launch intent; on return to the foreground it is read from the
     * clipboard while it is still null or empty.
     */
    private String pushUrl = null;
    private String liveTitle = "";

    private CountDownTimer countDownTimer = null;
    private Handler countDownHandler = null;

    private String SP_PRIVACY = "sp_privacy";        // 是否同意隐私协议
    private String SP_VERSION_CODE = "sp_version_code";   // app当前版本号
    private long versionCode;                   // 本地保存的app版本号
    private long currentVersionCode;            // 当前应用版本号
    private boolean isCheckPrivacy = false;

    private String LOGO_CACHE_KEY = "LOGO_PATH";        // logo缓存key

    /**
     * reconnectTimer delays each retry by three seconds; reconnectCheckTimer polls every three
     * seconds to decide when retries have stopped.
     */
    private CountDownTimer reconnectTimer = null;
    private CountDownTimer reconnectCheckTimer = null;
    /**
     * True while a reconnect cycle runs; it silences the connect and disconnect toasts and keeps
     * disableButton from restyling the stream button.
     */
    private boolean reconnecting = false;
    /**
     * Time of the latest reconnect() call; reconnectCheck treats more than 3.5 seconds since then
     * as a settled connection.
     */
    private long lastReconnectTime = 0;
    /**
     * Time of the latest socket exception; because it starts at 0, the first exception always
     * pauses the stream.
     */
    private long lastRtmpSocketException = 0;
    /**
     * Set when RTMP connects and cleared when it disconnects; reconnectCheck reads it before
     * restoring the live styling.
     */
    private boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fresco is initialized before setContentView inflates the layout that holds the
        // SimpleDraweeView logo.
        Fresco.initialize(this);

        mainActivity = this;

        System.out.println("BuildConfig.VERSION_NAME" + BuildConfig.VERSION_NAME);

        // Sends LogUtils output to files with prefix E in a directory on external storage, in
        // addition to the normal log.
        LogUtils.Config config = LogUtils.getConfig();
        config.setDir("/sdcard/Alarms");
        config.setFilePrefix("E");
        config.setLog2FileSwitch(true);

        LogUtils.file("初始化完成");

        // Foreground and background transitions of the whole app drive clipboard reading and
        // stopping the stream.
        AppStateMonitor.track(getApplication(), new AppStateMonitor.AppStateChangeListener(){
            @Override
            public void appTurnIntoForeground() {
                // Reusing one Handler and clearing its queue means that several foreground events
                // within 100 ms lead to a single getCopyData call.
                if (countDownHandler == null) {
                    countDownHandler = new Handler();
                } else {
                    countDownHandler.removeCallbacksAndMessages(null);
                }
                countDownHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getCopyData();
                    }
                }, 100);
            }

            @Override
            public void appTurnIntoBackGround() {
                // Marking the stop as deliberate before stopping means an RTMP disconnect arriving
                // afterwards does not schedule a reconnect.
                needReconnect = -1;
                stopLive();
            }
        });

        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 检测隐私协议
        check();

        // 检测升级
        checkUpdate();

        // The RtmpHandler wraps this activity, so the muxer's connection events land in the onRtmp
        // methods below; the muxer must exist before startLive or the stream callback use it.
        mFlvMuxer = new SrsFlvMuxer(new RtmpHandler(this));


        Util.verifyStoragePermissions(this);

        // The layout must be set before getLiveInfo and initLogo run, because both look up views.
        setContentView(R.layout.activity_main);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
        }

        // 检查是否是从微信小程序跳转过来
        getLiveInfo();

        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mReadmeImageView = (ImageView) findViewById(R.id.launch);
        mLoadingProgressBar = (ProgressBar)findViewById(R.id.loading);


        try {
            // Configures the camera singleton, loads the logos and registers the state callback;
            // any exception is only printed, and setup continues with the rest of the UI.
            mCamera = Camera.getInstance(getApplicationContext());
            // Enable/Disable logging
            mCamera.setLoggingEnabled(false);
            mCamera.setStablized(true);

            mCamera.setShutDownDelay(10);

            initLogo();

            // Device events chain together: an attach opens the camera, a successful open sets
            // exposure and starts the preview, and a close or detach stops any live stream.
            mCamera.setStateCallback(new Camera.StateCallback() {
                @Override
                public void onOpened() {
                    Log.w(TAG, "onOpened");
                    mCamera.setEV(DEFAULT_EV);
                    mIsCameraOpend = true;
                    showMessage(getResources().getString(R.string.camera_is_opened));
                    // Visibility changes go through runOnUiThread so they are applied on the UI
                    // thread, whichever thread delivers the callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSurfaceView.setVisibility(View.VISIBLE);
                            mReadmeImageView.setVisibility(View.GONE);
                        }
                    });
                    mCamera.startPreview(mSurfaceView);

                }

                @Override
                public void onOpenFailed(String error) {
                    Log.w(TAG, "onOpenFailed");
                    mIsCameraOpend = false;
                    // With DEBUG on, the SDK's error text is appended to the toast.
                    if(DEBUG) {
                        showMessage(getResources().getString(R.string.open_failed) + " " + error);
                    } else {
                        showMessage(getResources().getString(R.string.open_failed));
                    }
                }

                @Override
                public void onClosed() {
                    mIsCameraOpend = false;
                    showMessage(getResources().getString(R.string.camera_is_closed));
                    stopLive();
                }

                @Override
                public void onAttached() {
                    Log.w(TAG, "onAttached");
                    showMessage(getResources().getString(R.string.camera_connected));

                    // A false return from open() is reported at once; a successful open is
                    // confirmed later through onOpened.
                    if (!mCamera.open()) {
                        showMessage(getResources().getString(R.string.open_failed)+ (DEBUG? " 2": ""));
                    }
                }

                @Override
                public void onDetached() {
                    Log.w(TAG, "onDetached");
                    mIsCameraOpend = false;
                    showMessage(getResources().getString(R.string.camera_disconnected));
                    stopLive();
                }

                @Override
                public void onDisconnect() {
                    Log.w(TAG, "onDisconnect");
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 直播时间
        mStreamTimeTextView = (TextView) findViewById(R.id.streamTimeText);

        // 推流按钮
        mStreamText = (TextView) findViewById(R.id.streamText);
        mStreamButton = (Button) findViewById(R.id.streamButton);
        mStreamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting clears the deliberate-stop mark so network drops during this session
                // trigger reconnects; stopping sets the mark before stopping.
                if (isStreaming == false) {
                    needReconnect = 0;
                    startLive();
                } else {
                    needReconnect = -1;
                    stopLive();
                }
            }
        });



        // 电池信息
        mInfoView = (TextView) findViewById(R.id.batteryText);

        // 调整EV曝光
        mEvSlider = (SeekBar) findViewById(R.id.evSeekBar);
        // Progress is set before the listener is attached, so no EV is pushed to the camera here;
        // onOpened applies DEFAULT_EV instead.
        mEvSlider.setMax(EV_SLIDER_MAX);
        mEvSlider.setProgress(fromEv(DEFAULT_EV));
        mEvSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Applied on every change, programmatic ones included; for example, progress 250
                // gives (250 - 500) * 2 / 500 = EV -1.
                mCamera.setEV(toEv(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // 设置码流
        mBitrateText = (TextView) findViewById(R.id.bitrate);
        // The initial label matches the starting vBitrate of 8,192,000.
        mBitrateText.setText(getResources().getString(R.string.quality_hd));

        mRegulateButton = (ImageView) findViewById(R.id.regulate);
        mRegulateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles SD to HD to SHD and back to SD. Comparing the Integer with an int literal
                // unboxes it, so each test is by value; disableButton locks this control while
                // streaming, so a change applies to the next connection.
                if (vBitrate == 6144 * 1000) {      // 标清 切换到 高清
                    vBitrate = 8192 * 1000;
                    mBitrateText.setText(getResources().getString(R.string.quality_hd));
                } else if (vBitrate == 8192 * 1000) { // 高清 切换到 超清
                    vBitrate = 10240 * 1000;
                    mBitrateText.setText(getResources().getString(R.string.quality_shd));
                } else if (vBitrate == 10240 * 1000) { // 超清 切换到 标清
                    vBitrate = 6144 * 1000;
                    mBitrateText.setText(getResources().getString(R.string.quality_sd));
                }
            }
        });

        // 设置按钮
        mButtonSetting = (Button)findViewById(R.id.settingButton);
        mButtonSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Ignored while streaming; otherwise the window is forced out of fullscreen before
                // the settings screen opens.
                if (isStreaming == false) {
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void startLive() {
        if (!isConnectDevice()) {
            showMessage(getResources().getString(R.string.need_open_camera));
            return;
        }

        if (pushUrl == null) {
            showMessage(getResources().getString(R.string.pushurl_is_not_ok));
            return;
        }

        if (!Pattern.matches("^rtmp://.*?", pushUrl)) {
            showMessage(getResources().getString(R.string.pushurl_is_not_ok));
            return;
        }

        if (!mIsCameraOpend) {
            showMessage(getResources().getString(R.string.camera_not_open));
            return;
        }

        isStreaming = true;
        mStreamCallbackIsCompolete = 0;

        updateLiveTime("start");
        disableButton();

        mStreamTimeTextView.setVisibility(View.VISIBLE);

        mFlvMuxer.start(pushUrl);
        mFlvMuxer.setVideoResolution(vOutWidth, vOutHeight);
        // Formats are cached from the first session, and the stream callback adds a track only
        // while its format is still null, so later starts add the tracks again here; on the first
        // start both are null and the callbacks add them.
        if (videoMediaFormat != null) {
            videoFlvTrack = mFlvMuxer.addTrack(videoMediaFormat);
        }
        if (audioMediaFormat != null) {
            audioFlvTrack = mFlvMuxer.addTrack(audioMediaFormat);
        }

    }

    /**
     * Stops the camera stream after a network error but keeps isStreaming, the running clock and
     * the locked controls, showing the warning button and a yellow clock until a reconnect or a
     * stop.
     */
    private void pauseLive() {
        mCamera.stopStream(mStreamCallback);

        mStreamButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_warn));
        mStreamTimeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorYellow));
    }

    /**
     * Full stop used by the button, the move to the background, a camera close and a detach. It
     * clears isStreaming, resets the clock, unlocks quality, stops the camera stream (whose
     * onComplete stops the muxer) and restores the start styling. It leaves needReconnect alone,
     * so the button and background callers set it first.
     */
    private void stopLive() {
        LogUtils.v("Stop");
        isStreaming = false;

        // 更新上传时间
        updateLiveTime("stop");
        enableButton();
        mCamera.stopStream(mStreamCallback);
        mStreamText.setText(getResources().getString(R.string.start_live));
        mStreamButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_start));
        mStreamTimeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
    }

    /**
     * Fills pushUrl only when it is null or empty, so a URL from the launch intent is kept; the
     * clipboard text is taken as is and checked later by startLive.
     */
    private void getCopyData() {
        if (pushUrl == null || pushUrl.isEmpty()) {
            pushUrl = ClipboardUtils.getText().toString();
            Log.w(TAG, "复制的内容：" + pushUrl);
        }
    }

    /**
     * Reads the JSON extra from the launching intent into pushUrl and liveTitle; a null or empty
     * title is replaced by the pushurl_is_not_ok string, which the title view then shows.
     */
    private void getLiveInfo() {
        Intent intent = getIntent();
        String s = intent.getStringExtra(WECHAT_PARAMS);

        System.out.println("====================== s");
        pushUrl = JsonUtils.getString(s, "pushurl");
        liveTitle = JsonUtils.getString(s, "title");

        System.out.println("pushUrl:" + pushUrl);
        System.out.println("liveTitle:" + liveTitle);

        System.out.println((liveTitle == null));
        System.out.println((liveTitle == ""));

        if (liveTitle == null || liveTitle.isEmpty()) {
            liveTitle = getResources().getString(R.string.pushurl_is_not_ok);
        }

        mLiveTitle = (TextView) findViewById(R.id.live_title);      // 标题
        mLiveTitle.setText(liveTitle);

        System.out.println("====================== e");
    }

    /**
     * Undoes the quality-control lock applied by disableButton.
     */
    private void enableButton() {
        mBitrateText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        mRegulateButton.setEnabled(true);
        mRegulateButton.setImageResource(R.drawable.regulate);
    }

    /**
     * While reconnecting, only the quality control is locked, and the stream button keeps the
     * warning look set by pauseLive; otherwise the button also switches to the stop look.
     */
    private void disableButton() {
        if (!reconnecting) {
            mStreamText.setText(getResources().getString(R.string.stop_live));
            mStreamButton.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.btn_stop));
            mStreamTimeTextView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
        }

        mRegulateButton.setEnabled(false);
        mRegulateButton.setImageResource(R.drawable.regulate_disable);
        mBitrateText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorDisable));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.w(TAG, "onResume");

        // Opens the camera on every resume; the outcome arrives through the state callback.
        mCamera.open();
        mBatteryTimer = new Timer("battery-timer");
        // Runs at once and then every second, posting its work to the UI thread because it touches
        // views; without an open camera the text shows the not-open message, but the bar still
        // gets whatever getBatteryLevel returns.
        mBatteryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final int batteryLevel = mCamera.getBatteryLevel();
                        if (mIsCameraOpend) {
                            mInfoView.setText(batteryLevel + "%");
                        } else {
                            mInfoView.setText(getResources().getString(R.string.camera_not_open));
                        }
                        // Looked up on every tick; DrawView receives the raw battery level as its
                        // progress.
                        DrawView view = (DrawView) findViewById(R.id.batteryProgressBar);
                        view.setProgress(batteryLevel);
                    }
                });
            }
        }, 0, 1000);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here pairs with the timer creation in onResume, so only one battery timer
        // exists at a time.
        if (mBatteryTimer != null) {
            mBatteryTimer.cancel();
            mBatteryTimer = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Lowers the shutdown delay from the 10 set in onCreate while the activity is not visible.
        mCamera.setShutDownDelay(1);
    }

    /**
     * Camera, RTMP and timer callbacks can call this because the toast is posted to the UI thread.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                // 使用Toast来显示消息
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Maps slider progress to EV linearly: 0 gives -2, 500 gives 0 and 1000 gives +2.
     */
    private static float toEv(int value) {
        return (value - EV_SLIDER_MID) * 2f / EV_SLIDER_MID;
    }

    /**
     * Inverse of toEv, truncated to int: 0.5 gives 500 + 0.25 * 500 = 625.
     */
    private static int fromEv(float ev) {
        return (int) (EV_SLIDER_MID + ev / 2f * EV_SLIDER_MID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.v("-----------------onDestroy");
    }



    //--------- 摄像头推流回调

    private Camera.StreamCallback mStreamCallback = new Camera.StreamCallback() {
        // Receives encoder output after startStream in onRtmpConnected: formats register muxer
        // tracks once, frames go to the muxer by track index, and completion stops the muxer.
        @Override
        public void onVideoFormat(MediaFormat format) {
            Log.v(TAG, "onVideoFormat");
            System.out.println(format);

            // Only the first format is kept and registered; later sessions reuse it and rely on
            // startLive to add the track again.
            if (videoMediaFormat == null) {
                videoMediaFormat = format;
                videoFlvTrack = mFlvMuxer.addTrack(videoMediaFormat);
            }
        }

        @Override
        public void onAudioFormat(MediaFormat format) {
            if (audioMediaFormat == null) {
                audioMediaFormat = format;
                audioFlvTrack = mFlvMuxer.addTrack(audioMediaFormat);
            }
        }

        @Override
        public void onVideoFrame(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            // Writes into the track index from the latest addTrack for video.
            mFlvMuxer.writeSampleData(videoFlvTrack, data, bufferInfo);
        }

        @Override
        public void onAudioFrame(ByteBuffer data, MediaCodec.BufferInfo bufferInfo) {
            mFlvMuxer.writeSampleData(audioFlvTrack, data, bufferInfo);
        }

        @Override
        public void onComplete() {
            Log.w(TAG, "mStreamCallback.onComplete");
            // Reached after stopStream from stopLive or pauseLive, so the RTMP side is shut down
            // along with the camera stream.
            if (mFlvMuxer != null) {
                Log.w(TAG, "mFlvMuxer.stop");
                mFlvMuxer.stop();
            }
        }

        @Override
        public void onError(int code, String err) {
            Log.w(TAG, "StreamCallback OnError:" + code + ":" + err + " / "+ mCamera.isOpened());
            // Error code 501 makes the callback reopen the camera instead of showing the message.
            if (code == 501) {
                mCamera.open();
            } else {
                showMessage(err);
            }
        }
    };


    /**
     * Created once in onCreate and started for each session by startLive; it is stopped by stream
     * completion and by reconnectCheck.
     */
    private SrsFlvMuxer mFlvMuxer;

    private MediaCodec vencoder;
    private MediaCodec aencoder;
    private SrsMp4Muxer mMp4Muxer;

    /**
     * Track indexes returned by addTrack and passed to writeSampleData.
     */
    private int videoFlvTrack;
    private int audioFlvTrack;
    private int videoMp4Track;
    private int audioMp4Track;

    /**
     * Cached from the first stream and never reset in this class, so they survive a stop and
     * restart.
     */
    private MediaFormat audioMediaFormat = null;
    private MediaFormat videoMediaFormat = null;

    /**
     * Output size used for both the muxer resolution and the camera stream config.
     */
    public static int vOutWidth = 3840;
    public static int vOutHeight = 1920;

    public static final int VGOP = 48;
    public static final int VFPS = 24;
    public static final String VCODEC = "video/avc"; // Video codec to be used
    public static final int ASAMPLERATE = 44100; // Audio sample rate
    public static final int ABITRATE = 64 * 1024; // Audio bitrate in bps
    public static final String ACODEC = "audio/mp4a-latm"; // Audio codec to be used

    public static int aChannelConfig = AudioFormat.CHANNEL_IN_STEREO; // Audio channel configuration

    @Override
    public void onRecordIllegalArgumentException(IllegalArgumentException e) {

    }


    @Override
    public void onRtmpAudioBitrateChanged(double bitrate) {

    }

    @Override
    public void onRtmpAudioStreaming() {

    }

    /**
     * Only a successful RTMP connection starts camera encoding, using the current resolution,
     * codec and vBitrate; during a reconnect the toast is suppressed, and an exception from
     * startStream is only printed.
     */
    @Override
    public void onRtmpConnected(String msg) {
        Log.w(TAG, "RTMP onRtmpConnected " + msg + ",reconnecting:" + reconnecting);

        if (!reconnecting) {
            showMessage(getResources().getString(R.string.rtmp_connected));
        }
        isConnected = true;

        try {
            mCamera.startStream(new Camera.StreamConfig(vOutWidth, vOutHeight, VCODEC, vBitrate), mStreamCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRtmpConnecting(String msg) {

        Log.w(TAG, "RTMP onRtmpConnecting " + msg + ",reconnecting:" + reconnecting);

    }

    /**
     * needReconnect of -1 means a user or background stop; any other value schedules a retry in
     * three seconds and starts the check timer.
     */
    @Override
    public void onRtmpDisconnected() {
        Log.w(TAG, "onRtmpDisconnected");

        if (!reconnecting) {
            showMessage(getResources().getString(R.string.rtmp_disconnected));
        }
        isConnected = false;

        if (needReconnect != -1) { // 非主动断开
            reconnect();

            reconnectCheck();
        }
    }

    /**
     * Unlike a disconnect, this always starts the reconnect cycle; the retry still fires only if
     * needReconnect is 0 or 1 when its timer finishes.
     */
    @Override
    public void onRtmpIOException(IOException e) {
        Log.w(TAG, "onRtmpIOException");

        showMessage(getResources().getString(R.string.no_network));
        pauseLive();

        reconnect();

        reconnectCheck();
    }

    @Override
    public void onRtmpIllegalArgumentException(IllegalArgumentException e) {
        Log.w(TAG, "onRtmpIllegalArgumentException");
    }

    @Override
    public void onRtmpIllegalStateException(IllegalStateException e) {
        Log.w(TAG, "onRtmpIllegalStateException");
    }

    @Override
    public void onRtmpSocketException(SocketException e) {
        Log.w(TAG, "onRtmpSocketException");

        // A burst of socket exceptions pauses the stream only once: with exceptions at 0 s, 0.4 s
        // and 2 s, the first and third pause it, and the second does not because only 0.4 s had
        // passed.
        if (Math.abs(TimeUtils.getTimeSpanByNow(lastRtmpSocketException, TimeConstants.MSEC)) > 1*1000) {
            pauseLive();
        }

        // Updated after the check, so each exception is measured from the one before it.
        lastRtmpSocketException = TimeUtils.getNowMills();

        if (e.getMessage().equals("Software caused connection abort")) {        // 3G、4G切换到wifi
        } else if (e.getMessage().equals("Broken pipe")) {                      // 拔掉网线

        }
    }

    @Override
    public void onRtmpStopped() {
        Log.w(TAG, "onRtmpStopped");
    }

    @Override
    public void onRtmpVideoBitrateChanged(double bitrate) {
    }

    @Override
    public void onRtmpVideoFpsChanged(double fps) {

    }

    @Override
    public void onRtmpVideoStreaming() {

    }

    @Override
    public void onRecordPause() {
        LogUtils.d("RECORD onRecordPause");
    }

    @Override
    public void onRecordResume() {
        LogUtils.d("RECORD onRecordResume");
    }

    @Override
    public void onRecordStarted(String msg) {
        LogUtils.d("RECORD onRecordStarted");
    }

    @Override
    public void onRecordFinished(String msg) {
        LogUtils.d("RECORD onRecordFinished");
    }

    @Override
    public void onRecordIOException(IOException e) {
        LogUtils.d("RECORD onRecordIOException");
    }

    /**
     * Shows the consent dialog when consent was never given or was stored under a different app
     * version, so every version change asks again.
     */
    private void check() {
        // 当前app版本号
        currentVersionCode = AppUtil.getAppVersionCode(this);
        // 本地保存的app版本号
        versionCode = (long) SPUtil.get(this, SP_VERSION_CODE, 0L);

        // 获取隐私协议状态
        isCheckPrivacy = (boolean) SPUtil.get(this, SP_PRIVACY, false);


        // 未同意隐私协议 或者 版本不一致时
        if (!isCheckPrivacy || versionCode != currentVersionCode) {
            showPrivacy();
        }
    }

    /**
     * 弹出隐私协议
     */
    private void showPrivacy() {
        // The dialog is shown first and its text styled afterwards; the two key phrases are found
        // in the tip string, and each gets blue color, an 18dp size and a click handler that opens
        // the terms or the privacy screen.
        final PrivacyDialog dialog = new PrivacyDialog(this);
        TextView privacyTips = (TextView) dialog.findViewById(R.id.tv_privacy_tips);
        TextView exit = (TextView) dialog.findViewById(R.id.btn_exit);
        TextView enter = (TextView) dialog.findViewById(R.id.btn_enter);
        dialog.show();
        int startIndex1, startIndex2;
        String privacyTip = getResources().getString(R.string.privacy_tips);
        String privacyTipsKey1 = getResources().getString(R.string.privacy_tips_key1);
        String privacyTipsKey2 = getResources().getString(R.string.privacy_tips_key2);
        startIndex1 = privacyTip.indexOf(privacyTipsKey1);
        startIndex2 = privacyTip.indexOf(privacyTipsKey2);

        SpannableString spannableString;
        spannableString = new SpannableString(privacyTip);
        // 设置颜色
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorBlue)),
                startIndex1, startIndex1 + privacyTipsKey1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getApplicationContext(), R.color.colorBlue)),
                startIndex2, startIndex2 + privacyTipsKey2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 设置字体大小
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),
                startIndex1, startIndex1 + privacyTipsKey1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(18, true),
                startIndex2, startIndex2 + privacyTipsKey2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // 设置点击事件
        spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {    // 用户协议
                        Intent intent = new Intent(MainActivity.this, TermsActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);    // true表示显示下划线
                    }
                },
                startIndex1, startIndex1 + privacyTipsKey1.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        spannableString.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {     // 隐私政策
                        Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        ds.setUnderlineText(false);    // true表示显示下划线
                    }
                },
                startIndex2, startIndex2 + privacyTipsKey2.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        privacyTips.setHighlightColor(Color.TRANSPARENT);   // 点击文字时的背景色
        privacyTips.setMovementMethod(LinkMovementMethod.getInstance());    // 设置后可点击文字部分
        privacyTips.setText(spannableString);

        Display d = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();   //获取对话框当前的参数值
        // The dialog width is 80% of the display width, for example 864 px on a 1080 px display.
        p.width = (int) (d.getWidth() * 0.8);
        dialog.getWindow().setAttributes(p);

        // 退出应用
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                SPUtil.put(MainActivity.this, SP_VERSION_CODE, currentVersionCode); // 未同意这几种，下次弹出同意协议
                SPUtil.put(MainActivity.this, SP_PRIVACY, false);
                finish();
            }
        });

        // 同意隐私条款，进行相关操作
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Storing the current version with true stops check() from showing the dialog
                // until the app version changes.
                SPUtil.put(MainActivity.this, SP_VERSION_CODE, currentVersionCode);
                SPUtil.put(MainActivity.this, SP_PRIVACY, true);

            }
        });
    }

    /**
     * 初始化Logo
     */
    private void initLogo() throws FileNotFoundException {
        // Two files live in the app's files directory: OriginLogo.png holds the user's picked
        // image for the on-screen preview, and Logo.png holds the processed version handed to the
        // camera. Each falls back separately, the preview to the bundled default_logo resource and
        // the camera to the images/Logo.png asset bitmap.
        mAppPath = String.valueOf(getFilesDir());
        mLogoInputPath = mAppPath + "/OriginLogo.png";
        mLogoPath = mAppPath + "/Logo.png";

        mSimpleDraweeView = (SimpleDraweeView) findViewById(R.id.change_logo);
        if (FileUtils.isFileExists(mLogoInputPath)) {
            mSimpleDraweeView.setImageURI("file://" + mLogoInputPath);
        } else {
            Uri uri = Uri.parse("res://cn.renridex.www/" + R.mipmap.default_logo);
            mSimpleDraweeView.setImageURI(uri);
        }
        if (FileUtils.isFileExists(mLogoPath)) {
            mCamera.setLogo(mLogoPath);
        } else {
            Bitmap logo = getImageFromAssetsFile(this, "images/Logo.png");
            mCamera.setLogo(logo);
        }

        // 选择图片上传
        mSimpleDraweeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logo changes are blocked while streaming, including while paused for
                // reconnection, and need an open camera; the picker's result arrives in
                // onActivityResult with request code 1.
                if (isStreaming) {
                    return;
                }

                if (!mCamera.isOpened()) {
                    showMessage(getResources().getString(R.string.need_open_camera));
                } else {
                    // 图片上传 打开相册
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);

                    startActivityForResult(intent, 1);

                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 1 the picked image is copied over OriginLogo.png, and the camera SDK
        // transforms it into Logo.png; the camera overlay and the preview are switched only when
        // that succeeds, and the preview shows the picked source path, not the copy.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {             // 选择的是一张新图片
                String imagePath = IntentPath.getPath(this, data.getData());

                // 复制原图后处理成Logo
                FileUtils.copy(imagePath, mLogoInputPath);
                if (mCamera.transformLogo(mLogoInputPath, mLogoPath, 30)) {            // 图片处理成功
                    // 重新设置Logo
                    mCamera.setLogo(mLogoPath);

                    // 显示更换的Logo
                    mSimpleDraweeView.setImageURI("file://" + imagePath);
                } else {
                    showMessage(getResources().getString(R.string.logo_transform_fail));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True when the USB manager lists a device that the camera SDK's UsbUtil recognizes as its
     * camera; startLive checks this first.
     */
    public boolean isConnectDevice() {
        UsbManager usbManager = (UsbManager) getApplicationContext().getSystemService(Context.USB_SERVICE);
        if (UsbUtil.findUsbCameraDevice(usbManager) != null) {
            return true;
        }
        return false;
    }

    /**
     * 获取assets文件夹中图片资源
     *
     * @param context  上下文对象
     * @param fileName 图片路径
     * @return Bitmap
     */
    public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
        // Returns null if the asset cannot be opened or decoded, and in that case initLogo passes
        // null to setLogo.
        Bitmap image = null;
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    // 修改直播时间
    private void updateLiveTime(String type) {
        // "start" does nothing if a timer already exists, so the startLive from a reconnect keeps
        // the running clock instead of restarting it. The first tick runs at once, so the clock
        // reads 1 second right after starting and 2 a second later.
        if (type == "start") {
            if (mLiveTimeTimer != null) {
                return;
            }

            mLiveTimeTimer = new Timer("live-time-timer");
            mLiveTimeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mLiveTime++;
                            mStreamTimeTextView.setText(Util.timeConversion(mLiveTime));
                        }
                    });
                }
            }, 0, 1000);
        } else if (type == "pause") {

        } else if (type == "stop") {
            // A stop resets only when a timer exists; it shows timeConversion(0), and the next
            // start counts up from 0.
            if (mLiveTimeTimer != null) {
                mLiveTimeTimer.cancel();
                mLiveTimeTimer = null;
                mLiveTime = 0;
                mStreamTimeTextView.setText(Util.timeConversion(0));
            }

        }
    }

    private void startStream() {

    }

    private void stopStream() {

    }

    // 断线重连
    private void reconnect() {
        // Each call cancels any pending retry and starts a fresh three-second countdown, so rapid
        // errors delay the retry instead of stacking several; the timestamp taken here is what
        // reconnectCheck measures against.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        reconnecting = true;

        lastReconnectTime = TimeUtils.getNowMills();

        reconnectTimer = new CountDownTimer(3 * 1000, 3 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Checked when the countdown ends, so a deliberate stop during the wait
                // (needReconnect -1) cancels the retry.
                if (needReconnect == 1 || needReconnect == 0) {
                    startLive();
                }
            }
        };
        reconnectTimer.start();
    }

    // 重连监测
    private void reconnectCheck() {
        // Stops the muxer so the next startLive can start it again, then polls every three seconds
        // for up to 30 minutes. The cycle counts as settled once 3.5 seconds pass with no new
        // reconnect() call: the timer ticks at once (about 0 s, still reconnecting), near 3 s
        // (below 3.5) and near 6 s (settled) if no further error arrived.
        Log.w(TAG, "reconnectCheck");

        if (reconnectCheckTimer != null) {
            reconnectCheckTimer.cancel();
            reconnectCheckTimer = null;
        }

        mFlvMuxer.stop();

        reconnectCheckTimer = new CountDownTimer(30 * 60 * 1000, 3 * 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                Log.w(TAG, "onTick");

                if (Math.abs(TimeUtils.getTimeSpanByNow(lastReconnectTime, TimeConstants.MSEC)) > 3.5*1000) {       // 重连成功
                    Log.w(TAG, "重连上了");

                    reconnectCheckTimer.cancel();
                    reconnectCheckTimer = null;

                    reconnecting = false;

                    // Reapplies the live styling only if RTMP is connected; otherwise the warning
                    // look from pauseLive stays.
                    if (isConnected) {
                        disableButton();
                    }
                } else {
                    Log.w(TAG, "重连中");
                }
            }

            @Override
            public void onFinish() {

            }
        };

        reconnectCheckTimer.start();
    }

    // 检查更新
    private void checkUpdate() {
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
    }

}
