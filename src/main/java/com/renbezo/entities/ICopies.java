/*
 * Declares the collection that creates and controls copies. add queues transfers, copyAck carries
 * progress and end reports, and the pause, approve, resume and remove calls act on single entries.
 * Listeners hear of changes, onTimer is a periodic tick, and backup with its two backupAck forms
 * handles place backups.
 */
package com.renbezo.entities;

public interface ICopies {

	/**
	 * files is an array so one call can queue several files between the same two paths.
	 */
	void add(IComputer fromComputer, String fromPath, IComputer toComputer, String toPath, String[] files,
			boolean isImmediate, boolean print);

	/**
	 * The parameters line up with Copy's setters: filePath, fileName and bytesWritten fit the
	 * per-file setCopiedSize, and failMessage fits setError.
	 */
	void copyAck(long id, String fromUser, String fromUuid, String toUuid, String fromIp,
			String toIp, String fromPath, String toPath, String filePath,
			String fileName, int totalFiles, long totalSize, long bytesWritten, String failMessage, boolean isEnd,
			boolean isResumable, boolean print);

	void copyResume(long id, String toUuid);

	void copyShortcut(IComputer fromComputer, String shortcut, String path, String filename);

	void copyTicket(IComputer fromComputer, String ticket, String path);

	void backup(IPlace place);

	boolean isCopyApproved(long id, String fromUuid);

	void addListener(ICopiesListener listener);

	void removeListener(ICopiesListener listener);

	void pauseCopy(ICopy copy);

	void approveCopy(ICopy copy);

	boolean isResumable(ICopy copy);

	void resumeCopy(ICopy copy);

	boolean isActive(ICopy copy);

	void removeCopy(ICopy copy);

	void removeAllCompleted();

	void removeAll();

	void onTimer();

	void backupAck(long id, String placeName, IComputer peerComputer, String message, boolean isMaster, boolean isEnd);

	void backupAck(long id, String path, String name, long progress, long progressMax, int numFiles, String message, boolean isMaster, boolean isEnd);

}
