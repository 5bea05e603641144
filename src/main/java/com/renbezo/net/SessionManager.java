/*
 * Serves as the single hub that creates, tracks and ends peer sessions: one reusable control
 * session per peer uuid, and copy or backup sessions keyed by a numeric id. Outgoing calls such as
 * chat, echo, places, tickets and copy resume build a message signed for the peer and send it on
 * the peer's live control session, or start a new session with it. Incoming connections go through
 * accept, which reads the first message and routes HTTP traffic to SessionHttpHandlers and all
 * other messages to the handler registered for that message class. Each session's observer calls
 * controlListener, copyListener or backupListener, which dispatch messages or pass progress to the
 * IRemoteListener and drop finished sessions from copySessions. The listener and the HTTP handlers
 * exist only after setListener, so accept, backup and getComputerForPeer depend on it having run.
 */
package com.renbezo.net;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.Computer;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.IRemote;
import com.renbezo.entities.IRemoteListener;
import com.renbezo.entities.Network;
import com.renbezo.messages.ChatLine;
import com.renbezo.messages.CopyRequest;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.CopyResume;
import com.renbezo.messages.EchoRequest;
import com.renbezo.messages.FileAck;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.PlacesRequest;
import com.renbezo.messages.PlacesResponse;
import com.renbezo.messages.RsyncChecksums;
import com.renbezo.messages.RsyncRequest;
import com.renbezo.messages.RsyncSync;
import com.renbezo.messages.RsyncWrite;
import com.renbezo.messages.TicketRequest;
import com.renbezo.messages.TicketResponse;
import com.renbezo.net.handlers.ChatLineHandler;
import com.renbezo.net.handlers.CopyRequestHandler;
import com.renbezo.net.handlers.CopyResumeHandler;
import com.renbezo.net.handlers.EchoRequestHandler;
import com.renbezo.net.handlers.PlacesRequestHandler;
import com.renbezo.net.handlers.PlacesResponseHandler;
import com.renbezo.net.handlers.RsyncRequestHandler;
import com.renbezo.net.handlers.TicketRequestHandler;
import com.renbezo.net.handlers.TicketResponseHandler;
import com.renbezo.p2p.BaseSession;
import com.renbezo.server.FindUuidR;
import com.renbezo.server.Result;
import com.renbezo.server.VerifyR;
import com.renbezo.udp.UdpSocketChannel;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

public class SessionManager implements IRemote, ISessionManager {

	/**
	 * Created lazily by instance() and kept for the life of the process.
	 */
	private static SessionManager instance;

	/**
	 * Returns the one shared manager, building it on the first call; building it also fills the
	 * handler table.
	 */
	public static SessionManager instance() {
		if (instance == null)
			instance = new SessionManager();		
		return instance;
	}

	/**
	 * Copy transfers that run over HTTP, keyed by copy id; pauseCopy closes these channels and
	 * isCopyActive counts them as active. Package visibility lets other classes in this package
	 * register entries.
	 */
	Map<Long, MessageChannel> copyHttpChannels = new ConcurrentHashMap<Long, MessageChannel>();
	private IRemoteListener listener;
	private SessionHttpHandlers httpHandlers;

	/**
	 * Control sessions, at most one of which is reused per peer uuid; entries that are done or
	 * disconnected stay here until getControlSession meets them and removes them.
	 */
	private Queue<ControlSession> sessions = new ConcurrentLinkedQueue<ControlSession>();
	/**
	 * Copy sessions and rsync master and slave sessions share this map by id, so a new session
	 * with an id already in use replaces the earlier entry.
	 */
	private Map<Long, ISession> copySessions = new ConcurrentHashMap<Long, ISession>();

	/**
	 * Dispatch table from a message's exact class to its handler; a subclass of a registered
	 * message finds no entry. It is written only in the constructor and read afterwards.
	 */
	private Map<Class<?>, IHandler> handlers = new HashMap<Class<?>, IHandler>();

