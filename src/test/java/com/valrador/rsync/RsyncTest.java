/*
 * Covers rsync cases in a JUnit temporary folder. It checks that a DefaultSyncRepository keeps its
 * entries across a close and reopen, and that a folder gone from the master is deleted from the
 * slave. Two FileDataWriter cases build Rsync.FileData by hand and check what happens when the
 * data runs out before the file is done.
 */
package com.valrador.rsync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.EOFException;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RsyncTest {
    @TempDir
    File dir;

    @Test
    public void syncFileKeepsItsEntries() {
        // a new folder's first file, then the folder time asked for before the next file
        DefaultSyncRepository repository = new DefaultSyncRepository(dir);
        repository.update("a.txt", 1);
        repository.getMaxTime();
        repository.update("b.txt", 2);
        repository.close();
        assertArrayEquals(new String[] {"a.txt", "b.txt"}, new DefaultSyncRepository(dir).getSyncData().names);
    }

    @Test
    public void folderGoneFromTheMasterIsDeletedBesideALongerName() throws Exception {
        File master = new File(dir, "master"), slave = new File(dir, "slave");
        // "ab" is a prefix of "abc"; after the second sync only the ab folder is checked to be
        // gone.
        for (String name : new String[] {"ab/a.txt", "abc/b.txt"}) {
            new File(master, name).getParentFile().mkdirs();
            Files.write(new File(master, name).toPath(), new byte[10]);
        }
        Rsync.rsync(master, slave);
        assertTrue(new File(slave, "ab/a.txt").exists());
        new File(master, "ab/a.txt").delete();
        new File(master, "ab").delete();
        Rsync.rsync(master, slave);
        assertFalse(new File(slave, "ab").exists());
    }

    @Test
    public void copyPastTheEndOfTheExistingFileFails() throws Exception {
        Files.write(new File(dir, "a.bin").toPath(), new byte[10]);
        FileDataWriter writer = new FileDataWriter(dir, new DefaultSyncRepository(dir), file -> true);
        Rsync.FileData data = new Rsync.FileData();
        data.path = "";
        data.name = "a.bin";
        // a.bin holds 10 bytes, while this entry asks for 20 of a 40-byte total. EOFException is
        // required, and the timeout turns a hang into a failure.
        data.length = 20;
        data.totalLength = 40;
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(EOFException.class, () -> writer.write(data)));
    }

    @Test
    public void fileCutShortLeavesTheExistingOne() throws Exception {
        File file = new File(dir, "a.bin");
        Files.write(file.toPath(), new byte[40]);
        FileDataWriter writer = new FileDataWriter(dir, new DefaultSyncRepository(dir), f -> f.delete());
        Rsync.FileData data = new Rsync.FileData();
        data.path = "";
        data.name = "a.bin";
        data.oldPosition = -1;
        data.data = new byte[10];
        data.length = 10;
        data.totalLength = 40;
        writer.write(data);
        // the stream breaks off here, and Slave.write closes the writer
        writer.close();
        // Only 10 of 40 bytes arrived before close, so the existing 40-byte file must keep its
        // full length.
        assertEquals(40, file.length());
    }
}
