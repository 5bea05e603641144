/*
 * Carries a directory listing for one path as three parallel arrays of names, times and sizes.
 * decode reads the fields in the same order encode writes them, and getLength sums the same
 * fields, so a change to the layout must be made in all three methods together.
 */
package com.renbezo.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class RsyncSync extends Message {
    public String path;
    public String[] names;
    public long[] times;
    public long[] sizes;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        path = Messages.getString(buffer);
        int size = Messages.getInt(buffer);
        // every entry takes at least one byte of the remaining message
        if (size < 0 || size > buffer.remaining()) {
            throw new BufferUnderflowException();
        }
        // The count has already been checked against the bytes left. A corrupt count such as
        // 2,000,000,000 with 100 bytes remaining fails before these three arrays are allocated.
        names = new String[size];
        times = new long[size];
        sizes = new long[size];
        for (int i = 0; i < size; i++) {
            names[i] = Messages.getString(buffer);
            times[i] = Messages.getLong(buffer);
            sizes[i] = Messages.getLong(buffer);
        }
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.RSYNC_SYNC);
        Messages.putString(buffer, path);
        // The count written is names.length, and times and sizes are read with the same index i,
        // so both must be at least as long as names or the loop throws.
        Messages.putInt(buffer, names.length);
        for (int i = 0; i < names.length; i++) {
            Messages.putString(buffer, names[i]);
            Messages.putLong(buffer, times[i]);
            Messages.putLong(buffer, sizes[i]);
        }
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        int l = super.getLength() + Messages.getLength(path) + Messages.getLength(names.length);
        for (int i = 0; i < names.length; i++) {
            l += Messages.getLength(names[i]) + Messages.getLength(times[i]) + Messages.getLength(sizes[i]);
        }
        return l;
    }
}
