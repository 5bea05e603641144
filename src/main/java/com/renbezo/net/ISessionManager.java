/*
 * Contract for building sessions on socket channels: control, rsync and copy sessions. A copy
 * session is built either from a received CopyRequest or from source and destination computers,
 * paths and a file name. It also resolves a channel's remote address, finds or optionally creates
 * the computer for a peer from its identity fields, and receives sessions through copyListener and
 * controlListener.
 */
package com.renbezo.net;

import com.renbezo.entities.IComputer;
import com.renbezo.entities.IRemoteListener;
import com.renbezo.messages.CopyRequest;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.RsyncRequest;

import java.nio.channels.SocketChannel;

public interface ISessionManager {

    public IRemoteListener getListener();

    public String getRemoteIp(SocketChannel channel);

    public int getRemotePort(SocketChannel channel);
    
    public IControlSession createControlSession(SocketChannel channel, String uuid, IComputer remoteComputer);
    
    public ISession createRsyncSession(SocketChannel channel, RsyncRequest rr);

    public ICopySession createCopySession(SocketChannel channel, CopyRequest request, IComputer peerComputer);

    /**
     * Create copy session
     * 
     * @return ICopySession
     */
    public ICopySession createCopySession(SocketChannel channel, IComputer fromComputer, IComputer toComputer, String fromPath, String toPath, String fileName);

    /**
     * Get friend or not friend computer by peer uuid, or null
     * @param peerUuid uuid
     * @param createIfNotExist if true create computer if needed
     * @return IComputer or null
     */
    public IComputer getComputerForPeer(String remoteIp, String peerUuid, String peerUserName, String peerSignature, String peerComputerName, int peerListeningPort, boolean createIfNotExist);

    public IComputer createNewComputer(SocketChannel channel, String peerUuid, String peerUserName, String peerComputerName, String peerSignature);
    
    public void copyListener(ICopySession copySession);

    public void controlListener(IControlSession controlSession);

    /**
     * Callback contract with two entry points: one receives a message for an existing control
     * session, the other a message together with a bare socket channel.
     */
    public interface IHandler {
        public void handle(IControlSession session, IMessage message);
        public void handleAccept(SocketChannel channel, IMessage message);
    }

}
