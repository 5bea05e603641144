/*
 * Runs one control conversation with a peer over a MessageChannel as a small state machine. An
 * outbound session starts in Find, asks FindUuidR for the peer's address, moves to Connect to open
 * a socket, then moves to Read; an inbound session starts in Read with a socket that is already
 * accepted. In Read it first sends any pending request, then blocks for each message, stores it
 * and notifies observers, who fetch it with getMessage. Any exception closes the socket and ends
 * the session.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;
import com.renbezo.entities.IComputer;
import com.renbezo.messages.IMessage;
import com.renbezo.server.FindUuidR;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.logging.Level;

public class ControlSession extends AbstractSession implements IControlSession {

	/**
	 * Milliseconds, i.e. two minutes, set as the socket's read timeout.
	 */
	public static final int IDLE_TIMEOUT = 120000;

	public enum State {
		Find, Connect, Read;
	}

	private final Random rand = new Random();
	private final String myUuid;
	private final String peerUserName;
	private IMessage requestToSend;
	private SocketAddress remote;
	private MessageChannel messageChannel;
	private SocketChannel socketChannel;
	private State state = State.Connect;
	private IMessage message;
	/**
	 * A random identifier for each session, returned by getId.
	 */
	private long id = rand.nextLong();
	private String remoteIp;
	private int remotePort;
	private IComputer computer;

	public ControlSession(String myUuid, String peerUuid, String peerUserName, IMessage request, IComputer computer) {
		this.myUuid = myUuid;
		this.peerUuid = peerUuid;
		this.peerUserName = peerUserName;
		this.requestToSend = request;
		this.computer = computer;
		this.state = State.Find;
	}

	public ControlSession(MessageChannel messageChannel, SocketChannel socketChannel, String myUuid,
			String peerUuid, String peerUserName, IComputer computer) {
		this.myUuid = myUuid;
		this.peerUuid = peerUuid;
		this.peerUserName = peerUserName;
		this.computer = computer;
		this.messageChannel = messageChannel;
		this.socketChannel = socketChannel;
		// Taken from the accepted socket, since an inbound session never runs find.
		this.remoteIp = ((InetSocketAddress) socketChannel.socket().getRemoteSocketAddress()).getAddress()
				.getHostAddress();
		this.remotePort = ((InetSocketAddress) socketChannel.socket().getRemoteSocketAddress()).getPort();
		this.state = State.Read;
		try {
			socketChannel.socket().setSoTimeout(IDLE_TIMEOUT);
		} catch (SocketException e) {
			// ignore
		}
	}

	@Override
	public IMessage getMessage() {
		return message;
	}

	/**
	 * Replaces the inherited loop with no semaphore wait between passes, because read blocks on
	 * the socket itself; handleThrowable is not called from this loop.
	 */
	@Override
	public void run() {
		Application.logger().fine("control session start " + remoteIp);
		while (!terminate) {
			try {
				doAction();
			} catch (IOException e) {
				Application.logger().log(Level.FINE, "io exception", e);
				closeChannel();
				terminate = true;
			} catch (Throwable t) {
				Application.logger().log(Level.WARNING, "unexpected exception", t);
				closeChannel();
				terminate = true;
			}
		}
		Application.logger().fine("control session end " + remoteIp);
	}

	@Override
	protected void doAction() throws Throwable {
		switch (state) {
		case Find:
			find();
			break;
		case Connect:
			connect();
			break;
		case Read:
			read();
			break;
		}
	}

	protected void handleThrowable(Throwable t) {
		// should not get here
	}

	private void find() throws Throwable {

		FindUuidR.FindUuidResult result = new FindUuidR().execute(myUuid, peerUuid, peerUserName);

		// rethrow raises the lookup's failure, and run treats it as the end of the session.
		if (!result.success()) {
			result.rethrow();
		}

		remoteIp = result.ip;
		remotePort = result.port;

		remote = new InetSocketAddress(remoteIp, remotePort);

		if (computer != null) {
			// Both the external and the internal address are set to the address that was found.
			computer.setExternalIp(remoteIp);
			computer.setInternalIp(remoteIp);
			computer.setListeningPort(remotePort);
		}

		state = State.Connect;
	}

	private void connect() throws IOException {
		Application.logger().fine("before connect to " + remote);
		// Not caught here; a connect failure ends the session through run.
		socketChannel = SessionManager.makeSocketChannel(remote, peerUuid);
		socketChannel.socket().setSoTimeout(IDLE_TIMEOUT);
		messageChannel = new MessageChannel(socketChannel, MessageChannel.Type.TCP);
		state = State.Read;
		Application.logger().fine("after connect to " + remote);
	}

	private void read() throws IOException {
		if (requestToSend != null) {
			// The request given to the outbound constructor is sent once, after the connect, and
			// then dropped.
			send(requestToSend);
			requestToSend = null;
		}
		message = messageChannel.readMessage();

		Application.logger().fine("readint " + message);

		// A null message is turned into an IOException so that run closes the socket and stops.
		if (message == null) {
			throw new IOException("message is null");
		}

		// setChanged is needed here; without it, Observable's notifyObservers does nothing.
		setChanged();
		notifyObservers();

	}

	private void closeChannel() {
		try {
			socketChannel.close();
		} catch (Throwable ignored) {
		}
		socketChannel = null;
		messageChannel = null;
	}

	public boolean isConnected() {
		return socketChannel != null && socketChannel.isConnected();
	}

	public long getId() {
		return id;
	}

	public String getPeerUuid() {
		return peerUuid;
	}

	/**
	 * True only for sessions that found their peer through find.
	 */
	public boolean isClient() {
		return remote != null;
	}

	/**
	 * Failures do not propagate: an IOException closes the socket, so the reading loop fails on
	 * its next read, and a null channel, before connect or after close, is only logged.
	 */
	public void send(IMessage message) {
		Application.logger().fine("sending " + message);
		try {
			messageChannel.writeMessage(message);
		} catch (IOException e) {
			Application.logger().log(Level.WARNING, "error sending message " + message, e);
			closeChannel();
		} catch (NullPointerException n) {
			Application.logger().log(Level.WARNING, "NullPointerException", n);
		}
	}

	@Override
	public String getRemoteIp() {
		return remoteIp;
	}

	@Override
	public int getRemotePort() {
		return remotePort;
	}

	@Override
	public void sendNack(int status, String reason) {
	}

	@Override
	public void sendRedirect(String url) {
	}

	/**
	 * Closing the socket makes the reading loop fail, which ends the session.
	 */
	@Override
	public void pause() {
		closeChannel();
	}

	@Override
	public MessageChannel messageChannel() {
		return messageChannel;
	}

	@Override
	public IComputer getPeerComputer() {
		return computer;
	}

}
