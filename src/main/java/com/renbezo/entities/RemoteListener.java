/*
 * Receives callbacks from the network layer and applies them to the computer lists returned by
 * Network.getHome and Network.getFriends, then tells observers through the matching network's
 * observable with computer, chat, folder, ticket or UI events. Copy and backup acknowledgements
 * are handed straight to the Copies singleton, and place listings to the RemotePlaces singleton,
 * which writes them to disk before a FoldersEvent is sent. One lazily created instance is returned
 * by instance().
 */
package com.renbezo.entities;

import com.valrador.common.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RemoteListener implements IRemoteListener {

	public static RemoteListener instance() {
		if (instance == null)
			instance = new RemoteListener();
		
		return instance;
	}

	@Override
	public void homeEcho(String uuid, String computerName, String userName, String remoteIp, int listeningPort) {
		// A known home computer is marked verified on every echo, even when nothing else changed.
		IComputer computer = Network.getHome().findUuid(uuid);
		if (computer != null) {
			computer.setIsVerified(true);
			// notify only if something changed
			if (!computer.isConnected() || !computerName.equals(computer.getName())
					|| !userName.equals(computer.getUserName()) || !remoteIp.equals(computer.getInternalIp())
					|| listeningPort != computer.getListeningPort()) {
				// Fields are overwritten only when one differs or the computer was disconnected,
				// so a stream of identical echoes sends no CHANGED events.
				computer.setConnected(true);
				computer.setUserName(userName);
				computer.setName(computerName);
				computer.setInternalIp(remoteIp);
				computer.setListeningPort(listeningPort);
				computer.getNetwork().getObservable().notifyObservers(new INetwork.ComputerEvent(computer, INetwork.ComputerEvent.EventType.CHANGED));
			}
		} else {
			// add new
			computer = new Computer();
			// The echoing address is stored as the internal IP, unlike remoteEcho, which stores it
			// as the external IP.
			computer.setUuid(uuid);
			computer.setUserName(userName);
			computer.setName(computerName);
			computer.setInternalIp(remoteIp);
			computer.setListeningPort(listeningPort);
			// Home computers learned from an echo start as HOME_COMPUTER; no event is sent here
			// beyond whatever addComputer does.
			computer.setStatus(IComputer.HOME_COMPUTER);
			computer.setIsVerified(true);
			Network.getHome().addComputer(computer);
		}
	}

	@Override
	public IComputer remoteEcho(String uuid, String computerName, String userName, String remoteIp, int listeningPort) {
		IComputer computer = Network.getFriends().findUuid(uuid);
		// A known friend computer is returned as is; its name, address and port are not refreshed
		// from this echo.
		if (computer != null)
			return computer;
		
		// also get any existing computer just for status
		IComputer existingComputer = Network.getFriends().findUser(userName);
		
		// add new
		computer = new Computer();
		computer.setUuid(uuid);
		computer.setUserName(userName);
		computer.setName(computerName);
		computer.setExternalIp(remoteIp);
		computer.setListeningPort(listeningPort);
		// Status and permissions are copied from another computer with the same user name, e.g. a
		// second machine of a known user inherits its status; with none known it starts UNKNOWN
		// with permissions 0.
		computer.setStatus(existingComputer == null ? IComputer.UNKNOWN : existingComputer.getStatus());
		computer.setPermissions(existingComputer == null ? 0 : existingComputer.getPermissions());
		computer.setIsVerified(true);
		computer.setConnected(true);
		Network.getFriends().addComputer(computer);
		return computer;
	}

	@Override
	public void refreshHome() {
		long now = System.currentTimeMillis();
		for (IComputer c : Network.getHome().getComputers()) {
			// A peer is dropped once four echo periods have passed without verification, for
			// example 4 × period ms after getVerificationTime(). This computer is never dropped,
			// and a peer already dropped is not dropped again.
			if (c != Network.getThisComputer() && c.isConnected() && c.getVerificationTime() + Application.PropertyKey.HOME_ECHO_PERIOD.getInt() * 4 < now) {
				// For example, with an echo period of 30000 ms and a verification time of 1000,
				// the peer is disconnected once now exceeds 121000, and a DISCONNECTED event
				// follows.
				c.setConnected(false);
				c.getNetwork().getObservable().notifyObservers(new INetwork.ComputerEvent(c, INetwork.ComputerEvent.EventType.DISCONNECTED));
			}
		}
	}

	@Override
	public void fileAckReceived(long id, String fromUser, String fromUuid, String toUuid, String fromIp, String toIp, String fromPath,
			String toPath, String filePath, String fileName, int totalFiles, long totalSize, long bytesWritten, String failMessage, boolean isEnd, boolean isResumable, boolean print) {
		Copies.getInstance().copyAck(id, fromUser, fromUuid, toUuid, fromIp, toIp, fromPath, toPath, filePath, fileName, totalFiles, totalSize, bytesWritten, failMessage, isEnd, isResumable, print);
	}

	@Override
	public void copyResume(long id, IComputer toComputer) {
		Copies.getInstance().copyResume(id, toComputer.getUuid());
	}

	@Override
	public boolean isCopyApproved(long id, String fromUuid) {
		return Copies.getInstance().isCopyApproved(id, fromUuid);
	}

	@Override
	public void filesReceived(String uuid, String path, String[] names, long[] dates, long[] sizes) {
		// Looks in home computers first, then friends; an unknown uuid is ignored silently while
		// an unknown path throws.
		IComputer computer = getComputer(uuid);
		if (computer == null)
			return;
		
		// find folder (or child folder) that matches this path
		IFolder folder = findFolder(computer, path);
		// The computer itself serves as the root folder of the search.
		if (folder == null)
			throw new IllegalArgumentException("Path not found: " + path);
		// set files for folder
		IFile[] fs = new IFile[names.length];
		// names, dates and sizes are read as parallel arrays sized by names.
		for (int i=0; i<fs.length; i++) {
			fs[i] = new FileEnt();
			fs[i].setComputer(computer);
			fs[i].setName(names[i]);
			fs[i].setDate(new Date(dates[i]));
			fs[i].setSize(sizes[i]);
			fs[i].setPath(path);
		}
		folder.setFiles(fs);
	}

	@Override
	public void foldersReceived(String uuid, String path, String[] folders) {
		IComputer computer = getComputer(uuid);
		if (computer == null)
			return;
		
		// find folder (or child folder) that matches this path
		IFolder folder = findFolder(computer, path);
		if (folder == null)
			throw new IllegalArgumentException("Path not found: " + path);
		// set folders for folder
		IFolder[] f = new IFolder[folders.length];
		for (int i=0; i<f.length; i++) {
			f[i] = new Folder();
			f[i].setComputer(computer);
			f[i].setName(folders[i]);
			// An empty path means the listing is at the root, so the child path is just its name;
			// otherwise e.g. docs and img give docs/img.
			if (Utils.isEmpty(path))
				f[i].setPath(folders[i]);
			else
				f[i].setPath(path + '/' + folders[i]);
		}
		folder.setFolders(f);
	}

	@Override
	public void serverEcho(String externalIp, long serverKey, long sessionId) {
		IComputer thisComputer = Network.getThisComputer();
		thisComputer.setServerKey(serverKey);
		
		// set external IP, ignore 127.0.0.1 and
		// ignore any external IP that matches the internal IP pattern
		if (!externalIp.equals("127.0.0.1") &&
				!externalIp.startsWith(thisComputer.getInternalIp().replaceAll("\\.\\d+$", "")))
			thisComputer.setExternalIp(externalIp);
	}

	@Override
	public void updateConnected(boolean isHome, String uuid, boolean connected) {
		IComputer computer = getComputer(isHome, uuid);
		if (computer == null)
			return;
		
		// notify only if something changed
		if (computer.isConnected() != connected) {
			computer.setConnected(connected);
			computer.getNetwork().getObservable().notifyObservers(new INetwork.ComputerEvent(computer,
					connected ? INetwork.ComputerEvent.EventType.CONNECTED : INetwork.ComputerEvent.EventType.DISCONNECTED));
		}
	}

	private static RemoteListener instance;

	private RemoteListener() {
	}
	
	private IFolder findFolder(IFolder folder, String path) {
		// Position test: the folder matches only if path starts with its path; an empty folder
		// path, as at a root, always passes.
		int l = path.indexOf(folder.getPath());
		if (l != 0 && folder.getPath().length() != 0)
			// don't even try
			return null;
		
		// With the prefix matched, equal length means the two paths are equal.
		if (folder.getPath().length() == path.length())
			return folder;
		
		// Searches depth first through the cached children without refreshing, e.g. root, then
		// docs, then docs/img for path docs/img.
		for (IFolder f : folder.getFolders(false)) {
			IFolder result = findFolder(f, path);
			if (result != null)
				return result;
		}
		
		return null;
	}

	@Override
	public List<IComputer> getAllFriendComputers(boolean includingHome) {
		List<IComputer> result = new ArrayList<IComputer>();
		// Collects home computers except this one, then friend-list computers that pass
		// isFriendComputer.
		if (includingHome)
			for (IComputer c : Network.getHome().getComputers())
				if (c != Network.getThisComputer())
					result.add(c);
		for (IComputer c : Network.getFriends().getComputers())
			if (c.isFriendComputer())
				result.add(c);
		return result;
	}

	@Override
	public IComputer getComputer(boolean isHome, String uuid) {
		// A null uuid gives null without a lookup.
		return uuid == null ? null : isHome ? Network.getHome().findUuid(uuid) : Network.getFriends().findUuid(uuid);
	}

	public IComputer getComputer(String uuid) {
		IComputer c = uuid == null ? null : Network.getHome().findUuid(uuid);
		// Home computers win over friends when both lists know the uuid.
		return c != null ? c : Network.getFriends().findUuid(uuid);
	}

	@Override
	public IComputer getComputerForUser(String userName) {
		// check this computer
		if (userName.equals(Network.getThisComputer().getUserName()))
			return Network.getThisComputer();
		
		// check the friend computers
		IComputer c = Network.getFriends().findUser(userName);
		if (c != null)
			return c;
		
		return null;
	}

	@Override
	public void chatReceived(String uuid, String line) {
		IComputer computer = getComputer(uuid);
		if (computer == null)
			return;
		
		// Chat lines go to the observable of the sender's own network, home or friends.
		computer.getNetwork().getObservable().notifyObservers(new INetwork.ChatEvent(computer, line));
	}

	@Override
	public void backupAckReceived(long id, String placeName, IComputer peerComputer, String message,
			boolean isMaster, boolean isEnd) {
		Copies.getInstance().backupAck(id, placeName, peerComputer, message, isMaster, isEnd);
	}

	@Override
	public void backupAckReceived(long id, String path, String name, long progress, long progressMax,
			int numFiles, String message, boolean isMaster, boolean isEnd) {
		Copies.getInstance().backupAck(id, path, name, progress, progressMax, numFiles, message, isMaster, isEnd);
	}

	@Override
	public void placesReceived(String uuid, int status, String reason, String path, List<String> places, List<String> folders, List<String> files, List<Long> sizes, List<Long> times, long lastUpdate) {
		IComputer computer = getComputer(uuid);
		if (computer == null)
			return;
		
		// A non-empty reason ends handling here: nothing is stored and no event is sent.
		if (!Utils.isEmpty(reason)) {
			return;
		}

		// An empty path carries the list of top-level places; otherwise it is one folder listing
		// written to that folder's index.
		if (Utils.isEmpty(path)) {
            RemotePlaces.instance().update(uuid, places);
		} else {
            RemotePlaces.instance().update(uuid, path, folders, files, sizes, times, lastUpdate, status);
        }
        
		// Observers get the path, empty for a place list, so they can reload the matching folder.
		computer.getNetwork().getObservable().notifyObservers(new INetwork.FoldersEvent(computer, path));
	}

	@Override
	public void ticketReceived(IComputer computer, int status, String reason, String name, List<String> paths) {
		// Tickets are reported on the friends network's observable whichever computer sent them.
		Network.getFriends().getObservable()
				.notifyObservers(new INetwork.TicketResponseEvent(computer, reason, name, paths));
	}
	
	@Override
	public void showUi() {
		// UI and code events go to the home network's observers.
		Network.getHome().getObservable().notifyObservers(new INetwork.ShowEvent());
	}
	
	@Override
	public void recvCode(String code) {
		Network.getHome().getObservable().notifyObservers(new INetwork.RecvCodeEvent(code));
	}
}
