/*
 * Answers a peer's request to browse or act on shared places. It first resolves the peer through
 * the session manager. It then builds the list of place names that peer may see, splits the
 * requested "place/path" into a directory, and dispatches on the request action to list, download,
 * upload, link or thumbnail. A request on an existing control session is answered over that
 * session. A request on a newly accepted channel either turns the channel into a control session
 * for the reply, or, for a download, gets a CONTINUE status written straight to the channel. Every
 * reply echoes the request's action and carries a Status ordinal.
 */
package com.renbezo.net.handlers;

import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.Copies;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.IPlace;
import com.renbezo.entities.Network;
import com.renbezo.entities.Places;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.Messages.Status;
import com.renbezo.messages.PlacesRequest;
import com.renbezo.messages.PlacesRequest.Action;
import com.renbezo.messages.PlacesResponse;
import com.renbezo.net.IControlSession;
import com.renbezo.net.ISessionManager;
import com.renbezo.net.ISessionManager.IHandler;
import com.renbezo.net.ImageUtils;
import com.renbezo.server.FindUuidR;
import com.renbezo.server.FindUuidR.FindUuidResult;
import com.renbezo.server.Result;
import com.renbezo.server.ShortcutCreateR;
import com.renbezo.server.ShortcutCreateR.ShortcutCreateResult;
import com.renbezo.server.ShortcutUploadR;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.channels.SocketChannel;

import javax.imageio.ImageIO;

public class PlacesRequestHandler implements IHandler {
	private final ISessionManager sm;

	public PlacesRequestHandler(ISessionManager sessionManager) {
		this.sm = sessionManager;
	}

	@Override
	public void handle(IControlSession session, IMessage message) {
		PlacesRequest msg = (PlacesRequest) message;
		// On an already open session a null computer is thrown as an error to the caller rather
		// than answered with a denial reply.
		final IComputer computer = sm.getComputerForPeer(session.getRemoteIp(), msg.uuid, msg.username, msg.signature, msg.computerName, 1, true);
		if (computer == null)
			throw new IllegalStateException("Computer not found");
		
		PlacesResponse response = getFoldersAndFiles(msg, computer, null);
		session.send(response);
	}
	
	@Override
	public void handleAccept(SocketChannel channel, IMessage message) {
		PlacesRequest msg = (PlacesRequest) message;
		final IComputer computer = sm.getComputerForPeer(sm.getRemoteIp(channel), msg.uuid, msg.username, msg.signature, msg.computerName, 1, true);
		// On a new channel an unknown peer gets a PERMISSION_DENIED_READ reply and the channel is
		// closed; write or close failures are ignored because the connection is dropped either
		// way.
		if (computer == null) {
			PlacesResponse response = new PlacesResponse();
			response.status = Status.PERMISSION_DENIED_READ.ordinal();
			response.action = msg.action;
			response.reason = "Permission denied";
			try { 
				Messages.writeMessage(channel, response); 
				channel.close();
			} catch (IOException e) {}
			return;
		}

		PlacesResponse response = getFoldersAndFiles(msg, computer, channel);
		// CONTINUE means the channel was handed to a copy session for a download, so the reply is
		// written raw and no control session is created on it; any other status makes the channel
		// a control session.
		if (response.status != Status.CONTINUE.ordinal()) {
			IControlSession session = sm.createControlSession(channel, msg.uuid, computer);
			session.send(response);
		} else {
			try { Messages.writeMessage(channel, response); } catch (IOException e) {}
		}
	}

