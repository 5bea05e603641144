/*
 * Session on a control connection: it exposes the remote address, the current message and its
 * MessageChannel, and sends messages, nacks and redirects.
 */
package com.renbezo.net;

import com.renbezo.entities.IComputer;
import com.renbezo.messages.IMessage;

public interface IControlSession extends ISession {
    public String getRemoteIp();
    public int getRemotePort();
    public void send(IMessage message);
    public void sendNack(int status, String reason);
    public void sendRedirect(String url);
    public IMessage getMessage();
    public MessageChannel messageChannel();
    /**
     * Get peer computer or null
     */
    public IComputer getPeerComputer();
}
