/*
 * Stand-in for the camera device, its media side: a StandInDevice whose file transfers
 * (downloads, thumbnails, proxy downloads) go out at link speed from a sender of their own, so
 * the host can stop them under way with camera._stopDownloadFile / _stopDownloadProxyFile, as a
 * camera stops sending. Everything else is the StandInDevice's answer.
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
