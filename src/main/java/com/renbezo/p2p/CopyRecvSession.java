/*
 * Receives files from a peer over a socket channel into folders under root. For each file it reads
 * a FileCreate and opens the existing file or a hidden temporary one. It fingerprints the existing
 * bytes in chunks and reports them in FileAck messages so the sender can resume. It then truncates
 * as the second FileCreate asks, writes FileWrite payloads at matching offsets and moves the
 * temporary file into place, repeating while the sender reports remaining files.
 */
package com.renbezo.p2p;

import com.valrador.common.Checksums;
import com.valrador.common.Utils;
import com.renbezo.messages.CopyPause;
import com.renbezo.messages.FileAck;
import com.renbezo.messages.FileCreate;
import com.renbezo.messages.FileWrite;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.Checksum;

public class CopyRecvSession extends BaseSession {
	private final SocketChannel channel;
	private final File root;
	
	// sync
	private volatile FileCreate fileCreateSync;
	
	// write
	private volatile FileCreate fileCreateWrite;
	private RandomAccessFile raf;
	private File file;
	private File tmpFile;
	private static final int MAX_WRITE_LENGTH = 60 * 1024;	// 60k
	private byte[] rafBytes = new byte[(int) MAX_FINGERPRINT_LENGTH];
	private ByteBuffer rafBuffer = ByteBuffer.allocate(MAX_WRITE_LENGTH);
	private long lastAckTime;
	private static final long ACK_PERIOD = 2000;
	
	// fingerprint
	private static final long MAX_FINGERPRINT_LENGTH = 10 * 1000 * 1000;	// 10 megabyte
	
	public CopyRecvSession(File root, SocketChannel channel) {
		this.root = root;
		this.channel = channel;
	}
	
