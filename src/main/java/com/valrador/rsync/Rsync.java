/*
 * Runs a one-way sync that makes a slave folder tree match a master tree, with the two sides
 * exchanging only data objects. rsync drives the exchange in a fixed order. The slave reports each
 * folder's recorded time, the master marks folders as changed, new or gone, and the slave recycles
 * the gone ones. Then, for each remaining folder, the slave reports its file times, the master
 * marks files, the slave recycles deleted files and returns block checksums, and the master's
 * FileData iterator is fed to the slave's Writer. Both comparisons walk two name-ordered lists
 * side by side, with a time of -1 meaning delete throughout. FileFactory supplies every file,
 * checksum, repository, writer and recycler, so either side can be replaced.
 */
package com.valrador.rsync;

import com.valrador.common.Checksums;
import com.valrador.common.Murmur3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

public class Rsync {

    /**
     * Shared logger; FileDataWriter and compareFiles write fine-level messages through it.
     */
    public static Logger logger = Logger.getLogger("com.renbezo");

    /**
     * Recycled items go to a sibling of the slave root named after it with this suffix, so root
     * "/data/slave" recycles into "/data/slave-archive" (see newRecycler).
     */
    public static String RECYCLE_ROOT_SUFFIX = "-archive";

    /**
     * Runs one full sync. It compares folders, deletes folders the master lacks, then sends
     * block deltas folder by folder so that only changed parts of the files are transferred.
     */
    public static void rsync(File masterRoot, File slaveRoot) throws IOException {
        // The slave is built with history 0, which it hands to every Recycler it creates.
        Slave slave = new Slave(slaveRoot, 0, new DefaultFileFactory());
        Master master = new Master(masterRoot, new DefaultFileFactory());

        // Only names and times are filled here; each time is the folder's repository max time, and
        // the sizes stay zero.
        SyncData slaveFolders = slave.getSyncedFolders();

        // master -> server
        SyncData masterFolders = master.compareFolders(slaveFolders);

        // server
        slave.deleteFolders(masterFolders);

        // folder by folder
        for (int i = 0; i < masterFolders.names.length; i++) {
            // skip deleted
            if (masterFolders.times[i] != -1) {
                // Entries with time 0, which compareFolders adds for parent folders of master
                // folders, are walked as well, since only -1 is skipped.
                String name = masterFolders.names[i];

                // server -> master
                SyncData slaveFiles = slave.getSyncedFiles(name);

                // master -> slave
                SyncData masterFiles = master.compareFiles(slaveFiles);

                // slave -> master
                FolderChecksums slaveChecksums = slave.getChecksums(masterFiles);

                // master -> slave
                Iterator<FileData> fileData = master.compareChecksums(slaveChecksums);

                // write closes the writer even if the iterator or a write throws, so a file left
                // incomplete is discarded by FileDataWriter.close.
                slave.write(name, fileData);
            }
        }
    }

    /**
     * Parallel arrays, where index i of names, times and sizes describes one entry. A time of -1
     * marks the entry for deletion. path is set only for per-folder file lists.
     */
    public static class SyncData {
        public String path;
        public String[] names;
        public long[] times;
        public long[] sizes;
    }

    /**
     * Holds one weak checksum and two strong longs per block, so strong is twice as long as weak.
     * A length of -1 means the file does not exist, and then both arrays stay null.
     */
    public static class FileChecksums  {
        public String name;
        public long length;
        public int blockSize;
        public long[] weak;
        public long[] strong;
    }

    /**
     * files lines up index for index with the names of the SyncData passed to getChecksums.
     */
    public static class FolderChecksums {
        public String path;
        public FileChecksums[] files;
    }

    /**
     * One chunk of a rebuilt file. An oldPosition of -1 means data holds literal bytes; otherwise
     * length bytes are copied from oldPosition in the existing slave file. Either way the bytes
     * land at newPosition in the new file, and totalLength is the size the finished file must
     * reach to be kept.
     */
    public static class FileData {
        public String path;
        public String name;
        public long time;

