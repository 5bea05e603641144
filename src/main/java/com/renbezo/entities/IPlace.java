/*
 * Declares a place's name, path, password, audience, and backup settings and results.
 */
package com.renbezo.entities;

/**
 * A shared directory with access rights and backup settings.
 */
public interface IPlace {

	/**
	 * The three audience values, widening from 0 to 2, used with getOpenTo and setOpenTo.
	 */
	public static final int OpenToMe = 0;
	public static final int OpenToFriends = 1;
	public static final int OpenToAll = 2;

	String getName();

	void setName(String name);

	String getPath();

	void setPath(String path);

	String getPassword();

	void setPassword(String password);

	int getOpenTo();

	void setOpenTo(int openTo);

	boolean getBackup();

	void setBackup(boolean value);

	/**
	 * The hour is kept separately from the daily flag and the last backup time.
	 */
	int getBackupHour();

	void setBackupHour(int value);

	boolean isBackupDaily();

	long getLastBackup();

	void setLastBackup(long value);

	String getBackupTarget();

	void setBackupTarget(String value);

	String getLastBackupMsg();

	void setLastBackupMsg(String value);

}