	/**
	 * The channel is non-null only when called from handleAccept and is used only by DownloadFile.
	 * Every early return sets a status first, and the visible places list is filled before any
	 * check, so even denials carry it.
	 */
	private PlacesResponse getFoldersAndFiles(PlacesRequest request, IComputer peerComputer, SocketChannel channel) {
		Application.logger().entering("PlacesRequestHandler", "getFoldersAndFiles " + request.action + ":" + request.path);
		
		PlacesResponse response = new PlacesResponse();
		response.action = request.action;
		
		// get list of permitted places
		final IPlace[] places = Places.getInstance().get();
		// OpenToMe places are shown only to the same user, OpenToFriends to the same user or a
		// friend, OpenToAll to anyone; any other value hides the place.
		for (IPlace p : places) {
			switch (p.getOpenTo()) {
			case IPlace.OpenToMe:
				if (peerComputer.isThisUser())
					response.places.add(p.getName());
				break;
				
			case IPlace.OpenToFriends:
				if (peerComputer.isThisUser() || peerComputer.isFriend())
					response.places.add(p.getName());
				break;
				
			case IPlace.OpenToAll:
				response.places.add(p.getName());
				break;
				
			default:
				break;
			}
		}
		
		// get Place name
		int pathStart = request.path.indexOf('/');
		if (pathStart == -1)
			pathStart = request.path.length();
		String place = request.path.substring(0, pathStart);
		String path = pathStart == request.path.length() ? "" : request.path.substring(pathStart + 1);
		
		// check place and path
		if (Utils.isEmpty(place)) {
			response.status = Status.OK.ordinal();
			return response;
		}
		
		// A place missing from the visible list is denied, so a hidden place and an unknown name
		// get the same answer.
		if (!(response.places.contains(place))) {
			response.status = Status.PERMISSION_DENIED_READ.ordinal();
			response.reason = Messages.Status.name(response.status);
			return response;
		}
		
		File placeDir = new File(Places.getInstance().getPath(place), "");
		File pathDir = new File(Places.getInstance().getPath(place), path);
		// Rejects a path that leaves the place directory after normalization, such as
		// "Photos/../other", and a file name that leaves pathDir, such as "../x".
		if (!isWithin(placeDir, pathDir)
				|| (!Utils.isEmpty(request.file) && !isWithin(pathDir, new File(pathDir, request.file)))) {
			response.status = Status.PERMISSION_DENIED_READ.ordinal();
			response.reason = Messages.Status.name(response.status);
			return response;
		}
		if (!pathDir.canRead()) {
			response.status = Status.PERMISSION_DENIED_READ.ordinal();
			response.reason = Messages.Status.name(response.status);
			return response;
		}
		
		// Missing or unreadable paths were denied just above, so this mainly catches a readable
		// path that is not a directory.
		if (!pathDir.canRead() || !pathDir.isDirectory()) {
			response.status = Status.UNEXPECTED_ERROR.ordinal();
			response.reason = Messages.Status.name(response.status);
			return response;
		}
		
		// OK is preset so actions that leave the status alone report success; requestPath and
		// requestFile let the receiver match the reply to its request.
		response.status = Status.OK.ordinal();
		response.requestPath = request.path;
		response.requestFile = request.file;
		
		// do action
		if (request.action == Action.List.ordinal()) {
			actionList(request, response, pathDir);
		} else if (request.action == Action.DownloadFile.ordinal()) {
			// The copy session takes over the raw channel, so a download asked over an existing
			// control session has no channel to use and fails with UNEXPECTED_ERROR.
			if (channel != null) {
				Application.logger().entering("PlacesRequestHandler", "getFoldersAndFiles - download channel != null");
				response.status = Status.CONTINUE.ordinal();
				sm.createCopySession(
					channel,
					Network.getThisComputer(), peerComputer, 
					pathDir.getAbsolutePath(), request.path, request.file);
			} else {
				Application.logger().entering("PlacesRequestHandler", "getFoldersAndFiles - download channel == null");
				response.status = Status.UNEXPECTED_ERROR.ordinal();
				response.reason = Messages.Status.name(response.status);			
			}
		} else if (request.action == Action.UploadToServer.ordinal()) {
			actionUploadToServer(request, response, pathDir);
		} else if (request.action == Action.UploadToPeer.ordinal()) {
			actionUploadToPeer(request, response, pathDir);
		} else if (request.action == Action.LinkToPeer.ordinal()) {
			actionLinkToPeer(request, response, pathDir);
		} else if (request.action == Action.DownloadThumb.ordinal()) {
			actionThumb(request, response, pathDir);			
		} else {
			response.status = Status.UNDEFINED.ordinal();
			response.reason = "not implemented";
		}
		
		return response;
	}
	
