/*
 * Stand-in for the camera device, its media side: a StandInDevice whose file transfers
 * (downloads, thumbnails, proxy downloads) go out at link speed from a sender of their own, so
 * the host can stop them under way with camera._stopDownloadFile / _stopDownloadProxyFile, as a
 * camera stops sending. It also plays its videos back over the link (camera._setPlaybackSource,
 * _startPlayback, _pausePlayback, _resumePlayback, _seekPlayback, _stopPlayback): pictures made
 * by StandInMedia (type 5, 4-byte trailer) and PCM (type 4), one frame per packetDelayMs, for the
 * duration and frame rate of the file. Everything else is the StandInDevice's answer.
 */
package com.sydalix.standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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
            playback(name, parameters(payload), sessionId, out);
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

    private String mSource;
    private int mFrames;
    private int mFps;
    private int mNextFrame;
    private boolean mPaused;
    private int mPlayGeneration;

    /** Playback frames a video has a key frame, behind its parameter sets, every GOP frames. */
    public static final int GOP = 10;

    public synchronized boolean isPlaybackPaused() {
        return mPaused;
    }

    /** The next frame playback sends, -1 with no playback source. */
    public synchronized int playbackFrame() {
        return mSource == null ? -1 : mNextFrame;
    }

    private void playback(String name, JSONObject p, int sessionId, PacketSink out) throws IOException {
        JSONObject results = new JSONObject();
        String fail = null;
        boolean stream = false;
        synchronized (this) {
            try {
                if ("camera._setPlaybackSource".equals(name)) {
                    String file = p.optString("fileUri").replace(URL_PREFIX, "");
                    JSONObject entry = entryOf(file);
                    if (entry == null) {
                        fail = "no file " + p.optString("fileUri");
                    } else {
                        mSource = file;
                        mFps = Math.max(1, entry.optInt("framerate", 30));
                        mFrames = (int) (entry.optLong("duration") * mFps / 1000);
                        mNextFrame = 0;
                        results.put("duration", entry.optLong("duration"));
                    }
                } else if (mSource == null) {
                    fail = "no playback source";
                } else if ("camera._startPlayback".equals(name)) {
                    mPlayGeneration++;
                    mPaused = false;
                    stream = true;
                } else if ("camera._pausePlayback".equals(name)) {
                    mPaused = true;
                } else if ("camera._resumePlayback".equals(name)) {
                    mPaused = false;
                    notifyAll();
                } else if ("camera._seekPlayback".equals(name)) {
                    // playback goes on from the key frame at or before the position
                    mNextFrame = (int) (p.optLong("position") * mFps / 1000) / GOP * GOP;
                    results.put("frame", mNextFrame);
                } else if ("camera._stopPlayback".equals(name)) {
                    mPlayGeneration++;
                    mSource = null;
                    notifyAll();
                } else {
                    fail = "unknown command " + name;
                }
            } catch (JSONException e) {
                fail = e.getMessage();
            }
        }
        String json;
        try {
            json = fail != null
                    ? new JSONObject().put("name", name).put("state", "error")
                            .put("error", new JSONObject().put("code", "invalidParameterValue").put("message", fail)).toString()
                    : new JSONObject().put("name", name).put("state", "done").put("results", results).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        out.send(sessionId, stream ? 0 : 1, TYPE_TEXT, json.getBytes("UTF-8"));
        if (stream) {
            play(sessionId, out);
        }
    }

    /** The listFiles entry of a file held, null if there is none. */
    private JSONObject entryOf(String file) throws JSONException {
        JSONArray entries = new JSONObject(answer("/osc/commands/execute",
                "{\"name\":\"camera.listFiles\",\"parameters\":{}}").json)
                .getJSONObject("results").getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            if (file.equals(entries.getJSONObject(i).optString("name"))) {
                return entries.getJSONObject(i);
            }
        }
        return null;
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
                        synchronized (StandInMediaDevice.this) {
                            while (mPaused && generation == mPlayGeneration) {
                                StandInMediaDevice.this.wait();
                            }
                            if (generation != mPlayGeneration || mNextFrame >= mFrames) {
                                return;
                            }
                            frame = mNextFrame++;
                        }
                        out.send(sessionId, 0, 5, StandInMedia.withTrailer(
                                StandInMedia.playbackPicture(frame, GOP), frame, 4));
                        out.send(sessionId, frame == mFrames - 1 ? 1 : 0, 4, StandInMedia.pcm(frame, mFps));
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
