/*
 * Adapts a p2p rsync master session to ISession, keeping the id and peer uuid beside it. start
 * hands this object to the shared executor, whose run call delegates to the inner session. isDone,
 * getObservable and pause all go to that inner session.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;
import com.renbezo.messages.RsyncRequest;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.util.Observable;

public class RsyncMasterSession implements ISession {

	private final com.renbezo.p2p.RsyncMasterSession session;
	private final long id;
	private final String peerUuid;

	public RsyncMasterSession(String root, long id, String peerUuid,
			SocketChannel socketChannel, RsyncRequest request) {
		this.id = id;
		this.peerUuid = peerUuid;
		// The root path becomes the directory given to the inner session, together with the socket
		// and the request.
		this.session = new com.renbezo.p2p.RsyncMasterSession(new File(root),
				socketChannel, request);
	}

	@Override
	public void run() {
		session.run();
	}

	@Override
	public void start() {
		Application.executor().execute(this);
	}

	/**
	 * Does nothing; the inner session runs on an executor thread by itself.
	 */
	@Override
	public void wakeup() {
	}

	@Override
	public boolean isDone() {
		return session.isDone();
	}

	@Override
	public long getId() {
		return id;
	}

	@Override
	public String getPeerUuid() {
		return peerUuid;
	}

	@Override
	public Observable getObservable() {
		// The inner session is itself the Observable, so observers registered here get its
		// notifications.
		return session;
	}

	@Override
	public void pause() {
		// Pausing cancels the inner session, and nothing here resumes it.
		session.cancel();
	}
}
