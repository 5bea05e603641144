package com.renbezo.entities;

public class AccessControl {

	public static boolean isWritable(String path) {
		return path.toLowerCase().startsWith(Application.PropertyKey.SHARED_DIRECTORY.get().toLowerCase());
	}

	public static boolean isReadable(String uuid, String fromPath, String fileName) {
    	return true;
	}

	public static boolean isWritable(String uuid, String fromPath, String fileName) {
		return true;
	}

	public static boolean isReadable1(String ip, String uuid, String path) {
		IComputer c = Network.getHome().findUuid(uuid);
		if (c != null) return true;
		c = Network.getFriends().findUuid(uuid);
		if (c != null && c.isFriendComputer() && c.getExternalIp().equals(ip)) return true;
		return false;
	}
	

}
