/*
 * Turns the files listed in a FolderChecksums into FileData pieces for an rsync-style transfer:
 * each piece either points at a matching block of the old file or carries literal bytes, and one
 * last piece carries the folder's own time. Each file is read through two block-sized buffers, and
 * a rolling weak checksum over a block-sized window slides from fileBuffer1 into fileBuffer2 one
 * byte at a time. A weak hit is confirmed with a 128-bit Murmur3 hash; prepareNextFile opens each
 * file and resets this state when the previous one runs out.
 */
package com.valrador.rsync;

import com.valrador.common.Checksums;
import com.valrador.common.Murmur3;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;

public class FileDataIterator implements Iterator<Rsync.FileData> {

  /**
   * The cap is checked before each merge, so a merged piece can exceed it by up to one block.
   */
  public static final int MAX_MATCHING_BLOCK_SIZE = 2400000;

  private final File folder;
  private final Rsync.FolderChecksums folderChecksums;

  /**
   * Starts at -1 so the constructor's prepareNextFile moves to the first file; it equals
   * files.length once the files are done and files.length + 1 after the folder piece.
   */
  private int fileIndex = -1;
  private long filePosition = 0;
  private Checksums.Rolling32 rollingChecksum;
  private ByteBuffer fileBuffer1;
  private ByteBuffer fileBuffer2;
  private FileChannel fileChannel;
  private Rsync.FileChecksums fileChecksums;
  private long[] weakChecksums;
  private int[] weakIndexes;
  private File file;

  public FileDataIterator(File folder, Rsync.FolderChecksums folderChecksums) throws IOException {
    this.folder = folder;
    this.folderChecksums = folderChecksums;

    prepareNextFile();
  }

  public void close() {
    if(fileChannel != null) {
      try {
        fileChannel.close();
      } catch (IOException e) {
        // ignore
      }

      fileChannel = null;
    }
  }


  @Override
  public boolean hasNext() {
    return fileIndex < folderChecksums.files.length + 1;
  }