        public long newPosition;
        public long oldPosition;
        public long totalLength;
        public int length;
        public byte[] data;
    }

    /**
     * Slave side. Each method opens its own SyncRepository for the folder it works on and closes
     * it before returning.
     */
    public static class Slave {
        private final File slaveRoot;
        private final FileFactory fileFactory;
        private final int history;

        public Slave(File root, int history, FileFactory fileFactory) {
            this.slaveRoot = root;
            this.history = history;
            this.fileFactory = fileFactory;
        }

        /**
         * Creates the root if it is missing. The root itself is listed first, with the relative
         * name "".
         */
        public SyncData getSyncedFolders() throws IOException {
            if (!slaveRoot.exists() && !slaveRoot.mkdirs()) {
                throw new IOException("Can't create root folder");
            }

            File[] folders = listFolders(slaveRoot);

            SyncData data = new SyncData();
            data.names = new String[folders.length];
            data.times = new long[folders.length];
            data.sizes = new long[folders.length];

            for (int i = 0; i < folders.length; i++) {
                SyncRepository syncRepository = fileFactory.newSyncRepository(folders[i]);
                try {
                    long time = syncRepository.getMaxTime();

                    data.names[i] = getRelativePath(slaveRoot, folders[i]);
                    data.times[i] = time;
                } finally {
                    syncRepository.close();
                }
            }

            return data;
        }

        /**
         * Recycles every folder whose time the master set to -1. Names are relative paths,
         * resolved against slaveRoot.
         */
        public void deleteFolders(SyncData syncData) {
            Recycler recycler = fileFactory.newRecycler(slaveRoot, history);

            if (syncData.names == null) {
                return;
            }
            for (int i = 0; i < syncData.names.length; i++) {
                if (syncData.times[i] == -1) {
                    recycler.recycle(new File(slaveRoot, syncData.names[i]));
                }
            }
        }

        /**
         * Creates a folder the slave lacks, so a new master folder gets a directory for its
         * repository to open and for later writes.
         */
        public SyncData getSyncedFiles(String path) throws IOException {
            File pathFile = fileFactory.newFile(slaveRoot, path);

            if (!pathFile.exists() && !pathFile.mkdirs()) {
                throw new IOException("Can't create folder: " + path);
            }

            if (!pathFile.isDirectory()) {
                throw new IOException("Not directory: " + path);
            }

            SyncRepository syncRepository = fileFactory.newSyncRepository(pathFile);
            try {
                SyncData data = syncRepository.getSyncData();
                data.path = path;
                return data;
            } finally {
                syncRepository.close();
            }
        }

        /**
         * Builds checksums for exactly the names the master sent.
         */
        public FolderChecksums getChecksums(SyncData pathData) throws IOException {
            File pathFile = fileFactory.newFile(slaveRoot, pathData.path);

            if (!pathFile.exists() && !pathFile.mkdirs()) {
                throw new IOException("Can't create folder: " + pathData.path);
            }

            if (!pathFile.isDirectory()) {
                throw new IOException("Not directory: " + pathData.path);
            }

            FolderChecksums fs = new FolderChecksums();
            fs.path = pathData.path;
            fs.files = new FileChecksums[pathData.names.length];

            SyncRepository syncRepository = fileFactory.newSyncRepository(pathFile);
            Recycler recycler = fileFactory.newRecycler(slaveRoot, history);
            try {
                for (int i = 0; i < fs.files.length; i++) {
                    File file = fileFactory.newFile(pathFile, pathData.names[i]);
                    // A file marked -1 is recycled and its -1 time recorded. It still gets a
                    // checksum entry, so files stays aligned with names.
                    if (pathData.times[i] == -1) {
                        recycler.recycle(file);
                        syncRepository.update(pathData.names[i], pathData.times[i]);
                    }
                    fs.files[i] = fileFactory.checksums(file);
                }
            } finally {
                syncRepository.close();
            }

            return fs;
        }

