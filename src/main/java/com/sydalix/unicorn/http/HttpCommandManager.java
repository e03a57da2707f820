package com.sydalix.unicorn.http;

import android.util.Log;

import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.cmdengin.Request;
import com.sydalix.unicorn.cmdengin.Session;
import com.sydalix.unicorn.http.receiver.ResponseReceiver;
import com.sydalix.unicorn.http.receiver.SimpleMsgResponseReceiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends each command to the camera's HTTP (OSC) server: the request's path, method, header and
 * JSON body. The answer goes to the command's receiver, which hands it to the command's processor.
 * Each command runs on its own worker thread, so a long answer does not hold up the others.
 */
public class HttpCommandManager implements ICommandManager {
    /**
     * System property with the camera's address, "host" or "host:port"; the camera's own address
     * (its Wi-Fi access point, HTTP port 80) when unset.
     */
    public static final String CAMERA_ADDRESS_PROPERTY = "unicorn.camera.address";
    public static final String DEFAULT_CAMERA_ADDRESS = "192.168.1.1";
    private static final String TAG = HttpCommandManager.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 5000;

    private static HttpCommandManager sInstance;

    private ExecutorService mExecutor;
    private final Set<HttpURLConnection> mOpenConnections = ConcurrentHashMap.newKeySet();
    private ICameraEventCallBack mEventCallBack;

    private HttpCommandManager() {
    }

    public static synchronized HttpCommandManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpCommandManager();
        }
        return sInstance;
    }

    public static String getCameraAddress() {
        return System.getProperty(CAMERA_ADDRESS_PROPERTY, DEFAULT_CAMERA_ADDRESS);
    }

    /**
     * The host part of the camera's address, for its other servers (the RTSP stream).
     */
    public static String getCameraHost() {
        return URI.create("http://" + getCameraAddress()).getHost();
    }

    @Override
    public synchronized boolean queueCommand(final Command command) {
        if (mExecutor == null) {
            mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "http-command");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        final ExecutorService executor = mExecutor;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                send(command, executor);
            }
        });
        return true;
    }

    private void send(Command command, ExecutorService executor) {
        ResponseReceiver receiver = command.getHttpResponseReceiver();
        if (receiver == null) {
            // Commands built without a receiver get a JSON answer, as over the packet link.
            receiver = new SimpleMsgResponseReceiver(command);
        }
        Request request = command.getRequest();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("http://" + getCameraAddress() + request.getUrl())
                    .openConnection();
            mOpenConnections.add(connection);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            Session session = command.getSession();
            long timeout = session == null ? Session.DEFAULT_TIMEOUT : session.getTimeout();
            connection.setReadTimeout(timeout > Integer.MAX_VALUE ? 0 : (int) timeout);
            connection.setRequestMethod(request.getMethod());
            if (request.getHeader() != null) {
                for (Map.Entry<String, String> entry : request.getHeader().entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            String body = request.getBody();
            if (body != null && !body.isEmpty()) {
                // HttpURLConnection sends a GET that has a body as a POST.
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                InputStream error = connection.getErrorStream();
                receiver.onFailure(error != null ? readText(error) : "HTTP " + code);
                return;
            }
            InputStream in = connection.getInputStream();
            try {
                receiver.receive(in, connection.getContentLengthLong());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            if (executor.isShutdown()) {
                // Cut off by disConnect: dropped without a callback, as the packet link does.
                return;
            }
            Log.e(TAG, command + ": " + e);
            if (e instanceof SocketTimeoutException) {
                if (command.getCommandCallBack() != null) {
                    command.getCommandCallBack().onResult(-2, 0, null);
                }
                return;
            }
            if (e instanceof ConnectException && mEventCallBack != null) {
                mEventCallBack.eventNotify(KDEvent.EVENT_DISCONNECT, true);
            }
            receiver.onFailure(e.toString());
        } finally {
            if (connection != null) {
                mOpenConnections.remove(connection);
                connection.disconnect();
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * The HTTP API has no raw-data channel: nothing is sent.
     */
    @Override
    public boolean transferData(Session session, byte[] data) {
        Log.e(TAG, "raw data cannot be sent over HTTP");
        return false;
    }

    @Override
    public void setEventCallBack(ICameraEventCallBack callBack) {
        mEventCallBack = callBack;
    }

    /**
     * Drops the queued commands and closes the ones under way, without callbacks. Later commands
     * start a new worker pool.
     */
    @Override
    public synchronized void disConnect() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
        for (HttpURLConnection connection : mOpenConnections) {
            connection.disconnect();
        }
        mOpenConnections.clear();
    }
}
