/*
 * Session for a file copy that exposes the copy request, copy response and file acknowledgement,
 * the source and destination addresses, and whether this side is the client.
 */
package com.renbezo.net;

import com.renbezo.entities.IComputer;
import com.renbezo.messages.CopyRequest;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.FileAck;

public interface ICopySession extends ISession {
    public CopyRequest getCopyRequest();
    public CopyResponse getCopyResponse();
    public FileAck getFileAck();
    public String getFromIp();
    public String getToIp();
    @Override
    public void pause();
    public boolean isClient();
    /**
     * Get peer computer or null
     */
    public IComputer getPeerComputer();
}
