// Stand-in for the live-streaming server, seen from Java: starts stubs/rtmp/server.sh (Debian's nginx with
// libnginx-mod-rtmp on 127.0.0.1:19350) unless it listens already, and reads its recordings, stream list and
// publisher drop through its files and its control port 19351.
package cn.renridex.www.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class RtmpServer {
    public static final String URL = "rtmp://127.0.0.1:19350/live/";
    private static final File RECORDINGS = new File("/tmp/renridex-rtmp/rec");

    /** Starts the server unless it runs; waits at most 10 s for it to listen. */
    public static void ensureRunning() throws IOException, InterruptedException {
        if (listening()) {
            return;
        }
        File script = new File(System.getProperty("user.dir"), "stubs/rtmp/server.sh");
        Process p = new ProcessBuilder("bash", script.getPath()).inheritIO().start();
        p.waitFor();
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
        if (!listening()) {
            throw new IOException("RTMP server did not start (" + script + ")");
        }
    }

    private static boolean listening() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 19350), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What the server recorded of a stream so far (an FLV file), or an empty array. */
    public static byte[] recording(String stream) throws IOException {
        File f = new File(RECORDINGS, stream + ".flv");
        return f.exists() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    /** Whether the server has the stream (someone publishes it). */
    public static boolean publishing(String stream) throws IOException {
        return control("/stat").replaceAll("\\s", "").contains("<stream><name>" + stream + "</name>");
    }

    /** Drops the stream's publisher, as a network failure would. */
    public static void drop(String stream) throws IOException {
        control("/control/drop/publisher?app=live&name=" + stream);
    }

    private static String control(String path) throws IOException {
        URLConnection c = new URL("http://127.0.0.1:19351" + path).openConnection(java.net.Proxy.NO_PROXY);
        c.setConnectTimeout(2000);
        c.setReadTimeout(2000);
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[1 << 16];
            StringBuilder sb = new StringBuilder();
            for (int n; (n = in.read(b)) > 0; ) {
                sb.append(new String(b, 0, n, StandardCharsets.UTF_8));
            }
            return sb.toString();
        }
    }
}
