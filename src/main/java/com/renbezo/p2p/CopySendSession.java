/*
 * Sends every readable, non-hidden file under root to a peer over a socket channel. It enumerates
 * the files, announces their count and total size, then handles each file in two phases. The sync
 * phase compares its own running checksum with the receiver's FileAck fingerprints to find how
 * many leading bytes already match. The send phase streams the rest as FileWrite messages while
 * acks are read on the shared executor.
 */
package com.renbezo.p2p;

import com.valrador.common.Checksums;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.FileAck;
import com.renbezo.messages.FileCreate;
import com.renbezo.messages.FileWrite;
import com.renbezo.messages.Messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Checksum;

public class CopySendSession extends BaseSession {
	private final SocketChannel channel;
	private final String uuid;
	private final File root;
	/**
	 * Filled once by enumerateFiles and drained by onRun; its size after each poll is the
	 * remainingFiles count sent to the receiver.
	 */
	private Queue<File> files = new LinkedList<File>();		// souce files to send

	// total file sizes
	private long totalSize;
	private long writtenSize;

	// get sizes
	public long getTotalSize() { return totalSize; }
	public long getWrittenSize() { return writtenSize; }

	// Send
	private RandomAccessFile raf;
	private static final int MAX_WRITE_LENGTH = 60 * 1024;
	private byte[] rafBytes = new byte[(int) MAX_FINGERPRINT_LENGTH];
	private ByteBuffer rafBuffer = ByteBuffer.allocate(MAX_WRITE_LENGTH);

	// Fingerprint
	private static final long MAX_FINGERPRINT_LENGTH = 10 * 1000 * 1000;	// 10 megabyte	

	public CopySendSession(File root, SocketChannel channel, String uuid) {
		this.root = root;
		this.channel = channel;
		this.uuid = uuid;
	}

	@Override
	public void onRun() throws Throwable {
		enumerateFiles(root);
		sendCopyResponse();
		while (!files.isEmpty()) {
			final File file = files.poll();
			open(file);
			sync(file);
			send(file);
			close(file);
		}
	}

	@Override
	public void onExit(Throwable t) {
		setChanged();
		notifyObservers(t);
		try {
			if (channel != null)
				channel.close();
		} catch (IOException ioe) {
		}
		try {
			if (raf != null)
				raf.close();
		} catch (IOException ioe) {
		}
	}

	@Override
	public void onCancel() {
		onExit(CancelThrowable);
	}
	
	private void sendCopyResponse() throws IOException {
		CopyResponse copyResponse = new CopyResponse();
		copyResponse.status = Messages.Status.CONTINUE.ordinal();
		copyResponse.totalFiles = files.size();
		copyResponse.totalBytes = totalSize;
		Messages.writeMessage(channel, copyResponse);
	}

	private void open(File file) throws IOException {
		raf = new RandomAccessFile(file, "r");
	}
	
	private void close(File file) throws IOException {
		raf.close();
	}
	
	private void sync(File file) throws IOException {
		final FileCreate fileCreate = new FileCreate();
		fileCreate.uuid = uuid;
		fileCreate.key = null;
		fileCreate.fileName = file.getName();
		fileCreate.path = getRelativePath(file.getParentFile(), root);
		// Counts files after this one, since onRun has already polled it; 0 marks the last file.
		fileCreate.remainingFiles = files.size();
		fileCreate.size = file.length();
		fileCreate.append = 0;
		fileCreate.sync = 1;
		fileCreate.appendMode = 1;
		fileCreate.fingerprintMode = 1;
		Messages.writeMessage(channel, fileCreate);
		boolean canSync = true;
		Checksum checksum = null;
		while (canSync) {
			final FileAck syncAck = (FileAck) Messages.readMessage(channel);
			logger.fine(String.format("CopySendSession sync %s %d / %d / %d", syncAck.fileName, syncAck.fingerprintLength, syncAck.bytesWritten, syncAck.totalSize));
			if (syncAck.status != Messages.Status.CONTINUE.ordinal())
				throw new IOException(syncAck.getReason());
			// the destination may be longer than the source: compare no further than the source's end
			final int len = (int) Math.min(rafBytes.length, Math.min(syncAck.bytesWritten, raf.length()) - raf.getFilePointer());
			// Example: receiver holds 25 MB, source is 22 MB. Acks at 10 and 20 MB match; the
			// third gives len 2 MB, the pointer reaches 22 MB against fingerprintLength 25 MB, so
			// canSync turns false and in append mode the pointer returns to 20 MB. With len 0
			// canSync keeps its last value.
			if (len > 0) {
				// Created on the first compared chunk with the mode the receiver echoes, and never
				// reset, matching the receiver's running checksum.
				if (checksum == null)
					checksum = syncAck.fingerprintMode == 0 ? new Checksums.Xor64() : new Checksums.Fletcher64();
				raf.readFully(rafBytes, 0, len);
				checksum.update(rafBytes, 0, len);
				canSync = syncAck.fingerprintLength == raf.getFilePointer() && syncAck.fingerprint == checksum.getValue();
			}
			if (!canSync) {
				// Append mode resumes from the last matching chunk boundary; otherwise everything
				// is resent from 0.
				if (syncAck.appendMode == 1)
					raf.seek(raf.getFilePointer() - len);
				else
					raf.seek(0);
				break;
			} else if (syncAck.fingerprintLength == syncAck.bytesWritten)
				break;
			setChanged();
			notifyObservers(syncAck);
		}
	}
	