        /**
         * The same repository and recycler are shared by the writer for the whole folder, and the
         * repository is closed only after the writer.
         */
        public void write(String path, Iterator<FileData> fileData) throws IOException {
            File pathFile = fileFactory.newFile(slaveRoot, path);

            SyncRepository syncRepository = fileFactory.newSyncRepository(pathFile);
            Recycler recycler = fileFactory.newRecycler(slaveRoot, history);

            Writer<FileData> writer = fileFactory.newWriter(slaveRoot, syncRepository, recycler);
            try {
                while (fileData.hasNext()) {
                    writer.write(fileData.next());
                }
            } finally {
                // Errors from writer.close are swallowed so that syncRepository.close still runs.
                try {
                    writer.close();
                } catch (Throwable ignore) {
                }
                syncRepository.close();
            }
        }

    }

    /**
     * Master side. The folder list is taken once, in the constructor, and later calls use that
     * snapshot.
     */
    public static class Master {

        private final File masterRoot;
        private final FileFactory fileFactory;
        private final File[] masterFolders;

        public Master(File root, FileFactory fileFactory) {
            this.masterRoot = root;
            this.masterFolders = listFolders(masterRoot);
            this.fileFactory = fileFactory;
        }

        /**
         * Merges the master folders with the slave's list. It returns master folders that are new
         * or whose time differs, with their time and size. Matching folders with equal times are
         * left out, and slave-only folders get -1 (or 0 for a parent folder). For example, master
         * "a"(7), "b"(4) against slave "a"(3), "c"(9) gives a:7, b:4, c:-1.
         */
        public SyncData compareFolders(SyncData slaveFoldersData) {
            List<String> masterNames = new ArrayList<String>();
            List<Long> masterTimes = new ArrayList<Long>();
            List<Long> masterSizes = new ArrayList<Long>();

            int nextSlaveFolder = 0;

            for (File folder : masterFolders) {
                final String name = getRelativePath(masterRoot, folder);
                final long[] modifiedAndSize = getLastModified(folder);
                final long modified = modifiedAndSize[0];
                final long size = modifiedAndSize[1];

                while (true) {
                    // Once the slave list is used up, compare is -1, so each remaining master
                    // folder counts as new.
                    int compare = nextSlaveFolder < slaveFoldersData.names.length ? name.compareTo(slaveFoldersData.names[nextSlaveFolder]) : -1;
                    if (compare == 0) { // master folder exists on slave
                        // The slave index advances whether or not the times differ.
                        if (modified != slaveFoldersData.times[nextSlaveFolder++]) {
                            masterNames.add(name);
                            masterTimes.add(modified);
                            masterSizes.add(size);
                        }
                        break;
                    } else if (compare < 0) {
                        masterNames.add(name);
                        masterTimes.add(modified);
                        masterSizes.add(size);
                        break;
                    } else { // slave folder missing on master
                        // A slave name that is a parent path of the current master name, such as
                        // "a" before "a/b", is a parent folder. It gets time 0 so it is not deleted.
                        if (name.startsWith(slaveFoldersData.names[nextSlaveFolder] + "/")) {
                            masterNames.add(slaveFoldersData.names[nextSlaveFolder++]);
                            masterTimes.add(0L);
                            masterSizes.add(0L);
                            continue;
                        } else {
                            // A slave folder absent on the master is marked -1. continue compares
                            // the same master folder against the next slave name.
                            masterNames.add(slaveFoldersData.names[nextSlaveFolder++]);
                            masterTimes.add(-1L);
                            masterSizes.add(-1L);
                            continue;
                        }
                    }
                }
            }
            // Slave folders sorting after the last master folder are all marked for deletion.
            while (nextSlaveFolder < slaveFoldersData.names.length) {
                masterNames.add(slaveFoldersData.names[nextSlaveFolder++]);
                masterTimes.add(-1L);
                masterSizes.add(-1L);
            }

            // path stays null here; rsync reads only names and times from this result.
            SyncData data = new SyncData();
            data.names = masterNames.toArray(new String[0]);
            data.times = new long[masterTimes.size()];
            data.sizes = new long[masterSizes.size()];
            for (int i = 0; i < data.times.length; i++) {
                data.times[i] = masterTimes.get(i);
            }
            for (int i = 0; i < data.sizes.length; i++) {
                data.sizes[i] = masterSizes.get(i);
            }

            return data;
        }

