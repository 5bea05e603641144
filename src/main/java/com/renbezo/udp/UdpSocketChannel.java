/*
 * SocketChannel whose reads, writes and isConnected look up this channel's ChannelHandler in its
 * UdpSelectorProvider on every call. Once close drops that handler, read and write throw. When the
 * handler supplies a key, each direction passes through its own cipher, with IVs swapped between
 * the connecting and accepting sides. Static open methods use the default-port provider, and
 * open(String) first resolves a peer through the provider's find.
 */
package com.renbezo.udp;

import com.valrador.common.SosemanukFast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketOption;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.Set;

public class UdpSocketChannel extends SocketChannel {
  /**
   * Used only for the timed wait in open(String); nothing here notifies it.
   */
  private static final Object lock = new Object(); 
  public static final int SO_WRITE_BUFFERING = 1;
  public static final int SO_READ_BUFFERING = 2;
  /**
   * 65536 bytes, the most one encrypted read or write moves per call.
   */
  private static final int capacity = 64*1024;
  /**
   * The connecting side writes with iv1 and reads with iv2, the accepting side the reverse, so
   * each write keystream matches the peer's read keystream.
   */
  private static final byte[] iv1 = { 12, 77, 17, 55, 32, 4 };
  private static final byte[] iv2 = { 7, 33, 11, 56, 2, 54, (byte)107 };

  private volatile Socket remoteSocket;
  private volatile ByteBuffer readBuffer;
  private volatile ByteBuffer writeBuffer;
  /**
   * Null when the handler has no key, which selects the plain read and write paths.
   */
  private volatile SosemanukFast readCipher;
  private volatile SosemanukFast writeCipher;
  private volatile boolean writeWait = false;

  public static UdpSocketChannel open() throws IOException {
    return (UdpSocketChannel)UdpSelectorProvider.getUdpSelectorProvider().openSocketChannel();
  }

  /**
   * Three lookups, each miss followed by a wait of up to 2 s, so an unknown uuid fails after about
   * 6 s plus lookup time; an interrupted wait still counts.
   */
  public static UdpSocketChannel open(String uuid) throws IOException {
    SocketAddress remote = null;
    int retry = 0;
    while (retry < 3) {
      remote = getPeerAddress(uuid);
      if (remote != null) break;
      synchronized (lock) {
        try { lock.wait(2000); } catch (InterruptedException e) {}
        retry++;
      }
    }
    if (remote == null) throw new IOException("can't find uuid "+uuid);
    return open(remote);
  }

  /**
   * remote must be a UdpSocketAddress with protocol 2 or 3, because the provider casts it.
   */
  public static UdpSocketChannel open(SocketAddress remote) throws IOException {
    UdpSocketChannel ret = (UdpSocketChannel)UdpSelectorProvider.getUdpSelectorProvider().openSocketChannel(remote);
    ret.connect(remote);
    return ret;
  }

  public static SocketAddress getPeerAddress(String uuid) throws IOException {
    UdpSelectorProvider.getUdpSelectorProvider().sendClientFind(uuid);
    return UdpSelectorProvider.getUdpSelectorProvider().waitForClientFind(uuid);
  }

  public InetSocketAddress getProxy() {
    if (remoteSocket == null) return null;
    SocketAddress addr = remoteSocket.getRemoteSocketAddress();
    if (!(addr instanceof UdpSocketAddress)) return null; 
    return ((UdpSocketAddress)addr).getProxy();
  }
  /**
   * Sets ciphers in accepting-side orientation; connect redoes them in connecting-side
   * orientation.
   */
  protected UdpSocketChannel(SelectorProvider provider, SocketAddress remote, ChannelHandler handler) throws SocketException {
    super(provider);
    remoteSocket = new UdpSocket(remote, handler);
    setCipher(handler, false);
  }

  @Override
  public boolean connect(SocketAddress remote) throws IOException {
    ChannelHandler handler = ((UdpSelectorProvider)this.provider()).getHandler(this);
    remoteSocket = new UdpSocket(remote, handler);
    // Blocking connect: true is returned only after waitForConnect returns.
    handler.sendConnect(remote);
    handler.waitForConnect();
    setCipher(handler, true);
    return true;
  }

  private void setCipher(ChannelHandler handler, boolean client) {
    byte[] key = handler.getKey();
    if (key != null) {
      UdpSelectorProvider.logger.fine("encrypted channel");
      writeCipher = new SosemanukFast();
      writeCipher.setKey(key);
      writeCipher.setIV(client ? iv1 : iv2);
      writeBuffer = ByteBuffer.allocate(capacity);

      readCipher = new SosemanukFast();
      readCipher.setKey(key);
      readCipher.setIV(client ? iv2 : iv1);
      readBuffer = ByteBuffer.allocate(capacity);
    }
    else {
      UdpSelectorProvider.logger.fine("unencrypted channel");
    }
  }

