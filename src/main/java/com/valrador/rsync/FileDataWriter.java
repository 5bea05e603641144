package com.valrador.rsync;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Receives one folder's FileData stream in order and rebuilds each file into a ".tmp." sibling,
 * then swaps it in on close once it is whole. Chunks for one file must arrive consecutively, since
 * a new name closes the current file.
 */
public class FileDataWriter implements Rsync.Writer<Rsync.FileData> {
    private final File root;
    private final Rsync.SyncRepository syncRepository;
    private final Rsync.Recycler recycler;

    private File file;
    private File tmp;

    private FileChannel readChannel;
    private FileChannel writeChannel;

    private long time;
    private long totalLength;

    public FileDataWriter(File root, Rsync.SyncRepository syncRepository, Rsync.Recycler recycler) {
        this.root = root;
        this.syncRepository = syncRepository;
        this.recycler = recycler;
    }

    @Override
    public void write(Rsync.FileData fileData) throws IOException {
        final File folder = new File(root, fileData.path);
        // Canonical paths are compared so that ".." segments or symlinks in fileData.path cannot
        // place the folder outside root.
        if (!isWithin(root, folder)) {
            throw new IllegalArgumentException("path outside root: " + fileData.path);
        }
        if (!folder.isDirectory()) {
            throw new IllegalArgumentException("not directory: " + folder.getAbsolutePath());
        }

        // The "." record marks the folder itself. It finishes any open file first so the folder's
        // time is recorded after its files.
        if (Rsync.thisFolder.equals(fileData.name)) {
            close();
            syncRepository.update(fileData.name, fileData.time);
            return;
        }

        // A different name means the previous file's chunks are over, so it is closed and renamed
        // into place.
        if (file != null && !file.getName().equals(fileData.name)) {
            close();
        }

        if (file == null) {
            // A first chunk with no data that already covers the whole length means nothing
            // changed, so only the time is recorded and no temp file is opened.
            if (fileData.data == null && fileData.length == fileData.totalLength) {
                syncRepository.update(fileData.name, fileData.time);
                return;
            }
            // Only a single path segment is accepted, so a name like "a/b" or ".." cannot escape
            // the checked folder.
            if (!isPlainName(fileData.name)) {
                throw new IllegalArgumentException("invalid file name: " + fileData.name);
            }
            open(new File(folder, fileData.name));
            time = fileData.time;
            totalLength = fileData.totalLength;
        }

        // Chunks must be contiguous in the new file. Any gap or overlap is rejected rather than
        // written at the wrong offset.
        if (writeChannel.position() != fileData.newPosition) {
            throw new IllegalArgumentException("writeChannel position != fileData.newPosition: " + writeChannel.position() + "!=" + fileData.newPosition);
        }

        // An oldPosition of -1 means literal bytes. Otherwise the range is copied from the
        // existing file, which is still intact until close() replaces it.
        if (fileData.oldPosition == -1) {
            final ByteBuffer buffer = ByteBuffer.wrap(fileData.data);
            while (buffer.hasRemaining()) {
                writeChannel.write(buffer);
            }
        } else {
            if (readChannel == null) {
                readChannel = new RandomAccessFile(file, "r").getChannel();
            }
            // transferTo may move fewer bytes than asked, so it loops until length bytes are
            // copied. It moves none past the end, when the existing file has shrunk.
            for (long transfered = 0; transfered < fileData.length; ) {
                final long moved = readChannel.transferTo(fileData.oldPosition + transfered, fileData.length - transfered, writeChannel);
                if (moved == 0 && fileData.oldPosition + transfered >= readChannel.size()) {
                    throw new EOFException("existing file ended: " + file.getAbsolutePath());
                }
                transfered += moved;
            }
        }
    }

    private static boolean isWithin(File base, File child) throws IOException {
        final File canonicalBase = base.getCanonicalFile();
        for (File f = child.getCanonicalFile(); f != null; f = f.getParentFile()) {
            if (f.equals(canonicalBase)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlainName(String name) {
        // new File(name).getName() drops any parent part, so equality holds only for a bare name.
        return !name.isEmpty() && !"..".equals(name) && new File(name).getName().equals(name);
    }

    private void open(File file) throws IOException {
        this.file = file;
        // The temp file sits in the same folder so renameTo stays on one filesystem.
        this.tmp = new File(file.getParent(), ".tmp." + file.getName());
        this.writeChannel = new FileOutputStream(tmp).getChannel();
        this.readChannel = null;
    }

    @Override
    public void close() throws IOException {
        if (file == null) {
            return;
        }
        final boolean cutShort = writeChannel.size() != totalLength;
        writeChannel.close();
        if (readChannel != null) readChannel.close();
        // A file cut short, as when the stream broke off, is dropped: the existing one stays and no
        // time is recorded, so the next sync sends it again.
        if (cutShort) {
            tmp.delete();
            file = null;
            writeChannel = null;
            return;
        }
        // The existing file is handed to the recycler before the rename so the old version is
        // kept.
        if (file.exists()) {
            recycler.recycle(file);
        }
        // The time is recorded only when the rename succeeds, so a failed swap is retried on the
        // next sync.
        if (!tmp.renameTo(file)) {
            Rsync.logger.fine("Can't rename " + file.getAbsolutePath());
        } else {
            syncRepository.update(file.getName(), time);
        }
        file = null;
        writeChannel = null;
    }

}
