/*
 * Carries one chunk of a file write: the path, name and time, two positions, a total length, and
 * raw bytes only when oldPosition is -1. decode reads the bytes only for oldPosition -1, but
 * encode and getLength include them whenever data is non-null. Senders must therefore set data
 * exactly when oldPosition is -1, or the reader and writer disagree on where the message ends.
 */
package com.renbezo.messages;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Locale;

public class RsyncWrite extends Message {
    public String path;
    public String name;
    public long time;
    public long newPosition;
    public long oldPosition;
    public long totalLength;
    public int length;
    public byte[] data;

    @Override
    public void decode(ByteBuffer buffer) {
        super.decode(buffer);
        path = Messages.getString(buffer);
        name = Messages.getString(buffer);
        time = Messages.getLong(buffer);
        newPosition = Messages.getLong(buffer);
        oldPosition = Messages.getLong(buffer);
        totalLength = Messages.getLong(buffer);
        length = Messages.getInt(buffer);
        // raw bytes are only carried when there is no old position to copy from
        if (oldPosition == -1) {
            if (length < 0 || length > buffer.remaining()) {
                throw new BufferUnderflowException();
            }
            // For example, oldPosition -1 with length 5 reads the five bytes after the length
            // field. Any other oldPosition leaves data untouched, which is null on a new object.
            data = new byte[length];
            buffer.get(data);
        }
    }

    @Override
    public void encode(ByteBuffer buffer) {
        super.encode(buffer, Messages.Opcode.RSYNS_WRITE);
        Messages.putString(buffer, path);
        Messages.putString(buffer, name);
        Messages.putLong(buffer, time);
        Messages.putLong(buffer, newPosition);
        Messages.putLong(buffer, oldPosition);
        Messages.putLong(buffer, totalLength);
        Messages.putInt(buffer, length);
        if (data != null) {
            // Only the first length bytes of data are written, so length must not exceed
            // data.length or put throws.
            buffer.put(data, 0, length);
        }
        Messages.putLenght(buffer);
    }

    @Override
    public int getLength() {
        return super.getLength() + Messages.getLength(path) + Messages.getLength(name) + Messages.getLength(time) + Messages.getLength(newPosition) +
                Messages.getLength(oldPosition) + Messages.getLength(totalLength) + Messages.getLength(length) + (data == null ? 0 : length);
    }

    @Override
    public String toString() {
        // The text leaves out the data bytes and shows only their length.
        return String.format(Locale.getDefault(), "path=%s, name=%s, time=%d, newPosition=%d, oldPosition=%d, totalLength=%d, length=%d",
                path, name, time, newPosition, oldPosition, totalLength, length);
    }
}
