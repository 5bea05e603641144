/*
 * Runs one end of a file copy between a client and a server as a state machine that doAction steps
 * through each time the executor runs the session. start checks the request, lists the source
 * files or resolves the target directory, opens copyConnection over a given channel or a new
 * socket address, and picks the first state. The reading end sends a FileCreate for each file, can
 * trade checksums with the writer to resume a partial file, and then streams FileWrite records out
 * of a memory-mapped source. The writing end fills a mapped ".tmp." file in strict offset order
 * and renames it over the destination once complete. Both ends report FileAck progress to the peer
 * and to ackConnection when one exists; an error, timeout, pause or non-CONTINUE ack moves the
 * state to End, which closes files and connections.
 */
package com.renbezo.net;

import com.valrador.common.Checksums;
import com.valrador.common.Utils;
import com.renbezo.entities.Application;
import com.renbezo.entities.IComputer;
import com.renbezo.entities.Network;
import com.renbezo.entities.Places;
import com.renbezo.messages.CopyPause;
import com.renbezo.messages.CopyRequest;
import com.renbezo.messages.CopyResponse;
import com.renbezo.messages.FileAck;
import com.renbezo.messages.FileCreate;
import com.renbezo.messages.FileWrite;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.Messages.Status;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.Checksum;

public class CopyOfCopyManagerSession
extends AbstractSession
implements ICopySession
{
	/**
	 * Given to Connection in one of its two size slots, chosen by direction; the other slot gets
	 * 1000, and the server uses the opposite order to the client so the two ends match.
	 */
	public static final int RECORD_SIZE = 60  * 1024;
	public static final int QUEUE_SIZE = 5;
	/**
	 * Caps the bytes hashed in one WriteFileSync step and also sizes rafBuffer, so that buffer is
	 * 10,000,000 bytes.
	 */
	private static final long MAX_FINGERPRINT_LENGTH = 10000000L;

	private SocketChannel channel;
	private IConnection ackConnection;
	private IConnection copyConnection;

	// SERVER copy manager server session constructor 
	public CopyOfCopyManagerSession(CopyRequest request, SocketChannel channel)
	{
		Application.logger().fine("enter");
		this.channel = channel;
		this.request = request;
		this.fileAck.fileName = request.fileName;
		this.fileAck.status = Status.CONTINUE.ordinal();
		// If the request was issued by its sender (uuid equals fromUuid), the peer is the
		// receiver; otherwise it is the sender.
		peerUuid = request.uuid.equals(request.fromUuid) ? request.toUuid : request.fromUuid;
	}

	// SERVER CopyManagerServer calls
	@Override
	public IComputer getPeerComputer() { return null; }

	@Override
	public boolean isDone() { return state == State.End; }

	@Override
	public CopyResponse getCopyResponse() { return response; }

	@Override
	public CopyRequest getCopyRequest() { return request; }

	@Override
	public FileAck getFileAck() { return fileAck; }

	@Override
	public String getFromIp() { return null; }

	@Override
	public String getToIp() { return null; }

	@Override
	public long getId() { return request.id; }

	@Override
	public void pause() { 
		// wakeup gets doAction to run soon, so handlePause can send the pause and end the session.
		pause = true;
		wakeup();
	}

	/**
	 * Picks the peer by direction: the reading end's peer is toUuid, the writing end's peer is
	 * fromUuid.
	 */
	@Override
	public String getPeerUuid() { return isReading() ? request.toUuid : request.fromUuid; }
	// SERVER copy manager server CopyManagerServer calls start copy request on server
	
	@Override
	public void start() {
		Application.logger().info("start copy, sync:" + request.sync);
		if (request.fileName == null) {
			// With an empty name, fromPath + '/' + fileName resolves to fromPath itself, so a
			// whole directory is copied.
			request.fileName = ""; // Prevent NPE.
		}
		// verify request and create a file entry if necessary 
		if (isReading()) {
			boolean withinPlace = true;
			if (Utils.isEmpty(request.fromPath)) {
				request.fromPath = Application.PropertyKey.SHARED_DIRECTORY.get();
			} else if (!isClient()){
				// On the server the first segment of fromPath names a place and the rest is
				// relative to it, e.g. "docs/a/b" gives place "docs" and path "a/b" under that
				// place's directory; isInside rejects results such as "docs/../x" that leave the
				// place.
				int rootIndex = request.fromPath.indexOf('/');
				String place = (rootIndex == -1) ? request.fromPath : request.fromPath.substring(0, rootIndex);
				String path = (rootIndex == -1) ? "" : request.fromPath.substring(rootIndex + 1);
				File placeDir = new File(Places.getInstance().getPath(place), "");
				request.fromPath = new File(Places.getInstance().getPath(place), path).getAbsolutePath();
				withinPlace = isInside(placeDir, new File(request.fromPath));
			}
			if (withinPlace && !isClient()) {
				// Also keeps fileName from leading out of fromPath, e.g. a name such as "../x".
				withinPlace = isInside(new File(request.fromPath),
						new File(request.fromPath + '/' + request.fileName));
			}
			// Denied if the path left its place; without a shortcut, also denied if
			// Network.isReadable fails or the source is missing. A non-empty shortcut skips only
			// those last two checks.
			if (!withinPlace
					||
					Utils.isEmpty(request.shortcut)
					&&
					(!Network.isReadable(request.uuid, request.myUserName, request.fromPath)
							|| 
							!new File(request.fromPath + '/' + request.fileName).exists())) 
			{
				response.status = Status.PERMISSION_DENIED_READ.ordinal();
				response.reason = "Can't read from path " + request.fromPath;
			} else {
				enumerateFiles();
				response.totalFiles = filesToCopy.size();
				response.totalBytes = filesToCopySize;	
				// A source with no copyable files (for example only hidden files) answers END at
				// once instead of CONTINUE.
				response.status = response.totalFiles > 0 
						? Status.CONTINUE.ordinal()
								: Status.END.ordinal();
			}
		} else {
			// Writing end: null means the target resolved outside the shared directory.
			toDir = getToPath(request.toPath);
			if (toDir != null) {
				response.status = Status.CONTINUE.ordinal();
			} else {
				response.status = Status.PERMISSION_DENIED_WRITE.ordinal();
				response.reason = "Permission denied";
			}
		}

		// for client, open client connection and a local message queue
		// for server, reuse "channel" to create a remote message queue
		if (isClient()) {
			// A client whose own check failed skips the server and goes straight to reporting the
			// failure.
			if (response.status == Status.CONTINUE.ordinal()) {
				// A given channel is already connected, so ConnectToServer is skipped.
				if (this.channel != null) {
					copyConnection = (request.direction == CopyRequest.FROM_CLIENT
							? new Connection(this, this.channel, QUEUE_SIZE, QUEUE_SIZE, 1000, RECORD_SIZE)
							: new Connection(this, this.channel, QUEUE_SIZE, QUEUE_SIZE, RECORD_SIZE, 1000));
					state = State.SendRequestToServer;
				} else {
					InetSocketAddress addr = new InetSocketAddress(request.serverIp, request.serverPort);
					copyConnection = (request.direction == CopyRequest.FROM_CLIENT
							? new Connection(this, addr, QUEUE_SIZE, QUEUE_SIZE, 1000, RECORD_SIZE)
							: new Connection(this, addr, QUEUE_SIZE, QUEUE_SIZE, RECORD_SIZE, 1000));
					state = State.ConnectToServer;
				}
			} else {
				state = State.SendResponseFromClient;
			}
		} else {
			// The server tests FROM_SERVER where the client tests FROM_CLIENT, so each end gives
			// the data-carrying direction the larger size.
			copyConnection = (request.direction == CopyRequest.FROM_SERVER
					? new Connection(this, this.channel, QUEUE_SIZE, QUEUE_SIZE, 1000, RECORD_SIZE)
					: new Connection(this, this.channel, QUEUE_SIZE, QUEUE_SIZE, RECORD_SIZE, 1000));
			state = State.SendResponseFromServer;
		}
		// schedule first action (invoke doAction())
		Application.executor().execute(this);
	}

	// IMPLEMENTS Abstract session methods
	@Override
	protected void doAction() throws Throwable {
		// check for an exception thrown in IO thread
		if (copyConnection != null &&  copyConnection.hasError()) {
			// An IO-thread error wins over the timeout and pause checks; its reason and status go
			// into the FileAck reported to the UI.
			state = State.End;
			fileAck.reason = copyConnection.getReason();
			fileAck.status = copyConnection.getStatus().ordinal();
			ackUpdated = true;
			writeAckAck();
		}
		// timeout
		else if (System.currentTimeMillis() - prevRecvTime 
				> Application.PropertyKey.COPY_ACK_TIMEOUT.getInt()) {
			Application.logger().log(Level.WARNING, "Recv Timeout");
			state = State.End;
			fileAck.reason = "Recv Timeout";
			fileAck.status = Status.TIMEOUT.ordinal();	
			ackUpdated = true;
			writeAckAck();
		}
		else {
			handlePause();
		}

		// multi state action execution 
		State prevState = null;
		// Handlers run one after another while each one changes the state, e.g. ReadFilePrepare,
		// ReadFileStart and ReadFile can all run in one call. The loop stops when a handler
		// returns to wait for IO or when End is reached, because end() leaves the state unchanged.
		do {
			prevState = state;
			switch (state) {
			case ConnectToServer:
				connectToServer(); break;
			case SendRequestToServer:
				sendRequestToServer(); break;
			case SendResponseFromServer:
				sendResponseFromServer(); break;
			case RecvResponseFromServer:
				recvResponseFromServer(); break;
			case SendResponseFromClient:
				sendResponseFromClient(); break;
			case ReadFilePrepare:
				readFilePrepare(); break;			
			case ReadFileStart:
				readFileStart(); break;
			case ReadFileSync:
				readFileSync();
				writeAckAck(); break;
			case WriteFileStart:
				writeFileStart(); break;
			case WriteFileSync:
				writeFileSync();
				writeAckAck(); break;
			case ReadFile:
				readFile(); 
				// The reader checks for the writer's ack in the same pass as sending data, so
				// finishing a file can lead straight to the next one.
				readAck();
				writeAckAck(); break;
			case WriteFile:
				writeFile(); 
				writeAck();
				writeAckAck(); break;
			case End:
				end(); break;
			}
		} while (state != prevState);
	}

	@Override
	protected void doExit() {
		try {channel.close();} catch (Throwable t) {}
		try {raf.close();} catch (Throwable t) {}
	}

	@Override
	protected void handleThrowable(Throwable t) {
		Application.logger().log(Level.WARNING, "exception", t);
		state = State.End;
		fileAck.reason = "Unexpected error: " + t.toString();
		fileAck.status = Status.UNEXPECTED_ERROR.ordinal();
		ackUpdated = true;
		// Only the writing end sends the error ack to its peer, because FileAck is the message the
		// reading end expects from it.
		if (!isReading() && copyConnection.isWritable()) {
			ByteBuffer buffer = copyConnection.getWriteBuffer();
			fileAck.encode(buffer);
			copyConnection.releaseWriteBuffer();
		}
		writeAckAck();
	}

	private void handlePause() {
		// A client can also be told to pause through a CopyPause message arriving on
		// ackConnection.
		if (!pause
				&& isClient()
				&& ackConnection != null
				&& ackConnection.isReadable()) {
			ByteBuffer buffer = ackConnection.getReadBuffer();
			IMessage msg = Messages.getMessage(buffer);
			ackConnection.releaseReadBuffer();
			if (msg != null && msg instanceof CopyPause) {
				pause = true;
			}
		}
		if (!pause) {
			return;
		}
		// send pause and close the session
		state = State.End;
		fileAck.reason = "Paused";
		fileAck.status = Status.PAUSED.ordinal();
		ackUpdated = true;

		// wait before sending
		try {Thread.sleep(100);} catch (InterruptedException ex) {}
		if (copyConnection.isWritable()) {
			ByteBuffer buffer = copyConnection.getWriteBuffer();
			// The client tells the server with CopyPause; the server answers with the PAUSED
			// FileAck, which the client passes on to its UI.
			if (isClient()) {
				new CopyPause().encode(buffer);
			} else {
				fileAck.encode(buffer);
			}
			copyConnection.releaseWriteBuffer();
		}
		writeAckAck();
	}

	// process state transitions
	// *-FromClient -> client -> server -> *-FromServer
	private void connectToServer() {
		Application.logger().fine("enter");
		// Neither connected nor failed: the state is unchanged, so doAction returns and retries on
		// its next run.
		if (copyConnection.isConnected()) {
			state = State.SendRequestToServer;
		} else if (copyConnection.hasError()) {
			response.status = Status.SOCKET_CONNECT_ERROR.ordinal();
			response.reason = copyConnection.getReason();
			state = State.SendResponseFromClient;
		}
	}

	private void sendRequestToServer() {	
		if (!copyConnection.isWritable()) {
			return;
		}
		ByteBuffer buffer = copyConnection.getWriteBuffer();
		String temp = request.serverIp; 
		// isClient tests serverIp, so encoding it empty makes the receiving end act as server; it
		// is restored afterwards so this end stays a client.
		request.serverIp = null; // server side must not act as client
		request.encode(buffer);
		request.serverIp = temp;
		state = State.RecvResponseFromServer;
		copyConnection.releaseWriteBuffer();
	}

	private void sendResponseFromServer() {
		if (!copyConnection.isWritable()) {
			return;
		}
		ByteBuffer buffer = copyConnection.getWriteBuffer();
		response.encode(buffer);
		copyConnection.releaseWriteBuffer();
		// Only a CONTINUE response moves to the transfer; the direction decides whether this end
		// prepares files to send or waits for a FileCreate.
		state = response.status == Status.CONTINUE.ordinal() 
				? (isReading() 
						? State.ReadFilePrepare 
								: State.WriteFileStart)
								: State.End;
		this.setChanged();
		this.notifyObservers();
	}

	private void recvResponseFromServer() {
		if (!copyConnection.isReadable()) {
			return; // wait until IO Thread receives a message
		}
		prevRecvTime = System.currentTimeMillis(); // first recv, prevent false timeout
		ByteBuffer buffer = copyConnection.getReadBuffer();
		IMessage msg = Messages.getMessage(buffer);
		copyConnection.releaseReadBuffer();
		if (msg != null && msg instanceof CopyResponse) {
			response = (CopyResponse) msg; 
			// A reading client fills the totals from its own file list, because the server that
			// answers is the writer and sets none.
			if (isReading()) {
				response.totalFiles = filesToCopy.size();
				response.totalBytes = filesToCopySize;
			}
			state = State.SendResponseFromClient;			
		} else {
			response.status = Status.UNEXPECTED_ERROR.ordinal();
			response.reason = "Received null or wrong copy response from server";
			state = State.SendResponseFromClient;
		}
	}

	private void sendResponseFromClient() {
		state = response.status == Status.CONTINUE.ordinal() 
				? (isReading() 
						? State.ReadFilePrepare 
								: State.WriteFileStart)
								: State.End;
		this.setChanged();
		this.notifyObservers();

		// send response to UI
		if (ackConnection != null && ackConnection.isWritable()) { // UI message queue might be full
			ByteBuffer buffer = ackConnection.getWriteBuffer();
			response.encode(buffer);
			ackConnection.releaseWriteBuffer();
			return;
		}
	}

	// process read copy requests
	private void readFilePrepare() throws IOException {
		// Files are taken in list order, indexed by filesCopied, which readAck increases.
		file = getNextFile();
		raf = new RandomAccessFile(file, "r");
		rafMMap = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
		fileCreate.fileName = file.getName();
		fileCreate.path = getTargetPath(file);
		fileCreate.size = file.length();
		// remainingFiles starts at the file count from enumerateFiles and drops by one per file,
		// e.g. 3 files send 2, 1, 0; readAck and writeAck end the session after the file that
		// carries 0.
		fileCreate.remainingFiles--;
		fileCreate.sync = request.sync;
		fileCreate.appendMode = 1;
		fileCreate.fingerprintMode = 1;
		fileOffset = 0;
		// Resets the shared checksum before readFileSync adds source bytes to it for comparison.
		getChecksum(fileCreate.fingerprintMode).reset();
		state = State.ReadFileStart;
	}

	private void readFileStart() {
		if (!copyConnection.isWritable()) {
			return;
		}
		Application.logger().fine("enter");
		ByteBuffer buffer = copyConnection.getWriteBuffer();
		fileCreate.encode(buffer);
		copyConnection.releaseWriteBuffer();
		// sync 0 streams data at once; otherwise the reader waits for the writer's fingerprint of
		// what it already holds.
		state = (fileCreate.sync == 0 ? State.ReadFile : State.ReadFileSync);
	}

	private void readFileSync() throws IOException {
		if (!copyConnection.isReadable()) {
			return; // wait until IO Thread receives a message
		}
		ByteBuffer buffer = copyConnection.getReadBuffer();
		IMessage msg = Messages.getMessage(buffer);
		copyConnection.releaseReadBuffer();

		if (msg != null) {
			if (msg instanceof FileAck) {
				fileAck = (FileAck) msg;
				Checksum checksum = getChecksum(fileAck.fingerprintMode);
				int len;
				// Hashes the source from fileOffset up to the writer's fingerprintLength, at most
				// one rafBuffer per round, advancing through the mapping so the checksum stays
				// cumulative across acks.
				for (long newFileOffset = fileOffset; newFileOffset < fileAck.fingerprintLength; newFileOffset += len) {				
					len = (int) Math.min(
							fileAck.fingerprintLength - newFileOffset,
							raf.length() - raf.getFilePointer());
					len = Math.min(len, rafBuffer.capacity());
					rafMMap.get(rafBuffer.array(), 0, len);
					checksum.update(rafBuffer.array(), 0, len);
				}
				// A match needs the writer to hold bytes and both cumulative checksums to agree;
				// bytesWritten -1 or 0 always counts as no match.
				boolean canSync = fileAck.bytesWritten > 0
						&&
						fileAck.fingerprint == checksum.getValue();
				if (canSync) {
					fileOffset = fileAck.fingerprintLength;
					// When the match covers everything the writer holds, FileCreate is sent again
					// with append=1 and appendLength at that offset, so the writer continues
					// there; otherwise the reader stays here for the next fingerprint chunk.
					if (fileAck.fingerprintLength == fileAck.bytesWritten) {
						// fingerprint matches all written bytes, append the rest
						fileCreate.appendLength = fileOffset;
						fileCreate.appendMode = 0;
						fileCreate.append = 1;
						fileCreate.sync = 0;
						state = State.ReadFileStart;
						Application.logger().fine("Computing fingerprint - ok.");
					} else {
						Application.logger().fine("Computing fingerprint - " + fileAck.fingerprintLength);
					}
				} else {
					// On a mismatch, appendMode 1 resumes from the last matching offset and any
					// other mode from 0. E.g. the writer holds 25,000,000 bytes and checksums
					// match at 10,000,000 and 20,000,000 but not at 25,000,000: sending restarts
					// at 20,000,000.
					fileCreate.appendMode = fileAck.appendMode; 
					fileCreate.appendLength = (fileCreate.appendMode == 1) ? fileOffset : 0;
					fileCreate.append = fileCreate.appendLength > 0 ? 1 : 0;
					fileCreate.sync = 0;
					fileOffset = fileCreate.appendLength; 
					raf.seek(fileOffset);
					rafMMap.position((int) fileOffset);
					state = State.ReadFileStart; // invoke sync or read
					if (fileAck.bytesWritten > 0) {
						Application.logger().info("Computing fingerprint - fail. Restarting from " + fileOffset);
					}
				}
			}
			else {
				throw new IllegalStateException(
						"Illegal message receieved in readFileSync: " + msg.getClass());
			}
		} else {
			throw new IllegalStateException("null message receieved");
		}
		// Counts as a receive for the timeout and asks writeAckAck to report progress.
		prevRecvTime = System.currentTimeMillis();
		ackUpdated = true;
	}

	// process write copy requests
	private void writeFileStart() throws IOException {
		Application.logger().fine("writeFileStart 1");
		if (!copyConnection.isReadable()) {
			return; // wait until IO Thread receives a message
		}
		Application.logger().fine("writeFileStart 2");
		prevRecvTime = System.currentTimeMillis(); // first message recieved, prevent false timeout
		ByteBuffer buffer = copyConnection.getReadBuffer();
		IMessage msg = Messages.getMessage(buffer);
		copyConnection.releaseReadBuffer();
		if (msg == null) {
			throw new IllegalStateException("null message receieved");
		} else if (msg instanceof CopyPause) {
			// A pause can arrive instead of the next FileCreate; handlePause acts on the flag on
			// the next run.
			pause = true;
			return;
		} else if (!(msg instanceof FileCreate)) {
			throw new IllegalStateException("Illegal message receieved in writeFileStart: " + msg.getClass());
		}

		fileCreate = (FileCreate) msg; 
		Application.logger().fine(String.format("FileCreate size=%d sync=%d append=%d appendLength=%d",
				fileCreate.size,
				fileCreate.sync,
				fileCreate.append,
				fileCreate.appendLength));

		File toPath = getToPath(fileCreate.path);
		if (toPath != null) {
			destinationFile = new File(toPath, fileCreate.fileName);
		} else {
			throw new IllegalStateException("Illegal fileCreate.path: " + fileCreate.path);
		}
		// The destination's folder and the temporary file's folder must both lie inside the target
		// directory fixed by start, so a FileCreate path cannot escape it.
		if (!isInside(toDir, destinationFile.getParentFile())
				|| !isInside(toDir, new File(toPath, ".tmp." + fileCreate.fileName).getParentFile())) {
			throw new IllegalStateException("Illegal path receieved. Request:"
					+ request.toPath + " Create:" + fileCreate.path);
		}		
		// do not allow writes if target exists but is not writable
		if (destinationFile.exists() && !destinationFile.canWrite()) {
			throw new IllegalStateException("Destination file not writable");
		}
		// incomplete files are written to a ".tmp." prefixed file
		file = new File(toPath,  ".tmp." + fileCreate.fileName);
		if (!Utils.mkdirs(toPath)) {
			throw new IllegalStateException("can't create target directory: " + toPath);
		}

		// Reports the folder relative to toDir, e.g. toDir /s and toPath /s/a/b give "/a/b".
		fileAck.filePath = toPath.getAbsolutePath().substring(toDir.getAbsolutePath().length());
		fileAck.fileName = fileCreate.fileName;
		fileAck.totalSize = fileCreate.size;
		// sync first means the reader wants fingerprints of what already exists before any data is
		// sent.
		if (fileCreate.sync > 0) {
			state = State.WriteFileSync;
		} else if (fileCreate.append > 0) {
			// Without a temporary file, an existing destination is appended to in place, and
			// writeFile then skips the rename.
			if (!file.exists() && destinationFile.exists()) {
				file = destinationFile;
			}			
			// appendMode 1 cuts the file back to the reader's resume offset; any other mode keeps
			// every byte already written.
			if (fileCreate.appendMode == 1) {
				// truncate file to shrink
				raf.setLength(fileCreate.appendLength);
				raf.seek(fileCreate.appendLength);				
			} else {
				// continue at the end of the file
				raf.seek(raf.length());
			}
			fileOffset = raf.getFilePointer();
			// Mapping READ_WRITE past the file's length grows the file to fileCreate.size, so the
			// map covers from the resume offset to the end.
			rafMMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, fileOffset, fileCreate.size - fileOffset);
			state = State.WriteFile;
		} else {
			if (raf != null) {
				raf.close();
			}
			raf = new RandomAccessFile(file, "rw");
			// A fresh copy starts empty at offset 0 and is mapped at full size.
			raf.setLength(0);
			fileOffset = 0;
			rafMMap = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, fileOffset, fileCreate.size - fileOffset);
			state = State.WriteFile;
		}

		// Both start at the resume offset, so the first ack tells the reader where writing starts.
		fileAck.bytesWritten = fileOffset;
		fileAck.fingerprintLength = fileOffset;
	}

	private void writeFileSync() throws IOException {
		if (copyConnection.isReadable()) {
			// A readable message means the reader has already decided to resume or restart, so
			// WriteFileStart reads its FileCreate.
			state = State.WriteFileStart; // recursion (handle last sent file gracefully)
			return; // IO Thread receieved message
		}
		if (!copyConnection.isWritable()) {
			return;
		}
		if (raf == null) {
			if (!file.exists() && destinationFile.exists()) {
				file = destinationFile;
			}
			raf = new RandomAccessFile(file, "rw");
			// A first sync step can resume only if the existing file is no larger than the
			// incoming one; otherwise bytesWritten -1 makes the reader restart from 0.
			if (file.exists() && file.length() <= fileCreate.size) {
				fileAck.bytesWritten = file.length();
				fileAck.fingerprintLength = 0;
				fileAck.appendMode = (fileCreate.appendMode == 1) ? 1 : 0;
				fileAck.fingerprintMode  = (fileCreate.fingerprintMode == 1) ? 1 : 0;
				getChecksum(fileAck.fingerprintMode).reset();
				rafMMap = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
			} else {
				fileAck.bytesWritten = -1;
				state = State.WriteFileStart;
			}
		}

		if (state == State.WriteFileSync) {
			// Each step hashes up to 10,000,000 further bytes into the running checksum, e.g. a
			// 25,000,000-byte file sends fingerprints at 10,000,000, 20,000,000 and 25,000,000
			// before waiting.
			int len = (int) Math.min(MAX_FINGERPRINT_LENGTH, file.length() - fileAck.fingerprintLength);
			Checksum checksum = getChecksum(fileAck.fingerprintMode);
			rafMMap.get(rafBuffer.array(), 0, len);
			checksum.update(rafBuffer.array(), 0, len);
			fileAck.fingerprint = checksum.getValue();
			fileAck.fingerprintLength += len;
			if (fileAck.bytesWritten == fileAck.fingerprintLength) {
				state = State.WriteFileStart;
				Application.logger().fine("Computing fingerprint - end. WriteFileStart");
			} else {
				Application.logger().fine("Computing fingerprint - " + fileAck.fingerprintLength);
			}
		}

		// Each step, the first one with -1 included, sends the current fingerprint to the reader.
		fileAck.status = Status.CONTINUE.ordinal();
		ByteBuffer buffer = copyConnection.getWriteBuffer();
		fileAck.encode(buffer);
		copyConnection.releaseWriteBuffer();
		prevRecvTime = System.currentTimeMillis();
		ackUpdated = true;
	}

	private void readFile() throws IOException {
		while (fileOffset < fileCreate.size && copyConnection.isWritable()) {
			ByteBuffer buffer = copyConnection.getWriteBuffer();
			try {
				// Each record carries as many file bytes as fit after FileWrite's data offset,
				// capped by what is left of the file; the bytes are placed there before encode
				// runs.
				int len = (int) Math.min(
						fileCreate.size - fileOffset, 
						buffer.capacity() - FileWrite.getDataOffset());
				rafMMap.get(buffer.array(), FileWrite.getDataOffset(), len);
				fileWrite.offset = fileOffset;
				fileWrite.length = len;
				fileWrite.encode(buffer);
				fileOffset += len;
			} catch (Throwable t) {
				t.printStackTrace();
				throw t;
			} finally {
				copyConnection.releaseWriteBuffer();
			}
		}
		// After the last record the source is closed at once, while readAck goes on waiting for
		// the writer's final ack.
		if (fileOffset == fileCreate.size && raf != null) {
			raf.close();
			rafMMap = null;
			raf = null;
		}
	}
	
	private void writeFile() throws IOException {
		while (fileOffset < fileCreate.size && copyConnection.isReadable()) {
			prevRecvTime = System.currentTimeMillis();
			ByteBuffer buffer = copyConnection.getReadBuffer();
			try {
				IMessage msg = Messages.getMessage(buffer);
				if (msg == null) {
					throw new IllegalStateException("null message receieved");
				} else if (msg instanceof CopyPause) {
					pause = true;
					// continue still releases the buffer through finally and goes on reading
					// records.
					continue;
				} else if (!(msg instanceof FileWrite)) {
					throw new IllegalStateException("Illegal message receieved in writeFile: " + msg.getClass());
				}
				fileWrite = (FileWrite) msg;
				// Records must arrive in exact order: any gap or repeat ends the copy with an
				// error.
				if (fileWrite.offset != fileOffset) {
					throw new IllegalStateException("wrong file offset: " + fileWrite.offset + " " + fileOffset);
				}
				rafMMap.put(buffer.array(), FileWrite.getDataOffset(), fileWrite.length);
				fileOffset += fileWrite.length;
			} finally {
				copyConnection.releaseReadBuffer();
			}
		}
		if (fileOffset == fileCreate.size && raf != null) {
			raf.close();
			rafMMap = null;
			raf = null;
			// A temporary file replaces the destination only when complete: the old file is
			// deleted first, then the temporary file is renamed over it.
			if (file != destinationFile) {
				if (destinationFile.exists() && !destinationFile.delete()) {
					throw new IOException("Can't delete original file.");
				}
				if (!file.renameTo(destinationFile)) {
					throw new IOException("Can't rename tmp file.");
				}
			}
		}
	}

	private void readAck() {
		if (!copyConnection.isReadable()) {
			return; // wait until IO Thread receives a message
		}
		prevRecvTime = System.currentTimeMillis(); // first recv, prevent false timeout
		ByteBuffer buffer = copyConnection.getReadBuffer();
		IMessage msg = Messages.getMessage(buffer);
		copyConnection.releaseReadBuffer();
		if (msg == null) {
			throw new IllegalStateException("null message receieved");
		} else if (msg instanceof FileAck) {
			fileAck = (FileAck) msg; 
		} else if (msg instanceof CopyPause) {
			pause = true;
			return;
		} else {
			throw new IllegalStateException(": " + msg.getClass());
		}
		Application.logger().fine(String.format("enter offset=%s total=%s", 
				fileAck.bytesWritten, fileAck.totalSize));
		// A file counts as done only when the writer reports all of its bytes; partial acks just
		// update progress.
		if (fileAck.bytesWritten == fileAck.totalSize) {
			filesCopied++;
			if (fileCreate.remainingFiles > 0) {
				state = State.ReadFilePrepare;
			} else {
				state = State.End;
			}
		}
		ackUpdated = true;
	}
	
	private void writeAck() {
		// Acks when data came in since the last ack and ackPeriod (2000 ms) has passed, or when
		// the file is complete. E.g. last ack at 1000, data at 2500, now 3100: 1000 + 2000 < 3100,
		// so an ack is sent.
		boolean doAck = // ack only when data arrived and after ackPeriod ms
				((lastAckTime < prevRecvTime) // data might have arrived since last ack
						&&
						(lastAckTime + ackPeriod < System.currentTimeMillis()))
						||
						(fileOffset == fileCreate.size); // no more bytes to write
		if (doAck && copyConnection.isWritable()) {
			Application.logger().fine(String.format("enter offset=%s total=%s", 
					fileOffset, fileCreate.size));
			fileAck.bytesWritten = fileOffset;
			fileAck.fingerprintLength = fileOffset;
			fileAck.totalSize = fileCreate.size;
			fileAck.status = Status.CONTINUE.ordinal();
			if (fileOffset >= fileCreate.size) {
				filesCopied++;
				if (fileCreate.remainingFiles > 0) {
					state = State.WriteFileStart;
				} else {
					state = State.End;
					fileAck.status = Status.END.ordinal();
				}
			}
			// With request.ackPeriod at Integer.MAX_VALUE, progress acks are not sent to the peer;
			// only the one at End is.
			if (request.ackPeriod < Integer.MAX_VALUE
					||
					state == State.End) {
				ByteBuffer buffer = copyConnection.getWriteBuffer();
				fileAck.encode(buffer);
				copyConnection.releaseWriteBuffer();
			}
			lastAckTime = System.currentTimeMillis();
			ackUpdated = true;
		}
	}

	private void writeAckAck() {
		// Reports to the UI whenever an ack changed, and otherwise every ackPeriod + 1000 ms (3
		// s); lastAckAckTime starts 1000 ms ahead, so the first timed report comes after about 4
		// s.
		boolean doAckAck = ackUpdated  // avoid frequent updates
				||
				lastAckAckTime + ackPeriod + 1000  < System.currentTimeMillis(); // once a while (write() is NON_BLOCKING call)
				if (!doAckAck) {
					return;
				}
				if (ackUpdated) {
					ackUpdated = false;
				}				
				if (ackConnection != null && ackConnection.isWritable()) { // UI message queue might be full
					ByteBuffer buffer = ackConnection.getWriteBuffer();
					fileAck.encode(buffer);
					ackConnection.releaseWriteBuffer();
				}
				// Any status other than CONTINUE (END, PAUSED, TIMEOUT, errors) ends this end too,
				// after the UI has been told.
				if (fileAck.status != Status.CONTINUE.ordinal()){
					state = State.End; // server and client must stop
				}
				this.setChanged();
				this.notifyObservers();
				lastAckAckTime = System.currentTimeMillis();
	}

	private void end() {
		// Sets terminate, then releases the file and both connections; the session is detached
		// from each connection before its reference is cleared.
		terminate = true;

		// wait before termination, no need to flush
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {}

		Application.logger().fine("enter");
		if (raf != null) {
			try {
				raf.close();
			} catch (IOException ex){}
			rafMMap = null;
			raf = null;
		}
		if (copyConnection != null) {
			copyConnection.close();
			copyConnection.setSession(null);
			copyConnection = null;
		}
		if (ackConnection != null) {
			ackConnection.close();
			ackConnection.setSession(null);
			ackConnection = null;
		}
	}

	@Override
	public boolean isClient() {
		// An end is a client exactly when it holds a server address to connect to.
		return !Utils.isEmpty(request.serverIp);
	}

	// Helpers
	private boolean isReading() {
		// The client reads when copying FROM_CLIENT, the server when copying FROM_SERVER;
		// otherwise the end writes.
		return isClient() ? request.direction == CopyRequest.FROM_CLIENT : request.direction == CopyRequest.FROM_SERVER;
	}

	private void enumerateFiles() {
		filesToCopyRoot = new File(request.fromPath + '/' + request.fileName);
		enumerateFiles(filesToCopyRoot);
		fileCreate.remainingFiles = filesToCopy.size(); 
	}

	private void enumerateFiles(File file) {
		// Only visible, readable regular files are sent; hidden directories are still searched,
		// and a directory whose listing fails is skipped.
		if (file.isFile() && !file.isHidden() && file.canRead()) {
			filesToCopy.add(file);
			filesToCopySize += file.length();
		} else if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				return; // directory not readable
			}
			for (File f : children) {
				enumerateFiles(f);
			}
		}
	}

	private File getNextFile() {
		// Returns null once every listed file has been taken.
		if (filesCopied >= filesToCopy.size()) {
			return null;
		} else {
			return filesToCopy.get(filesCopied);
		}
	}

	private File getToPath(String path) {
		File shared = new File(Application.PropertyKey.SHARED_DIRECTORY.get());
		// An empty path means the shared directory itself; a relative path is resolved under it,
		// and an absolute one must still lie inside it.
		if (Utils.isEmpty(path)) {
			return shared;
		} // shared is a prefix of request.toPath
		File to = new File(path);
		if (!to.isAbsolute()) {
			to = new File(shared, path);
		} 
		if (!isInside(shared, to)) {
			return null;
		}
		return to;
	}

	private static boolean isInside(File base, File file) {
		if (base == null || file == null) {
			return false;
		}
		try {
			// Canonical paths resolve ".." and links before comparing, and the trailing separator
			// keeps /data/s from matching /data/s2/x.
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return filePath.equals(basePath) || filePath.startsWith(prefix);
		} catch (IOException ex) {
			return false;
		}
	}

	private String getTargetPath(File file) {
		// A single source file goes straight into toPath; files inside a copied directory keep
		// their folder layout.
		if (file == filesToCopyRoot) {
			return request.toPath;
		}
		// E.g. fromPath /p, fileName "docs", file /p/docs/a/b.txt and toPath "dst" give relative
		// "/a" and result "dst/docs/a".
		String relativePath = file.getParent().substring(filesToCopyRoot.getPath().length());
		if (File.separatorChar != '/') {
			relativePath = relativePath.replace(File.separatorChar, '/');
		}
		String targetPath = filesToCopyRoot.getName() + relativePath; 
		if (!Utils.isEmpty(request.toPath)) {
			targetPath = request.toPath + '/' + targetPath;
		}
		return targetPath;
	}

	/**
	 * The first five states set up the copy; the rest move file data and acks.
	 */
	private enum State {
		ConnectToServer,
		SendRequestToServer,
		SendResponseFromServer,
		RecvResponseFromServer,
		SendResponseFromClient,

		ReadFilePrepare,
		ReadFileStart,
		ReadFileSync,
		WriteFileStart,
		WriteFileSync,
		ReadFile,
		WriteFile,
		End,
	}

	private CopyRequest request;

	private CopyResponse response = new CopyResponse();
	private FileCreate fileCreate = new FileCreate();
	private FileWrite fileWrite = new FileWrite();
	/**
	 * On the reading end this is replaced by each FileAck from the writer; on the writing end it
	 * is built locally and sent.
	 */
	private FileAck fileAck = new FileAck();

	private List<File> filesToCopy = new ArrayList<File>();
	private int filesCopied = 0;
	private long filesToCopySize = 0;
	private File filesToCopyRoot;
	private File toDir;

	private File file;
	private File destinationFile;
	private RandomAccessFile raf;
	private MappedByteBuffer rafMMap;
	/**
	 * Scratch buffer for fingerprint hashing, sized by MAX_FINGERPRINT_LENGTH.
	 */
	private ByteBuffer rafBuffer = ByteBuffer.wrap(new byte[(int) MAX_FINGERPRINT_LENGTH]);
	private State state;
	private long fileOffset;

	private long ackPeriod = 2000;
	private long lastAckTime;
	/**
	 * Times the periodic UI reports in writeAckAck.
	 */
	private long lastAckAckTime = System.currentTimeMillis() + 1000;
	private boolean ackUpdated;
	private boolean pause;

	/**
	 * Starts at construction, so the receive timeout also limits how long setup may take.
	 */
	private long prevRecvTime = System.currentTimeMillis();

	private Checksum checksumInstance;
	/**
	 * Returns one cached instance: mode 0 picks Xor64 and any other mode Fletcher64, but only on
	 * the first call; later calls return that instance whatever mode is passed.
	 */
	private Checksum getChecksum(int mode) {
		if (checksumInstance != null) {
			return checksumInstance;
		}
		checksumInstance = mode == 0 ? new Checksums.Xor64() : new Checksums.Fletcher64();
		Application.logger().fine("getChecksum: " + checksumInstance.getClass().getName());
		return checksumInstance;
	}
}
