/*
 * Stand-in for the native ijkplayer engine (libijkplayer.so), in plain Java with the members the
 * app calls. It plays RTSP over TCP: prepareAsync sends DESCRIBE and SETUP (interleaved
 * transport), start sends PLAY and reads the interleaved RTP packets, stop sends TEARDOWN. It
 * decodes nothing onto the surface; the position is the stream's RTP time. Prepared, video size,
 * seek and completion are reported on a Handler, as the engine's event handler does.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Work is split over three threads: prepareAsync opens the connection on one, start reads packets
 * on another, and listeners run on a Handler bound to the creating thread's Looper, or to the main
 * Looper when that thread has none. Unlike ijkplayer, no OnError or OnInfo listener exists here,
 * so failures reach the app only as a log line or an early completion.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final String TAG = "IjkMediaPlayer";
    private static final int RTP_CLOCK_PER_MS = 90;

    private final Handler mHandler;
    private final Map<String, String> mOptions = new HashMap<>();
    private String mDataSource;
    private Surface mSurface;
    private Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    private int mCSeq;
    private String mSession;
    private volatile boolean mPrepared;
    private volatile boolean mPlaying;
    private volatile boolean mStopped;
    private Thread mReader;
    private int mVideoWidth;
    private int mVideoHeight;
    private volatile long mFirstRtpTime = -1;
    private volatile long mLastRtpTime = -1;

    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

    public IjkMediaPlayer() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** This engine is plain Java: there is no native library to load. */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /** Native profiling does not exist in this engine. */
    public static void native_profileBegin(String libName) {
    }

    public void setOption(int category, String name, String value) {
        // Options are only stored, keyed as category:name, and the only one ever read is the
        // format option rtsp_transport, whereas ijkplayer hands every option to its native engine.
        mOptions.put(category + ":" + name, value);
    }

    /** Kept only: this engine draws nothing. */
    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        setDataSource(uri.toString());
    }

    public void setDataSource(String path) throws IOException {
        if (mDataSource != null) {
            throw new IllegalStateException("data source already set");
        }
        mDataSource = path;
    }

    public String getDataSource() {
        return mDataSource;
    }

    public void prepareAsync() {
        if (mDataSource == null) {
            throw new IllegalStateException("no data source");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    open();
                    mPrepared = true;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The size comes only from an a=x-dimensions line in the SDP, with the
                            // sample aspect fixed at 1:1, and without that line no size event is
                            // sent; ijkplayer reports the decoded frame size and its own aspect
                            // ratio.
                            if (mOnVideoSizeChangedListener != null && mVideoWidth > 0) {
                                mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this,
                                        mVideoWidth, mVideoHeight, 1, 1);
                            }
                            if (mOnPreparedListener != null) {
                                mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        }
                    });
                } catch (IOException e) {
                    // A failed open is only logged and onPrepared never fires, whereas ijkplayer
                    // reports such a failure to its OnErrorListener.
                    Log.e(TAG, "cannot open " + mDataSource + ": " + e);
                    close();
                }
            }
        }, "ijk-prepare").start();
    }

    private void open() throws IOException {
        URI uri = URI.create(mDataSource);
        // Without the format option rtsp_transport set to tcp the open fails here, while ijkplayer
        // still plays RTSP without it.
        if (!"rtsp".equals(uri.getScheme())
                || !"tcp".equals(mOptions.get(OPT_CATEGORY_FORMAT + ":rtsp_transport"))) {
            throw new IOException("only RTSP over TCP is played");
        }
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
        socket.setSoTimeout(5000);
        mSocket = socket;
        mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        mOut = socket.getOutputStream();
        String track = mDataSource;
        for (String line : request("DESCRIBE", mDataSource, "Accept: application/sdp\r\n", true).split("\r?\n")) {
            if (line.startsWith("a=x-dimensions:")) {
                String[] size = line.substring(15).trim().split(",");
                mVideoWidth = Integer.parseInt(size[0].trim());
                mVideoHeight = Integer.parseInt(size[1].trim());
            } else if (line.startsWith("a=control:") && !line.endsWith("*")) {
                String control = line.substring(10).trim();
                track = control.startsWith("rtsp:") ? control : mDataSource + "/" + control;
            }
        }
        mSession = request("SETUP", track, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n", false);
    }

    /**
     * Sends one request and reads its answer. Returns the body, or with wantBody false the
     * Session header (without its ";timeout").
     */
    private String request(String method, String url, String headers, boolean wantBody) throws IOException {
        String text = method + " " + url + " RTSP/1.0\r\nCSeq: " + (++mCSeq) + "\r\n"
                + (mSession != null ? "Session: " + mSession + "\r\n" : "") + headers + "\r\n";
        mOut.write(text.getBytes(StandardCharsets.US_ASCII));
        mOut.flush();
        String status = readLine(mIn);
        if (!status.startsWith("RTSP/1.0 200")) {
            throw new IOException(method + ": " + status);
        }
        int length = 0;
        String session = null;
        for (String line = readLine(mIn); !line.isEmpty(); line = readLine(mIn)) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            } else if (lower.startsWith("session:")) {
                session = line.substring(8).trim().split(";")[0];
            }
        }
        byte[] body = new byte[length];
        mIn.readFully(body);
        return wantBody ? new String(body, StandardCharsets.UTF_8) : session;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }

    public void start() {
        if (!mPrepared) {
            throw new IllegalStateException("not prepared");
        }
        mPlaying = true;
        if (mReader == null) {
            mReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    play();
                }
            }, "ijk-read");
            mReader.start();
        }
    }

    /** Sends PLAY, then reads interleaved frames ('$', channel, 16-bit length) until the end. */
    private void play() {
        try {
            request("PLAY", mDataSource, "Range: npt=0.000-\r\n", true);
            mSocket.setSoTimeout(0);
            while (true) {
                int magic = mIn.read();
                if (magic < 0) {
                    break;
                }
                if (magic != '$') {
                    throw new IOException("not an interleaved frame");
                }
                int channel = mIn.readUnsignedByte();
                byte[] packet = new byte[mIn.readUnsignedShort()];
                mIn.readFully(packet);
                if (channel == 0 && packet.length >= 12) {
                    long time = ((packet[4] & 0xffL) << 24) | ((packet[5] & 0xff) << 16)
                            | ((packet[6] & 0xff) << 8) | (packet[7] & 0xff);
                    if (mFirstRtpTime < 0) {
                        mFirstRtpTime = time;
                    }
                    mLastRtpTime = time;
                }
            }
        } catch (IOException e) {
            if (!mStopped) {
                Log.e(TAG, "stream broken: " + e);
            }
        }
        if (!mStopped) {
            mPlaying = false;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnCompletionListener != null) {
                        mOnCompletionListener.onCompletion(IjkMediaPlayer.this);
                    }
                }
            });
        }
    }

    public void pause() {
        // Only the flag is cleared: the reader thread keeps reading packets, so the position goes
        // on advancing while paused, whereas ijkplayer's pause holds playback where it is.
        mPlaying = false;
    }

    public void stop() {
        mPlaying = false;
        mStopped = true;
        if (mOut != null && mSession != null) {
            try {
                mOut.write(("TEARDOWN " + mDataSource + " RTSP/1.0\r\nCSeq: " + (++mCSeq)
                        + "\r\nSession: " + mSession + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            } catch (IOException e) {
                Log.e(TAG, "teardown: " + e);
            }
        }
        close();
    }

    private void close() {
        if (mSocket != null) {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /** A live stream has no timeline to seek in: the seek completes where it is. */
    public void seekTo(long msec) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    public long getCurrentPosition() {
        // The position counts from the first received packet at a fixed 90 kHz clock, whatever
        // clock rate the SDP gives, while ijkplayer reports the time of the frame shown.
        return mFirstRtpTime < 0 ? 0 : ((mLastRtpTime - mFirstRtpTime) & 0xffffffffL) / RTP_CLOCK_PER_MS;
    }

    /** A live stream is open-ended, so its duration is 0. */
    public long getDuration() {
        return 0;
    }

    public void release() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        mOnPreparedListener = null;
        mOnCompletionListener = null;
        mOnBufferingUpdateListener = null;
        mOnSeekCompleteListener = null;
        mOnVideoSizeChangedListener = null;
    }

    public void reset() {
        stop();
        mHandler.removeCallbacksAndMessages(null);
        mDataSource = null;
        mSession = null;
        mReader = null;
        mPrepared = false;
        mStopped = false;
        mVideoWidth = 0;
        mVideoHeight = 0;
        mFirstRtpTime = -1;
        mLastRtpTime = -1;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /** Kept only: a live stream has no length to report buffering against. */
    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }
}