	/**
	 * Registers one handler for each of the nine message types handled here; any other incoming
	 * message type makes handle or handleAccept throw IllegalArgumentException.
	 */
	private SessionManager() {
		handlers.put(ChatLine.class, new ChatLineHandler(this));
		handlers.put(CopyRequest.class, new CopyRequestHandler(this));
		handlers.put(CopyResume.class, new CopyResumeHandler(this));
		handlers.put(EchoRequest.class, new EchoRequestHandler(this));
		handlers.put(PlacesRequest.class, new PlacesRequestHandler(this));
		handlers.put(PlacesResponse.class, new PlacesResponseHandler(this));
		handlers.put(TicketRequest.class, new TicketRequestHandler(this));
		handlers.put(TicketResponse.class, new TicketResponseHandler(this));
		handlers.put(RsyncRequest.class, new RsyncRequestHandler(this));
	}
	
	public IRemoteListener getListener() {
		return listener;
	}

	/**
	 * The HTTP handlers are rebuilt around each new listener, so replacing the listener also
	 * replaces httpHandlers.
	 */
	public void setListener(IRemoteListener listener) {
		this.listener = listener;
		httpHandlers = new SessionHttpHandlers(this, listener);
	}

	/**
	 * Scans a snapshot array so entries can be removed from the queue during the loop. The first
	 * session for the uuid that is neither done nor disconnected is returned, and dead matches are
	 * removed as they are met. For example, with a done session and then a live one for the same
	 * uuid, the first is removed and the second is returned. Returns null if no live session
	 * remains.
	 */
	private ControlSession getControlSession(final String uuid) {
		for (ControlSession session : sessions.toArray(new ControlSession[sessions.size()])) {
			if (session.getPeerUuid().equals(uuid)) {
				if (!session.isDone() && session.isConnected())
					return session;				
				sessions.remove(session);
			}
		}
		return null;
	}
	
	/**
	 * Same as the four-argument form with no computer attached to the new session.
	 */
	private ControlSession createControlSession(final String uuid, final String userName, IMessage request) {
		return createControlSession(uuid, userName, request, null);
	}
	
