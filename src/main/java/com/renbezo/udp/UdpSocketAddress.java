/*
 * InetSocketAddress carrying a protocol number, 0 until set, and an optional proxy.
 * UdpSelectorProvider.openSocketChannel(SocketAddress) reads the protocol to pick a handler,
 * UdpSocketChannel.getProxy reads the proxy, and toString shows both.
 */
package com.renbezo.udp;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class UdpSocketAddress extends InetSocketAddress {
  private static final long serialVersionUID = 1L;
  private int protocol;
  private InetSocketAddress proxy;

  public UdpSocketAddress(String hostname, int port) {
    super(hostname, port);
  }

  public UdpSocketAddress(InetAddress addr, int port) {
    super(addr, port);
  }

  public UdpSocketAddress(InetSocketAddress addr) {
    this(addr.getAddress(), addr.getPort());
  }

  public int getProtocol() {
    return protocol;
  }

  public void setProtocol(int protocol) {
    this.protocol = protocol;
  }

  public InetSocketAddress getProxy() {
    return proxy;
  }

  public void setProxy(InetSocketAddress proxy) {
    this.proxy = proxy;
  }
  @Override
  public String toString() {
    return super.toString()+" p"+protocol+" proxy: "+proxy;
  }
}
