/*
 * Contract for a connection that reports whether it is connected, readable, writable, in error or
 * closed. It sizes its read and write queues, hands out and takes back read and write buffers, and
 * carries a status, a reason, a session and a uuid.
 */
package com.renbezo.net;

import com.renbezo.messages.Messages;

import java.nio.ByteBuffer;

public interface IConnection {
    public boolean isConnected();
    public boolean isReadable();
    public boolean isWritable();
    public boolean hasError();
    public boolean isClosed();
    public void close();
    public void setWriteQueue(int queueSize, int bufferSize);
    public void setReadQueue(int queueSize, int bufferSize);
    public ByteBuffer getReadBuffer();
    public void releaseReadBuffer();
    public ByteBuffer getWriteBuffer();
    public void releaseWriteBuffer();
    public Messages.Status getStatus();
    public String getReason();
    public ISession getSession();
    public void setSession(ISession session);
    public String getUuid();
    public void setUuid(String uuid);
    public void setWriteBuffering(boolean isBuffering);
    public void setReadBuffering(boolean isBuffering);
}
