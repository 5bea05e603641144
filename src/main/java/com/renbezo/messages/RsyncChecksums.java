/*
 * Carries a file's per-block checksums as a binary message: path, name, length and block size.
 * These are optionally followed by a block count and, for each block, one weak sum and two longs
 * of strong sum, 24 bytes per block.
 */
package com.renbezo.messages;

import java.nio.ByteBuffer;

public class RsyncChecksums extends Message {

  public String path;
  public String name;
  public long length;
  public int blockSize;
  public long[] weak; // weak sum
  public long[] strong; // strong sum, two longs per block

  @Override
  public void decode(ByteBuffer buffer) {
    super.decode(buffer);
    path = Messages.getString(buffer);
    name = Messages.getString(buffer);
    length = Messages.getLong(buffer);
    blockSize = Messages.getInt(buffer);
    // The block list is optional: if nothing follows the block size, weak and strong stay null,
    // matching encode skipping it when weak is null.
    if (buffer.hasRemaining()) {
      int size = Messages.getInt(buffer);
      // Bounding size by remaining/24 stops a corrupt count from forcing a huge allocation.
      if (size < 0 || size > buffer.remaining() / (3 * Messages.getLength(0l))) {
        throw new IllegalArgumentException("Illegal block count: " + size);
      }
      weak = new long[size];
      strong = new long[2 * size];
      for (int i=0; i<size; ++i) {
        weak[i]= Messages.getLong(buffer);
        strong[2*i]=Messages.getLong(buffer);
        strong[2*i+1]=Messages.getLong(buffer);
      }
    }
  }

  @Override
  public void encode(ByteBuffer buffer) {
    super.encode(buffer, Messages.Opcode.RSYNC_CHECKSUMS);
    Messages.putString(buffer, path);
    Messages.putString(buffer, name);
    Messages.putLong(buffer, length);
    Messages.putInt(buffer, blockSize);
    // strong must hold 2*weak.length values; for example, 3 blocks add 4+72=76 bytes.
    if (weak != null) {
      Messages.putInt(buffer, weak.length);
      for (int i=0; i<weak.length; ++i) {
        Messages.putLong(buffer, weak[i]);
        Messages.putLong(buffer, strong[2*i]);
        Messages.putLong(buffer, strong[2*i+1]);
      }
    }
    Messages.putLenght(buffer);
  }

  @Override
  public int getLength() {
    return super.getLength()
      + Messages.getLength(path)
      + Messages.getLength(name)
      + Messages.getLength(length)
      + Messages.getLength(blockSize)
      + (weak==null ? 0 : Messages.getLength(weak.length)
         + weak.length*3*Messages.getLength(0l)) // count + three longs per block
      ;
  }
}