        /**
         * Runs the same ordered merge as compareFolders for the files of one folder. New or
         * changed master files are listed with their time and size, files only on the slave get
         * -1, and equal-time files are omitted.
         */
        public SyncData compareFiles(SyncData slaveFilesData) throws IOException {
            File masterPath = fileFactory.newFile(masterRoot, slaveFilesData.path);

            if (!masterPath.isDirectory()) {
                throw new IOException("Not directory: " + slaveFilesData.path);
            }

            // Only folders in the constructor's snapshot are listed. Any other path, such as one
            // hidden by folderFilter, yields an empty result, so no slave file in it is marked.
            boolean inMasterFolders = false;
            for (File f : masterFolders) {
                if (masterPath.equals(f)) {
                    inMasterFolders = true;
                    break;
                }
            }

            // listFiles returns null on an I/O error as well, which takes the same empty path.
            File[] masterFiles = inMasterFolders ? masterPath.listFiles(fileFilter) : null;

            if (masterFiles == null) {
                SyncData data = new SyncData();
                data.path = slaveFilesData.path;
                data.names = new String[0];
                data.times = new long[0];
                data.sizes = new long[0];
                return data;
            }

            // The merge steps through the slave names in order, so files pair up correctly only
            // when the repository returns names in this same order.
            Arrays.sort(masterFiles, fileNameComparator);

            List<String> masterNames = new ArrayList<String>();
            List<Long> masterTimes = new ArrayList<Long>();
            List<Long> masterSizes = new ArrayList<Long>();

            int nextSlaveFile = 0;

            for (File file : masterFiles) {
                final String name = file.getName();
                final long modified = file.lastModified();
                final long size = file.length();

                while (true) {
                    int compare = nextSlaveFile < slaveFilesData.names.length ? name.compareTo(slaveFilesData.names[nextSlaveFile]) : -1;
                    if (compare == 0) { // master file exists on slave
                        logger.fine(String.format("compare=0 %s %d %d", name, modified, slaveFilesData.times[nextSlaveFile]));
                        if (modified != slaveFilesData.times[nextSlaveFile++]) {
                            masterNames.add(name);
                            masterTimes.add(modified);
                            masterSizes.add(size);
                        }
                        break;
                    } else if (compare < 0) {
                        logger.fine(String.format("compare<0 %s %s %d %d", name, nextSlaveFile < slaveFilesData.names.length ? slaveFilesData.names[nextSlaveFile] : "null", modified, nextSlaveFile < slaveFilesData.names.length ? slaveFilesData.times[nextSlaveFile] : 0));
                        masterNames.add(name);
                        masterTimes.add(modified);
                        masterSizes.add(size);
                        break;
                    } else { // slave file missing on master | slave new
                        // The slave-only file is marked -1, which getChecksums turns into a
                        // recycle.
                        masterNames.add(slaveFilesData.names[nextSlaveFile++]);
                        masterTimes.add(-1L);
                        masterSizes.add(-1L);
                        continue;
                    }
                }
            }
            // Slave files after the last master file are all marked for deletion.
            while (nextSlaveFile < slaveFilesData.names.length) {
                masterNames.add(slaveFilesData.names[nextSlaveFile++]);
                masterTimes.add(-1L);
                masterSizes.add(-1L);
            }

            SyncData data = new SyncData();
            data.path = slaveFilesData.path;
            data.names = masterNames.toArray(new String[0]);
            data.times = new long[masterTimes.size()];
            data.sizes = new long[masterSizes.size()];
            for (int i = 0; i < data.times.length; i++) {
                data.times[i] = masterTimes.get(i);
            }
            for (int i = 0; i < data.sizes.length; i++) {
                data.sizes[i] = masterSizes.get(i);
            }

            return data;
        }