	/**
	 * Compares normalized absolute paths by name elements, so "/a/b" is within "/a" but "/ab" is
	 * not, and equal paths count as within. A runtime failure while converting a path is treated
	 * as outside.
	 */
	private static boolean isWithin(File base, File target) {
		try {
			java.nio.file.Path basePath = base.toPath().toAbsolutePath().normalize();
			java.nio.file.Path targetPath = target.toPath().toAbsolutePath().normalize();
			return targetPath.startsWith(basePath);
		} catch (RuntimeException e) {
			return false;
		}
	}
	
	private void actionList(PlacesRequest request, PlacesResponse response, File pathDir) {
		// If the client's lastUpdate is at or after the directory's modification time, no entries
		// are sent; e.g. client 1000, directory 900 gives OK_NO_UPDATE.
		if (request.lastUpdate >= pathDir.lastModified()) {
			response.status = Status.OK_NO_UPDATE.ordinal();
			return;
		}
		
		// Hidden entries are skipped. Each file adds one item to files, sizes and times, so the
		// three lists stay index-aligned; folders carry only names.
		for (File f : pathDir.listFiles()) {
			if (f.isHidden()) continue;
			if (f.isDirectory()) {
				response.folders.add(f.getName());
			} else {
				response.files.add(f.getName());
				response.sizes.add(f.length());
				response.times.add(f.lastModified());
			}
		}
		// Returned so the client can send it back next time for the no-update check.
		response.lastUpdate = pathDir.lastModified();
	}
	