	/**
	 * When a live session for the peer exists, the request is only sent on it, and the computer
	 * argument is not used. Otherwise a new session carries the request as its first message, and
	 * its observer sends each notification to controlListener.
	 */
	private ControlSession createControlSession(final String uuid, final String userName, IMessage request, IComputer computer) {
		ControlSession session = getControlSession(uuid);
		if (session != null) {
			session.send(request);
			return session;
		}
		
		final ControlSession newSession = new ControlSession(Application.PropertyKey.UUID.get(), uuid, userName, request, computer);
		newSession.getObservable().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				controlListener(newSession);					
			}
		});		
		newSession.start();
		sessions.add(newSession);

		return newSession;
	}

	@Override
	public IControlSession createControlSession(SocketChannel channel, String uuid, IComputer c) {
		Application.logger().info(String.format("Creating session from %s %s", channel, uuid));
		final ControlSession session = new ControlSession(new MessageChannel(channel, MessageChannel.Type.TCP), channel, Application.PropertyKey.UUID.get(), uuid, c.getUserName(), c);
		session.getObservable().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				controlListener(session);					
			}
		});
		session.start();
		sessions.add(session);
		return session;
	}

	@Override
	public void copyFile(long id, IComputer fromComputer, String fromPath, IComputer toComputer, String toPath, String file, String shortcut, final String ticket, boolean sync, boolean print) {

		Application.logger().fine(String.format("copyFile id=%s, from=%s:%s, to=%s:%s, file=%s, sync=%s, shortcut=%s, ticket=%s", id, fromComputer.getName(), fromPath, toComputer.getName(), toPath, file, sync, shortcut, ticket));

		if (shortcut != null && toComputer != Network.getThisComputer()) {
			throw new UnsupportedOperationException();
		} else if (shortcut != null || ticket != null || !toComputer.isThisComputer()) { // regular request
			CopyRequest request = new CopyRequest();
			// FROM_CLIENT makes the destination the server and the source the client; FROM_SERVER,
			// used with a shortcut or ticket, reverses the roles.
			request.direction = shortcut == null && ticket == null ? CopyRequest.FROM_CLIENT : CopyRequest.FROM_SERVER;
			request.fileName = file;
			request.fromPath = fromPath;
			request.toPath = toPath;
			// Example: FROM_CLIENT with this computer A as source and peer B as destination makes
			// B the server and A the client, so serverIp becomes the address A uses to reach B.
			IComputer server = request.direction == CopyRequest.FROM_CLIENT ? toComputer : fromComputer;
			IComputer client = request.direction == CopyRequest.FROM_CLIENT ? fromComputer : toComputer; 
			request.serverIp = ip(client, server);
			request.serverPort = server.getListeningPort();
			request.id = id;
			request.uuid = Network.getThisComputer().getUuid();
			request.fromUuid = fromComputer.getUuid();
			request.toUuid = toComputer.getUuid();
			request.sync = (sync ? 1 : 0);
			request.myUserName = Network.getThisComputer().getUserName();
			// The signature is made for the server's uuid, because the server is the side that
			// checks it.
			request.mySignature = makeSignature(request.uuid, server.getUuid(), request.myUserName);
			request.myComputerName = Network.getThisComputer().getName();
			request.print = (print ? 1 : 0);
			request.shortcut = shortcut;
			request.ticket = ticket;
	
		 	final CopyManagerSession session = new CopyManagerSession(request, null, server);
		 	// The session goes into the map before it starts, so copyListener and isCopyActive can
		 	// already find it when the first notification arrives.
		 	copySessions.put(request.id, session);
			session.getObservable().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					copyListener(session);					
				}
			});		
			session.start();
		} else { // Request to myself
			CopyRequest request = new CopyRequest();
			request.direction = CopyRequest.FROM_SERVER;
			request.fileName = file;
			request.fromPath = fromPath;
			request.toPath = toPath;
			request.serverIp = ip(toComputer, fromComputer);
			request.serverPort = fromComputer.getListeningPort();
			request.id = id;
			request.uuid = Network.getThisComputer().getUuid();
			request.fromUuid = fromComputer.getUuid();
			request.toUuid = toComputer.getUuid();
			request.sync = (sync ? 1 : 0);
			request.myUserName = Network.getThisComputer().getUserName();
			request.mySignature = makeSignature(request.uuid, fromComputer.getUuid(), request.myUserName);
			request.myComputerName = Network.getThisComputer().getName();
			request.print = (print ? 1 : 0);
			request.shortcut = shortcut;
			request.ticket = ticket;
	
		 	final CopyManagerSession session = new CopyManagerSession(request, null, fromComputer);
		 	copySessions.put(request.id, session);
			session.getObservable().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					copyListener(session);					
				}
			});
			session.start();
		}
	}

	@Override
	public void backup(final long id, String path, String placeName, IComputer toComputer) {

		Application.logger().info(String.format("Backup master place=%s name=%s to=%s:%s", path, placeName, toComputer.getUserName(), toComputer.getName()));

		RsyncRequest request = new RsyncRequest();
		request.id = id;
		request.placeName = placeName;
		request.username = Network.getThisComputer().getUserName();
		request.computerName = Network.getThisComputer().getName();
		request.uuid = Network.getThisComputer().getUuid();
		request.signature = makeSignature(request.uuid, toComputer.getUuid(), request.username);

		SocketAddress peerAddress = new InetSocketAddress(toComputer.getIp(), toComputer.getListeningPort());
		try {
			SocketChannel channel = makeSocketChannel(peerAddress, toComputer.getUuid());		
			final RsyncMasterSession session = new RsyncMasterSession(path, id, toComputer.getUuid(), channel, request);
		 	copySessions.put(id, session);
			session.getObservable().addObserver(new Observer() {
				@Override
				public void update(Observable o, Object arg) {
					backupListener(session, o, arg);
				}
			});
			session.start();
		} catch (IOException e) {
			Application.logger().throwing("SessionManager", "backup", e);
			listener.backupAckReceived(id, null, null, -1, -1, -1, e.getMessage(), true, true);
		}
	}
	
	@Override
	public ISession createRsyncSession(SocketChannel channel, RsyncRequest msg) {

		Application.logger().info(String.format("Backup slave from=%s:%s place=%s", msg.username, msg.computerName, msg.placeName));
		
		String relative = String.format("%s/%s/%s/%s", msg.username, msg.computerName, msg.uuid, msg.placeName);
		Path relativePath = Paths.get(relative).normalize();
		if (relativePath.getRoot() != null || relativePath.isAbsolute() || relativePath.toString().isEmpty()
				|| relativePath.getName(0).toString().equals(".."))
			throw new IllegalArgumentException("Invalid backup place " + msg.placeName);

		// The folder is resolved against the configured shared directory, so an accepted relative
		// path lands beneath it.
		String root = new File(Application.PropertyKey.SHARED_DIRECTORY.get(),
		        relative).getAbsolutePath();

		final RsyncSlaveSession session = new RsyncSlaveSession(root, msg.id, msg.uuid, channel);
	 	copySessions.put(msg.id, session);
		session.getObservable().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				backupListener(session, o, arg);
			}
		});
		session.start();

		return session;
	}

	/**
	 * Translates observer notifications from a master or slave rsync session into listener acks. A
	 * null argument means success, a Throwable means the session ended (either takes it out of
	 * copySessions), and only RsyncWrite reports per-file progress; sync and checksum messages are
	 * not reported.
	 */
	private void backupListener(ISession session, Observable o, Object arg) {

		// These zero defaults are reported when the observable is neither kind of rsync session.
		int numFiles = 0;
		long progress = 0; 
		long progressMax = 0;
		boolean isMaster = false;
		
		// Progress comes from the Observable that sent the notification, not from the session
		// argument, and only a master session sets isMaster.
		if (o instanceof com.renbezo.p2p.RsyncMasterSession) {
			com.renbezo.p2p.RsyncMasterSession s = (com.renbezo.p2p.RsyncMasterSession)o;
			isMaster = true;
			numFiles = s.getTotalFiles();
			progress = s.getCurrentFolderUpdatedSize();
			progressMax = s.getCurrentFolderTotalSize();
		} else if (o instanceof com.renbezo.p2p.RsyncSlaveSession) {
			com.renbezo.p2p.RsyncSlaveSession s = (com.renbezo.p2p.RsyncSlaveSession)o;
			numFiles = s.getTotalFiles();
			progress = s.getCurrentFolderUpdatedSize();
			progressMax = s.getCurrentFolderTotalSize();
		}
		
		// The two-argument remove deletes the entry only while it still maps to this session, so a
		// newer session stored under the same id stays.
		if (arg == null || arg instanceof Throwable)
			copySessions.remove(session.getId(), session);
		if (arg == null) {
			listener.backupAckReceived(session.getId(), null, null, -1, -1, numFiles, null, isMaster, true);
			Application.logger().info("backup ok");
		} else if (arg instanceof Throwable) {
			// A cancelled session is reported with the message "paused" and skips the warning logs
			// that other failures write.
			if (arg instanceof BaseSession.CancelledException)
				arg = new Throwable("paused");
			else {
				Application.logger().warning("backup exception "  + ((Throwable)arg).getMessage());
				Application.logger().throwing("SessionManager", "backupListener", (Throwable)arg);
			}
			listener.backupAckReceived(session.getId(), null, null, -1, -1, numFiles, ((Throwable)arg).getMessage(), isMaster, true);
		} else if (arg instanceof RsyncSync || arg instanceof RsyncChecksums) {
			// ignore
		} else if (arg instanceof RsyncWrite) {
			RsyncWrite msg = (RsyncWrite)arg;
			// A per-file ack: the final flag is false, and progress is the current folder's
			// updated size out of its total size.
			listener.backupAckReceived(session.getId(), msg.path, msg.name, progress, progressMax, numFiles, null, isMaster, false);			
		}
		
	}

	@Override
	public ICopySession createCopySession(SocketChannel channel, CopyRequest msg, IComputer peerComputer) {
		// We received a remote copy request
		final CopyManagerSession session = new CopyManagerSession(msg, channel, peerComputer);
	 	copySessions.put(msg.id, session);
		session.getObservable().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				copyListener(session);					
			}
		});
		session.start();
		return session;
	}
	
	@Override
	public ICopySession createCopySession(SocketChannel channel, IComputer fromComputer, IComputer toComputer, String fromPath, String toPath, String fileName) {
		Application.logger().entering("SessionManager", "createCopySession " + fileName);
		
		CopyRequest request = new CopyRequest();
		request.direction = CopyRequest.FROM_CLIENT;
		request.fileName = fileName;
		request.fromPath = fromPath;
		request.toPath = toPath;
		request.serverIp = ip(fromComputer, toComputer);
		request.serverPort = toComputer.getListeningPort();
		request.id = Utils.makeHash(fromComputer.getName()+toComputer.getName()+fromPath+toPath+fileName);
		request.uuid = Network.getThisComputer().getUuid();
		request.fromUuid = fromComputer.getUuid();
		request.toUuid = toComputer.getUuid();
		request.sync = 1;
		request.myUserName = Network.getThisComputer().getUserName();
		request.mySignature = makeSignature(request.uuid, toComputer.getUuid(), request.myUserName);
		request.myComputerName = Network.getThisComputer().getName();
		request.print = 0;
		final CopyManagerSession session = new CopyManagerSession(request, channel, toComputer);
	 	copySessions.put(request.id, session);
		session.getObservable().addObserver(new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				copyListener(session);					
			}
		});
		session.start();
		return session;
	}
	
	@Override
	public void pauseCopy(long id) {
		ISession session = copySessions.get(id);
		if (session != null) {
			session.pause();
		} else {
			MessageChannel channel = copyHttpChannels.get(id);
			if (channel != null) {
				try {
					channel.getChannel().close();
				} catch (IOException e) {}
			}
		}
	}

	@Override
	public void getFiles(IComputer computer, String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getFolders(IComputer computer, String path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void getPlaces(IComputer computer, String path, long lastUpdate) {
		
			PlacesRequest msg = new PlacesRequest();
			msg.uuid = Network.getThisComputer().getUuid();
			msg.username = Network.getThisComputer().getUserName();
			msg.computerName = Network.getThisComputer().getName();
			msg.signature = makeSignature(msg.uuid, computer.getUuid(), msg.username);
			msg.lastUpdate = lastUpdate;
			msg.maxFiles = Integer.MAX_VALUE;
			msg.path = path;
			msg.action = PlacesRequest.Action.List.ordinal();

			createControlSession(computer.getUuid(), computer.getUserName(), msg);
	}

	@Override
	public void sendChat(IComputer computer, String line) {
		ChatLine msg = new ChatLine();
		msg.myuuid = Network.getThisComputer().getUuid();
		msg.line = line;
		msg.myUserName = Network.getThisComputer().getUserName();
		msg.mySignature = makeSignature(msg.myuuid, computer.getUuid(), msg.myUserName);
		msg.myComputerName = Network.getThisComputer().getName();
		createControlSession(computer.getUuid(), computer.getUserName(), msg);
	}
	
	@Override
	public void sendEcho(IComputer c) {
		EchoRequest msg = new EchoRequest();
		IComputer thisC = Network.getThisComputer();
		msg.uuid = thisC.getUuid();
		msg.userName = thisC.getUserName();
		msg.computerName = thisC.getName();
		msg.internalIp = thisC.getInternalIp();
		msg.listeningPort = thisC.getListeningPort();
		msg.mySignature = makeSignature(msg.uuid, c.getUuid(), msg.userName);
		createControlSession(c.getUuid(), c.getUserName(), msg);
	}

	@Override
	public void receiveTicket(String name, String uuid, String username, String computerName) {
		TicketRequest msg = new TicketRequest();
		msg.uuid = Network.getThisComputer().getUuid();
		msg.computerName = Network.getThisComputer().getName();
		msg.username = Network.getThisComputer().getUserName();
		msg.signature = makeSignature(msg.uuid, uuid, msg.username);
		msg.ticket = name;
		msg.peerUuid = uuid;
		msg.peerComputer = computerName;
		msg.peerUsername = username;

		IComputer computer = new Computer();
		computer.setUuid(uuid);
		computer.setUserName(username);
		computer.setName(computerName);
		computer.setNetwork(Network.getFriends());
		computer.setTicket(name);
		computer.setConnected(true);
		// TEMP matches the status given to newly created computers in createNewComputer.
		computer.setStatus(IComputer.TEMP);
		
		createControlSession(uuid, username, msg, computer);
	}
	
	@Override
	public void resumeCopy(IComputer computer, long id) {
		CopyResume msg = new CopyResume();
		msg.myuuid = Network.getThisComputer().getUuid();
		msg.copyId = id;
		msg.myUserName = Network.getThisComputer().getUserName();
		msg.mySignature = makeSignature(msg.myuuid, computer.getUuid(), msg.myUserName);
		createControlSession(computer.getUuid(), computer.getUserName(), msg);
	}

	/**
	 * The channel starts as UNKNOWN, and type() is checked after the first read to tell HTTP from
	 * message traffic. A null first message closes the connection. On success the channel stays
	 * open for the HTTP handler or message handler. On any Throwable the channel is closed, with a
	 * 500 reply first when the request was HTTP.
	 */
	public void accept(SocketChannel channel) {
		Application.logger().info("accepted " + channel);
		
		MessageChannel messageChannel = new MessageChannel(channel, MessageChannel.Type.UNKNOWN);
		
		try {
			IMessage msg = messageChannel.readMessage();
			if (msg == null) {
				channel.close();
			} else if (messageChannel.type() == MessageChannel.Type.HTTP) {
				httpHandlers.acceptHttpRequest(messageChannel, channel, msg);
			} else {
				handleAccept(channel, msg);
			}
		} catch (Throwable t) {
			Application.logger().log(Level.WARNING, "error initiating session", t);
			try {
				if (messageChannel.type() == MessageChannel.Type.HTTP)
					messageChannel.write(500, t.getMessage());
			} catch (IOException e) {
			} finally {
				// Closing sits in finally, so the channel is closed even when writing the 500
				// reply fails.
				try { channel.close(); } catch (Throwable t2) {}
			}
		}
	}

	/**
	 * Turns a copy session's state into one listener call and updates copySessions. A FileAck with
	 * a non-negative totalSize counts as real progress. Otherwise a CopyResponse is reported as
	 * totals, with an empty file path and -1 bytes. Only an ended session is removed from the map.
	 */
	public void copyListener(ICopySession session) {
		
		FileAck fileAck = session.getFileAck();
		CopyRequest copyRequest = session.getCopyRequest();
		CopyResponse copyResponse = session.getCopyResponse();
		long id = session.getId();
		boolean endSession = session.isDone();
		// The sender's user name is this computer's when the source uuid is ours, and the peer
		// computer's otherwise.
		String fromUsername =
				copyRequest.fromUuid.equals(Network.getThisComputer().getUuid())
				? Network.getThisComputer().getUserName() : session.getPeerComputer().getUserName();

		if (fileAck != null && fileAck.totalSize >= 0) { // Actual progress
			if (listener != null)
				listener.fileAckReceived(id, fromUsername, copyRequest.fromUuid, copyRequest.toUuid, session.getFromIp(), session.getToIp(),
				copyRequest.fromPath, copyRequest.toPath, fileAck.filePath, fileAck.fileName, 1, fileAck.totalSize, Math.min(fileAck.bytesWritten, fileAck.fingerprintLength),
				fileAck.reason, endSession, isResumable(fileAck.status), copyRequest.print == 1);
			Application.logger().fine(String.format("File Ack status=%s reason=%s written=%s total=%s", fileAck.status, fileAck.reason, fileAck.bytesWritten, fileAck.totalSize));
		} else if (copyResponse != null) {
			if (listener != null)
				listener.fileAckReceived(id, fromUsername, copyRequest.fromUuid, copyRequest.toUuid, session.getFromIp(), session.getToIp(),
				copyRequest.fromPath, copyRequest.toPath, "", copyRequest.fileName, copyResponse.totalFiles, copyResponse.totalBytes, -1,
				copyResponse.reason, endSession, fileAck != null && isResumable(fileAck.status), copyRequest.print == 1);

			// In case we need to send a notification
			if (endSession && !copyRequest.uuid.equals(Network.getThisComputer().getUuid())) {
				ControlSession uuidSession = getControlSession(copyRequest.uuid);
				if (uuidSession != null) {
					copyRequest.reason = copyResponse.reason;
					uuidSession.send(copyRequest); // send request back, they'll know it's a response
				}
			}
			
			Application.logger().fine(String.format("Copy Response status=%s reason=%s", copyResponse.status, copyResponse.reason));
		}
		
		if (endSession) {
			Application.logger().info(String.format("Copy ended status=%s reason=%s", copyResponse.status, copyResponse.reason));
			copySessions.remove(copyRequest.id);
		} else if (copySessions.containsKey(copyRequest.id)) {
			copySessions.put(copyRequest.id, session);
		}
		
	}

	/**
	 * Resumable statuses are socket connect, read, write and unexpected errors, timeout and pause.
	 * Every other status, success included, is not resumable.
	 */
	private boolean isResumable(int status) {
		return status == Messages.Status.SOCKET_CONNECT_ERROR.ordinal()
		|| status == Messages.Status.TIMEOUT.ordinal()
		|| status == Messages.Status.PAUSED.ordinal()
		|| status == Messages.Status.SOCKET_READ_ERROR.ordinal()
		|| status == Messages.Status.SOCKET_WRITE_ERROR.ordinal()
		|| status == Messages.Status.UNEXPECTED_SOCKET_ERROR.ordinal(); 
	}

	/**
	 * Notifications that carry no message are ignored. Any other message goes to its handler, and
	 * an unregistered type throws out of the observer callback.
	 */
	public void controlListener(IControlSession session) {
		IMessage message = session.getMessage();
		if (message == null)
			return;			

		handle(session, message);
	}

	/**
	 * Returns the address fromComputer should use to reach toComputer. The same object gives
	 * loopback, two computers on home networks use the internal address, and any other pair uses
	 * the external one. For example, a home computer reaching a friend's computer gets the
	 * friend's external address.
	 */
	private String ip(IComputer fromComputer, IComputer toComputer) {
		if (fromComputer == toComputer)
			return "127.0.0.1";
		if (fromComputer.getNetwork().isHome() && toComputer.getNetwork().isHome())
			return toComputer.getInternalIp();
		return toComputer.getExternalIp();
	}

	public String getRemoteIp(SocketChannel channel) {
		String ip = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getAddress().getHostAddress();
		if (Network.getThisComputer().getInternalIp().equals(ip))
			ip = "127.0.0.1";
		return ip;
	}

	public int getRemotePort(SocketChannel channel) {
		return ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getPort();
	}

	public static boolean isHome(SocketChannel channel) {
		InetAddress addr = ((InetSocketAddress)channel.socket().getRemoteSocketAddress()).getAddress();
		return isHome(addr);
	}
	
	/**
	 * Site-local ranges (10/8, 172.16/12, 192.168/16) and loopback count as home.
	 */
	public static boolean isHome(InetAddress addr) {
		return addr.isSiteLocalAddress() || addr.isLoopbackAddress();
	}
	
	public boolean isCopyActive(long id) {
		return copySessions.containsKey(id) || copyHttpChannels.containsKey(id);
	}

	/**
	 * Opens a UdpSocketChannel identified by the peer's uuid, which callers then use as a
	 * SocketChannel.
	 */
	public static SocketChannel makeSocketChannel(SocketAddress peerAddress, String peerUuid) throws IOException {
		return UdpSocketChannel.open(peerUuid);
	}

	@Override
	public IComputer getComputerForPeer(final String remoteIp, final String peerUuid, final String peerUserName, final String peerSignature, final String peerComputerName, int peerListeningPort, boolean createIfNotExist) {
		// Check what we have:
		IComputer computer = listener.getComputer(true, peerUuid);

		if (computer != null && remoteIp.equals(computer.getInternalIp()))
			return computer;
		// I am talking to myself... could be a share, or a Gui
		// We could have several local GUIs but the same UUID, but only one is good to tailgate		
		if (computer != null && computer.isThisComputer() && remoteIp.equals("127.0.0.1"))
			return computer;

		computer = listener.getComputer(false, peerUuid);
		
		if (computer != null && computer.isComputer()) {
			if (!Network.isVerificationOn())
				return computer;
			if (computer.isVerified()
			 && (remoteIp.equals(computer.getExternalIp()) || remoteIp.equals(computer.getInternalIp())))
				return computer;
			// Throttles verification: after more than two attempts, the peer is rejected without
			// calling the server until the verification time plus the refresh period has passed.
			// For example, 3 attempts at time T with period P are rejected until T + P.
			if (computer.getVerificationAttempts() > 2 && computer.getVerificationTime() + Application.PropertyKey.VERIFICATION_REFRESH_PERIOD.getInt() > System.currentTimeMillis())
				return null;

			Result result = new VerifyR().execute(Application.PropertyKey.UUID.get(), peerUuid, peerUserName, remoteIp, peerSignature);
			if (result.success()) {
				computer.setIsVerified(true);
				return computer;
			}
			computer.setIsVerified(false);
			return null;			
		}
		
		// Unknown computer: ask the server about this uuid
		FindUuidR.FindUuidResult findResult = new FindUuidR().execute(Application.PropertyKey.UUID.get(), peerUuid, peerUserName);
		
		if (!findResult.success())
			return null;
		
		// Check again, this time by user name
		computer = listener.getComputerForUser(peerUserName);
		
		// The new entry takes its status from the user's existing computer, so an unknown or
		// blocked user stays rejected below.
		if (computer != null) {
			// UUID Unknown... but I know the user. 
			IComputer c = new Computer();
			c.setExternalIp(remoteIp);
			c.setListeningPort(findResult.port);
			c.setUuid(peerUuid);
			c.setName(peerComputerName);
			c.setUserName(peerUserName);
			c.setStatus(computer.getStatus());
			c.setNetwork(Network.getFriends());
			c.setConnected(true);
			computer = c;
	
			if (!Network.isVerificationOn())
				return computer;
			
			if (computer.isUnknown() || computer.isBlocked())
				return null; 
			
			Result result = new VerifyR().execute(Application.PropertyKey.UUID.get(), peerUuid, peerUserName, remoteIp, peerSignature);

			return result.success() ? computer : null;
		}
		
		if (createIfNotExist) {
			Result result = new VerifyR().execute(Application.PropertyKey.UUID.get(), peerUuid, peerUserName, remoteIp, peerSignature);
			if (result.success()) { 
				return listener.remoteEcho(peerUuid, peerComputerName, peerUserName, remoteIp, findResult.port);
			}
		}

		return null;
	}

	@Override
	public IComputer createNewComputer(SocketChannel channel, final String peerUuid, final String peerUserName, final String peerComputerName, String peerSignature) {
		Result result = new VerifyR().execute(Application.PropertyKey.UUID.get(), peerUuid, peerUserName, getRemoteIp(channel), peerSignature);
		if (!result.success()) {
			Application.logger().warning(String.format("Failed VerifyR %s %s %s: %s", peerUuid, peerUserName, peerComputerName, result.getMessage()));
			return null;
		}

		IComputer computer = new Computer();
		
		computer.setUuid(peerUuid);
		computer.setUserName(peerUserName);
		computer.setName(peerComputerName);
		computer.setConnected(true);
		computer.setExternalIp(getRemoteIp(channel));
		computer.setNetwork(Network.getFriends());
		computer.setStatus(IComputer.TEMP);
		
		return computer;
	}
	
	/**
	 * The digest covers our uuid, the peer uuid, our user name and the configured user key joined
	 * in that order, so both sides must join them the same way.
	 */
	private String makeSignature(String myuuid, String peeruuid, String myUserName) {
		return Utils.makeEncodedDigest(myuuid + peeruuid + myUserName + Application.PropertyKey.USER_KEY.get());
	}

	/**
	 * Dispatches a message that arrived on an existing control session to its handler, looked up
	 * by exact class.
	 */
	private void handle(IControlSession session, IMessage message) {
		if (!handlers.containsKey(message.getClass()))
			throw new IllegalArgumentException("No handler for message " + message.getClass());
		
		handlers.get(message.getClass()).handle(session, message);
	}

	/**
	 * Dispatches the first message of a newly accepted connection to its handler, which takes the
	 * raw channel.
	 */
	private void handleAccept(SocketChannel channel, IMessage message) {
		if (!handlers.containsKey(message.getClass()))
			throw new IllegalArgumentException("No handler for message " + message.getClass());

		handlers.get(message.getClass()).handleAccept(channel, message);
	}

}