        /**
         * Checks the folder and hands the checksums to the factory's iterator, which rsync passes
         * straight to slave.write.
         */
        public Iterator<FileData> compareChecksums(FolderChecksums folderChecksums) throws IOException {
            File masterPath = fileFactory.newFile(masterRoot, folderChecksums.path);

            if (!masterPath.isDirectory()) {
                throw new IOException("Not directory: " + folderChecksums.path);
            }

            return fileFactory.newFileDataIterator(masterPath, folderChecksums);
        }

    }

    /**
     * Local-disk implementations of every FileFactory product.
     */
    public static class DefaultFileFactory implements FileFactory {

        /**
         * Block size in bytes. A 150,000-byte file gives three blocks of 60,000, 60,000 and
         * 30,000.
         */
        public static final int BLOCK_SIZE = 60 * 1000;

        @Override
        public File newFile(String path) {
            return new File(path);
        }

        @Override
        public File newFile(File parent, String name) {
            return new File(parent, name);
        }

        @Override
        public FileChecksums checksums(File file) throws IOException {
            // A missing file returns length -1 with no checksum arrays, while keeping the name so
            // the entry still pairs up.
            if (!file.exists()) {
                FileChecksums fs = new FileChecksums();
                fs.length = -1;
                fs.blockSize = BLOCK_SIZE;
                fs.name = file.getName();
                return fs;
            }

            FileChecksums fs = new FileChecksums();
            fs.length = file.length();
            fs.blockSize = BLOCK_SIZE;
            fs.name = file.getName();

            InputStream in = new BufferedInputStream(new FileInputStream(file));
            try {
                // Block count is length divided by block size, rounded up, and a zero-length file
                // gets empty arrays. strong holds two longs per block for the 128-bit hash.
                fs.weak = new long[(int) Math.ceil(1.0 * fs.length / fs.blockSize)];
                fs.strong = new long[2 * (int) Math.ceil(1.0 * fs.length / fs.blockSize)];

                byte[] data = new byte[BLOCK_SIZE];
                for (int block = 0; block < fs.weak.length; block++) {
                    // Every block but the last is full. The last takes the remainder: for 150,000
                    // bytes, 150,000 - 2 × 60,000 = 30,000.
                    int len = block < fs.weak.length - 1 ? BLOCK_SIZE : (int) (fs.length - (long) (fs.weak.length - 1) * BLOCK_SIZE);
                    // InputStream.read may return fewer bytes than asked, so this loops until len
                    // bytes are in data.
                    for (int off = 0; off < len; ) {
                        off += in.read(data, off, len - off);
                    }

                    // The weak rolling checksum and the two halves of a seed-0 Murmur3 hash
                    // describe the same len bytes, and the halves go to slots 2*block and
                    // 2*block+1.
                    fs.weak[block] = new Checksums.Rolling32(data, 0, len).getValue();
                    long[] strong = Murmur3.hash_x64_128(data, 0, len, 0);
                    fs.strong[block * 2] = strong[0];
                    fs.strong[block * 2 + 1] = strong[1];
                }
            } finally {
                in.close();
            }

            return fs;
        }

        @Override
        public Iterator<FileData> newFileDataIterator(File folder, FolderChecksums folderChecksums) throws IOException {
            return new FileDataIterator(folder, folderChecksums);
        }

        @Override
        public Writer<FileData> newWriter(File root, SyncRepository syncRepository, Recycler recycler) {
            return new FileDataWriter(root, syncRepository, recycler);
        }

        @Override
        public SyncRepository newSyncRepository(File folder) {
            return new DefaultSyncRepository(folder);
        }

