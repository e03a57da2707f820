package com.sydalix.unicorn.communicate.base;

import static org.junit.Assert.*;

import com.sydalix.camera.ICommandCallBack;
import com.sydalix.standin.StandInStream;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.IResponseProcessor;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.communicate.tcp.SocketTransceiver;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the camera jobs rest on: packet framing, reply matching, and session timeouts. */
@RunWith(RobolectricTestRunner.class)
public class CommandEngineTest {

    @Test
    public void framesRoundTripThroughSocketTransceiver() throws Exception {
        // The Random seed is fixed, so the 200 KB payload is the same on every run and a failure
        // reproduces.
        byte[] big = new byte[200 * 1024];
        new Random(3).nextBytes(big);
        byte[] json = "{\"api\":\"/osc/info\"}".getBytes("UTF-8");
        // the project's encoder and the stand-in's agree byte for byte
        ByteBuffer own = KdPacket.getTansportBuffer(new KdPacket((short) 0x0101, 5, 1, ByteBuffer.wrap(json)));
        byte[] ownBytes = new byte[own.remaining()];
        own.get(ownBytes);
        assertArrayEquals(StandInStream.frame(0x0101, 5, 1, json), ownBytes);

        final BlockingQueue<KdPacket> got = new LinkedBlockingQueue<>();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket out = new Socket("127.0.0.1", server.getLocalPort())) {
            // This side takes the accepted socket, and onReceive hands each packet to a blocking
            // queue so the test thread can wait on it with a timeout.
            SocketTransceiver in = new SocketTransceiver(server.accept()) {
                public void onDisconnect(InetAddress addr) { }
                public void onReceive(InetAddress addr, KdPacket packet) { got.add(packet); }
            };
            in.start();
            OutputStream os = out.getOutputStream();
            os.write(StandInStream.frame(0x8001, 1, 5, big)); // a session id above 0x7FFF, 200 KB
            os.write(ownBytes);
            os.flush();
            // If nothing arrives within 5 s, poll gives null and the next line fails with a
            // NullPointerException instead of hanging.
            KdPacket p = got.poll(5, TimeUnit.SECONDS);
            // The cast turns 0x8001 into -32767, so this only passes if the reader returns the
            // same 16 bits it was sent.
            assertEquals((short) 0x8001, p.getSessionId());
            assertEquals(1, p.getEnd());
            // The frame was built with (session, 1, 5), so these asserts pin the second field to
            // getEnd and the third to getType.
            assertEquals(5, p.getType());
            assertEquals(0, p.getData().position());
            byte[] data = new byte[p.getData().remaining()];
            p.getData().get(data);
            assertArrayEquals(big, data);
            // Both frames went down one stream back to back, so this second packet shows the
            // reader split them at the frame boundary.
            p = got.poll(5, TimeUnit.SECONDS);
            assertEquals(0x0101, p.getSessionId());
            assertEquals(5, p.getEnd());
            assertEquals(json.length, p.getData().remaining());
            in.stop();
        }
    }

    /** A client that sends nothing anywhere; it keeps the listener the manager registers. */
    static class SilentClient implements IClient, ICameraConnection {
        /**
         * BaseCommandManager sets this listener, and the tests call it directly to inject replies
         * as if a camera had sent them.
         */
        IReceiveListener listener;
        public IClient getCommandClient() { return this; }
        public void setReceiveListener(IReceiveListener l) { listener = l; }
        public void queueSendPkt(byte[] data, int size) { }
        /**
         * Reporting every send as successful means a command can only finish by timing out or by a
         * packet the test injects.
         */
        public boolean sendBytes(byte[] data, int size) { return true; }
        public void disConnect() { }
    }

    /**
     * The processor adds the reply payload (a String, as the asserts show) and the callback adds
     * the result code (an Integer), so one queue shows which of them fired.
     */
    static Command command(short id, long timeout, final BlockingQueue<Object> results) {
        Command c = new Command(new Request("/osc/state", ""), new IResponseProcessor() {
            public boolean handleResponse(Object result, Command cmd) { return results.add(result); }
        });
        Session s = new Session(id, 5, 1);
        s.setTimeout(timeout);
        c.setSession(s);
        c.setCommandCallBack(new ICommandCallBack() {
            public void onResult(int code, float progress, Object result) { results.add(code); }
        });
        return c;
    }

    @Test
    public void timeoutGivesMinusTwoButMinusOneNeverExpires() throws Exception {
        SilentClient client = new SilentClient();
        BaseCommandManager manager = new BaseCommandManager(client);
        BlockingQueue<Object> shortOne = new LinkedBlockingQueue<>();
        BlockingQueue<Object> endless = new LinkedBlockingQueue<>();
        manager.queueCommand(command((short) 0x1001, 100, shortOne));
        manager.queueCommand(command((short) 0x1002, -1, endless));

        // The Integer -2 can only have come from onResult, which is the timeout code; the 8 s wait
        // leaves ample room over the 100 timeout.
        assertEquals(-2, shortOne.poll(8, TimeUnit.SECONDS));
        // By the time the short command has timed out, the -1 command has had nothing, so a
        // negative timeout did not fire.
        assertTrue(endless.isEmpty());
        // the endless command is still registered: a text reply with its session id reaches it
        client.listener.onReceivePacket(new KdPacket((short) 0x1002, 1, 1, ByteBuffer.wrap("{\"a\":1}".getBytes())));
        assertEquals("{\"a\":1}", endless.poll(5, TimeUnit.SECONDS));
        // the timed-out one is gone: its late reply is dropped
        client.listener.onReceivePacket(new KdPacket((short) 0x1001, 1, 1, ByteBuffer.wrap("{}".getBytes())));
        // A null after 200 ms means neither the handler nor the callback of the timed-out command
        // saw the late reply.
        assertNull(shortOne.poll(200, TimeUnit.MILLISECONDS));
        manager.disConnect();
    }

    @Test
    public void commandQueuedFromItsPredecessorsReplyOnTheSameSessionGetsItsOwnReply() throws Exception {
        SilentClient client = new SilentClient();
        BaseCommandManager manager = new BaseCommandManager(client);
        BlockingQueue<Object> next = new LinkedBlockingQueue<>();
        Command first = new Command(new Request("/osc/state", ""),
                (result, cmd) -> manager.queueCommand(command((short) 0x1004, -1, next)));
        first.setSession(new Session((short) 0x1004, 5, 1));
        manager.queueCommand(first);
        client.listener.onReceivePacket(new KdPacket((short) 0x1004, 1, 1, ByteBuffer.wrap("{}".getBytes())));
        // The first reply completed the first command, so this second reply must reach the command
        // queued from its handler rather than be lost.
        client.listener.onReceivePacket(new KdPacket((short) 0x1004, 1, 1, ByteBuffer.wrap("{\"b\":2}".getBytes())));
        assertEquals("{\"b\":2}", next.poll(5, TimeUnit.SECONDS));
        manager.disConnect();
    }

    @Test
    public void commandWithoutAClientFailsAtOnce() throws Exception {
        // The connection gives a null command client, so the manager has nowhere to send.
        BaseCommandManager manager = new BaseCommandManager(() -> null);
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // queueCommand reports failure at once, and the callback still receives -1 so the caller
        // is told.
        assertFalse(manager.queueCommand(command((short) 0x1003, 100, results)));
        assertEquals(-1, results.poll(5, TimeUnit.SECONDS));
        manager.disConnect();
    }

    @Test
    public void socketWhoseStreamsFailIsClosedAndReportsItsDisconnect() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Socket socket = new Socket("127.0.0.1", server.getLocalPort());
            // After shutdownInput, Socket.getInputStream throws IOException, so the transceiver
            // fails as soon as it starts reading.
            socket.shutdownInput(); // as stop() before the reader starts
            final BlockingQueue<String> gone = new LinkedBlockingQueue<>();
            new SocketTransceiver(socket) {
                public void onDisconnect(InetAddress addr) { gone.add("gone"); }
                public void onReceive(InetAddress addr, KdPacket packet) { }
            }.start();
            assertEquals("gone", gone.poll(10, TimeUnit.SECONDS));
            // Only the ServerSocket is in the try-with-resources, so a closed client socket here
            // shows the transceiver closed it itself.
            assertTrue(socket.isClosed());
        }
    }
}
