/*
 * Runs a UDP transport that hands out SocketChannel objects. Each local port has one bound
 * DatagramChannel, cached in a static map and read by a receive loop on a shared scheduled
 * executor. The loop in run and doWork reads each datagram into a reused packet and dispatches it
 * by message type. Connect requests create accepted channels queued for getAccepted, and hole
 * messages drive peer-find requests. Server echoes refresh liveness, and any other message goes to
 * the ChannelHandler registered under its channel id. Handlers live in two maps, by channel and by
 * id, which open, accept, close and periodic cleanup update together.
 */
package com.renbezo.udp;

import com.renbezo.udp.messages.ClientEcho;
import com.renbezo.udp.messages.ClientHole;
import com.renbezo.udp.messages.Connect;
import com.renbezo.udp.messages.IMessage;
import com.renbezo.udp.messages.ServerEcho;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.ProtocolFamily;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.Pipe;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelector;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class UdpSelectorProvider extends SelectorProvider implements Runnable, DatagramSender {
  /**
   * Callback run on the receive-loop thread for each ServerEcho that arrives after
   * sendEchoToServer(ClientEcho, ServerEchoListener) stored it.
   */
  public interface ServerEchoListener {
    void handleServerEcho(ServerEcho message);
  }

  public static Logger logger = Logger.getAnonymousLogger();

  public static int defaultLocalPort = 4183;
  /**
   * Server address and local identity are static, so every provider shares them whatever its port.
   */
  public static String serverIp = "127.0.0.1";
  public static String localIp = "127.0.0.1";
  public static int serverPort = 4183;
  /**
   * Milliseconds: doWork sends an echo once per serverEchoPeriod. A server silent for more than
   * serverEchoTimeout counts as disconnected, and the socket is then recreated.
   */
  public static int serverEchoPeriod = 50000;
  public static int serverEchoTimeout = 100000;

  public static String clientUuid = "1";
  public static int myProtocol = 3;
  public static volatile int uploadLimit = Integer.MAX_VALUE; // bytes per second for each channel

  /**
   * One provider per local port. getUdpSelectorProvider adds entries and close removes them, so a
   * closed port gets a fresh provider on the next lookup.
   */
  private static final Map<Integer,UdpSelectorProvider> providers = new ConcurrentHashMap<Integer, UdpSelectorProvider>();
  /**
   * Runs each provider's receive loop and the find tasks started for other clients. start replaces
   * it and shutdown stops it.
   */
  public static volatile ScheduledExecutorService executor = Executors.newScheduledThreadPool(10);
  private static volatile boolean active = false;

  private Random rand = new Random();
  private int localPort;
  // read without the lock by the receive loop and the channels' calls
  private Map<UdpSocketChannel,ChannelHandler> handlers = new ConcurrentHashMap<UdpSocketChannel,ChannelHandler>();
  /**
   * Routes incoming datagrams by the channel id each message carries, and is kept in step with
   * handlers on every add and removal.
   */
  private Map<Integer,ChannelHandler> idToHandler = new ConcurrentHashMap<Integer,ChannelHandler>();

  /**
   * Searches this client started, keyed by the uuid searched for; waitForClientFind adds and
   * removes them.
   */
  private ConcurrentHashMap<String,UdpPeerRequestHandler> myFindRequests = new ConcurrentHashMap<String,UdpPeerRequestHandler>();
  /**
   * Searches other clients started, keyed by the requester's uuid; the tasks submitted by
   * handleClientFind fill and empty it.
   */
  private ConcurrentHashMap<String,UdpPeerRequestHandler> otherFindRequests = new ConcurrentHashMap<String,UdpPeerRequestHandler>();

  private UdpServerSocketChannel acceptor;
  /**
   * Holds at most 10 accepted channels awaiting getAccepted, and acceptChannel ignores connects
   * while it is full.
   */
  private BlockingQueue<UdpSocketChannel> acceptedQueue = new ArrayBlockingQueue<UdpSocketChannel>(10);
  private DatagramChannel datagramSocket;
  private volatile boolean closed;
  /**
   * Both start at construction. A new provider therefore counts as connected and sends its first
   * periodic echo only after serverEchoPeriod.
   */
  private volatile long serverEchoSendTime = System.currentTimeMillis();
  private volatile long serverEchoRecvTime = System.currentTimeMillis();
  private ServerEchoListener serverEchoListener;
  private UdpDatagramPacket serverEchoPacket = new UdpDatagramPacket();
  /**
   * Used only on the receive-loop thread, for both receiving and the periodic echo. A channel
   * handler can swap in another packet object.
   */
  private UdpDatagramPacket workPacket = new UdpDatagramPacket();

  /**
   * Forgets cached providers and replaces the executor. getUdpSelectorProvider calls it lazily
   * while inactive.
   */
  public static void start() {
    active = true;
    providers.clear();
    executor = Executors.newScheduledThreadPool(10);
  }

  public static void shutdown() {
    // Iterates over a copy because each close removes its provider from providers. A failure
    // closing one provider does not stop the rest.
    for (UdpSelectorProvider p : providers.values().toArray(new UdpSelectorProvider[0])) {
      try { p.close(); } catch (Throwable t) {}
    }

    providers.clear();
    executor.shutdownNow();
    executor = null;
    active = false;
  }

  /**
   * The socket is bound before the loop starts. If binding fails, the exception propagates and
   * nothing is cached.
   */
  private UdpSelectorProvider(int localPort) throws IOException {
    this.localPort = localPort;
    makeDatagramSocket();
    executor.execute(this);
  }

  public static UdpSelectorProvider getUdpSelectorProvider() throws IOException {
    return getUdpSelectorProvider(defaultLocalPort);
  }

  /**
   * Class-level lock, so two callers for one port cannot both construct a provider and bind the
   * port twice.
   */
  public static synchronized UdpSelectorProvider getUdpSelectorProvider(int localPort) throws IOException {
    if (!active) start();

    if (!providers.containsKey(localPort)) {
      providers.put(localPort, new UdpSelectorProvider(localPort));
    }
    return providers.get(localPort);
  }

  /**
   * Example with a 100000 ms timeout: a reply or socket creation 99 s ago counts as connected, and
   * one 101 s ago does not.
   */
  public boolean isServerConnected() {
    return System.currentTimeMillis() - serverEchoRecvTime < serverEchoTimeout;
  }

  @Override
  public DatagramChannel openDatagramChannel() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public DatagramChannel openDatagramChannel(ProtocolFamily family) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public Pipe openPipe() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public AbstractSelector openSelector() throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public synchronized ServerSocketChannel openServerSocketChannel() throws IOException {
    if (acceptor != null) throw new SocketException("server socket already exist for port " );
    acceptor = new UdpServerSocketChannel(this);
    return acceptor;
  }

  @Override
  public synchronized SocketChannel openSocketChannel() throws IOException {
    // Random id not used by any live channel; doWork routes incoming messages carrying it through
    // idToHandler.
    int id = getNextId();
    ChannelHandler handler = createHandler(id, false, myProtocol);

    UdpSocketChannel channel = new UdpSocketChannel(this, null, handler);
    handlers.put(channel, handler);
    idToHandler.put(id, handler);
    return channel;
  }

  /**
   * remote must be a UdpSocketAddress with protocol 2 or 3. Otherwise the cast or createHandler
   * throws before anything is registered.
   */
  public synchronized SocketChannel openSocketChannel(SocketAddress remote) throws IOException {
    int id = getNextId();
    ChannelHandler handler = createHandler(id, false, ((UdpSocketAddress)remote).getProtocol());

    UdpSocketChannel channel = new UdpSocketChannel(this, null, handler);
    handlers.put(channel, handler);
    idToHandler.put(id, handler);
    return channel;
  }

  public void sendEchoToServer(String localIp) throws IOException {
    // Writes the static localIp, which the periodic echo in doWork also reports.
    UdpSelectorProvider.localIp = localIp;
    serverEchoSendTime = System.currentTimeMillis();
    UdpDatagramPacket packet = new UdpDatagramPacket();
    packet.setAddress(serverIp,serverPort).setMessage(new ClientEcho(clientUuid, localIp, localPort));
    send(packet);
  }

  /**
   * Stores the listener for all later ServerEchoes. The echo's internalIp becomes the address that
   * later periodic echoes report.
   */
  public synchronized void sendEchoToServer(ClientEcho echo, ServerEchoListener listener) throws IOException {
    localIp = echo.internalIp;
    serverEchoListener = listener;
    serverEchoSendTime = System.currentTimeMillis();
    serverEchoPacket.setAddress(serverIp,serverPort).setMessage(echo);
    send(serverEchoPacket);
    logger.fine("sent echo to server");
  }

  public ChannelHandler getHandler(SocketChannel channel) {
    return handlers.get(channel);
  }

  @Override
  public void run() {
    // Set after an IOException, so the next pass rebinds the socket before receiving. Other errors
    // keep the current socket.
    boolean recreateSocket = false;
    while (!closed) {
      try {
        if (recreateSocket) makeDatagramSocket();
        recreateSocket = false;
        doWork();
      } catch (IOException e) {
        if (!closed) {
          logger.throwing("UdpSelectorProvider", "run", e);
          // Pausing one second keeps a persistent failure from spinning the loop.
          try { Thread.sleep(1000); } catch (InterruptedException e1) {}
          recreateSocket = true;
        }
      }
      catch (Throwable e) {
        if (!closed) {
          logger.throwing("UdpSelectorProvider", "run", e);
          try { Thread.sleep(1000); } catch (InterruptedException e1) {}
        }
      }
    }
  }

  private void doWork() throws IOException {
    // Example with period 50000 and timeout 100000, last reply at t=0: the echo near t=50 s only
    // resends. A check more than 100 s after the reply first rebinds, which also resets
    // serverEchoRecvTime.
    if (serverEchoSendTime + serverEchoPeriod < System.currentTimeMillis()) {
      serverEchoSendTime = System.currentTimeMillis();
      if (serverEchoSendTime - serverEchoRecvTime > serverEchoTimeout) {
        logger.info("server timeout. Recreating socket");
        makeDatagramSocket();
      }
      workPacket.setAddress(serverIp,serverPort).setMessage(new ClientEcho(clientUuid, localIp, localPort));
      send(workPacket);
      logger.fine("sent echo to server");
      // Closed channels are purged only on this period, so their ids stay in idToHandler until
      // then.
      removeUnusedHandlers();
    }

    try {
      // Timeouts and interrupts simply return, so run can re-check closed and the echo timer.
      workPacket.receive(datagramSocket);
    }
    catch (SocketTimeoutException timeout) {
      return;
    } catch (InterruptedIOException timeout) {
      return;
    }
    IMessage message = workPacket.getMessage();
    // Packets whose getMessage is null are dropped.
    if (message == null) return;

    if (message instanceof Connect) {
      acceptChannel((Connect)message, workPacket.getSocketAddress());
    }
    else if (message instanceof ClientHole) {
      handleClientFind(workPacket);
    }
    else if (message instanceof ServerEcho) {
      serverEchoRecvTime = System.currentTimeMillis();
      if (serverEchoListener != null) serverEchoListener.handleServerEcho((ServerEcho)message);
    }
    else {
      // Messages for unknown or purged ids are dropped. The handler returns the packet object the
      // loop uses next.
      ChannelHandler handler = idToHandler.get(message.getChannelId());
      if (handler != null) workPacket = handler.handlePacket(workPacket);
    }
  }

  /**
   * Collects first and then removes, so both maps lose the same closed handlers. The lock keeps
   * this from interleaving with opens, accepts and closes.
   */
  private synchronized void removeUnusedHandlers() {
    Set<Integer> idsToRemove = new HashSet<Integer>();
    Set<UdpSocketChannel> channelsToRemove = new HashSet<UdpSocketChannel>();
    for (Map.Entry<UdpSocketChannel,ChannelHandler> h: handlers.entrySet()) {
      if (h.getValue().isClosed()) {
        idsToRemove.add(h.getValue().getId());
        channelsToRemove.add(h.getKey());
      }
    }
    for (Integer id: idsToRemove) {
      idToHandler.remove(id);
    }
    for (UdpSocketChannel ch: channelsToRemove) {
      handlers.remove(ch);
    }
  }

  /**
   * Shares the lock with send, so no datagram is written while the socket is swapped. Resetting
   * serverEchoRecvTime gives the new socket a full timeout.
   */
  private synchronized void makeDatagramSocket() throws IOException {
    if (datagramSocket != null) try { datagramSocket.close(); } catch (Throwable t) {}
    serverEchoRecvTime = System.currentTimeMillis();
    datagramSocket = DatagramChannel.open();
    // With reuse off, binding fails if the port is already bound; the wildcard address listens on
    // every interface.
    datagramSocket.socket().setReuseAddress(false);
    datagramSocket.socket().bind(new InetSocketAddress(localPort));
    // Blocking mode makes receive in doWork wait for a datagram.
    datagramSocket.configureBlocking(true);
    logger.info(String.format("listenning udp on port %d %s", localPort, datagramSocket.socket().getLocalSocketAddress()));
  }

  private synchronized void acceptChannel(Connect connect, SocketAddress remote) throws IOException {
    int id = connect.getChannelId();
    // a full accept queue leaves the connect unanswered, as a full backlog does
    if (idToHandler.containsKey(id) || acceptedQueue.remainingCapacity() == 0) return;

    ChannelHandler handler = createHandler(id, true, connect.protocol);
    // The acknowledgement goes out before the channel is registered and queued.
    handler.sendConnectAck(connect, remote);

    UdpSocketChannel channel = new UdpSocketChannel(this, remote, handler);
    handlers.put(channel, handler);
    idToHandler.put(id, handler);
    // Capacity was checked under this lock and only getAccepted drains the queue, so this offer
    // succeeds.
    acceptedQueue.offer(channel);
    return;
  }

  /**
   * Any int, including negatives and zero, can be an id; drawing repeats until no live channel
   * uses it.
   */
  private synchronized int getNextId() {
    int id = rand.nextInt();
    while (idToHandler.containsKey(id)) id = rand.nextInt();
    return id;
  }

  /**
   * Polls in one-second steps so a waiting caller notices close within about a second; interrupts
   * are swallowed and waiting continues.
   */
  public SocketChannel getAccepted() throws IOException {
    while (!closed) {
      try {
        SocketChannel ret = acceptedQueue.poll(1, TimeUnit.SECONDS);
        if (ret == null) continue;
        return ret;
      } catch (InterruptedException e) {}
    }
    throw new IOException("provider closed");
  }

  public synchronized void close(UdpServerSocketChannel channel) throws IOException {
    close();
  }

  public void close(UdpSocketChannel channel) throws IOException {
    ChannelHandler handler;
    synchronized (this) {
      handler = handlers.get(channel);
    }
    if (handler != null) {
      // not under this provider's lock: closing waits for the last packets, and sending them takes it
      handler.close();
      synchronized (this) {
        handlers.remove(channel);
        idToHandler.remove(handler.getId());
      }
    }
  }
  
  @Override
  public synchronized void send(UdpDatagramPacket packet) throws IOException {
    packet.send(datagramSocket);
  }

  /**
   * Setting closed ends the receive loop and getAccepted. Removing the entry lets
   * getUdpSelectorProvider bind a new provider on this port.
   */
  public synchronized void close() {
    acceptor = null;
    closed = true;
    try { datagramSocket.close(); } catch (Throwable e1) {}
    providers.remove(localPort);
    logger.fine("Provider close port "+localPort );
  }

  public void sendClientFind(String findUuid) throws IOException {

  }

  /**
   * Registers the request before init so hole messages arriving meanwhile reach it. It blocks
   * until waitForHole returns an address, and finally unregisters it whatever the outcome.
   */
  public SocketAddress waitForClientFind(String findUuid) throws IOException {
    logger.entering("TcpChannelHandler","waitForClientFind",findUuid);
    UdpPeerRequestHandler request = new UdpPeerRequestHandler(clientUuid, findUuid, this, clientUuid, localIp, localPort, myProtocol);
    myFindRequests.put(findUuid, request);
    SocketAddress ret = null;
    try {
      request.init(serverIp, serverPort);
      ret = request.waitForHole();
    } finally {
      myFindRequests.remove(findUuid);
      logger.fine("Removing session "+findUuid);
    }
    logger.exiting("TcpChannelHandler", "waitForClientFind", ret);
    return ret;
  }

  public long getServerEchoRecvTime() {
    return serverEchoRecvTime;
  }

  private void handleClientFind(UdpDatagramPacket packet) throws IOException {
    ClientHole message = (ClientHole)packet.getMessage();
    logger.fine(packet.getSocketAddress()+": "+ message.toString());

    // A hole message goes first to this client's own search for findUuid, then to a search started
    // by the sender's uuid.
    UdpPeerRequestHandler request = myFindRequests.get(message.findUuid);
    if (request == null) {
      request = otherFindRequests.get(message.uuid);
    }

    if (request == null) {
      // With no match, only a message naming this client as target with a positive port starts a
      // new request.
      if (message.port <= 0 || !clientUuid.equals(message.findUuid)) {
        logger.fine(String.format("invalid hole message from %s : %s", packet.getSocketAddress(), message));
        return;
      }
      logger.fine(String.format("new hole request from %s %s:%s",message.uuid, message.ip, message.port));
      
      request = new UdpPeerRequestHandler(message.uuid, message.findUuid, this, clientUuid, localIp, localPort, myProtocol);
      final UdpPeerRequestHandler theRequest = request;
      // Init and waiting run on the executor so the receive loop keeps going; the task registers
      // and unregisters the request itself.
      executor.execute(new Runnable() {
        @Override
        public void run() {
          UdpSelectorProvider.this.otherFindRequests.put(message.uuid, theRequest);
          logger.fine("otherFindRequests add "+message.uuid);
          try {
            theRequest.init(serverIp, serverPort);
            theRequest.waitForHole();
          } catch (Throwable t) { 
            logger.throwing("UdpSelectorProvider", "handleClientFind", t);
          }
          finally {
            UdpSelectorProvider.this.otherFindRequests.remove(message.uuid);
            logger.fine("otherFindRequests remove "+message.uuid);
          }
        }
      });
    }
    // The triggering packet reaches a new request immediately, before its task has run init.
    request.handleHole(message, packet.getSocketAddress());
  }

  private ChannelHandler createHandler(int id, boolean accepted, int protocol) {
    // Protocols 2 and 3 both give a TcpChannelHandler. Any other value throws, including
    // UdpSocketAddress's default 0.
    switch (protocol) {
    case 2: return new TcpChannelHandler(id, this);
    case 3: return new TcpChannelHandler(id, this);

    default: throw new IllegalArgumentException("unknown protocol: "+protocol);
    }
  }
}
