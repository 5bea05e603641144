/*
 * Declares the callbacks through which incoming network events are reported to the application:
 * peer and server echoes, folder and file listings, chat lines, places, tickets, and copy and
 * backup progress. It also lets the caller query the application about known computers and whether
 * a copy is approved. Most methods are void notifications; remoteEcho, isCopyApproved,
 * getAllFriendComputers, getComputer and getComputerForUser return answers the caller needs.
 */
package com.renbezo.entities;

import java.util.List;

public interface IRemoteListener {
    void homeEcho(String uuid, String computerName, String userName, String remoteIp, int listeningPort);
    IComputer remoteEcho(String uuid, String computerName, String userName, String remoteIp, int listeningPort);
    void refreshHome();
    void foldersReceived(String uuid, String path, String[] folders);
    void filesReceived(String uuid, String path, String[] names, long[] dates, long[] sizes);
    void chatReceived(String uuid, String line);
    void fileAckReceived(long id, String fromUser, String fromUuid, String toUuid, String fromIp,
            String toIp, String fromPath, String toPath, String filePath,
            String fileName, int totalFiles, long totalSize, long bytesWritten,
            String failMessage, boolean isEnd, boolean isResumable, boolean print);
    /**
     * There are two overloads of backupAckReceived: this one carries a place name and the peer
     * computer, and the next carries a path, a name, progress counters and a file count; both pass
     * a message and the isMaster and isEnd flags.
     */
    void backupAckReceived(long id, String placeName, IComputer peerComputer, String message, boolean isMaster, boolean isEnd);
    void backupAckReceived(long id, String path, String name, long progress, long progressMax, int numFiles, String message, boolean isMaster, boolean isEnd);
    void copyResume(long id, IComputer toComputer);
    boolean isCopyApproved(long id, String fromUuid);
    void updateConnected(boolean isHome, String uuid, boolean connected);
    List<IComputer> getAllFriendComputers(boolean includingHome);
    IComputer getComputer(boolean isHome, String uuid);
    IComputer getComputerForUser(String senderUsername);
    void serverEcho(String externalIp, long serverKey, long sessionId);
    void placesReceived(String uuid, int status, String reason, String path, List<String> places,
            List<String> folders, List<String> files, List<Long> sizes, List<Long> times, long lastUpdate);
    void ticketReceived(IComputer computer, int status, String reason, String name, List<String> paths);
    void showUi();
    void recvCode(String recvCode);
    /**
     * Interface fields are implicitly public static final, so this string is a shared constant
     * rather than per-listener state.
     */
    static final String CopyWaitingApprove = "Waiting for approve";
}
