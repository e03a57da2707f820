// Stand-in for the camera's live preview: a StandInDevice whose preview, once the host starts it, keeps playing
// paced pictures (for the host's pass-through H.265 decoder) and 44.1 kHz stereo PCM packets, each with its
// timestamp, as a camera does until the host stops the preview. The packets' contents are not a real picture.
package cn.renridex.www.host;

import com.sydalix.standin.StandInDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LiveCameraDevice extends StandInDevice {
    private static final int VIDEO = 5;
    private static final int AUDIO = 6;
    private static final int SAMPLES = 1024;

    private final int mFps;
    private volatile Thread mPlayer;
    private PacketSink mSink;
    private boolean mClosed;

    public LiveCameraDevice(int fps) {
        mFps = fps;
    }

    @Override
    public void onPacket(int sessionId, int end, int type, byte[] payload, PacketSink out) throws IOException {
        super.onPacket(sessionId, end, type, payload, out);
        synchronized (this) {
            if (!mClosed && isPreviewing() && (mPlayer == null || mSink != out)) {
                mSink = out;
                mPlayer = new Thread(() -> play(out), "standin-preview");
                mPlayer.setDaemon(true);
                mPlayer.start();
            }
        }
    }

    /** Stops playing, as a camera switched off. */
    public synchronized void close() {
        mClosed = true;
        mPlayer = null;
    }

    private void play(PacketSink out) {
        long start = System.nanoTime() / 1000;
        long frames = 0;
        long samples = 0;
        try {
            while (isPreviewing() && mPlayer == Thread.currentThread()) {
                long now = System.nanoTime() / 1000 - start;
                if (frames * 1000000 / mFps <= now) {
                    out.send(PREVIEW_SESSION, 0, VIDEO, packet(new byte[]{0, 0, 0, 1, 0x26, 1, (byte) frames}, frames * 1000000 / mFps));
                    frames++;
                }
                if (samples * 1000000 / 44100 <= now) {
                    // The audio is all zeros, which is silence, where a camera sends what its
                    // microphone picks up.
                    out.send(PREVIEW_SESSION, 0, AUDIO, packet(new byte[SAMPLES * 4], samples * 1000000 / 44100));
                    samples += SAMPLES;
                }
                Thread.sleep(5);
            }
        } catch (IOException | InterruptedException e) {
            // the cable went away
        }
        synchronized (this) {
            if (mPlayer == Thread.currentThread()) {
                mPlayer = null;
            }
        }
    }

    /** The data followed by its timestamp in microseconds, as the camera sends it. */
    private static byte[] packet(byte[] data, long ptsUs) {
        return ByteBuffer.allocate(data.length + 8).order(ByteOrder.nativeOrder()).put(data).putLong(ptsUs).array();
    }
}
