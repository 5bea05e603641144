/*
 * Provides three checksums over byte data. Xor64 folds input into one 64-bit XOR of big-endian
 * words, and Fletcher64 keeps two running 32-bit sums over little-endian 32-bit words. Rolling32
 * keeps a weighted sum over a fixed window that slides by one byte in constant time. The
 * StreamChecksum implementations read exactly len bytes from a stream into a buffer reused across
 * calls, then pass them to their array update.
 */
package com.valrador.common;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.Checksum;

public class Checksums {
    /**
     * Lets a caller checksum the next len bytes of a stream without buffering them itself.
     */
    public interface StreamChecksum extends Checksum {
        void update(InputStream in, int len) throws IOException;
    }

    public static class Xor64 implements StreamChecksum {
        private long v = 0;

        /**
         * Single-byte input is refused; only array and stream input are accepted.
         */
        @Override
        public void update(int b) {
            throw new UnsupportedOperationException();
        }

        /**
         * ByteBuffer reads big-endian, so bytes 01..08 XOR in as 0x0102030405060708. Each call
         * handles its own tail, so the result depends on how input is split across calls unless
         * every chunk length is a multiple of 8.
         */
        @Override
        public void update(byte[] b, int off, int len) {
            ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
            while(buffer.remaining() >= 8)
                v ^= buffer.getLong();
            // trailing bytes count as a long padded with zeros
            for(int shift = 56; buffer.hasRemaining(); shift -= 8)
                v ^= (buffer.get() & 0xFFL) << shift;
        }

        @Override
        public long getValue() {
            return v;
        }

        @Override
        public void reset() {
            v = 0;
        }

        /**
         * Grows to the largest len seen and is reused by every stream update, so concurrent calls
         * on one instance would overwrite each other's bytes.
         */
        private byte[] streamBytes;
        @Override
        public void update(InputStream stream, int len) throws IOException {
            if(streamBytes == null || streamBytes.length < len)
                streamBytes = new byte[len];

            // read may return fewer bytes than asked for, so the loop runs until len bytes are in;
            // if the stream ends early, EOFException is thrown and nothing is checksummed.
            for(int off = 0; off < len; ) {
                int l = stream.read(streamBytes, off, len - off);
                if(l < 0) throw new EOFException();
                off += l;
            }

            update(streamBytes, 0, len);
        }
    }

    public static class Fletcher64 implements Checksum, StreamChecksum {
        private long sum1 = 0;
        private long sum2 = 0;

        @Override
        public long getValue() {
            // sum2 fills the high 32 bits and sum1 the low 32 bits.
            return sum2 << 32 | sum1;
        }

        @Override
        public void reset() {
            sum1 = 0;
            sum2 = 0;
        }

        /**
         * Adds b as one unit, whereas the array form groups four bytes per step.
         */
        @Override
        public void update(int b) {
            sum1 = (sum1 + b) & 0xFFFFFFFFL;
            sum2 = (sum2 + sum1) & 0xFFFFFFFFL;
        }

        /**
         * Bytes 01 02 03 04 05 form the words 0x04030201 and 0x00000005. sum1 goes 0x04030201 then
         * 0x04030206, and sum2 goes 0x04030201 then 0x08060407; both wrap modulo 2^32.
         */
        @Override
        public void update(byte[] b, int off, int len) {
            // apply to Integers
            for(int i = off; i < off + len; i += 4) {
                int bb = b[i] & 0xFF;
                if(i + 1 < off + len) bb |= (b[i + 1] & 0xFF) << 8;
                if(i + 2 < off + len) bb |= (b[i + 2] & 0xFF) << 16;
                if(i + 3 < off + len) bb |= (b[i + 3] & 0xFF) << 24;

                sum1 = (sum1 + bb) & 0xFFFFFFFFL;
                sum2 = (sum2 + sum1) & 0xFFFFFFFFL;
            }
        }

        private byte[] streamBytes;
        @Override
        public void update(InputStream stream, int len) throws IOException {
            if(streamBytes == null || streamBytes.length < len)
                streamBytes = new byte[len];

            for(int off = 0; off < len; ) {
                int l = stream.read(streamBytes, off, len - off);
                if(l < 0) throw new EOFException();
                off += l;
            }

            update(streamBytes, 0, len);
        }
    }

    /**
     * Keeps a copy of the window as a circular buffer; a is the plain byte sum and b weights each
     * byte by its distance from the end, both cut to 16 bits.
     */
    public static class Rolling32 {
        private final byte[] data;
        /**
         * Index in data of the oldest byte, which roll replaces next.
         */
        private int k;
        private int l;
        private long a = 0;
        private long b = 0;

        public Rolling32(byte[] data, int off, int len) {
            this.data = Arrays.copyOfRange(data, off, off + len);
            this.l = this.data.length;
            for(int i = 0; i < l; i++) {
                a += this.data[i];
                // Bytes are signed, so values above 127 count as negative. For the window 1,2,3:
                // a=6 and b=3*1+2*2+1*3=10.
                b += (l - i) * this.data[i];
            }

            a &= 0xFFFF;
            b &= 0xFFFF;
            k = 0;
        }

        public long getValue() {
            return a + (b << 16);
        }

        // add newByte and remove first byte from current window and return sum
        public long roll(byte newByte) {
            byte oldByte = data[k];
            a = (a - oldByte + newByte) & 0xFFFF;
            // Continuing with window 1,2,3 and roll(4): a=6-1+4=9 and b=10-3*1+9=16, the same as
            // computing window 2,3,4 from scratch. The window must be non-empty, because data[k]
            // is read first.
            b = (b - l * oldByte + a) & 0xFFFF;
            data[k] = newByte;
            k = (k + 1) % l;
            return a + (b << 16);
        }

        // get current window byte
        public byte[] getBytes() {
            // When k is 0 the internal array itself is returned, so changing it changes the
            // window; otherwise the result is a reordered copy with the oldest byte first.
            if(k == 0) return data;

            byte[] rolled = new byte[data.length];
            for(int i = 0; i < data.length - k; i++)
                rolled[i] = data[k+i];
            for(int i = 0; i < k; i++)
                rolled[data.length - k + i] = data[i];

            return rolled;
        }

        // get sliding window size
        public int size() {
            return data.length;
        }
    }
}
