/*
 * Declares the set of known computers and shared spaces, with lookups by address, names, uuid or
 * user, friend management and login. The nested classes are event objects carrying a computer, a
 * path, a code, or a ticket answer. Their fields are public and final except RecvCodeEvent's code.
 * getObservable exposes an Observable for subscribers.
 */
package com.renbezo.entities;

import java.util.List;
import java.util.Observable;

public interface INetwork {

	class ChatEvent {
		public final IComputer computer;
		public final String line;

		public ChatEvent(IComputer computer, String line) {
			this.computer = computer;
			this.line = line;
		}
	};
	
	/**
	 * Carries no data; its type alone is the signal.
	 */
	class ShowEvent {
	
	};

	/**
	 * Notifies of a change to a computer on the network.
	 */
	class ComputerEvent {
		public static enum EventType {
			ADDED, CHANGED, CONNECTED, DISCONNECTED, REMOVED
		};

		public final IComputer computer;
		public final EventType eventType;

		public ComputerEvent(IComputer computer, EventType eventType) {
			this.computer = computer;
			this.eventType = eventType;
		}
	};
	
	/**
	 * Notifies of folders for a path on a computer.
	 */
	class FoldersEvent {
		public final IComputer computer;
		public final String path;

		public FoldersEvent(IComputer computer, String path) {
			this.computer = computer;
			this.path = path;
		}
	}
	
	/**
	 * Notifies of a received code.
	 */
	class RecvCodeEvent {
		/**
		 * Not final, unlike the other events' fields, so a holder can replace the code.
		 */
		public String code;

		public RecvCodeEvent(String code) {
			this.code = code;
		}
	}

	class TicketResponseEvent {
		public final IComputer computer;
		public final String reason;
		public final String ticket;
		/**
		 * Keeps the list reference it was given rather than a copy.
		 */
		public final List<String> paths;

		public TicketResponseEvent(IComputer computer, String reason, String ticket, List<String> paths) {
			this.computer = computer;
			this.reason = reason;
			this.ticket = ticket;
			this.paths = paths;
		}
		
		@Override
		public String toString() {
			// Leaves out paths, so logged events do not show the path list.
			return String.format("TicketResponseEvent computer:%s reason:%s ticket:%s", computer, reason, ticket);
		}
	};
	
	boolean isHome();

	String getName();

	void setName(String name);

	IComputer[] getComputers();

	String[] getFriendUsers();

	/**
	 * Returns the computer it creates from these details.
	 */
	IComputer addComputer(String userName, String computerName, String externalIp, int listeningPort, String uuid);
	
	void acceptComputer(IComputer computer);

	void addComputer(IComputer computer);

	void removeComputer(IComputer computer);

	void removeFriend(String userName);

	void toggleWritePermission(IComputer computer);

	/**
	 * Looks up by external ip and port, or by user name and computer name.
	 */
	IComputer findComputer(String remoteIp, int listeningPort);

	IComputer findComputer(String userName, String computerName);

	/**
	 * Copy keeps endpoint uuids, which can be resolved back to computers here.
	 */
	IComputer findUuid(String uuid);

	IComputer findUser(String userName);

	void addSpace(String path);

	void removeSpace(String path);

	ISpace getSpace(String path);

	/**
	 * An overload that looks up a space by folder instead of by path string.
	 */
	ISpace getSpace(IFolder folder);

	void saveSpaces();

	void setLogin(String name, String key);

	Observable getObservable();

}
