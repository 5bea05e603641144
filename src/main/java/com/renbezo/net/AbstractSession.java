/*
 * Runs a session as a loop on the shared executor: each pass calls the subclass's doAction, hands
 * any failure to handleThrowable, then waits until wakeup is called or two seconds pass; doExit
 * runs once terminate is set.
 */
package com.renbezo.net;

import com.renbezo.entities.Application;

import java.util.Observable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public abstract class AbstractSession extends Observable implements ISession {

	protected Semaphore semaphore = new Semaphore(0);

	protected boolean terminate;
	protected String peerUuid;

	abstract protected void doAction() throws Throwable;
	abstract protected void handleThrowable(Throwable t);

	protected void doExit() {
	};

	public void run() {
		while (!terminate) {
			try {
				doAction();
			} catch (Throwable t) {
				handleThrowable(t);
			}
			try {
				// Takes every pending wakeup at once, or waits for one. With 3 wakeups queued it
				// acquires all 3 immediately, so a burst of wakeups causes one extra pass rather
				// than three.
				int permits = Math.max(1, semaphore.availablePermits());
				semaphore.tryAcquire(permits, 2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		}
		doExit();
	}

	public void wakeup() {
		semaphore.release();
	}

	public void start() {
		Application.executor().execute(this);

	}

	public boolean isDone() {
		return terminate;
	}

	public String getPeerUuid() {
		return peerUuid;
	}

	public Observable getObservable() {
		return this;
	}
}
