/*
 * Runs one TCP socket: a reader thread parses length-framed packets and passes each to onReceive,
 * while send writes from the caller's thread. The streams are opened on the reader thread, so send
 * returns false until run has set them up. Whichever comes first of stop() or the reader's end
 * reports onDisconnect, and the atomic flag keeps it to a single report.
 */
package com.sydalix.unicorn.communicate.tcp;

import com.sydalix.common.util.LogU;
import com.sydalix.unicorn.communicate.base.KdPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SocketTransceiver implements Runnable {
  protected InetAddress addr;
  protected Socket socket;
  protected DataInputStream in;
  protected DataOutputStream out;
  private boolean runFlag;
  // onDisconnect is reported once, by stop() or by the reader when it ends, whichever comes first
  private final AtomicBoolean mDisconnected = new AtomicBoolean();
  private final int MAX_REV_SIZE = 1024 * 10;

  /**
   * Upper bound on one framed packet, 100 MiB with the header included.
   */
  private final int MAX_PACKET_SIZE = 1024 * 1024 * 100;


  public abstract void onDisconnect(InetAddress addr);

  public abstract void onReceive(InetAddress addr, KdPacket packet);

  public SocketTransceiver(Socket socket) throws SocketException {
    this.socket = socket;
    addr = socket.getInetAddress();
  }


  public InetAddress getInetAddress() {
    return addr;
  }

  public void start() {
    LogU.d("start ");
    runFlag = true;
    // The new thread executes run() below.
    new Thread(this, "socket-unicorn").start();
  }

  public void stop() {
    LogU.d("stop disConnect");
    LogU.d("stop 0000");
    runFlag = false;

    try {
      if (socket != null) {
        // Shutting down input unblocks the read in run(). run() then leaves its loop; onDisconnect
        // has already been reported here, so it is not reported again.
        socket.shutdownInput();
      }
      if (in != null) {
        in.close();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (!mDisconnected.getAndSet(true)) {
      onDisconnect(addr);
    }
  }

  /**
   * Writes all of data and flushes; any I/O error is printed and reported as false instead of
   * being thrown.
   */
  public boolean send(byte[] data, int size) {
    if (out != null) {
      try {
        out.write(data);
        out.flush();
        return true;

      } catch (Exception e) {
        e.printStackTrace();
        return false;
      }
    } else {
      return false;
    }
  }

  @Override
  public void run() {
    runFlag = true;
    try {
      in = new DataInputStream(socket.getInputStream());
      out = new DataOutputStream(socket.getOutputStream());
    } catch (IOException e) {
      e.printStackTrace();
      LogU.d("stop 222");
      runFlag = false;
    }

    byte[] len = new byte[KdPacket.HEADER_SIZE];
    int position = 0;
    while (runFlag) {
      try {
        // read the 8-byte header first, it holds the full packet size
        position = 0;
        while (position < len.length) {
          int numberRead = in.read(len, position, len.length - position);
          if (numberRead < 0) {
            throw new IOException("end of stream");
          }
          position += numberRead;
        }
        // KdPacket.getPacketSize reads the whole-packet length from the header. Only sizes from
        // the header size up to MAX_PACKET_SIZE are read and delivered; the loop then reads the
        // next header.
        int packetSize = KdPacket.getPacketSize(len);
        if (packetSize <= MAX_PACKET_SIZE && packetSize >= len.length) {
          byte data[] = new byte[packetSize];
          // The header is copied to the front so parseFromData sees the complete packet. read may
          // return fewer bytes than asked, hence the loop until packetSize bytes are in.
          System.arraycopy(len, 0, data, 0, len.length);
          position = len.length;
          while (position < packetSize) {
            int numberRead = in.read(data, position, packetSize - position);
            if (numberRead < 0) {
              throw new IOException("end of stream");
            }
            position += numberRead;
          }
          ByteBuffer byteBuff = ByteBuffer.wrap(data);
          // Packet fields are parsed in the device's native byte order.
          byteBuff.order(ByteOrder.nativeOrder());
          ((Buffer) byteBuff).position(0);
          KdPacket packet = KdPacket.parseFromData(byteBuff);
          onReceive(addr, packet);

        }
      } catch (IOException e) {
        // End of stream or any read error stops the loop and falls through to cleanup.
        LogU.d("stop 333");
        runFlag = false;
        e.printStackTrace();
      }
    }

    // The fields are nulled afterwards, so later send calls return false.
    try {
      // Either stream is null when obtaining it failed.
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
      socket.close();
      in = null;
      out = null;
      socket = null;
    } catch (IOException e) {
      e.printStackTrace();
    }
    LogU.d(" onDisconnect ");
    if (!mDisconnected.getAndSet(true)) {
      onDisconnect(addr);
    }
  }
}