  @Override
  public Rsync.FileData next() {
    if (!hasNext()) {
      throw new IllegalStateException("hasNext is false");
    }

    Rsync.FileData data = new Rsync.FileData();
    data.path = folderChecksums.path;

    if (fileIndex == folderChecksums.files.length) {
      // put folder data
      data.name = Rsync.thisFolder;
      data.time = Rsync.getLastModified(folder)[0];
      fileIndex++;
      return data;
    }

    data.name = fileChecksums.name;
    data.time = file.lastModified();

    try {
      while (true) {
        int block = findBlock();

        if (block >= 0) {

          // Position 0 means the window still lines up with fileBuffer1, so that whole buffer
          // matches.
          if (fileBuffer2.position() == 0) {
            // try to merge fully-equal blocks
            data.newPosition = filePosition;
            data.oldPosition = (long) block * fileChecksums.blockSize;
            data.length = fileBuffer1.limit();
            data.totalLength = file.length();
            data.data = null;


            filePosition += fileBuffer1.limit();

            switchBuffers();

            // Old blocks that follow in order, such as 4, 5, 6, are merged into one piece.
            while (data.length < MAX_MATCHING_BLOCK_SIZE && findBlock() == block + 1) {
              ++block;
              data.length += fileBuffer1.limit();

              filePosition += fileBuffer1.limit();

              switchBuffers();
            }

          } else {
            // less than full block
            data.newPosition = filePosition;
            data.oldPosition = -1;
            data.length = fileBuffer2.position();
            data.totalLength = file.length();
            data.data = Arrays.copyOf(fileBuffer1.array(), fileBuffer2.position());

            // shift buffers, last 2 blocks or less are changed
            // fileBuffer1 and fileBuffer2
            filePosition += fileBuffer2.position();
            // fileBuffer1 becomes the matched window and fileBuffer2 keeps its unread rest at the
            // start; with blockSize 4 and p = 1, fileBuffer1 holds its old bytes 1-3 plus byte 0
            // of fileBuffer2, whose bytes 1-3 move to 0-2.
            copyBuffer(fileBuffer1, fileBuffer2.position(), fileBuffer1, 0, fileBuffer1.capacity() - fileBuffer2.position());
            copyBuffer(fileBuffer2, 0, fileBuffer1, fileBuffer1.capacity() - fileBuffer2.position(), fileBuffer2.position());
            copyBuffer(fileBuffer2, fileBuffer2.position(), fileBuffer2, 0, fileBuffer2.capacity() - fileBuffer2.position());

            rollingChecksum = new Checksums.Rolling32(fileBuffer1.array(), 0, fileBuffer1.limit());

            // Places fileBuffer2 after the kept bytes so fillBuffer appends the next file data
            // behind them.
            fileBuffer2.position(fileBuffer2.limit() - fileBuffer2.position());
            fileBuffer2.limit(fileBuffer2.capacity());

            // there probably more data
            fillBuffer(fileBuffer2);
          }


          return data;
        }

        if (fileBuffer2.hasRemaining()) {
          // have more data
          if (weakIndexes != null) {
            // Moves the window one byte; fileBuffer2's position counts how far it has moved.
            rollingChecksum.roll(fileBuffer2.get());
          } else {
            // With no old checksums nothing can match, so whole buffers go out as literal data.
            data.newPosition = filePosition;
            data.oldPosition = -1;
            data.length = fileBuffer1.limit();
            data.totalLength = file.length();
            data.data = Arrays.copyOf(fileBuffer1.array(), fileBuffer1.limit());
            filePosition += fileBuffer1.limit();
            switchBuffers();
            return data;
          }
        } else {
          // fileBuffer2 is empty
          data.newPosition = filePosition;
          data.oldPosition = -1;
          data.length = fileBuffer1.limit();
          data.data = Arrays.copyOf(fileBuffer1.array(), fileBuffer1.limit());
          data.totalLength = file.length();
          filePosition += fileBuffer1.limit();

          switchBuffers();
          return data;
        }
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void switchBuffers() throws IOException {

    // switch buffers
    ByteBuffer tmp = fileBuffer1;
    fileBuffer1 = fileBuffer2;
    fileBuffer2 = tmp;

    fileBuffer2.clear();
    // A limit of 0 is how fillBuffer marks end of file.
    if (fileBuffer1.limit() == 0) {
      // this file is finished
      prepareNextFile();
    } else {
      fillBuffer(fileBuffer2);

      if (fileBuffer1.hasRemaining()) {
        rollingChecksum = new Checksums.Rolling32(fileBuffer1.array(), 0, fileBuffer1.limit());
      }
    }
  }

  private void copyBuffer(ByteBuffer from, int fromPos, ByteBuffer to, int toPos, int len) {
    for (int i = 0; i < len; i++) {
      to.array()[toPos + i] = from.array()[fromPos + i];
    }
  }

  private int findBlock() {
    if (weakIndexes == null || weakIndexes.length == 0) {
      return -1;
    }

    // weakIndexes turns the sorted slot back into a block index, and the stored strong pair at
    // blockIndex * 2 and blockIndex * 2 + 1 must also match.
    long weak = rollingChecksum.getValue();
    int weakPos = Arrays.binarySearch(weakChecksums, weak);
    if (weakPos < 0) {
      return -1;
    }

    int blockIndex = weakIndexes[weakPos];

    long[] strong = Murmur3.hash_x64_128(rollingChecksum.getBytes(), 0, rollingChecksum.size(), 0);
    if (strong[0] == fileChecksums.strong[blockIndex * 2] && strong[1] == fileChecksums.strong[blockIndex * 2 + 1]) {
      return blockIndex;
    }

    return -1;
  }

  private void fillBuffer(ByteBuffer fileBuffer) throws IOException {
    // Setting limit to position leaves a cleared buffer empty, which callers read as end of file.
    if (fileChannel.position() == fileChannel.size()) {
      fileBuffer.limit(fileBuffer.position());
      return;
    }

    // A read may return fewer bytes than requested, so it loops until the buffer is full or the
    // file ends, then flips.
    while (fileBuffer.hasRemaining() && fileChannel.position() < fileChannel.size()) {
      fileChannel.read(fileBuffer);
    }

    fileBuffer.flip();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  private boolean isInsideFolder(File f) {
    Path base = folder.getAbsoluteFile().toPath().normalize();
    Path target = f.getAbsoluteFile().toPath().normalize();
    // Rejects names that normalize to a path outside the folder, such as ../x, or onto the folder
    // itself.
    return !target.equals(base) && target.startsWith(base);
  }

  private void prepareNextFile() throws IOException {
    if(fileChannel != null) {
      fileChannel.close();
      fileChannel = null;
    }

    fileIndex++;

    if (fileIndex >= folderChecksums.files.length) {
      return;
    }

    file = new File(folder, folderChecksums.files[fileIndex].name);
    // Unusable entries are skipped by recursing to the next index.
    if (!isInsideFolder(file) || !file.exists()) {
      prepareNextFile();
      return;
    }

    try {
      fileChannel = new FileInputStream(file).getChannel();
    } catch (IOException e) {
      Rsync.logger.throwing("FileDataIterator", "prepareNextFile " + file.getAbsolutePath(), e);
      prepareNextFile();
      return;
    }

    filePosition = 0;

    fileChecksums = folderChecksums.files[fileIndex];

    if (fileBuffer1 == null || fileBuffer1.capacity() != fileChecksums.blockSize) {
      fileBuffer1 = ByteBuffer.allocate(fileChecksums.blockSize);
      fileBuffer2 = ByteBuffer.allocate(fileChecksums.blockSize);
    }

    fileBuffer1.clear();
    fileBuffer2.clear();

    fillBuffer(fileBuffer1);
    fillBuffer(fileBuffer2);

    if (fileChecksums.length <= 0) {
      weakIndexes = null;
    } else {
      weakIndexes = new int[fileChecksums.weak.length];
      weakChecksums = Arrays.copyOf(fileChecksums.weak, fileChecksums.weak.length);
      Arrays.sort(weakChecksums);

      for (int i = 0; i < weakIndexes.length; i++) {
        // With weak [30,10,20], sorting gives [10,20,30] and weakIndexes becomes [1,2,0].
        weakIndexes[Arrays.binarySearch(weakChecksums, fileChecksums.weak[i])] = i;
      }

      // used only weak checksum to roll over file
      rollingChecksum = new Checksums.Rolling32(fileBuffer1.array(), 0, fileBuffer1.limit());
    }
  }

}