        @Override
        public Recycler newRecycler(File root, int history) {
            // The recycle root sits next to the synced root rather than inside it, so recycled
            // items are not listed as folders by listFolders.
            File recycleRoot = new File(root.getParentFile(), root.getName() + RECYCLE_ROOT_SUFFIX);
            return new DefaultRecycler(root, recycleRoot, history);
        }
    }

    /**
     * Accepts directories whose names do not start with '.', so hidden folders are neither synced
     * nor descended into.
     */
    public static FileFilter folderFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory() && pathname.getName().charAt(0) != '.';
        }
    };

    /**
     * Accepts regular files other than the repository's own file, so sync bookkeeping is never
     * treated as content.
     */
    public static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isFile() && !DefaultSyncRepository.syncFileName.equals(pathname.getName());
        }
    };

    /**
     * Orders siblings by name with String.compareTo; both the folder listing and the file merge
     * use this order.
     */
    public static Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File o1, File o2) {
            return o1.getName().compareTo(o2.getName());
        }
    };

    /**
     * Receives items with write and must get close afterwards; FileDataWriter finalizes its last
     * file in close.
     */
    public interface Writer<T> {

        void write(T t) throws IOException;

        void close() throws IOException;

    }

    /**
     * A FileData with this name records the folder's time in its repository instead of writing a
     * file.
     */
    public static final String thisFolder = ".";

    /**
     * Walks up from folder to root, prepending "/" and each name, then drops the leading slash.
     * For root /r and folder /r/a/b it builds "/a/b" and returns "a/b". folder must lie below root
     * so that getParentFile reaches it.
     */
    public static String getRelativePath(File root, File folder) {
        if (root.equals(folder)) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        for (; !root.equals(folder); folder = folder.getParentFile()) {
            builder.insert(0, "/" + folder.getName());
        }

        return builder.substring(1);
    }

    /**
     * Returns {max time, total size}. The max covers the folder itself and its direct files only,
     * so a change inside a subfolder does not affect it. A failed listing gives {0, 0}.
     */
    public static long[] getLastModified(File folder) {
        long max = folder.lastModified();
        long size = 0;

        File[] files = folder.listFiles(fileFilter);
        if (files == null) {
            return new long[]{0, 0};
        }

        for (File f : files) {
            max = Math.max(f.lastModified(), max);
            size += f.length();
        }

        return new long[]{max, size};
    }

    /**
     * Adds folders depth first, with siblings sorted by name, so "a", "a/x", "b" come in that
     * order.
     */
    public static void listFolders(File root, List<File> folders) {
        File[] rFolders = root.listFiles(folderFilter);

        if (rFolders == null) {
            return;
        }

        Arrays.sort(rFolders, fileNameComparator);

        for (File f : rFolders) {
            folders.add(f);
            listFolders(f, folders);
        }
    }

    /**
     * The root comes first, so it appears as "" in relative names.
     */
    public static File[] listFolders(File root) {
        List<File> folders = new ArrayList<File>();
        folders.add(root);
        listFolders(root, folders);
        return folders.toArray(new File[0]);
    }

    /**
     * The boolean result is ignored by every caller here.
     */
    public interface Recycler {

        boolean recycle(File file);

    }

    /**
     * Per-folder store of synced file times. Callers open one per step and close it in finally.
     */
    public interface SyncRepository {

        long getMaxTime();

        SyncData getSyncData();

        void update(String name, long time);

        void close();

    }

    /**
     * Creates every object the Slave and Master use, so tests or other storage can replace the
     * disk defaults.
     */
    public interface FileFactory {

        File newFile(String path);

        File newFile(File parent, String name);

        FileChecksums checksums(File file) throws IOException;

        SyncRepository newSyncRepository(File folder);

        Iterator<FileData> newFileDataIterator(File folder, FolderChecksums folderChecksums) throws IOException;

        Writer<FileData> newWriter(File root, SyncRepository syncRepository, Recycler recycler);

        Recycler newRecycler(File root, int history);

    }

}
