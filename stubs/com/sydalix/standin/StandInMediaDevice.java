/*
 * Stand-in for the camera device, its media side: a StandInDevice whose file transfers
 * (downloads, thumbnails, proxy downloads) go out at link speed from a sender of their own, so
 * the host can stop them under way with camera._stopDownloadFile / _stopDownloadProxyFile, as a
 * camera stops sending. Its video playback, which the StandInDevice answers, streams the file
 * for its duration at 30 fps: pictures made by StandInMedia (type 5, 4-byte trailer) and PCM
 * (type 4), one frame per packetDelayMs, holding while paused and going on from a seek.
 */
package com.sydalix.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StandInMediaDevice extends StandInDevice {
    /** Pause after each packet of a transfer, as a link of limited speed. */
    public volatile long packetDelayMs = 2;

    private int mTransferGeneration = 0;
    private int mStoppedTransfers = 0;

    public StandInMediaDevice() {
        super();
    }

    public StandInMediaDevice(File folder) {
        super(folder);
    }

    /** Transfers cut short by a stop command. */
    public synchronized int stoppedTransfers() {
        return mStoppedTransfers;
    }

    @Override
    public void onPacket(int sessionId, int end, int type, byte[] payload, PacketSink out) throws IOException {
        String name = commandName(type, payload);
        if (name != null && name.endsWith("Playback") || "camera._setPlaybackSource".equals(name)) {
            playback(name, parameters(payload), sessionId, end, type, payload, out);
            return;
        }
        if ("camera._stopDownloadFile".equals(name) || "camera._stopDownloadProxyFile".equals(name)) {
            synchronized (this) {
                mTransferGeneration++;
            }
        }
        if ("camera._downloadFile".equals(name) || "camera._getThumbnail".equals(name)
                || "camera._downloadProxyFile".equals(name)) {
            final List<Object[]> packets = new ArrayList<>();
            super.onPacket(sessionId, end, type, payload, new PacketSink() {
                @Override
                public void send(int s, int e, int t, byte[] p) {
                    packets.add(new Object[]{s, e, t, p});
                }
            });
            sendPaced(packets, out);
            return;
        }
        super.onPacket(sessionId, end, type, payload, out);
    }

    // ---------------------------------------------------------------- playback

    /** Frame rate of playback; a key frame, behind its parameter sets, every GOP frames. */
    public static final int FPS = 30;
    public static final int GOP = 10;

    private int mFrames = -1;
    private int mNextFrame;
    private boolean mPaused;
    private int mPlayGeneration;

    public synchronized boolean isPlaybackPaused() {
        return mPaused;
    }

    /** The next frame playback sends, -1 with no playback source. */
    public synchronized int playbackFrame() {
        return mFrames < 0 ? -1 : mNextFrame;
    }

    /**
     * The StandInDevice answers the command; a start that it accepts is answered with the end
     * flag clear and followed by the stream.
     */
    private void playback(String name, JSONObject p, int sessionId, int end, int type, byte[] payload,
                          PacketSink out) throws IOException {
        final List<byte[]> answer = new ArrayList<>();
        super.onPacket(sessionId, end, type, payload, new PacketSink() {
            @Override
            public void send(int s, int e, int t, byte[] data) {
                if (t == TYPE_TEXT) {
                    answer.add(data);
                }
            }
        });
        boolean stream = false;
        try {
            JSONObject json = new JSONObject(new String(answer.get(0), "UTF-8"));
            synchronized (this) {
                if ("done".equals(json.optString("state"))) {
                    stream = "camera._startPlayback".equals(name);
                    if ("camera._setPlaybackSource".equals(name)) {
                        mFrames = (int) (json.getJSONObject("results").optLong("duration") * FPS / 1000);
                        mNextFrame = 0;
                    } else if (stream) {
                        mPlayGeneration++;
                        mPaused = false;
                    } else if ("camera._pausePlayback".equals(name) || "camera._resumePlayback".equals(name)) {
                        mPaused = "camera._pausePlayback".equals(name);
                        notifyAll();
                    } else if ("camera._seekPlayback".equals(name)) {
                        // playback goes on from the key frame at or before the position
                        mNextFrame = (int) (p.optLong("position") * FPS / 1000) / GOP * GOP;
                    } else if ("camera._stopPlayback".equals(name)) {
                        mPlayGeneration++;
                        mFrames = -1;
                        notifyAll();
                    }
                }
            }
        } catch (JSONException e) {
            // answered as it is
        }
        out.send(sessionId, stream ? 0 : 1, TYPE_TEXT, answer.get(0));
        if (stream) {
            play(sessionId, out);
        }
    }

    private void play(final int sessionId, final PacketSink out) {
        final int generation;
        synchronized (this) {
            generation = mPlayGeneration;
        }
        Thread player = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        int frame;
                        boolean last;
                        synchronized (StandInMediaDevice.this) {
                            while (mPaused && generation == mPlayGeneration) {
                                StandInMediaDevice.this.wait();
                            }
                            if (generation != mPlayGeneration || mNextFrame >= mFrames) {
                                return;
                            }
                            frame = mNextFrame++;
                            last = frame == mFrames - 1;
                        }
                        out.send(sessionId, 0, 5, StandInMedia.withTrailer(
                                StandInMedia.playbackPicture(frame, GOP), frame, 4));
                        out.send(sessionId, last ? 1 : 0, 4, StandInMedia.pcm(frame, FPS));
                        Thread.sleep(packetDelayMs);
                    }
                } catch (IOException | InterruptedException e) {
                    // the host went away
                }
            }
        }, "standin-playback");
        player.setDaemon(true);
        player.start();
    }

    private static JSONObject parameters(byte[] payload) {
        try {
            JSONObject p = new JSONObject(new JSONObject(new String(payload, "UTF-8")).optString("body"))
                    .optJSONObject("parameters");
            return p == null ? new JSONObject() : p;
        } catch (JSONException | IOException e) {
            return new JSONObject();
        }
    }

    /** The command name of a text packet, null for data or other text. */
    static String commandName(int type, byte[] payload) {
        if (type != TYPE_TEXT) {
            return null;
        }
        try {
            String body = new JSONObject(new String(payload, "UTF-8")).optString("body", "");
            return body.isEmpty() ? null : new JSONObject(body).optString("name", null);
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    private void sendPaced(final List<Object[]> packets, final PacketSink out) {
        final int generation;
        synchronized (this) {
            generation = mTransferGeneration;
        }
        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (Object[] p : packets) {
                        synchronized (StandInMediaDevice.this) {
                            if (generation != mTransferGeneration) {
                                mStoppedTransfers++;
                                return;
                            }
                        }
                        out.send((Integer) p[0], (Integer) p[1], (Integer) p[2], (byte[]) p[3]);
                        Thread.sleep(packetDelayMs);
                    }
                } catch (IOException | InterruptedException e) {
                    // the host went away
                }
            }
        }, "standin-transfer");
        sender.setDaemon(true);
        sender.start();
    }
}
