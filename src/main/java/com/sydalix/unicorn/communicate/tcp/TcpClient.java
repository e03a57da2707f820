/*
 * Connects to the camera and owns the link's threads. run, on its own thread, optionally probes
 * reachability, opens the socket and starts a SocketTransceiver for reading. It then turns the
 * same thread into a Looper thread whose Handler sends queued packets one at a time. On disconnect
 * the transceiver quits that Looper, run returns and isClosed becomes true, which makes
 * TcpCameraConnection reconnect.
 */
package com.sydalix.unicorn.communicate.tcp;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sydalix.common.util.InetAddressUtils;
import com.sydalix.common.util.LogU;
import com.sydalix.unicorn.communicate.base.IClient;
import com.sydalix.unicorn.communicate.base.IReceiveListener;
import com.sydalix.unicorn.communicate.base.KdPacket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class TcpClient implements IClient, Runnable {
  private int port = 5555;
  private String hostIP = "192.168.1.1";
  private SocketTransceiver mSocketTransceiver = null;
  private boolean isConnect = false;
  private IReceiveListener mReceiveListener = null;
  private static final int MESSAGE_SEND_PKT = 1;

  private static final int MESSAGE_QUIT = 2;
  /**
   * Volatile because it is set on the worker thread and read by callers of queueSendPkt.
   */
  private volatile Handler mHandler = null;
  private boolean mNeedPingNetwork = true;
  // set when the worker thread ends: the host was unreachable, the socket failed or the link closed
  private volatile boolean mClosed = false;

  public TcpClient(String ip, int port) {
    hostIP = ip;
    this.port = port;
  }

  public void connect() {
    new Thread(this).start();
  }

  @Override
  public void setReceiveListener(IReceiveListener listener) {
    mReceiveListener = listener;
  }

  @Override
  public boolean sendBytes(byte[] data, int size) {
    if (mSocketTransceiver != null && isConnect) {
      return mSocketTransceiver.send(data, size);
    }
    return false;
  }

  @Override
  public void queueSendPkt(byte[] data, int size) {
    LogU.d("queueSendPkt " + mHandler + " size" + size);
    if (mHandler != null) {
      Message message = Message.obtain(mHandler, MESSAGE_SEND_PKT, size, 0, data);
      mHandler.sendMessage(message);
    }
  }

  @Override
  public void disConnect() {
    if (mSocketTransceiver != null) {
      mSocketTransceiver.stop();
    }
  }

  @Override
  public void run() {
    try {
      if (mNeedPingNetwork) {
        int i = 0;
        // Up to six probes 500 ms apart; if none succeeds, run returns without a socket and the
        // client counts as closed.
        for (; i < 6; i++) {
          if (pingNetWork()) {
            break;
          }
          try {
            Thread.sleep(500);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if (i == 6) {
          return;
        }
      }
      // The Socket constructor blocks until the connection is made or fails; a failure lands in
      // the catch and closes the client.
      Socket socket = new Socket(hostIP, port);
      mSocketTransceiver = new SocketTransceiver(socket) {
        @Override
        public void onDisconnect(InetAddress addr) {
          // Runs once per link, on the reader thread or on the thread calling stop(); quitting the
          // Looper lets run return.
          isConnect = false;
          mReceiveListener.onDisConnect();
          mHandler.sendEmptyMessage(MESSAGE_QUIT);

        }

        @Override
        public void onReceive(InetAddress addr, KdPacket packet) {
          if (mReceiveListener != null) {
            mReceiveListener.onReceivePacket(packet);
          }
        }
      };
      mSocketTransceiver.start();
      isConnect = true;
      // Does not return until the Looper quits, so the finally below runs only after the link has
      // ended.
      initHandler();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      mClosed = true;
    }
  }

  public boolean isClosed() {
    return mClosed;
  }

  public void setNeedPingNetwork(boolean needPingNetwork) {
    mNeedPingNetwork = needPingNetwork;
  }

  private boolean pingNetWork() {
    return InetAddressUtils.isReachable(hostIP);
  }

  private void initHandler() {
    // Looper.prepare binds a message queue to this worker thread, and the no-argument Handler
    // attaches to it, so every queued send happens on this one thread, in order.
    Looper.prepare();
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case MESSAGE_SEND_PKT:
            sendBytes((byte[]) msg.obj, msg.arg1);
            break;
          case MESSAGE_QUIT:
            // Nulling the transceiver makes later sendBytes calls return false.
            mSocketTransceiver = null;
            Looper.myLooper().quit();
            break;
        }
      }
    };
    Looper.loop();
  }
}
