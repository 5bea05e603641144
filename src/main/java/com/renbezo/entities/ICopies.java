package com.renbezo.entities;

public interface ICopies {

	/**
	 * fileName is an array so one call can queue several files between the same two paths.
	 */
	void add(IComputer fromComputer, String fromPath, IComputer toComputer, String toPath, String[] fileName,
			boolean print, boolean backup);

	/**
	 * Accepts a copy described by plain fields so it can be rebuilt without live computer objects.
	 */
	void copyAck(long id, String fileName, String fromPath, String toPath, String fromComputerName,
			String fromComputerIp, String fromComputerUuid, String toComputerName, String toComputerIp,
			String toComputerUuid, int filesCount, long bytesCount, long lastFileSize, String ticket, boolean print,
			boolean backup, boolean approved);

	void copyResume(long id, String fileName);

	void copyShortcut(IComputer computer, String fileName, String ticket, String name);

	void copyTicket(IComputer computer, String fileName, String ticket);

	void backup(IPlace rootFolder);

	boolean isCopyApproved(long id, String fileName);

	void addListener(ICopiesListener listener);

	void removeListener(ICopiesListener listener);

	void pauseCopy(ICopy copyFile);

	void approveCopy(ICopy copyFile);

	boolean isResumable(ICopy copy);

	void resumeCopy(ICopy copy);

	boolean isActive(ICopy copy);

	void removeCopy(ICopy copy);

	void removeAllCompleted();

	void removeAll();

	void onTimer();

	void backupAck(long id, String fileName, IComputer computer, String fromPath, boolean print, boolean backup);

	void backupAck(long id, String fileName, String fromComputerIp, long bytesCount, long lastFileSize, int filesCount, String ticket, boolean print, boolean backup);

}