	private void send(File file) throws IOException, InterruptedException, ExecutionException, TimeoutException {
		final FileCreate fileCreate = new FileCreate();
		fileCreate.uuid = uuid;
		fileCreate.fileName = file.getName();
		fileCreate.path = getRelativePath(file.getParentFile(), root);
		fileCreate.remainingFiles = files.size();
		fileCreate.size = file.length();
		// The pointer left by sync is the count of leading bytes the receiver keeps.
		fileCreate.append = raf.getFilePointer() > 0 ? 1 : 0;
		fileCreate.appendLength = raf.getFilePointer();
		// the receiver truncates to appendLength, dropping what it read ahead past the last match
		fileCreate.appendMode = 1;
		fileCreate.sync = 0;
		Messages.writeMessage(channel, fileCreate);
		// Acks are read on the executor so the send loop never blocks on them.
		Future<FileAck> futureAck = recvAck();
		FileAck ack = null;
		final FileWrite fileWrite = new FileWrite();
		fileWrite.offset = raf.getFilePointer();
		while (fileWrite.offset < fileCreate.size) {
			rafBuffer.clear();
			// Each message carries at most the buffer capacity less the FileWrite header, so
			// header and payload fit one 60 KB buffer.
			final int len = (int)Math.min(rafBuffer.capacity() - FileWrite.getDataOffset(), fileCreate.size - raf.getFilePointer());
			raf.readFully(rafBuffer.array(), FileWrite.getDataOffset(), len);
			fileWrite.length = len;
			fileWrite.encode(rafBuffer);
			Messages.writeMessage(channel, rafBuffer);
			fileWrite.offset += len;
			writtenSize += len;
			setChanged();
			notifyObservers(fileWrite);
			logger.fine(String.format("CopySendSession send %s %d / %d", fileCreate.fileName, fileWrite.offset, fileCreate.size));
			// Acks are polled without blocking; another read is queued only while the receiver
			// reports fewer bytes than the total.
			if (futureAck.isDone()) {
				ack = futureAck.get();
				logger.fine(String.format("CopySendSession ack %s %d / %d", ack.status, ack.bytesWritten, ack.totalSize));
				if ((ack.status != Messages.Status.END.ordinal()) && (ack.status != Messages.Status.CONTINUE.ordinal()))
					throw new IOException(ack.getReason());
				futureAck = ack.bytesWritten < ack.totalSize ? recvAck() : null;
			}
		}
		// After the last chunk, waits up to two seconds for each outstanding ack until one reports
		// the whole file.
		while (futureAck != null) {
			ack = futureAck.get(2, TimeUnit.SECONDS);
			logger.fine(String.format("CopySendSession ack %s %d / %d", ack.status, ack.bytesWritten, ack.totalSize));
			if ((ack.status != Messages.Status.END.ordinal()) && (ack.status != Messages.Status.CONTINUE.ordinal()))
				throw new IOException(ack.getReason());
			futureAck = ack.bytesWritten < ack.totalSize ? recvAck() : null;
		}
		setChanged();
		notifyObservers(ack);
	}
	
	private Future<FileAck> recvAck() throws IOException {
		return executor.submit(new Callable<FileAck>() {
			public FileAck call() throws Exception {
				return (FileAck) Messages.readMessage(channel);
			}
		}); 
	}

	private void enumerateFiles(File file) {
		// Hidden or unreadable files are skipped and add nothing to totalSize.
		if (file.isFile() && !file.isHidden() && file.canRead()) {
			files.add(file);
			totalSize += file.length();
		} else if (file.isDirectory()) {
			final File[] children = file.listFiles();
			// unreadable directories are skipped like unreadable files
			if (children == null)
				return;
			for (final File f : children)
				enumerateFiles(f);
		}
	}

	private String getRelativePath(File folder, File root) {
		// Example: root /r and folder /r/a/b give "a/b", and a folder equal to root gives "". A
		// root that is a single file is measured from its parent; folder must lie under root.
		if (root.isFile())
			root = root.getParentFile();
		if (root.equals(folder))
			return "";
		final StringBuilder builder = new StringBuilder();
		while (!root.equals(folder)) {
			builder.insert(0, "/" + folder.getName());
			folder = folder.getParentFile();
		}
		return builder.substring(1);
	}

}
