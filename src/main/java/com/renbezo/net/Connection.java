/*
 * Wraps a socket channel with fixed pools of byte buffers so that background tasks do the blocking
 * I/O while the session only swaps buffers. On the read side, ReadTask fills an empty buffer and
 * queues it as full; the session takes it with getReadBuffer and hands it back with
 * releaseReadBuffer. Writing mirrors this: getWriteBuffer hands out a cleared buffer,
 * releaseWriteBuffer flips and queues it, and WriteTask drains it to the channel. Each step wakes
 * the session, and a failure closes the channel, recording status and reason, which ends both
 * tasks.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;
import com.renbezo.messages.Messages;
import com.renbezo.udp.UdpSocketChannel;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class Connection implements IConnection {

	/**
	 * Seconds each task waits for a buffer before checking again whether the channel is still
	 * open.
	 */
	public static final long POLL_TIMEOUT = 2L;

	/**
	 * Each queue's capacity equals the number of buffers allocated, so offer always has room while
	 * the buffers just cycle between the empty and full queues.
	 */
	private BlockingQueue<ByteBuffer> emptyReadBuffers;
	private BlockingQueue<ByteBuffer> fullReadBuffers;
	private BlockingQueue<ByteBuffer> emptyWriteBuffers;
	private BlockingQueue<ByteBuffer> fullWriteBuffers;
	/**
	 * The buffer the session currently holds from the read side; non-null means getReadBuffer was
	 * called without a matching release.
	 */
	private volatile ByteBuffer fullReadBuffer;
	private volatile ByteBuffer emptyReadBuffer;
	private volatile ByteBuffer fullWriteBuffer;
	private volatile ByteBuffer emptyWriteBuffer;
	private SocketChannel channel;
	private ISession session;
	private SocketAddress serverAddress;
	private Messages.Status status;
	private String reason;
	private String uuid;

	/**
	 * Outbound form: the channel stays null until ConnectTask connects, so isClosed reports true
	 * and isConnected false until then.
	 */
	public Connection(ISession session, InetSocketAddress serverAddress, int readBuffers, int writeBuffers,
			int readBufferSize, int writeBufferSize) {
		this.session = session;
		this.serverAddress = serverAddress;
		setReadQueue(readBuffers, readBufferSize);
		setWriteQueue(writeBuffers, writeBufferSize);
		Application.executor().execute(new ConnectTask());
	}

	/**
	 * Inbound form for a channel that is already connected; the I/O tasks start at once.
	 */
	public Connection(ISession session, SocketChannel channel, int readBuffers, int writeBuffers, int readBufferSize,
			int writeBufferSize) {
		this.session = session;
		this.channel = channel;
		setReadQueue(readBuffers, readBufferSize);
		setWriteQueue(writeBuffers, writeBufferSize);
		Application.executor().execute(new ReadTask());
		Application.executor().execute(new WriteTask());
	}

	private class ConnectTask implements Runnable {

		public void run() {
			try {
				// The read and write tasks start only after the connect succeeds, since both loop
				// only while channel is non-null.
				channel = SessionManager.makeSocketChannel(serverAddress, session.getPeerUuid());
				Application.executor().execute(new ReadTask());
				Application.executor().execute(new WriteTask());
			} catch (Throwable t) {
				closeChannel(Messages.Status.SOCKET_CONNECT_ERROR, t);
			}

			if (session != null) {
				session.wakeup();
			}

		}
	}

	private class ReadTask implements Runnable {

		public void run() {
			// Runs until closeChannel sets channel to null; the timed poll keeps the loop from
			// waiting forever when no buffer is free.
			while (channel != null) {
				try {
					emptyReadBuffer = emptyReadBuffers.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}

				if (emptyReadBuffer == null) {
					continue;
				}

				try {
					// Blocks until Messages.readIntoBuffer fills the buffer, then passes it to the
					// full queue for the session.
					Messages.readIntoBuffer(channel, emptyReadBuffer);
					fullReadBuffers.offer(emptyReadBuffer);
					emptyReadBuffer = null;
				} catch (Throwable t) {
					closeChannel(Messages.Status.SOCKET_READ_ERROR, t);
				}

				if (session != null) {
					session.wakeup();
				}
			}
		}
	}

	private class WriteTask implements Runnable {

		public void run() {
			while (channel != null) {
				try {
					fullWriteBuffer = fullWriteBuffers.poll(POLL_TIMEOUT, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}

				if (fullWriteBuffer == null) {
					continue;
				}

				try {
					// A single write may send only part of the buffer, so it repeats until nothing
					// remains.
					while (fullWriteBuffer.hasRemaining()) {
						channel.write(fullWriteBuffer);
					}
					emptyWriteBuffers.offer(fullWriteBuffer);
					fullWriteBuffer = null;
				} catch (Throwable t) {
					closeChannel(Messages.Status.SOCKET_WRITE_ERROR, t);
				}

				if (session != null) {
					session.wakeup();
				}
			}
		}

	}

	@Override
	public boolean isConnected() {
		return channel != null && channel.isConnected();
	}

	@Override
	public boolean isReadable() {
		return fullReadBuffers != null && !fullReadBuffers.isEmpty();
	}

	@Override
	public boolean isWritable() {
		return emptyWriteBuffers != null && !emptyWriteBuffers.isEmpty();
	}

	@Override
	public ByteBuffer getReadBuffer() {
		if (fullReadBuffers == null) {
			throw new IllegalStateException("Connection has no read queue");
		}
		// Only one read buffer may be out at a time; the poll returns null when nothing has been
		// read yet.
		if (fullReadBuffer != null) {
			throw new IllegalStateException("Previous read buffer not released");
		}
		fullReadBuffer = fullReadBuffers.poll();
		return fullReadBuffer;
	}

	@Override
	public ByteBuffer getWriteBuffer() {
		if (emptyWriteBuffers == null) {
			throw new IllegalStateException("Connection has no write queue");
		}
		if (emptyWriteBuffer != null) {
			throw new IllegalStateException("Previous write buffer not released");
		}
		emptyWriteBuffer = emptyWriteBuffers.poll();
		if (emptyWriteBuffer != null) {
			// Resets position and limit so the caller writes from the start with the full
			// capacity.
			emptyWriteBuffer.clear();
		}
		return emptyWriteBuffer;
	}

	@Override
	public void releaseReadBuffer() {
		if (fullReadBuffer == null) {
			return;
		}
		// Cleared here so that ReadTask can reuse the whole buffer.
		fullReadBuffer.clear();
		emptyReadBuffers.offer(fullReadBuffer);
		fullReadBuffer = null;
	}

	@Override
	public void releaseWriteBuffer() {
		if (emptyWriteBuffer == null) {
			return;
		}
		// Flipping makes WriteTask send from position 0 up to the caller's last write position;
		// e.g. after putting 10 bytes, the limit becomes 10.
		emptyWriteBuffer.flip();
		fullWriteBuffers.offer(emptyWriteBuffer);
		emptyWriteBuffer = null;
	}

	@Override
	public void close() {
		closeChannel(Messages.Status.END, null);
	}

	@Override
	public void setReadQueue(int queueSize, int bufferSize) {
		emptyReadBuffers = new ArrayBlockingQueue<ByteBuffer>(queueSize);
		fullReadBuffers = new ArrayBlockingQueue<ByteBuffer>(queueSize);
		for (int i = 0; i < queueSize; i++) {
			emptyReadBuffers.offer(ByteBuffer.allocate(bufferSize));
		}

	}

	@Override
	public void setWriteQueue(int queueSize, int bufferSize) {
		emptyWriteBuffers = new ArrayBlockingQueue<ByteBuffer>(queueSize);
		fullWriteBuffers = new ArrayBlockingQueue<ByteBuffer>(queueSize);
		for (int i = 0; i < queueSize; i++) {
			emptyWriteBuffers.offer(ByteBuffer.allocate(bufferSize));
		}
	}

	/**
	 * Does nothing once the channel is closed, so later calls keep the status and reason already
	 * stored; close() passes END with no throwable, which leaves reason unchanged.
	 */
	private void closeChannel(Messages.Status status, Throwable throwable) {
		if (channel == null)
			return;
		if (throwable != null) {
			Application.logger().throwing("Connection", "closeChannel " + channel + ", status=" + status, throwable);
			// Uses the exception's message, or its toString when the message is null.
			reason = throwable.getMessage() != null ? throwable.getMessage() : throwable.toString();
		}
		this.status = status;
		try {
			channel.close();
		} catch (Exception x) {
		}
		channel = null;
	}

	@Override
	public Messages.Status getStatus() {
		return status;
	}

	@Override
	public String getReason() {
		return reason;
	}

	@Override
	public ISession getSession() {
		return session;
	}

	@Override
	public void setSession(ISession session) {
		this.session = session;
	}

	@Override
	public boolean hasError() {
		return reason != null;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@Override
	public boolean isClosed() {
		return channel == null;
	}

	@Override
	public void setWriteBuffering(boolean value) {
		// Only the UDP channel type accepts this option; for any other channel, or a null one, the
		// cast or call fails and the error is ignored.
		try {
			((UdpSocketChannel) channel).setOption(UdpSocketChannel.SO_WRITE_BUFFERING, value);
		} catch (Throwable ignored) {

		}

	}

	@Override
	public void setReadBuffering(boolean value) {
		try {
			((UdpSocketChannel) channel).setOption(UdpSocketChannel.SO_READ_BUFFERING, value);
		} catch (Throwable ignored) {

		}

	}

}
