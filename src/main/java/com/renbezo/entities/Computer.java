/*
 * Represents one computer, whether this one, a home machine or a friend, as a Folder whose
 * computer is itself and whose path is empty, making it the root of that computer's folder tree.
 * Its status value drives the relationship predicates. The connection, echo, verification and
 * session fields hold runtime state that callers set. Setters of values whose getters carry
 * XmlFile.Save pass setChanged whether the value moved. getFolders builds child folders from local
 * places for this computer, and otherwise from the remote places cached under its uuid.
 */
package com.renbezo.entities;

public class Computer extends Folder implements IComputer {

	private String userName = "";
    private String internalIp = "";
	private String externalIp = ""; // as seen from the server or public ip
    private int port;
    private boolean connected;
    private long echoRequestTime;
    private long echoResponseTime;
    private INetwork network;
    private String uuid = "";
    private int status;
    private int numUploads;
    private int numDownloads;
    private long serverKey;
    private String ticket;
    private boolean isVerified;
    private long verificationTime;
    private int verificationAttempts;
    private int sessionId;
	private int permissions;

	@Override
	public int getNumUploads() {
		return numUploads;
	}

	@Override
	public void setNumUploads(int numUploads) {
		this.numUploads = numUploads;
	}

	@Override
	public int getNumDownloads() {
		return numDownloads;
	}

	@Override
	public void setNumDownloads(int numDownloads) {
		this.numDownloads = numDownloads;
	}

	public Computer() {
		setComputer(this);
		setPath("");
	}

    @Override
	public IFolder[] getFolders(boolean refresh) {
		// A refresh request is sent only to a connected remote computer. The list below is then
		// built from whatever RemotePlaces holds for the uuid at this point, which need not yet
		// reflect this request.
		if (refresh && connected && !isThisComputer()) {
			Network.getRemote().getPlaces(this, "", 0L);
		} 

		IFolder[] folders;
		if (isThisComputer()) {
	    	IPlace[] places = Places.getInstance().get();
	    	folders = new IFolder[places.length];
	    	for (int i=0; i<places.length; i++) {
	        	folders[i] = new LocalFolder(places[i].getName(), places[i].getPath(), this);
	    	}
		} else {
	    	RemotePlaces.RemotePlace[] places = RemotePlaces.instance().get(uuid);
	    	folders = new IFolder[places.length];
	    	for (int i=0; i<places.length; i++) {
	        	folders[i] = new RemoteFolder(places[i].place, places[i].getPath(), this);
	    	}
		}
		return folders;
	}

	@Override
	public void setFolders(IFolder[] folders) {
		// Folders are always derived in getFolders, so they cannot be assigned.
		throw new UnsupportedOperationException();
	}

	@Override
	public String getInternalIp() {
		return internalIp;
	}

	@Override
	public void setInternalIp(String ip) {
		this.internalIp = ip;
	}

	@Override
	@XmlFile.Save
	public int getListeningPort() {
		return port;
	}

	@Override
	public void setListeningPort(int port) {
		// Tells setChanged whether the port actually differs; setExternalIp, setUuid, setUserName
		// and setStatus follow the same rule.
		setChanged(port != this.port);
		this.port = port;
	}

	public long getEchoRequestTime() {
		return echoRequestTime;
	}

	public void setEchoRequestTime(long currentTimeMillis) {
		this.echoRequestTime = currentTimeMillis;
	}

	public long getEchoResponseTime() {
		return echoResponseTime;
	}

	public void setEchoResponseTime(long currentTimeMillis) {
		this.echoResponseTime = currentTimeMillis;
	}
	
	@Override
	public boolean isConnected() {
		return connected;
	}
	
	@Override
	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	@Override
	public INetwork getNetwork() {
		return network;
	}

	@Override
	public void setNetwork(INetwork network) {
		this.network = network;
	}

	@XmlFile.Save
	@Override
	public String getExternalIp() {
		return externalIp;
	}
	
	@Override
	public String getIp() {
		// On the home network peers are reached at their internal address, and elsewhere at the
		// external one. network must be set before this is called.
		return network.isHome()? internalIp : externalIp;
	}

	@Override
	public void setExternalIp(String ip) {
		// ip must not be null, since equals is called on it; setUuid and setUserName have the same
		// requirement.
		setChanged(!ip.equals(this.externalIp));
		this.externalIp = ip;
	}

