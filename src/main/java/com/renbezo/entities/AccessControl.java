/*
 * Decides whether a peer, identified by uuid, may read or write a file. It combines the peer's
 * standing in the home and friends networks with a check that any write target lies inside the
 * shared directory.
 */
package com.renbezo.entities;

import java.io.File;

public class AccessControl {

	/**
	 * Both paths are made absolute and normalized before Path.startsWith, which compares whole
	 * name components. This resolves ../ segments, and a sibling directory such as renbezo2 does
	 * not count as inside renbezo.
	 */
	public static boolean isWritable(String path) {
		return new File(path).getAbsoluteFile().toPath().normalize().startsWith(new File(Application.PropertyKey.SHARED_DIRECTORY.get()).getAbsoluteFile().toPath().normalize());
	}

	public static boolean isReadable(String uuid, String fromPath, String fileName) {
    	return Network.isReadable(uuid, null, new File(fromPath, fileName).getPath());
	}

	public static boolean isWritable(String uuid, String fromPath, String fileName) {
		IComputer c = Network.getHome().findUuid(uuid);
		if (c == null) c = Network.getFriends().findUuid(uuid);
		return c != null && (c.isHomeComputer() || c.isThisUser() || c.hasWritePermission()) && isWritable(new File(fromPath, fileName).getPath());
	}

	public static boolean isReadable1(String ip, String uuid, String path) {
		IComputer c = Network.getHome().findUuid(uuid);
		if (c != null) return true;
		c = Network.getFriends().findUuid(uuid);
		if (c != null && c.isFriendComputer() && c.getExternalIp().equals(ip)) return true;
		return false;
	}
	

}
