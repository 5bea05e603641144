/*
 * Runnable session that can be started, woken, paused, polled for completion and observed.
 */
package com.renbezo.net;

import java.util.Observable;

public interface ISession extends Runnable {
    public void start();
    public void wakeup();
    public void pause();
    public boolean isDone();
    public long getId();
    public String getPeerUuid();
    public Observable getObservable();
}
