/*
 * Runs the slave side of the same folder-synchronisation exchange, answering a master peer over
 * the socket channel and applying its changes under root. The slave speaks first. It sends its
 * folder scan, receives the folder diff and deletes folders by it. For each kept folder it sends
 * its file scan, receives the file diff, sends one checksums message per file and feeds incoming
 * write records to the Rsync slave until a record named "." arrives. It finishes by sending an END
 * status. Each path and name received from the master is checked to resolve inside root before
 * use, and each message is passed to observers.
 */
package com.renbezo.p2p;

import com.valrador.rsync.Rsync;
import com.renbezo.messages.IMessage;
import com.renbezo.messages.Messages;
import com.renbezo.messages.RsyncChecksums;
import com.renbezo.messages.RsyncResponse;
import com.renbezo.messages.RsyncSync;
import com.renbezo.messages.RsyncWrite;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RsyncSlaveSession extends BaseSession {

    private final File root;
    private final SocketChannel channel;
    private final Rsync.Slave slave;
    /**
     * Reused as the receive buffer for every write record; it is cleared before each read.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(64000);

    /**
     * Mirrors the master's counters: totalFiles accumulates over all folders, while the two sizes
     * are reset per folder.
     */
    private int totalFiles;
    private long currentFolderTotalSize;
    private long currentFolderUpdatedSize;

    public RsyncSlaveSession(File root, SocketChannel channel) {
        this.root = root;
        this.channel = channel;
        this.slave = new Rsync.Slave(root, 5, new Rsync.DefaultFileFactory());
    }

    @Override
    public void onRun() throws Throwable {
        // Folders are processed in the order returned, which has to match the order in which the
        // master walks its own list.
        String[] paths = sendAndRecvFolders();
        for (String path: paths) {
            Rsync.SyncData syncData = sendAndRecvFiles(path);
            sendChecksumsAndRecvData(syncData);
       }
        // END is sent only after every folder finishes; an exception thrown earlier skips it.
        sendEndResponse(Messages.Status.END, null);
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

    public long getCurrentFolderTotalSize() {
        return currentFolderTotalSize;
    }

    public long getCurrentFolderUpdatedSize() {
        return currentFolderUpdatedSize;
    }

    private String[] sendAndRecvFolders() throws IOException {

        //scan the slave folders
        Rsync.SyncData syncData = slave.getSyncedFolders();

        //send folders sync data
        RsyncSync syncMsg = new RsyncSync();
        syncMsg.path = syncData.path;
        syncMsg.names = syncData.names;
        syncMsg.times = syncData.times;
        syncMsg.sizes = syncData.sizes;
        Messages.writeMessage(channel, syncMsg);
        setChanged();
        notifyObservers(syncMsg);

        //recv the diff
        IMessage msg = Messages.readMessage(channel);
        if (msg instanceof RsyncResponse) {
            throw new IOException(((RsyncResponse) msg).reason);
        }
        RsyncSync syncMsgDiff = (RsyncSync) msg;
        // The diff path and all names are validated before deleteFolders runs, so no folder is
        // removed if any entry resolves outside root.
        checkInsideRoot(syncMsgDiff.path, null);
        if (syncMsgDiff.names != null) {
            for (String name : syncMsgDiff.names) {
                checkInsideRoot(syncMsgDiff.path, name);
            }
        }
        Rsync.SyncData masterSyncData = new Rsync.SyncData();
        masterSyncData.path = syncMsgDiff.path;
        masterSyncData.names = syncMsgDiff.names;
        masterSyncData.times = syncMsgDiff.times;
        masterSyncData.sizes = syncMsgDiff.sizes;
        slave.deleteFolders(masterSyncData);
        setChanged();
        notifyObservers(syncMsgDiff);

        //return the list of folders to be synced (not deleted)
        List<String> notDeletedNames = new ArrayList<>();
        // Entries with a negative time are dropped, and the rest are synced in diff order; times
        // [10, -1] for names [a, b] yield [a].
        for (int i = 0; i < syncMsgDiff.names.length; i++) {
            if (syncMsgDiff.times[i]>=0) {
                notDeletedNames.add(syncMsgDiff.names[i]);
            }
        }
        return notDeletedNames.toArray(new String[0]);
    }

    private Rsync.SyncData sendAndRecvFiles(String path) throws IOException {
        logger.fine("sendAndRecvFiles: " + path);

        //scan the slave files
        Rsync.SyncData syncData = slave.getSyncedFiles(path);

        //send files sync data
        RsyncSync syncMsg = new RsyncSync();
        syncMsg.path = syncData.path;
        syncMsg.names = syncData.names;
        syncMsg.times = syncData.times;
        syncMsg.sizes = syncData.sizes;
        Messages.writeMessage(channel, syncMsg);
        setChanged();
        notifyObservers(syncMsg);

        //recv the diff
        IMessage msg = Messages.readMessage(channel);
        if (msg instanceof RsyncResponse) {
            throw new IOException(((RsyncResponse) msg).reason);
        }
        RsyncSync syncMsgDiff = (RsyncSync) msg;
        // The master must answer for the folder just sent; a different path means the two sides
        // are out of step.
        if (!path.equals(syncMsgDiff.path)) {
            throw new IllegalStateException("path != received path: " + path + "!=" + syncMsgDiff.path);
        }
        checkInsideRoot(syncMsgDiff.path, null);
        if (syncMsgDiff.names != null) {
            for (String name : syncMsgDiff.names) {
                checkInsideRoot(syncMsgDiff.path, name);
            }
        }
        Rsync.SyncData syncDataDiff = new Rsync.SyncData();
        syncDataDiff.path = syncMsgDiff.path;
        syncDataDiff.names = syncMsgDiff.names;
        syncDataDiff.times = syncMsgDiff.times;
        syncDataDiff.sizes = syncMsgDiff.sizes;
        // Only positive diff sizes add to the folder total; sizes [100, -1, 0, 50] give 150.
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

        setChanged();
        notifyObservers(syncMsgDiff);

        //return the files diff received from the master
        return syncDataDiff;
    }

    private void sendChecksumsAndRecvData(Rsync.SyncData syncData) throws IOException {
        logger.fine("sendChecksumsAndRecvData: " + syncData.path);

        //comput the cecksum of files to be synced
        Rsync.FolderChecksums cs = slave.getChecksums(syncData);

        //send files checksums data
        for (Rsync.FileChecksums file: cs.files) {
            RsyncChecksums csMsg = new RsyncChecksums();
            csMsg.path = cs.path;
            csMsg.name = file.name;
            csMsg.blockSize = file.blockSize;
            csMsg.length = file.length;
            csMsg.weak = file.weak;
            csMsg.strong = file.strong;
            Messages.writeMessage(channel, csMsg);
            setChanged();
            notifyObservers(csMsg);
        }

        //recv the diff
        slave.write(syncData.path, new Iterator<Rsync.FileData>() {
            RsyncWrite writeMsg = null;
            boolean last = false;
            @Override
            public boolean hasNext() {
                // Clearing writeMsg first makes next throw when hasNext returned false or was not
                // called.
                writeMsg = null;
                if (last) {
                    return false;
                }
                try {
                    buffer.clear();
                    IMessage msg = Messages.readMessage(channel, buffer);
                    if (msg instanceof RsyncResponse) {
                        // Error responses and IOExceptions are wrapped in RuntimeException because
                        // Iterator methods cannot throw checked exceptions.
                        throw new RuntimeException(((RsyncResponse) msg).reason);
                    }
                    writeMsg = (RsyncWrite) msg;
                    checkInsideRoot(writeMsg.path, writeMsg.name);
                    // A record named "." is still returned, but it marks the end, so the following
                    // hasNext returns false without reading.
                    last = ".".equals(writeMsg.name);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                setChanged();
                notifyObservers(writeMsg);
                return true;
            }

            @Override
            public Rsync.FileData next() {
                if (writeMsg==null) {
                    throw new IllegalStateException("no more data");
                }
                logger.fine(writeMsg.toString());
                Rsync.FileData data = new Rsync.FileData();
                data.path = writeMsg.path;
                data.name = writeMsg.name;
                data.time = writeMsg.time;
                data.totalLength = writeMsg.totalLength;
                data.newPosition = writeMsg.newPosition;
                data.oldPosition = writeMsg.oldPosition;
                data.length = writeMsg.length;
                data.data = writeMsg.data;
                // Counts every record's length, with none of the oldPosition distinction the
                // master makes for its per-file totals.
                currentFolderUpdatedSize += data.length;
                return data;
            }

            @Override
            public void remove() {

            }
        });
    }

    private void checkInsideRoot(String path, String name) throws IOException {
        // Both base and target are normalized, so ".." segments collapse before the prefix test.
        // With root /data, path "a" and name "../../etc" resolve to /etc, which does not start
        // with /data, so an IOException is thrown. An absolute path such as "/tmp" replaces the
        // base in resolve and fails the same way.
        Path base = root.toPath().toAbsolutePath().normalize();
        Path target = base;
        if (path != null) {
            target = target.resolve(path);
        }
        if (name != null) {
            target = target.resolve(name);
        }
        if (!target.normalize().startsWith(base)) {
            throw new IOException("path outside root folder: " + path + "/" + name);
        }
    }

    /**
     * The reason may be null, as in the END that onRun sends.
     */
    private void sendEndResponse(Messages.Status status, String reason) throws IOException {
        RsyncResponse response = new RsyncResponse();
        response.status = status.ordinal();
        response.reason = reason;
        Messages.writeMessage(channel, response);
    }
}
