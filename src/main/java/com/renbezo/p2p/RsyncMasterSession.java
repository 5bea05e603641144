/*
 * Drives the master side of a folder-synchronisation exchange with a peer running the slave side,
 * over a socket channel. onRun fixes the order. It sends the request and expects a CONTINUE
 * status, then receives the peer's folder list and answers with a folder diff. For each kept
 * folder it exchanges a file diff, receives one checksums message per diffed file and streams
 * write records back. Finally it expects an END status. Each message received or sent is passed to
 * observers, and counters for files, folder sizes and per-file updated bytes are kept while the
 * session runs.
 */
package com.renbezo.p2p;

import com.valrador.rsync.Rsync;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.RsyncChecksums;
import com.renbezo.messages.RsyncRequest;
import com.renbezo.messages.RsyncResponse;
import com.renbezo.messages.RsyncSync;
import com.renbezo.messages.RsyncWrite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

public class RsyncMasterSession extends BaseSession {

    /**
     * Progress record for one file that received write records; totalLength comes from the first
     * write record seen for that file, and updatedLength grows only by records whose oldPosition
     * is negative.
     */
    public static class UpdatedFileInfo {
        public final String path;
        public final String name;
        public final long totalLength;
        public long updatedLength;

        public UpdatedFileInfo(String path, String name, long totalLength) {
            this.path = path;
            this.name = name;
            this.totalLength = totalLength;
        }
    }

    private final SocketChannel channel;
    private final RsyncRequest request;
    private final Rsync.Master master;
    /**
     * One 64000-byte buffer is reused to encode every outgoing write record; it is cleared before
     * each encode so each record starts at position zero.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(64000);

    /**
     * Cumulative count of diffed file names over all folders, while the two size fields below are
     * reset at the start of each folder.
     */
    private int totalFiles;
    private long currentFolderTotalSize;
    private long currentFolderUpdatedSize;

    /**
     * Grows across all folders of the session and is never trimmed; consecutive write records for
     * the same path and name share one entry.
     */
    private Deque<UpdatedFileInfo> updatedFiles = new ArrayDeque<>();

    public RsyncMasterSession(File root, SocketChannel channel, RsyncRequest request) {
        this.channel = channel;
        this.request = request;
        this.master = new Rsync.Master(root, new Rsync.DefaultFileFactory());
    }

    @Override
    public void onRun() throws Throwable {
        // The order must match the peer's sends exactly, since each step reads the next message
        // from the channel and casts it to the type it expects.
        sendRequestAndRecvResponse();
        String[] paths = recvAndSendFolders();
        for (String path: paths) {
            String[] names = recvAndSendFiles(path);
            recvChecksumsAndSendData(path, names);
        }
        recvEndResponse();
    }

    @Override
    public void onExit(Throwable t) {
        // Observers receive the exit throwable before the channel is closed.
        setChanged();
        notifyObservers(t);
        try {
            channel.close();
        } catch (IOException e) {
            //we tried closing it; we don't care if it throws
        }
    }