	@XmlFile.Save
	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(String uuid) {
		setChanged(!uuid.equals(this.uuid));
		this.uuid = uuid;
	}

	@XmlFile.Save
	@Override
	public String getUserName() {
		return userName;
	}
	
	@Override
	public void setUserName(String userName) {
		setChanged(!userName.equals(this.userName));
		this.userName = userName;
	}

	@XmlFile.Save
	@Override
	public int getStatus() {
		return status;
	}
	
	@Override
	public void setStatus(int status) {
		setChanged(this.status != status);
		this.status = status;
	}

	@Override
	public boolean isBlocked() {
		return status == BLOCKED;
	}

	@Override
	public boolean isFriend() {
		return isFriendComputer() || isFriendUser();
	}

	@Override
	public boolean isComputer() {
		// FRIEND_USER is the one relationship status not counted as a computer.
		return status == FRIEND_COMPUTER || status == THIS_COMPUTER || status == HOME_COMPUTER;
	}

	@Override
	public boolean isThisUser() {
		// Case-insensitive match against the configured USER_NAME property, so readProperties must
		// have run first.
		return userName.equalsIgnoreCase(Application.PropertyKey.USER_NAME.get());
	}

	@Override
	public boolean isFriendComputer() {
		return status == FRIEND_COMPUTER;
	}

	@Override
	public boolean isFriendUser() {
		return status == FRIEND_USER;
	}

	@Override
	public boolean isHomeComputer() {
		return status == HOME_COMPUTER;
	}

	@Override
	public boolean isThisComputer() {
		return status == THIS_COMPUTER;
	}

	@Override
	public boolean isUnknown() {
		return status == UNKNOWN;
	}
	
	@Override
	public boolean isSameUser(IComputer c) {
		return userName.equalsIgnoreCase(c.getUserName());
	}
	
	@Override
	public boolean isSameUser(String userName) {
		return this.userName.equalsIgnoreCase(userName);
	}

	@Override
	public long getServerKey() {
		return serverKey;
	}

	@Override
	public void setServerKey(long serverKey) {
		this.serverKey = serverKey;
	}

	@Override
	public String getTicket() {
		return ticket;
	}

	@Override
	public void setTicket(String ticket) {
		this.ticket = ticket;
	}
	
	@Override
	public String toString() {
		// Friend users display by user name alone, for example a@b. Any other computer shows its
		// user and folder name joined by a colon, for example a@b:laptop.
		if (isFriendUser()) return getUserName();
		return String.format("%s:%s", getUserName(), getName());
	}

	@Override
	public boolean isVerified() {
		return isVerified;
	}

	@Override
	public void setIsVerified(boolean isVerified) {
		// Each call records when the attempt happened. Failures accumulate in verificationAttempts
		// and a success resets it, so fail, fail gives 2 and a following success gives 0.
		this.verificationTime = System.currentTimeMillis();
		if (!isVerified) {
			verificationAttempts++;
		} else {
			verificationAttempts = 0;
		}
		this.isVerified = isVerified;
	}

	@Override
	public long getVerificationTime() {
		return verificationTime;
	}

	@Override
	public int getVerificationAttempts() {
		return verificationAttempts;
	}

	@Override
	public int getSessionId() {
		return sessionId;
	}

	@Override
	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	@Override
	public boolean isTemp() {
		return false;
	}

	@Override
	public boolean hasWritePermission() {
		// True only when every bit of WRITE_PERMISSION is set in the mask.
		return (permissions & IComputer.WRITE_PERMISSION) == IComputer.WRITE_PERMISSION;
	}

	@Override
	public void setPermission(int permission, boolean on) {
		// Turns a permission's bits on with OR or off with AND NOT, leaving other bits untouched;
		// for example, mask 0b11 with 0b01 turned off becomes 0b10. The change flag is set even
		// when no bit moved.
		if (on) {
			permissions |= permission;
		} else {
			permissions &= ~permission;
		}
		setChanged(true);
	}

	@XmlFile.Save
	@Override
	public int getPermissions() {
		return permissions;
	}

	@Override
	public void setPermissions(int permissions) {
		this.permissions = permissions;
		setChanged(true);
	}

}
