package com.renbezo.entities;

import java.util.List;

public interface IRemoteListener {
    void homeEcho(String user, String computer, String ip, String uuid, int port);
    IComputer remoteEcho(String user, String computer, String ip, String uuid, int port);
    void refreshHome();
    void foldersReceived(String user, String computer, String[] folders);
    void filesReceived(String user, String computer, String[] names, long[] sizes, long[] dates);
    void chatReceived(String user, String message);
    void fileAckReceived(long id, String fromUser, String fromComputer, String fromIp, String fromPort,
            String toUser, String toComputer, String toIp, String toPort,
            String name, int port, long size,  long date,
            String paths, boolean ok, boolean resume, boolean finished);
    void backupAckReceived(long time, String origin, IComputer senderComputer, String path, boolean ok, boolean finished);
    void backupAckReceived(long time, String senderUser, String senderComputer,  long size, long time1, int port, String path, boolean ok, boolean resume);
    void copyResume(long time, IComputer computer);
    boolean isCopyApproved(long time, String copier);
    void updateConnected(boolean isConnected, String user, boolean resume);
    List<IComputer> getAllFriendComputers(boolean notSameUserOnly);
    IComputer getComputer(boolean needWrite, String uuid);
    IComputer getComputerForUser(String senderUsername);
    void serverEcho(String msg, long time, long ip);
    void placesReceived(String remoteUuid, int port, String name, String user, List<String> names,
            List<String> uuids, List<String> path, List<Long> sizes, List<Long> folders, long dates);
    void ticketReceived(IComputer senderComputer, int action, String entity, String invitation, List<String> recipents);
    void showUi();
    void recvCode(String recvCode);
    static final String CopyWaitingApprove = "Waiting for approve";
}
