/*
 * Declares one transfer: its two endpoints, given as computers or as ip and name, its paths,
 * sizes, progress, status, and resume and approval flags.
 */
package com.renbezo.entities;

import java.io.File;

public interface ICopy extends IEntity {
	public enum CopyStatus {
		/**
		 * In Copy, only FAILED and NOT_STARTED leave an auto-resume time other than
		 * Long.MAX_VALUE.
		 */
		NOT_STARTED, STARTING, IN_PROGRESS, COMPLETED, PAUSED, PAUSED_APPROVE, FAILED

	};

	long getId();

	void setId(long id);

	long getSerial();

	void setSerial(long serial);

	/**
	 * A millisecond timestamp in Copy, set by setStatus.
	 */
	long getAutoResumeTime();

	String getName();

	IComputer getFromComputer();

	String getFromComputerIp();

	String getFromComputerName();

	void setFromComputer(IComputer computer);

	void setFromComputer(String ip, String name);

	String getFromComputerUuid();

	void setFromComputerUuid(String value);

	IComputer getToComputer();

	String getToComputerIp();

	String getToComputerName();

	void setToComputer(IComputer computer);

	void setToComputer(String ip, String name);

	String getToComputerUuid();

	void setToComputerUuid(String value);

	String getFromPath();

	void setFromPath(String path);

	String getToPath();

	void setToPath(String path);

	String getFileRelativePath();

	void setFileRelativePath(String path);

	String getFileName();

	void setFileName(String name);

	String getShortcut();

	void setShortcut(String shortcut);

 	String getTicket();

	void setTicket(String ticket);

	long getFileSize();

	void setFileSize(long size);

	long getCopiedSize();

	/**
	 * Takes a total for the whole copy, while the overload below takes cumulative counts per file.
	 */
	void setCopiedSize(long totalWritten);

	void setCopiedSize(String pathName, String fileName, long bytesWritten);

	int getFilesNum();

	void setFilesNum(int num);

	/**
	 * A fraction of totalSize, e.g. 0.25 for 250 of 1000 bytes, and 0 before the copy starts.
	 */
	double getCompleted();

	/**
	 * Bytes per second, smoothed, in Copy.
	 */
	long getRate();

	String getError();

	void setError(String error);

	CopyStatus getStatus();

	void setStatus(CopyStatus copyStatus);

	void setOriginator(boolean b);

	/** True for the computer that initiated the copy. **/
	boolean isOriginator();

	void resetSamples();

	long getLastUpdateTime();

	void setLastUpdateTime(long time);

	boolean isResumable();

	void setResumable(boolean b);

	boolean isPrint();

	void setPrint(boolean b);

	boolean isBackup();

	void setBackup(boolean b);

	boolean isApproved();

	void setApproved(boolean b);

	/**
	 * In Copy this is the file on the local side, resolved against SHARED_DIRECTORY.
	 */
	File getFile();
}
