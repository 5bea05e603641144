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
    
    public IControlSession createControlSession(SocketChannel channel, String accept, IComputer remoteComputer);
    
    public ISession createRsyncSession(SocketChannel channel, RsyncRequest rr);

    public ICopySession createCopySession(SocketChannel channel, CopyRequest cpr, IComputer crc);

    /**
     * Create copy session
     * 
     * @return ICopySession
     */
    public ICopySession createCopySession(SocketChannel channel, IComputer source, IComputer destination, String fromIp, String toIp, String remotePeerUuid);

    /**
     * Get friend or not friend computer by peer uuid, or null
     * @param peer uuid
     * @param createNew if true create computer if needed
     * @return IComputer or null
     */
    public IComputer getComputerForPeer(String peer, String userName, String internalIp, String externalIp, String computerName, int listeningPort, boolean createNew);

    public IComputer createNewComputer(SocketChannel channel, String peer, String userName, String internalIp, String externalIp);
    
    public void copyListener(ICopySession copySession);

    public void controlListener(IControlSession controlSession);

    public interface IHandler {
        public void handle(IControlSession session, IMessage message);
        public void handleAccept(SocketChannel channel, IMessage message);
    }

}
