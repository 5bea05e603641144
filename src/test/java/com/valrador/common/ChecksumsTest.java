package com.valrador.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.zip.Checksum;

import org.junit.jupiter.api.Test;

public class ChecksumsTest {
    /**
     * Each call gets a fresh checksum, since update adds to whatever was fed before.
     */
    static long value(Checksum c, byte[] b, int len) {
        c.update(b, 0, len);
        return c.getValue();
    }

    @Test
    public void fletcher64ReadsEveryByteOfTheRangeAndNoOther() {
        // a byte of 0x80 or more hides none of its neighbours
        assertNotEquals(value(new Checksums.Fletcher64(), new byte[] {(byte) 0x80, 1, 0, 0}, 4),
                value(new Checksums.Fletcher64(), new byte[] {(byte) 0x80, 2, 0, 0}, 4));
        // bytes past the range, as left in a reused buffer, are not read
        assertEquals(value(new Checksums.Fletcher64(), new byte[] {1, 2, 3, 4, 5}, 5),
                value(new Checksums.Fletcher64(), new byte[] {1, 2, 3, 4, 5, 9, 9, 9}, 5));
    }

    @Test
    public void xor64ReadsTheTrailingBytes() {
        // Nine bytes leave one past a whole 64-bit word, and only that last byte differs.
        assertNotEquals(value(new Checksums.Xor64(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, 9),
                value(new Checksums.Xor64(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 10}, 9));
    }
}
