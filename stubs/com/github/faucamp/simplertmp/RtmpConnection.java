// Replacement for yasea's RTMP client (not served by any registry): one RTMP publishing connection over TCP.
// Simple handshake (C0/C1/C2), AMF0 commands connect, createStream and publish, then FLV tag bodies sent as
// chunked audio (8), video (9) and data (18) messages. Written from the RTMP 1.0 and AMF0 specifications.
package com.github.faucamp.simplertmp;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtmpConnection {
    public static final int TYPE_AUDIO = 8;
    public static final int TYPE_VIDEO = 9;
    public static final int TYPE_DATA = 18;
    private static final int TYPE_CHUNK_SIZE = 1;
    private static final int TYPE_USER_CONTROL = 4;
    private static final int TYPE_COMMAND = 20;
    private static final int OUT_CHUNK_SIZE = 4096;
    private static final Pattern URL = Pattern.compile("^rtmp://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)$");

    private final String host;
    private final int port;
    private final String app;
    private final String stream;
    private final Socket socket = new Socket();
    private DataInputStream in;
    private OutputStream out;
    private int streamId;
    private int inChunkSize = 128;
    private final Map<Integer, int[]> inHeaders = new HashMap<>();           // csid -> {timestamp, length, type, msid}
    private final Map<Integer, ByteArrayOutputStream> inParts = new HashMap<>();

    /** @throws IllegalArgumentException when the URL is not rtmp://host[:port]/app/stream */
    public RtmpConnection(String url) {
        // The URL is parsed and checked here, and a bad one throws IllegalArgumentException;
        // yasea's RtmpConnection is instead built with an RtmpHandler and takes the URL in its
        // connect method.
        Matcher m = URL.matcher(url == null ? "" : url);
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid RTMP URL: " + url);
        }
        host = m.group(1);
        port = m.group(2) == null ? 1935 : Integer.parseInt(m.group(2));
        app = m.group(3);
        stream = m.group(4);
    }

    /** Connects, handshakes and publishes the stream; blocks until the server has started the publish. */
    public void publish(int timeoutMs) throws IOException {
        socket.connect(new InetSocketAddress(host, port), timeoutMs);
        socket.setSoTimeout(timeoutMs);
        socket.setTcpNoDelay(true);
        in = new DataInputStream(socket.getInputStream());
        out = new BufferedOutputStream(socket.getOutputStream(), 64 * 1024);
        handshake();

        writeMessage(2, TYPE_CHUNK_SIZE, 0, 0, new byte[]{0, 0, (byte) (OUT_CHUNK_SIZE >> 8), 0});
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("app", app);
        props.put("type", "nonprivate");
        props.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
        props.put("tcUrl", "rtmp://" + host + ":" + port + "/" + app);
        command(0, "connect", 1, props);
        awaitResult(1);
        command(0, "createStream", 2, null);
        List<Object> created = awaitResult(2);
        streamId = ((Number) created.get(3)).intValue();
        // The publish type is always "live" here; in yasea, connecting and publishing are separate
        // calls, and publish takes the type as its argument.
        command(streamId, "publish", 3, null, stream, "live");
        while (true) {
            List<Object> msg = readCommand();
            if ("onStatus".equals(msg.get(0)) && msg.size() > 3 && msg.get(3) instanceof Map) {
                Object code = ((Map<?, ?>) msg.get(3)).get("code");
                if ("NetStream.Publish.Start".equals(code)) {
                    break;
                }
                throw new IOException("Publish refused: " + code);
            }
        }
        socket.setSoTimeout(0);
    }

    /** The stream's onMetaData, as @setDataFrame. */
    public void writeMetaData(Map<String, Object> meta) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        amf(b, "@setDataFrame");
        amf(b, "onMetaData");
        b.write(8);     // ECMA array
        b.write(new byte[]{0, 0, 0, (byte) meta.size()}, 0, 4);
        amfPairs(b, meta);
        writeMessage(4, TYPE_DATA, streamId, 0, b.toByteArray());
    }

    /** One FLV tag body (audio or video) as an RTMP message. */
    public void writeTag(int type, int timestamp, byte[] body) throws IOException {
        writeMessage(type == TYPE_AUDIO ? 5 : 6, type, streamId, timestamp, body);
    }

    /** Reads server messages until the connection ends, answering pings; returns only by an exception. */
    public void readLoop() throws IOException {
        while (true) {
            readMessage();
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) {
            c1[i] = 0;     // time 0, zero field: the simple (non-digest) handshake
        }
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) {
            throw new IOException("Unsupported RTMP version");
        }
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);     // C2 echoes S1
        out.flush();
        in.readFully(new byte[1536]);   // S2
    }

    private void command(int msid, String name, int txn, Map<String, Object> obj, Object... args) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        amf(b, name);
        amf(b, (double) txn);
        amf(b, obj);
        for (Object a : args) {
            amf(b, a);
        }
        writeMessage(msid == 0 ? 3 : 8, TYPE_COMMAND, msid, 0, b.toByteArray());
    }

    private List<Object> awaitResult(int txn) throws IOException {
        while (true) {
            List<Object> msg = readCommand();
            if (msg.size() > 1 && msg.get(1) instanceof Double && ((Double) msg.get(1)).intValue() == txn) {
                if ("_result".equals(msg.get(0))) {
                    return msg;
                }
                if ("_error".equals(msg.get(0))) {
                    throw new IOException("RTMP command " + txn + " failed: " + (msg.size() > 3 ? msg.get(3) : ""));
                }
            }
        }
    }

    private List<Object> readCommand() throws IOException {
        while (true) {
            Object[] m = readMessage();
            if ((Integer) m[0] == TYPE_COMMAND) {
                DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream((byte[]) m[1]));
                List<Object> values = new ArrayList<>();
                while (d.available() > 0) {
                    values.add(readAmf(d));
                }
                return values;
            }
        }
    }

    /** Reads one whole message: {type, payload}. Handles chunk size changes and ping requests itself. */
    private Object[] readMessage() throws IOException {
        while (true) {
            int b = in.readUnsignedByte();
            int fmt = b >> 6;
            int csid = b & 0x3f;
            if (csid == 0) {
                csid = 64 + in.readUnsignedByte();
            } else if (csid == 1) {
                csid = 64 + in.readUnsignedByte() + (in.readUnsignedByte() << 8);
            }
            int[] h = inHeaders.get(csid);
            if (h == null) {
                h = new int[4];
                inHeaders.put(csid, h);
            }
            ByteArrayOutputStream part = inParts.get(csid);
            boolean extended = false;
            if (fmt <= 2) {
                int ts = readInt(3);
                extended = ts == 0xffffff;
                if (fmt <= 1) {
                    h[1] = readInt(3);
                    h[2] = in.readUnsignedByte();
                    if (fmt == 0) {
                        h[3] = Integer.reverseBytes(in.readInt());
                    }
                }
                h[0] = ts;
            } else {
                extended = h[0] == 0xffffff;
            }
            if (extended) {
                in.readInt();
            }
            if (part == null) {
                part = new ByteArrayOutputStream();
                inParts.put(csid, part);
            }
            byte[] chunk = new byte[Math.min(inChunkSize, h[1] - part.size())];
            in.readFully(chunk);
            part.write(chunk);
            if (part.size() < h[1]) {
                continue;
            }
            byte[] payload = part.toByteArray();
            inParts.remove(csid);
            if (h[2] == TYPE_CHUNK_SIZE) {
                inChunkSize = ((payload[0] & 0x7f) << 24) | ((payload[1] & 0xff) << 16) | ((payload[2] & 0xff) << 8) | (payload[3] & 0xff);
            } else if (h[2] == TYPE_USER_CONTROL && payload.length >= 6 && payload[1] == 6) {
                byte[] pong = payload.clone();
                pong[1] = 7;
                writeMessage(2, TYPE_USER_CONTROL, 0, 0, pong);
            }
            return new Object[]{h[2], payload};
        }
    }

    private int readInt(int n) throws IOException {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | in.readUnsignedByte();
        }
        return v;
    }

    /** Writes one message as a type-0 chunk followed by type-3 continuation chunks. */
    private synchronized void writeMessage(int csid, int type, int msid, int timestamp, byte[] payload) throws IOException {
        boolean extended = timestamp >= 0xffffff;
        out.write(csid);
        write24(extended ? 0xffffff : timestamp);
        write24(payload.length);
        out.write(type);
        int le = Integer.reverseBytes(msid);
        out.write(new byte[]{(byte) (le >> 24), (byte) (le >> 16), (byte) (le >> 8), (byte) le});
        int pos = 0;
        do {
            if (pos > 0) {
                out.write(0xc0 | csid);
            }
            if (extended) {
                out.write(new byte[]{(byte) (timestamp >> 24), (byte) (timestamp >> 16), (byte) (timestamp >> 8), (byte) timestamp});
            }
            out.write(payload, pos, Math.min(OUT_CHUNK_SIZE, payload.length - pos));
            pos += OUT_CHUNK_SIZE;
        } while (pos < payload.length);
        out.flush();
    }

    private void write24(int v) throws IOException {
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    // AMF0 values: number, boolean, string, null and object (String keys).
    private static void amf(ByteArrayOutputStream b, Object v) {
        if (v == null) {
            b.write(5);
        } else if (v instanceof Number) {
            long bits = Double.doubleToLongBits(((Number) v).doubleValue());
            b.write(0);
            for (int i = 7; i >= 0; i--) {
                b.write((int) (bits >> (8 * i)));
            }
        } else if (v instanceof Boolean) {
            b.write(1);
            b.write((Boolean) v ? 1 : 0);
        } else if (v instanceof String) {
            b.write(2);
            amfKey(b, (String) v);
        } else if (v instanceof Map) {
            b.write(3);
            amfPairs(b, (Map<?, ?>) v);
        }
    }

    private static void amfPairs(ByteArrayOutputStream b, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            amfKey(b, (String) e.getKey());
            amf(b, e.getValue());
        }
        b.write(0);
        b.write(0);
        b.write(9);
    }

    private static void amfKey(ByteArrayOutputStream b, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        b.write(bytes.length >> 8);
        b.write(bytes.length);
        b.write(bytes, 0, bytes.length);
    }

    private static Object readAmf(DataInputStream d) throws IOException {
        int marker = d.readUnsignedByte();
        switch (marker) {
            case 0:
                return d.readDouble();
            case 1:
                return d.readUnsignedByte() != 0;
            case 2:
                return readUtf(d, d.readUnsignedShort());
            case 3:
            case 8:
                if (marker == 8) {
                    d.readInt();
                }
                Map<String, Object> map = new LinkedHashMap<>();
                while (true) {
                    String key = readUtf(d, d.readUnsignedShort());
                    if (key.isEmpty() && d.readUnsignedByte() == 9) {
                        return map;
                    }
                    map.put(key, readAmf(d));
                }
            case 5:
            case 6:
                return null;
            case 10:
                List<Object> list = new ArrayList<>();
                for (int n = d.readInt(); n > 0; n--) {
                    list.add(readAmf(d));
                }
                return list;
            case 12:
                return readUtf(d, d.readInt());
            default:
                throw new EOFException("Unsupported AMF0 marker " + marker);
        }
    }

    private static String readUtf(DataInputStream d, int len) throws IOException {
        byte[] bytes = new byte[len];
        d.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