	@Override
	public void onRun() throws Throwable {
		// Each pass handles one file; the order matters because sync reports the length of the raf
		// that open made and recv truncates it.
		do {
			open();
			sync();
			recv();		
			close();
		} while (fileCreateWrite.remainingFiles > 0);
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
	
	private void open() throws IOException {
		fileCreateSync = (FileCreate) Messages.readMessage(channel);
		file = Utils.isEmpty(fileCreateSync.path) ? new File(root, fileCreateSync.fileName) : new File(root, fileCreateSync.path + '/' + fileCreateSync.fileName);
		// Rejects names whose canonical form leaves root, such as paths with '..' segments.
		checkInsideRoot(file);
		// An existing file is written in place so its bytes can be fingerprinted and resumed; a
		// new file goes to a .tmp. sibling that close renames.
		if (file.exists()) {
			tmpFile = file;
		} else {
			tmpFile = new File(file.getParentFile(), ".tmp." + fileCreateSync.fileName);
			checkInsideRoot(tmpFile);
			file.getParentFile().mkdirs();
		}
		raf = new RandomAccessFile(tmpFile, "rw");
	}

	private void checkInsideRoot(File f) throws IOException {
		final String rootPath = root.getCanonicalPath();
		// Appending the separator stops a sibling such as /data/inbox from passing for root
		// /data/in.
		final String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
		if (!f.getCanonicalPath().startsWith(prefix))
			throw new IOException("File path outside destination folder: " + f.getPath());
	}
	
	private void close() throws IOException {
		raf.close();
		// Only a temporary file needs moving; the old target is deleted first so the rename has a
		// free name.
		if (file != tmpFile) {
			if (file.exists() && !file.delete())
				throw new IOException("Can't delete original file.");
			if (!tmpFile.renameTo(file))
				throw new IOException("Can't rename tmp file.");
		}
	}

	private void sync() throws IOException, InterruptedException, ExecutionException, TimeoutException {
		final Checksum checksum = fileCreateSync.fingerprintMode == 0 ? new Checksums.Xor64() : new Checksums.Fletcher64();
		final FileAck syncAck = new FileAck();
		syncAck.filePath = fileCreateSync.path;
		syncAck.fileName = fileCreateSync.fileName;
		syncAck.totalSize = fileCreateSync.size;
		syncAck.appendMode = fileCreateSync.appendMode;
		syncAck.fingerprintMode = fileCreateSync.fingerprintMode;
		syncAck.bytesWritten = raf.length();
		syncAck.status = Messages.Status.CONTINUE.ordinal();
		// The write-phase FileCreate is read on another thread so the loop below can keep sending
		// fingerprint acks until the sender moves on.
		final Future<FileCreate> future = executor.submit(new Callable<FileCreate>() {
			public FileCreate call() throws Exception {
				return (FileCreate) Messages.readMessage(channel);
			}
		});
		while (!future.isDone()) {
			// The checksum is never reset, so each ack covers bytes 0..fingerprintLength; a 25 MB
			// file sends acks at 10, 20 and 25 MB, and an empty file sends one ack of length 0.
			final int len = (int) Math.min(MAX_FINGERPRINT_LENGTH, raf.length() - raf.getFilePointer());
			raf.readFully(rafBytes, 0, len);
			checksum.update(rafBytes, 0, len);
			syncAck.fingerprint = checksum.getValue();
			syncAck.fingerprintLength = raf.getFilePointer();
			Messages.writeMessage(channel, syncAck);
			setChanged();
			notifyObservers(syncAck);
			logger.fine(String.format("sync %s %d / %d / %d", syncAck.fileName, syncAck.fingerprintLength, syncAck.bytesWritten, syncAck.totalSize));
			if (raf.getFilePointer() == raf.length())
				break;
		}
		// Waits at most five seconds for the sender's second FileCreate once fingerprinting stops.
		fileCreateWrite = future.get(5, TimeUnit.SECONDS);
	}

	private void recv() throws IOException {

		// truncate if needed.
		if (fileCreateWrite.append == 1) {
			if (fileCreateWrite.appendMode == 1)
				raf.setLength(fileCreateWrite.appendLength);
		} else
			raf.setLength(0);

		// ack if there is nothing left to receive
		if (raf.getFilePointer() >= fileCreateWrite.size)
			ack();

		// receive file
		while (raf.getFilePointer() < fileCreateWrite.size) {
			rafBuffer.clear();
			final IMessage msg = Messages.readMessage(channel, rafBuffer);
			if (msg == null)
				throw new IllegalStateException("null message receieved");
			else if (msg instanceof CopyPause)
				throw new IOException("paused");
			else if (msg instanceof FileWrite) {
				final FileWrite fileWrite = (FileWrite) msg;
				if (fileWrite.offset != raf.getFilePointer())
					throw new IllegalStateException("wrong file offset: " +  fileWrite.offset + " " + raf.getFilePointer());
				else {
					raf.write(rafBuffer.array(), FileWrite.getDataOffset(), fileWrite.length);
					ack();
				}
				setChanged();
				notifyObservers(fileWrite);
				logger.fine(String.format("recv %s %d / %d", fileCreateWrite.fileName, fileWrite.offset, fileCreateWrite.size));
			} else
				throw new IllegalStateException("Illegal message receieved in writeFile: " + msg.getClass());
		}
	}

	private void ack() throws IOException {
		// Acks are throttled to one per ACK_PERIOD ms, except the one at end of file, which always
		// goes out.
		final boolean doAck = lastAckTime + ACK_PERIOD < System.currentTimeMillis() || raf.getFilePointer() >= fileCreateWrite.size;
		if (!doAck)
			return;
		final FileAck ack = new FileAck();
		ack.filePath = fileCreateWrite.path;
		ack.fileName = fileCreateWrite.fileName;
		ack.totalSize = fileCreateWrite.size;
		ack.bytesWritten = raf.getFilePointer();
		ack.fingerprintLength = raf.getFilePointer();
		// END marks the last byte of the last file; remainingFiles counts the files after this
		// one.
		ack.status = fileCreateWrite.remainingFiles <= 0 && raf.getFilePointer() >= fileCreateWrite.size ? Messages.Status.END.ordinal() : Messages.Status.CONTINUE.ordinal();
		Messages.writeMessage(channel, ack);
		setChanged();
		notifyObservers(ack);
		lastAckTime = System.currentTimeMillis();
	}

}
