/*
 * Base for copy sessions that run as Runnable tasks. run calls the subclass's onRun and stores any
 * throwable it raises, or a CancelledException in its place once cancel has been called. It then
 * marks the session done and calls onExit. The notifyObservers override reaches observers on every
 * call, and the static cached pool is used by subclasses for blocking reads.
 */
package com.renbezo.p2p;

import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

public abstract class BaseSession extends Observable implements Runnable {
	public static ExecutorService executor = Executors.newCachedThreadPool();
	public static Logger logger = Logger.getLogger("com.renbezo");
	public static class CancelledException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
	public static final Throwable CancelThrowable = new Throwable("cancel");
	
	// listener fires changed.
	@Override
	public void notifyObservers(Object data) {
		setChanged();
		super.notifyObservers(data);
	}
	public Observable getObservable() {
		return this;
	}
	
	// run loop
	protected abstract void onRun() throws Throwable;
	protected abstract void onCancel();
	protected abstract void onExit(Throwable t);		// this will be called even on CancelledException
	@Override
	public void run() {
		try{
			onRun();
		} catch (Throwable t){
			if(cancelled) {
				t = new CancelledException();
			}else{
				logger.throwing(this.getClass().getName(), "run", t);
			}
			this.t = t;
		} finally {
			done = true;
			// In this finally block t is the field, so onExit receives null after a normal return.
			onExit(t);
		}
	}

	protected boolean cancelled;
	protected boolean done;
	protected Throwable t;

	public void cancel() {
		cancelled = true;
		onCancel();
	}
	
	public boolean isDone() {
		return done;
	}

	public boolean isCancelled() {
		return cancelled;
	}

}
