/*
 * Declares requests sent to peers: folder, file and place listings, copy start, pause and resume,
 * backup, chat, echo and ticket receipt.
 */
package com.renbezo.entities;

public interface IRemote {

	void getFolders(IComputer computer, String path);

	/**
	 * Folder.getFiles calls this for remote folders and does not use a return value; the listing
	 * comes back another way.
	 */
	void getFiles(IComputer computer, String path);

	void getPlaces(IComputer computer, String path, long lastUpdate);

	void copyFile(long id, IComputer fromComputer, String fromPath, IComputer toComputer, String toPath,
			String file, String shortcut, String ticket, boolean sync, boolean print);

	void backup(long id, String path, String placeName, IComputer toComputer);

	void pauseCopy(long id);

	void resumeCopy(IComputer computer, long id);

	void sendChat(IComputer computer, String line);

	boolean isCopyActive(long id);

	void sendEcho(IComputer computer);

	void receiveTicket(String name, String uuid, String username, String computerName);

}