  @Override
  public boolean finishConnect() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean isConnected() {
    ChannelHandler handler = ((UdpSelectorProvider)this.provider()).getHandler(this);
    return handler == null ? false : handler.isConnected();
  }

  @Override
  public boolean isConnectionPending() {
    throw new UnsupportedOperationException();
  }

  @Override
  public int read(ByteBuffer data) throws IOException {
    ChannelHandler handler = ((UdpSelectorProvider)this.provider()).getHandler(this);
    if (handler == null) throw new IOException("Channel closed (not found)");
    if (readCipher != null) return readEncrypted(handler, data);
    return handler.waitForData(data);
  }

  /**
   * data must be array-backed, since ByteBuffer.array() throws for direct and read-only buffers.
   */
  private int readEncrypted(ChannelHandler handler, ByteBuffer data) throws IOException {
    // Encrypted reads share readBuffer and readCipher, so they run one at a time.
    synchronized (readBuffer) {
      readBuffer.position(0);
      // Example: 100 bytes free in data reads at most 100, while 100000 free reads at most 65536.
      readBuffer.limit(Math.min(data.remaining(), capacity));
      int l = handler.waitForData(readBuffer);
      if (l == -1) return -1;
      // stream cipher: applying the keystream again decrypts
      readCipher.encryptStream(data.array(), data.position(), l, readBuffer.array(), 0);
      // Plaintext went straight into data's backing array, so position is moved by hand; the check
      // throws if l passes data's limit.
      int newPosition = data.position()+l;
      if (newPosition < 0 || newPosition > data.limit()) throw new IOException("illegal newPosition");
      data.position(newPosition);
      return l;
    }
  }
  @Override
  public long read(ByteBuffer[] data, int offset, int length) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Socket socket() {
    return remoteSocket;
  }

  @Override
  public int write(ByteBuffer data) throws IOException {
    ChannelHandler handler = ((UdpSelectorProvider)this.provider()).getHandler(this);
    if (handler == null) throw new IOException("Channel closed (not found)");
    // Plain writes return the handler's count; encrypted ones return the bytes taken from data.
    return writeCipher != null ? writeEncrypted(handler, data) : handler.sendData(data);
  }

  private int writeEncrypted(ChannelHandler handler, ByteBuffer data) throws IOException {
    synchronized (writeBuffer) {
      // at most one buffer's worth per call; the caller writes the rest, as with any channel
      int len = Math.min(data.remaining(), capacity);
      // Example: 100000 bytes remaining sends 65536 now and 34464 on the next call.
      writeCipher.encryptStream(writeBuffer.array(), 0, len, data.array(), data.position());
      writeBuffer.position(0);
      writeBuffer.limit(len);
      handler.sendData(writeBuffer);
      // data advances only after sendData returns, so an exception leaves its position unchanged.
      data.position(data.position() + len);
      return len;
    }
  }

  @Override
  public long write(ByteBuffer[] data, int offset, int length) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString() {
    return "UdpSocketChannel "+remoteSocket;
  }

  /**
   * The inherited close calls this, and the provider then closes the handler and drops it from
   * both maps.
   */
  @Override
  protected void implCloseSelectableChannel() throws IOException {
    ((UdpSelectorProvider)provider()).close(this);
  }

  @Override
  protected void implConfigureBlocking(boolean block) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> T getOption(SocketOption<T> name) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public SocketChannel bind(SocketAddress local) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Set<SocketOption<?>> supportedOptions() {
    throw new UnsupportedOperationException();
  }

  @Override
  public <T> SocketChannel setOption(SocketOption<T> name, T value) {
    throw new UnsupportedOperationException();
  }

  /**
   * A null value counts as false; other option ids throw UnsupportedOperationException.
   */
  public SocketChannel setOption(int name, Boolean value) throws IOException {
    if (name == SO_WRITE_BUFFERING) {
      boolean v = value == null ? false : value;
      ((UdpSelectorProvider)this.provider()).getHandler(this).setWriteBuffering(v);
      return this;
    }
    if (name == SO_READ_BUFFERING) {
      boolean v = value == null ? false : value;
      ((UdpSelectorProvider)this.provider()).getHandler(this).setReadBuffering(v);
      return this;
    }
    throw new UnsupportedOperationException();
  }
  @Override
  public SocketChannel shutdownInput() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public SocketChannel shutdownOutput() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public SocketAddress getRemoteAddress() throws IOException {
    return remoteSocket.getRemoteSocketAddress();
  }

  @Override
  public SocketAddress getLocalAddress() throws IOException {
    throw new UnsupportedOperationException();
  }
}
