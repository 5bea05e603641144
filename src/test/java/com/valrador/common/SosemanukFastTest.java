/*
 * Checks SosemanukFast against a fixed reference keystream and for continuity across calls. cipher
 * builds a fresh instance with key bytes 0 to 15 and a six-byte IV. Encrypting 64 zero bytes
 * yields the raw keystream, compared with the hex constant read two characters per byte. The
 * second test encrypts 441 bytes at once and again in chunks, and requires the same result.
 */
package com.valrador.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class SosemanukFastTest {
    // key 00 01 02 .. 0f, IV {12, 77, 17, 55, 32, 4} (UdpSocketChannel.iv1, zero-padded to 16 bytes);
    // first 64 keystream bytes as printed by Crypto++ 8.7 (Debian libcrypto++-dev) for the same
    // key and IV 0c4d11372004 followed by ten zero bytes.
    private static final String KEYSTREAM =
            "2043d1518043d84cf50e69dfaf00b28d01bc82f5c4055f7296a6c5370544c0d5"
            + "fc9d4f1d95d3ddc8011cd6cd4d0504b29df9345da96ba8cded228fce64b52c72";

    private static SosemanukFast cipher() {
        byte[] key = new byte[16];
        for (int i = 0; i < 16; i++) key[i] = (byte)i;
        SosemanukFast c = new SosemanukFast();
        c.setKey(key);
        c.setIV(new byte[] { 12, 77, 17, 55, 32, 4 });
        return c;
    }

    @Test
    public void keystreamMatchesReference() {
        byte[] expected = new byte[64];
        for (int i = 0; i < 64; i++) expected[i] = (byte)Integer.parseInt(KEYSTREAM.substring(2 * i, 2 * i + 2), 16);
        byte[] out = new byte[64];
        cipher().encryptStream(out, 0, 64, new byte[64], 0);
        assertArrayEquals(expected, out);
    }

    @Test
    public void keystreamContinuesAcrossUnevenChunks() {
        byte[] in = new byte[441];
        for (int i = 0; i < in.length; i++) in[i] = (byte)(i * 31);
        byte[] whole = new byte[in.length];
        cipher().encryptStream(whole, 0, in.length, in, 0);

        SosemanukFast c = cipher();
        // The 5-byte shift of the output against the input checks that the two offsets are applied
        // separately.
        byte[] chunked = new byte[in.length + 5];
        int off = 0;
        // 1 + 7 + 100 + 333 = 441, so the chunks cover the input exactly, with each call starting
        // where the last stopped.
        for (int len : new int[] { 1, 7, 100, 333 }) {
            c.encryptStream(chunked, off + 5, len, in, off);
            off += len;
        }
        byte[] result = new byte[in.length];
        System.arraycopy(chunked, 5, result, 0, in.length);
        assertArrayEquals(whole, result);
    }
}
