package com.renbezo.udp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketOption;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

/**
 * Accepting side of the UDP channels: the provider of the port binds the datagram socket and
 * queues the channels of incoming Connect messages; accept() blocks until one comes.
 */
public class UdpServerSocketChannel extends ServerSocketChannel {

  /** Binds the port (a BindException goes to the caller) and opens its acceptor. */
  public static UdpServerSocketChannel open(int port) throws IOException {
    // One provider per port; the cast throws ClassCastException if its server channel is any other
    // class.
    return (UdpServerSocketChannel)UdpSelectorProvider.getUdpSelectorProvider(port).openServerSocketChannel();
  }

  protected UdpServerSocketChannel(UdpSelectorProvider provider) {
    super(provider);
  }

  @Override
  public SocketChannel accept() throws IOException {
    // Always blocking, since implConfigureBlocking refuses changes, so this never returns null the
    // way a non-blocking ServerSocketChannel may.
    return ((UdpSelectorProvider)provider()).getAccepted();
  }

  /**
   * Closing hands this channel back to the provider; no socket is closed here.
   */
  @Override
  protected void implCloseSelectableChannel() throws IOException {
    ((UdpSelectorProvider)provider()).close(this);
  }

  @Override
  protected void implConfigureBlocking(boolean block) throws IOException {
    // configureBlocking(false) ends here with an unchecked exception, not an IOException.
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerSocketChannel bind(SocketAddress local, int backlog) throws IOException {
    // The port is bound only by open(port).
    throw new UnsupportedOperationException();
  }

  @Override
  public ServerSocket socket() {
    throw new UnsupportedOperationException();
  }

  @Override
  public SocketAddress getLocalAddress() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T getOption(SocketOption<T> name) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<SocketOption<?>> supportedOptions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> ServerSocketChannel setOption(SocketOption<T> name, T value) throws IOException {
    throw new UnsupportedOperationException();
  }
}
