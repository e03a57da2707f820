/*
 * Stand-in for the camera device over TCP: serves a StandInDevice on 127.0.0.1 (port 5555, where
 * TcpCameraConnection connects), one StandInStream per connection. Start with
 * StandInCamera.start(), which waits while a parallel run holds the port; close() frees it.
 */
package com.sydalix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class StandInCamera implements AutoCloseable {
    public static final int PORT = 5555;

    private final StandInDevice mDevice;
    private final ServerSocket mServer;
    private final List<Socket> mClients = new ArrayList<>();

    private StandInCamera(StandInDevice device, int port) throws IOException {
        mDevice = device;
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        bindWhenFree(mServer, port);
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "standin-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** A new in-memory device on 127.0.0.1:5555. */
    public static StandInCamera start() throws IOException {
        return start(new StandInDevice(), PORT);
    }

    public static StandInCamera start(StandInDevice device) throws IOException {
        return start(device, PORT);
    }

    public static StandInCamera start(StandInDevice device, int port) throws IOException {
        return new StandInCamera(device, port);
    }

    /**
     * Binds 127.0.0.1:port, waiting up to two minutes while another process (a parallel test run)
     * holds the port.
     */
    public static void bindWhenFree(Object socket, int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        long giveUp = System.currentTimeMillis() + 120000;
        while (true) {
            try {
                if (socket instanceof ServerSocket) {
                    ((ServerSocket) socket).bind(address);
                } else {
                    ((Socket) socket).bind(address);
                }
                return;
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > giveUp) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    throw new IOException(ie);
                }
            }
        }
    }

    public StandInDevice device() {
        return mDevice;
    }

    /** Connections accepted so far. */
    public synchronized int connections() {
        return mClients.size();
    }

    private void acceptLoop() {
        while (!mServer.isClosed()) {
            final Socket socket;
            try {
                socket = mServer.accept();
            } catch (IOException e) {
                return;
            }
            synchronized (this) {
                mClients.add(socket);
            }
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve(socket);
                }
            }, "standin-conn");
            reader.setDaemon(true);
            reader.start();
        }
    }

    private void serve(Socket socket) {
        try {
            StandInStream stream = new StandInStream(mDevice, socket.getOutputStream());
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                stream.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the host went away
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Closes the connections accepted so far, as a camera dropping the link; it goes on accepting. */
    public synchronized void drop() throws IOException {
        for (Socket s : mClients) {
            s.close();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        mServer.close();
        for (Socket s : mClients) {
            s.close();
        }
    }
}
