/*
 * Socket that reports only the remote address it was built with and forwards setSoTimeout to the
 * channel's handler; other methods behave as an unconnected java.net.Socket.
 */
package com.renbezo.udp;

import java.net.Socket;
import java.net.SocketAddress;

public class UdpSocket extends Socket {
  private SocketAddress remoteSocketAddress;
  private ChannelHandler handler;
  public UdpSocket(SocketAddress remoteSocketAddress, ChannelHandler handler) {
    this.remoteSocketAddress = remoteSocketAddress;
    this.handler = handler;
  }
  @Override
  public SocketAddress getRemoteSocketAddress() {
    return remoteSocketAddress;
  }
  @Override
  public String toString() {
    return remoteSocketAddress.toString();
  }
  @Override
  public void setSoTimeout(int timeout) {
    handler.setSoTimeout(timeout);
  }
}
