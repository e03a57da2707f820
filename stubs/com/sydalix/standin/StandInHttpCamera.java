/*
 * Stand-in for the camera device over HTTP (the camera's Wi-Fi face): serves a StandInDevice's
 * answer(api, body) with the JDK's com.sun.net.httpserver on 127.0.0.1 (any free port; address()
 * gives "127.0.0.1:port"), and its live preview over RTSP on 127.0.0.1:8554, where PreviewIjk
 * plays it (waiting while a parallel run holds that port). The RTSP face answers DESCRIBE, SETUP, PLAY and TEARDOWN and, after PLAY, sends the
 * device's preview video packets as interleaved RTP at 30 fps while the device's preview is on.
 */
package com.sydalix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HTTP and RTSP faces share mPreview: an HTTP startRtspLivePreview whose reply carries a
 * stream replaces it, and each PLAY thread rereads it on every pass. Each RTSP connection gets its
 * own thread, and PLAY adds a streaming thread that shares the socket's output stream, so both
 * lock on it when writing.
 */
public class StandInHttpCamera implements AutoCloseable {
    public static final int RTSP_PORT = 8554;
    private static final int FPS = 30;

    private final StandInDevice mDevice;
    private final HttpServer mHttp;
    private final ServerSocket mRtsp;
    private volatile List<StandInDevice.Chunk> mPreview = new ArrayList<>();

    private StandInHttpCamera(StandInDevice device) throws IOException {
        mDevice = device;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mHttp.createContext("/osc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveHttp(exchange);
            }
        });
        mHttp.start();
        mRtsp = new ServerSocket();
        mRtsp.setReuseAddress(true);
        StandInCamera.bindWhenFree(mRtsp, RTSP_PORT);
        daemon(new Runnable() {
            @Override
            public void run() {
                while (!mRtsp.isClosed()) {
                    try {
                        final Socket socket = mRtsp.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serveRtsp(socket);
                            }
                        });
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
    }

    public static StandInHttpCamera start(StandInDevice device) throws IOException {
        return new StandInHttpCamera(device);
    }

    public StandInDevice device() {
        return mDevice;
    }

    /** The HTTP server's "host:port". */
    public String address() {
        return "127.0.0.1:" + mHttp.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        mHttp.stop(0);
        mRtsp.close();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "standin-http");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Any method: HttpURLConnection sends the GETs that carry a body as POSTs. The HTTP camera
     * names its RTSP preview commands without the underscore the packet link uses.
     */
    private void serveHttp(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String name = "";
        try {
            name = body.isEmpty() ? "" : new JSONObject(body).optString("name");
            if (name.equals("camera.startRtspLivePreview") || name.equals("camera.stopRtspLivePreview")) {
                body = new JSONObject(body).put("name", name.replace("camera.", "camera._")).toString();
            }
        } catch (JSONException e) {
            // the device answers it with its error
        }
        StandInDevice.Reply reply = mDevice.answer(exchange.getRequestURI().getPath(), body);
        if (name.equals("camera.startRtspLivePreview") && reply.stream != null) {
            mPreview = reply.stream;
        }
        byte[] out;
        if (reply.data != null) {
            out = reply.data;
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        } else {
            out = reply.json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        }
        boolean error = reply.json != null && reply.json.contains("\"state\":\"error\"");
        exchange.sendResponseHeaders(error ? 400 : 200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void serveRtsp(final Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            final OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                String method = line.split(" ")[0];
                String cseq = "0";
                for (String h = readLine(in); h != null && !h.isEmpty(); h = readLine(in)) {
                    if (h.toLowerCase().startsWith("cseq:")) {
                        cseq = h.substring(5).trim();
                    }
                }
                String head = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\n";
                // The SDP is fixed whatever the device streams: one H.265 track, 960 by 1920.
                String sdp = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=preview\r\nt=0 0\r\na=control:*\r\n"
                        + "m=video 0 RTP/AVP/TCP 96\r\na=rtpmap:96 H265/90000\r\n"
                        + "a=x-dimensions:960,1920\r\na=control:trackID=0\r\n";
                switch (method) {
                    case "DESCRIBE":
                        head += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                        break;
                    case "SETUP":
                        head += "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 1;timeout=60\r\n\r\n";
                        break;
                    case "PLAY":
                        head += "Session: 1\r\n\r\n";
                        break;
                    // TEARDOWN closes the connection without a reply, while an RTSP server answers
                    // every request, TEARDOWN included.
                    case "TEARDOWN":
                        socket.close();
                        return;
                    default:
                        head = "RTSP/1.0 405 Method Not Allowed\r\nCSeq: " + cseq + "\r\n\r\n";
                }
                synchronized (out) {
                    out.write(head.getBytes(StandardCharsets.US_ASCII));
                }
                if (method.equals("PLAY")) {
                    daemon(new Runnable() {
                        @Override
                        public void run() {
                            stream(socket, out);
                        }
                    });
                }
            }
        } catch (IOException e) {
            // the player went away
        }
    }

    /** Waits up to 10 s for the preview to be turned on, streams while it is on, then hangs up. */
    private void stream(Socket socket, OutputStream out) {
        try {
            for (int i = 0; i < 1000 && !mDevice.isPreviewing(); i++) {
                Thread.sleep(10);
            }
            int seq = 0;
            while (mDevice.isPreviewing() && !socket.isClosed()) {
                for (StandInDevice.Chunk chunk : mPreview) {
                    if (!mDevice.isPreviewing()) {
                        break;
                    }
                    if (chunk.type != 3 && chunk.type != 5) {
                        continue;
                    }
                    // RTP header: version 2, payload type 96, sequence, 90 kHz timestamp, ssrc 1
                    byte[] rtp = new byte[12 + chunk.data.length];
                    // seq counts packets, not pictures, so each chunk sent gets a new timestamp;
                    // packet 30 is stamped 30 × 90000 / 30 = 90000, one second.
                    long time = seq * 90000L / FPS;
                    // The marker bit is never set, and each chunk goes out whole as one payload
                    // with no fragmentation into smaller packets.
                    byte[] header = {(byte) 0x80, 96, (byte) (seq >> 8), (byte) seq, (byte) (time >> 24),
                            (byte) (time >> 16), (byte) (time >> 8), (byte) time, 0, 0, 0, 1};
                    System.arraycopy(header, 0, rtp, 0, 12);
                    System.arraycopy(chunk.data, 0, rtp, 12, chunk.data.length);
                    seq++;
                    synchronized (out) {
                        out.write(new byte[]{'$', 0, (byte) (rtp.length >> 8), (byte) rtp.length});
                        out.write(rtp);
                    }
                    Thread.sleep(1000 / FPS);
                }
                Thread.sleep(1000 / FPS);
            }
            socket.close();
        } catch (IOException | InterruptedException e) {
            // the player went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                return null;
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.US_ASCII);
    }
}
