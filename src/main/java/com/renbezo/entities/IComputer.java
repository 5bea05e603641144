/*
 * Describes a peer computer, which is also the root of its own folder tree because it extends
 * IFolder. It covers identity and addressing, connection and verification state, relationship
 * checks, permissions, upload and download counters, and session values.
 */
package com.renbezo.entities;

public interface IComputer extends IEntity, IFolder {
	/**
	 * The values 0 to 6 are distinct ints; the shown code never says which getter or setter takes
	 * them.
	 */
	final int UNKNOWN = 0;
	final int THIS_COMPUTER = 1;
	final int HOME_COMPUTER = 2;
	final int FRIEND_COMPUTER = 3;
	final int FRIEND_USER = 4;
	final int BLOCKED = 5;
	final int TEMP = 6;

	/**
	 * WRITE_PERMISSION has the same value as THIS_COMPUTER, so the two groups can only be told
	 * apart by context.
	 */
	final int WRITE_PERMISSION = 1;

	/**
	 * Copy shows this for endpoints that are not home computers and shows getName for home ones.
	 */
	String getUserName();

	void setUserName(String userName);

	/**
	 * Copy reports this as an endpoint's ip whenever a live computer is set.
	 */
	String getInternalIp();

	void setInternalIp(String ip);

	String getExternalIp();

	void setExternalIp(String ip);

	String getIp();

	int getListeningPort();

	void setListeningPort(int listeningPort);

	boolean isConnected();

	void setConnected(boolean connected);

	INetwork getNetwork();

	void setNetwork(INetwork network);

	/**
	 * Copy stores this uuid when an endpoint is given as a computer.
	 */
	String getUuid();

	void setUuid(String uuid);

	int getStatus();

	void setStatus(int status);

	boolean isComputer();

	/**
	 * is this the local computer?
	**/
	boolean isThisComputer();

	boolean isThisUser();

	/**
	 * is this a computer from the home network?
	**/
	boolean isHomeComputer();

	boolean isFriendComputer();

	boolean isFriendUser();

	boolean isFriend();

	boolean isBlocked();

	boolean isUnknown();

	boolean isTemp();

	boolean isSameUser(IComputer computer);

	boolean isSameUser(String userName);

	boolean hasWritePermission();

	void setPermission(int permission, boolean value);

	int getPermissions();

	void setPermissions(int permissions);

	boolean isVerified();

	void setIsVerified(boolean b);

	long getVerificationTime();

	int getVerificationAttempts();

	int getNumUploads();

	void setNumUploads(int numUploads);

	int getNumDownloads();

	void setNumDownloads(int numDownloads);

	long getServerKey();

	void setServerKey(long serverKey);

	String getTicket();

	void setTicket(String ticket);

	int getSessionId();

	void setSessionId(int sessionId);

}
