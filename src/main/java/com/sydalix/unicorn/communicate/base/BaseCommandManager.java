/*
 * Tracks outstanding camera commands and routes their replies back to them. queueCommand encodes
 * each command as a JSON packet, registers it by session id in a map guarded by lock, and hands it
 * to the client for sending. transferData sends raw bytes without tracking them. Incoming packets
 * pass from the client's ReceiveListener into a bounded queue, where a dispatcher thread matches
 * each one to its command by session id and calls the command's response processor. A second
 * thread sweeps the map every five seconds and fails commands past their timeout; both threads
 * start in the constructor and are stopped by disConnect.
 */
package com.sydalix.unicorn.communicate.base;

import android.util.Log;

import com.sydalix.camera.ICameraEventCallBack;
import com.sydalix.camera.KDEvent;
import com.sydalix.unicorn.cmdengin.Command;
import com.sydalix.unicorn.cmdengin.ICommandManager;
import com.sydalix.unicorn.cmdengin.Session;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class BaseCommandManager implements ICommandManager {
  private String TAG = BaseCommandManager.class.getSimpleName();
  IClient mClient;
  /**
   * Outstanding commands keyed by session id, guarded by lock; queueing a command with an id
   * already present replaces the earlier entry.
   */
  private Map<Short, Command> mSessionMap = new HashMap<>();
  private final byte[] lock = new byte[0];
  private ICameraEventCallBack mCameraEventCallBack = null;
  private CheckCommandThread mCheckCommandThread = null;
  private DispatchPacketThread mDispatchPacketThread = null;
  ICameraConnection mCameraConnection;

  /**
   * Each instance starts its two worker threads at once and serves replies until disConnect stops
   * them.
   */
  public BaseCommandManager(ICameraConnection connection) {
    mCameraConnection = connection;
    mCheckCommandThread = new CheckCommandThread();
    mCheckCommandThread.start();
    mDispatchPacketThread = new DispatchPacketThread();
    mDispatchPacketThread.start();
  }

  @Override
  public void setEventCallBack(ICameraEventCallBack callBack) {
    mCameraEventCallBack = callBack;
  }

  @Override
  public void disConnect() {
    // The order is: close the client link, drop pending commands without calling their callbacks,
    // then stop the workers.
    if (mClient != null) {
      mClient.disConnect();
    }
    synchronized (lock) {
      mSessionMap.clear();
    }
    if (mCheckCommandThread != null) {
      // stopCheck only clears a flag, so the sweeper ends after its current sleep, up to five
      // seconds later.
      mCheckCommandThread.stopCheck();
    }
    if (mDispatchPacketThread != null) {
      // The interrupt wakes the dispatcher from take(), and join waits until it has left its loop
      // before the queue is cleared.
      mDispatchPacketThread.interrupt();
      try {
        mDispatchPacketThread.join();
      } catch (InterruptedException e) {
        e.printStackTrace();
        mDispatchPacketThread.interrupt();
      }
      mDispatchPacketThread.clearAllPacket();
      // With the field null, ReceiveListener drops any further packets.
      mDispatchPacketThread = null;
    }
  }

  @Override
  public boolean queueCommand(Command command) {
    // The client is fetched on every call, so a closed connection can be replaced; setUsbClient
    // then installs a new ReceiveListener on it.
    byte[] buffer = genTransportBuf(command);
    mClient = mCameraConnection.getCommandClient();
    if (mClient != null) {
      setUsbClient(mClient);
      synchronized (lock) {
        // The timestamp is set under the lock together with the map entry, so the sweeper measures
        // the timeout from the moment the command was queued. The entry exists before the packet
        // goes out, so a fast reply finds its command.
        command.getSession().setUpdateTime(System.currentTimeMillis());
        mSessionMap.put(command.getSession().getId(), command);
      }
      // Sending is queued on the client, so true means the command was registered and handed over,
      // not that it reached the device. Its outcome arrives later through the response processor
      // or as a -2 timeout.
      mClient.queueSendPkt(buffer, buffer.length);

    } else {
      Log.e(TAG, "mUsbClient " + mClient);
      // Without a client the command is neither sent nor tracked: it fails at once.
      if (command.getCommandCallBack() != null) {
        command.getCommandCallBack().onResult(-1, 0.0F, null);
      }
      return false;
    }
    return true;
  }

  @Override
  public boolean transferData(Session session, byte[] data) {
    // Unlike queueCommand, the data is sent synchronously and no session entry is made, so no
    // reply is matched and no timeout applies. The result is false when there is no client or the
    // send fails.
    byte[] buffer = packagedData(session, data);
    mClient = mCameraConnection.getCommandClient();
    boolean isSendOk = false;
    if (mClient != null) {
      setUsbClient(mClient);
      isSendOk = mClient.sendBytes(buffer, buffer.length);

    } else {
      Log.e(TAG, "mUsbClient " + mClient);
    }
    return isSendOk;
  }

  public void setUsbClient(IClient client) {
    mClient = client;
    mClient.setReceiveListener(new ReceiveListener());
  }

  /**
   * Builds the JSON object {"api": url, "body": body}, leaving out body when it is null, and
   * frames its bytes with the session's id, state and type. String.getBytes() uses the platform
   * default charset.
   */
  private byte[] genTransportBuf(Command command) {
    Session session = command.getSession();
    Map<String, Object> params = new HashMap<>();
    params.put("api", command.getRequest().getUrl());
    final String commandBody = command.getRequest().getBody();
    if (commandBody != null) {
      params.put("body", commandBody);
    }
    final JSONObject jsonObject = new JSONObject(params);
    String jsonString = jsonObject.toString();
    return packagedData(session, jsonString.getBytes());
  }

  /**
   * KdPacket builds the framed buffer; rewinding it to position 0 and copying the remaining bytes
   * yields the whole framed packet as a plain array.
   */
  private byte[] packagedData(Session session, byte[] data) {
    ByteBuffer byteBuffer = ByteBuffer.wrap(data);
    KdPacket packet = new KdPacket(session.getId(), session.getState(), session.getType(),
        byteBuffer);
    final ByteBuffer tansportBuffer = KdPacket.getTansportBuffer(packet);
    ((Buffer) tansportBuffer).position(0);
    byte[] dataByte = new byte[tansportBuffer.remaining()];
    tansportBuffer.get(dataByte);
    return dataByte;
  }

  /**
   * Runs on the dispatcher thread. The lookup is locked, but the response processor runs outside
   * the lock. A packet with no matching command, or whose command has no processor, is only
   * logged.
   */
  private void onDispatchPacket(KdPacket packet) {
    Command command;
    synchronized (lock) {
      command = mSessionMap.get(packet.getSessionId());
    }
    if (command != null && command.getResponseProcessor() != null) {
      Object data = null;
      // packets of type 1 carry UTF-8 text, all others raw bytes
      if (packet.getType() == 1) {
        data = Charset.forName("utf-8").decode(packet.getData()).toString();
      } else {
        data = packet.getData();
      }
      // The session's state and type are updated before handleResponse so the processor can read
      // whether this was the final packet.
      command.getSession().updateState(packet.getEnd());
      command.getSession().updateType(packet.getType());
      command.getResponseProcessor().handleResponse(data, command);
      // An end flag of 1 completes the command; session id 0x4001 stays in the map even then.
      if (packet.getEnd() == 1 && packet.getSessionId() != 0x4001) {
        synchronized (lock) {
          // A command queued meanwhile under the same session id (from this one's callback, say)
          // keeps its entry.
          if (mSessionMap.get(command.getSession().getId()) == command) {
            mSessionMap.remove(command.getSession().getId());
          }
        }
      }

    } else {
      Log.e(TAG, "can not find this command");
    }
  }

  private class ReceiveListener implements IReceiveListener {

    @Override
    public void onReceivePacket(KdPacket packet) {
      // Packets are dropped when the dispatcher is stopped or not running. disConnect may null
      // the field meanwhile, so it is read once.
      DispatchPacketThread dispatcher = mDispatchPacketThread;
      if (dispatcher != null && dispatcher.isAlive()) {
        dispatcher.addPacketToCache(packet);
      }
    }

    @Override
    public void onDisConnect() {
      if (mCameraEventCallBack != null) {
        mCameraEventCallBack.eventNotify(KDEvent.EVENT_DISCONNECT, true);
      }
    }
  }

  /**
   * Example: a command queued at t=1000 ms with a timeout of 3000 is removed at the first sweep
   * after t=4000. Because sweeps run five seconds apart, a command can outlive its timeout by up
   * to five seconds.
   */
  private class CheckCommandThread extends Thread {
    private volatile boolean running = true;
    private final List<Short> mListRemoveSessionId = new ArrayList<>();

    @Override
    public void run() {
      while (running) {
        synchronized (lock) {
          Collection<Command> values = mSessionMap.values();
          long currentTime = System.currentTimeMillis();
          if (values != null) {
            mListRemoveSessionId.clear();
            // Ids are collected first and removed in a second pass, because removing from the map
            // while iterating its values view would throw ConcurrentModificationException.
            for (Command it : values) {

              Session session = it.getSession();
              if (currentTime - session.getUpdateTime() > session.getTimeout()) {
                mListRemoveSessionId.add(session.getId());
              }

            }
            if (mListRemoveSessionId.size() > 0) {

              // report timed-out commands with result -2 and drop them
              for (Short sessionId : mListRemoveSessionId) {
                Command command = mSessionMap.get(sessionId);
                if (command != null && command.getCommandCallBack() != null) {
                  // Callbacks run while lock is held, so queueCommand and reply dispatch wait
                  // until they return.
                  command.getCommandCallBack().onResult(-2, 0.0F, null);
                }
                mSessionMap.remove(sessionId);
              }
            }
          }

        }
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    public void stopCheck() {
      running = false;
    }
  }

  private class DispatchPacketThread extends Thread {

    /**
     * Holds at most 50 packets; when it is full, offer returns false without waiting and the
     * packet is discarded.
     */
    private BlockingQueue<KdPacket> mPacketCache = new LinkedBlockingQueue<>(50);

    @Override
    public void run() {
      // take blocks until a packet arrives. An interrupt during take ends the thread through the
      // catch; an interrupt between packets ends it at the loop test.
      while (!Thread.interrupted()) {
        try {
          KdPacket packet = mPacketCache.take();
          if (packet != null) {
            onDispatchPacket(packet);
          }
        } catch (InterruptedException e) {
          e.printStackTrace();
          return;
        }

      }
    }

    public void addPacketToCache(KdPacket packet) {
      mPacketCache.offer(packet);
    }

    public void clearAllPacket() {
      mPacketCache.clear();
    }
  }

}
