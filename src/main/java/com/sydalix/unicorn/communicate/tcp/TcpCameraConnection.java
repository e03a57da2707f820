/*
 * Supplies the TCP command client, opening a new connection to port 5555 on demand whenever there
 * is none or the last one has closed.
 */
package com.sydalix.unicorn.communicate.tcp;

import android.content.Context;

import com.sydalix.common.util.NetworkUtil;
import com.sydalix.unicorn.communicate.base.ICameraConnection;
import com.sydalix.unicorn.communicate.base.IClient;

public class TcpCameraConnection implements ICameraConnection {
  private Context mContext = null;
  private TcpClient mTcpClient = null;
  private String mRemoteControlIp = null;

  public TcpCameraConnection(Context mContext) {
    this.mContext = mContext;
  }

  @Override
  public IClient getCommandClient() {
    // A client whose connection failed or ended is replaced by a new connection.
    if (mTcpClient == null || mTcpClient.isClosed()) {
      // connect() only starts the connecting thread, so the returned client may not yet be
      // connected, and packets queued before its Handler exists are not queued.
      connectDevice();
    }
    return mTcpClient;

  }

  public void setRemoteControlIp(String remoteControlIp) {
    mRemoteControlIp = remoteControlIp;
  }

  private void connectDevice() {
    String remoteControlIp = mRemoteControlIp;
    if (remoteControlIp == null) {
      // Without a set IP, the network gateway is used as the camera address, and only in that case
      // is reachability probed before connecting.
      remoteControlIp = NetworkUtil.getGatewayIp(mContext);
    }
    mTcpClient = new TcpClient(remoteControlIp, 5555);
    mTcpClient.setNeedPingNetwork(mRemoteControlIp == null);
    mTcpClient.connect();
  }
}