    @Override
    public void onCancel() {
        try {
            channel.close();
        } catch (IOException e) {
            //we tried closing it; we don't care if it throws
        }
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    /**
     * Returns a new array, so callers can iterate it without touching the live deque.
     */
    public UpdatedFileInfo[] getUpdatedFilesInfo() {
        return updatedFiles.toArray(new UpdatedFileInfo[0]);
    }

    public long getCurrentFolderTotalSize() {
        return currentFolderTotalSize;
    }

    public long getCurrentFolderUpdatedSize() {
        return currentFolderUpdatedSize;
    }

    private void sendRequestAndRecvResponse() throws IOException {
        Messages.writeMessage(channel, request);
        RsyncResponse response = (RsyncResponse) Messages.readMessage(channel);
        // Any status other than CONTINUE aborts the session, with the peer's reason as the
        // exception message.
        if (response.status != Messages.Status.CONTINUE.ordinal()) {
            throw new IOException(response.reason);
        }
    }

    private String[] recvAndSendFolders() throws IOException {

        //recv folders sync data from slave
        IMessage msg = Messages.readMessage(channel);
        // A response arriving in place of sync data means the peer reports an error, and its
        // reason becomes the exception message.
        if (msg instanceof RsyncResponse) {
            throw new IOException(((RsyncResponse) msg).reason);
        }
        RsyncSync syncMsg = (RsyncSync) msg;
        Rsync.SyncData syncData = new Rsync.SyncData();
        // A null path marks this as the folder-level comparison, not a file list inside one
        // folder.
        syncData.path = null;
        syncData.names = syncMsg.names;
        syncData.times = syncMsg.times;
        syncData.sizes = syncMsg.sizes;
        setChanged();
        notifyObservers(syncMsg);

        //compare slave folders sync data with ours
        Rsync.SyncData syncDataDiff = master.compareFolders(syncData);

        //send the diff
        RsyncSync syncMsgDiff = new RsyncSync();
        syncMsgDiff.path = syncDataDiff.path;
        syncMsgDiff.names = syncDataDiff.names;
        syncMsgDiff.times = syncDataDiff.times;
        syncMsgDiff.sizes = syncDataDiff.sizes;
        Messages.writeMessage(channel, syncMsgDiff);
        setChanged();
        notifyObservers(syncMsgDiff);

        //return the list of folders to be synced (not deleted)
        List<String> notDeletedNames = new ArrayList<>();
        // Entries with a negative time are left out; for names [a, b] with times [10, -1], only
        // [a] is returned and synced.
        for (int i = 0; i < syncDataDiff.names.length; i++) {
            if (syncDataDiff.times[i]>=0) {
                notDeletedNames.add(syncDataDiff.names[i]);
            }
        }
        return notDeletedNames.toArray(new String[0]);

    }

    private String[] recvAndSendFiles(String path) throws IOException {
        logger.fine("recvAndSendFiles: " + path);

        //recv files sync data from slave
        IMessage msg = Messages.readMessage(channel);
        if (msg instanceof RsyncResponse) {
            throw new IOException(((RsyncResponse) msg).reason);
        }
        RsyncSync syncMsg = (RsyncSync) msg;
        // The peer must answer for the same folder, in the order the paths were returned; any
        // other path means the two sides are out of step.
        if (!path.equals(syncMsg.path)) {
            throw new IllegalStateException("path != received path: " + path + "!=" + syncMsg.path);
        }
        Rsync.SyncData syncData = new Rsync.SyncData();
        syncData.path = syncMsg.path;
        syncData.names = syncMsg.names;
        syncData.times = syncMsg.times;
        syncData.sizes = syncMsg.sizes;
        setChanged();
        notifyObservers(syncMsg);

        //compare slave files sync data with ours
        Rsync.SyncData syncDataDiff = master.compareFiles(syncData);
        // Only positive sizes count toward the folder total; sizes [100, -1, 0, 50] give 150.
        currentFolderTotalSize = 0;
        currentFolderUpdatedSize = 0;
        if (syncDataDiff.names!=null) {
            totalFiles += syncDataDiff.names.length;
            for (long size: syncDataDiff.sizes) {
                if (size>0) {
                    currentFolderTotalSize += size;
                }
            }
        }

        //send the diff
        RsyncSync syncMsgDiff = new RsyncSync();
        syncMsgDiff.path = syncDataDiff.path;
        syncMsgDiff.names = syncDataDiff.names;
        syncMsgDiff.times = syncDataDiff.times;
        syncMsgDiff.sizes = syncDataDiff.sizes;
        setChanged();
        notifyObservers(syncMsgDiff);
        Messages.writeMessage(channel, syncMsgDiff);

        //return the list of files in the diff
        return syncDataDiff.names;
    }

    private void recvChecksumsAndSendData(String path, String[] names) throws IOException {
        logger.fine("recvChecksumsAndSendData: " + path);

        //recv files checksums data from slave
        List<Rsync.FileChecksums> filesCs = new ArrayList<>();
        // Exactly one checksums message is expected per diffed name, in the same order, and each
        // must name this folder and that file.
        for (String name : names) {
            IMessage msg = Messages.readMessage(channel);
            if (msg instanceof RsyncResponse) {
                throw new IOException(((RsyncResponse) msg).reason);
            }
            RsyncChecksums csMsg = (RsyncChecksums) msg;
            if (!path.equals(csMsg.path)) {
                throw new IllegalStateException("path != received path: " + path + "!=" + csMsg.path);
            }
            if (!name.equals(csMsg.name)) {
                throw new IllegalStateException("name != received name: " + name + "!=" + csMsg.name);
            }
            Rsync.FileChecksums cs = new Rsync.FileChecksums();
            cs.name = csMsg.name;
            cs.blockSize = csMsg.blockSize;
            cs.length = csMsg.length;
            cs.weak = csMsg.weak;
            cs.strong = csMsg.strong;
            filesCs.add(cs);
            setChanged();
            notifyObservers(csMsg);
            logger.fine("recvChecksumsAndSendData recv cs: " + path + "/" + name);
        }

        //compare slave files data with ours
        Rsync.FolderChecksums cs = new Rsync.FolderChecksums();
        cs.path = path;
        cs.files = filesCs.toArray(new Rsync.FileChecksums[0]);
        // The returned iterator is drained fully, and each element is sent as one encoded write
        // record.
        Iterator<Rsync.FileData> datas = master.compareChecksums(cs);

        //send the diff
        while (datas.hasNext()) {
            Rsync.FileData data = datas.next();
            RsyncWrite dataMsg = new RsyncWrite();
            dataMsg.path = data.path;
            dataMsg.name = data.name;
            dataMsg.time = data.time;
            dataMsg.totalLength = data.totalLength;
            dataMsg.newPosition = data.newPosition;
            dataMsg.oldPosition = data.oldPosition;
            dataMsg.length = data.length;
            dataMsg.data = data.data;
            buffer.clear();
            dataMsg.encode(buffer);
            Messages.writeMessage(channel, buffer);
            // Counters are updated after the record is written, so they reflect bytes already
            // sent.
            updateUpdatedFiles(dataMsg);
            setChanged();
            notifyObservers(dataMsg);
            logger.fine(dataMsg.toString());
        }
    }

    private void updateUpdatedFiles(RsyncWrite dataMsg) {
        // A record named "." adds nothing to the counters or the file list; the slave side treats
        // it as the last record for the folder.
        if (dataMsg.name.equals(".")) {
            return;
        }
        currentFolderUpdatedSize += dataMsg.length;
        // A new entry starts when the deque is empty or when the last entry belongs to a different
        // path or name.
        if (updatedFiles.isEmpty() || !updatedFiles.getLast().path.equals(dataMsg.path) || !updatedFiles.getLast().name.equals(dataMsg.name)) {
            updatedFiles.add(new UpdatedFileInfo(dataMsg.path, dataMsg.name, dataMsg.totalLength));
        }
        // Records with an oldPosition of zero or more still add to currentFolderUpdatedSize but
        // not to the entry's updatedLength. A 100-byte record with oldPosition -1 followed by a
        // 4096-byte one with oldPosition 0 gives the folder 4196 and the entry 100.
        if (dataMsg.oldPosition>-1) {
            return;
        }
        updatedFiles.getLast().updatedLength += dataMsg.length;
    }

    private void recvEndResponse() throws IOException {
        RsyncResponse response = (RsyncResponse) Messages.readMessage(channel);
        // The peer closes a successful run with an END status; anything else is reported as a
        // failure with its reason.
        if (response.status != Messages.Status.END.ordinal()) {
            throw new IOException(response.reason);
        }
    }

}
