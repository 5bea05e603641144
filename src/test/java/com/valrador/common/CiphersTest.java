package com.valrador.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

public class CiphersTest {
    @Test
    public void aesRoundTripsWithEachKeySize() {
        byte[] text = "the same text".getBytes();
        for (int size : new int[] {16, 24, 32}) {
            byte[] key = new byte[size];
            key[0] = 1;
            assertArrayEquals(text, Ciphers.decryptAES(Ciphers.encryptAES(text, key), key));
        }
    }
}