	/**
	 * The shortcut is created synchronously and its name goes into the reply; the upload itself
	 * runs later on the application executor, so the reply is sent before the upload ends and
	 * upload failures are only logged.
	 */
	private void actionUploadToServer(PlacesRequest request, PlacesResponse response, File pathDir) {
		final File file = new File(pathDir, request.file);
		final ShortcutCreateResult result = new ShortcutCreateR().execute(
			Network.getThisComputer().getUuid(), 
			Network.getThisComputer().getUserName(), 
			file.getAbsolutePath(),	
			file.getName());
		if (result.success()) {
			response.status = Status.OK.ordinal();
			response.shortcutName = result.name;
			Application.executor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						Result uploadResult = new ShortcutUploadR().execute(
								Network.getThisComputer().getUuid(), 
								Network.getThisComputer().getUserName(), 
								result.name, 
								file.getName(),
								new FileInputStream(file), 
								file.length());
						if (!uploadResult.success()) {
							Application.logger().warning("Upload failed: " + uploadResult.getMessage());
						}
					} catch (FileNotFoundException e) {
						Application.logger().warning("Upload failed: " + e.getMessage());
					}
				}
			});
			
		} else {
			response.status = Status.UNEXPECTED_ERROR.ordinal();
			response.reason = result.getMessage();
		}	
	}

	/**
	 * The target peer is looked up in the listener by uuid, first with true and then with false.
	 * If neither finds it, FindUuidR supplies its address and it is added to the friends list. The
	 * single file is then queued as a copy; the reply keeps the OK set earlier and does not report
	 * the copy's outcome.
	 */
	private void actionUploadToPeer(PlacesRequest request, PlacesResponse response, File pathDir) {
		// check for peer computer
		IComputer toComputer = sm.getListener().getComputer(true, request.peerUuid);
		if (toComputer == null) {
			toComputer = sm.getListener().getComputer(false, request.peerUuid);
		}
		if (toComputer == null) {
			// create new peer
			FindUuidResult findPeerResult = new FindUuidR().execute(
				Network.getThisComputer().getUuid(), 
				request.peerUuid, 
				request.peerUsername);
			if (!findPeerResult.success()) {
				response.status = Status.UNEXPECTED_ERROR.ordinal();
				response.reason = findPeerResult.getMessage();
				return;
			}
			toComputer = Network.getFriends().addComputer(
				request.peerUsername, 
				request.peerComputer, 
				findPeerResult.ip, 
				findPeerResult.port, 
				request.peerUuid);
		}
		// Catches a null returned by addComputer.
		if (toComputer == null) {
			response.status = Status.UNEXPECTED_ERROR.ordinal();
			response.reason = "Can't add peer";
			return;						
		}
		
		Copies.getInstance().add(
			Network.getThisComputer(), 
			pathDir.getAbsolutePath(), 
			toComputer, 
			null, 
			new String[] { request.file }, 
			true, 
			false);			
	}
	
	/**
	 * Same shortcut creation as actionUploadToServer, but no upload follows; the reply carries
	 * only the shortcut name.
	 */
	private void actionLinkToPeer(PlacesRequest request, PlacesResponse response, File pathDir) {
		final File file = new File(pathDir, request.file);
		final ShortcutCreateResult result = new ShortcutCreateR().execute(
			Network.getThisComputer().getUuid(), 
			Network.getThisComputer().getUserName(), 
			file.getAbsolutePath(),	
			file.getName());
		if (result.success()) {
			response.status = Status.OK.ordinal();
			response.shortcutName = result.name;
		} else {
			response.status = Status.UNEXPECTED_ERROR.ordinal();
			response.reason = result.getMessage();
		}			
	}
	
	/**
	 * Status is OK even when no thumbnail could be made, in which case bytes is an empty array.
	 */
	private void actionThumb(PlacesRequest request, PlacesResponse response, File pathDir) {
		File file = new File(pathDir, request.file);
		response.status = Status.OK.ordinal();
		response.bytes = getThumb(file, request.thumbSize);
	}

	/**
	 * The type is guessed from the stream content, falling back to the lowercased file name, and
	 * only "image/" types are decoded. The image is scaled to size by size with bilinear
	 * interpolation and encoded as JPG. A non-image file or any thrown failure yields an empty
	 * array.
	 */
	private byte[] getThumb(File file, int size) {
		Application.logger().fine("enter thumb: " + file);
		FileInputStream fileStream = null;
		try {
			fileStream = new FileInputStream(file);
			
			String content = URLConnection.guessContentTypeFromStream(fileStream);
			if (content == null) {
				content = URLConnection.guessContentTypeFromName(file.getName().toLowerCase());
			}
				
			BufferedImage fileImage = null;
			if (content != null) {
				if (content.equals("image/jpeg")) {
					fileImage = ImageIO.read(fileStream);
				} else if (content.startsWith("image/")) {
					fileImage = ImageIO.read(fileStream);
				}
			}
			
			fileStream.close();
			
			if (fileImage == null) {
				return new byte[0];
			}

			BufferedImage bufimg = ImageUtils.getScaledInstance(
				fileImage, 
				size, size, 
				RenderingHints.VALUE_INTERPOLATION_BILINEAR,
				false);
			
			ByteArrayOutputStream scaledStream = new ByteArrayOutputStream();
			ImageIO.write(bufimg, "JPG", scaledStream);
			scaledStream.close();							
			
			Application.logger().fine("exit thumb: " + file + " "  + scaledStream.size());
			
			return scaledStream.toByteArray();
		} catch (Throwable t) {
			Application.logger().throwing("PlacesRequestHandler", "getThumb", t);
			return new byte[0];
		} finally {
			// Closes the stream when an exception skipped the close above.
			try {if (fileStream != null) fileStream.close();} catch (IOException e) {}
		}
	}	
	
}
