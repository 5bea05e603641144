/*
 * Checks the AES helpers and the key exchange in Ciphers. AES must give back the text for 16, 24
 * and 32-byte keys, and two encryptions of the same text must differ. Two KeyExchange objects
 * sharing a's p and g must derive equal keys from each other's public keys, over a 2048-bit p.
 */
package com.valrador.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class CiphersTest {
    @Test
    public void aesRoundTripsWithEachKeySizeAndHidesRepeats() {
        byte[] text = "the same text".getBytes();
        for (int size : new int[] {16, 24, 32}) {
            byte[] key = new byte[size];
            key[0] = 1;
            assertArrayEquals(text, Ciphers.decryptAES(Ciphers.encryptAES(text, key), key));
            assertFalse(Arrays.equals(Ciphers.encryptAES(text, key), Ciphers.encryptAES(text, key)));
        }
    }

    @Test
    public void keyExchangeAgreesOnA2048BitGroup() {
        Ciphers.KeyExchange a = new Ciphers.KeyExchange(), b = new Ciphers.KeyExchange(a.p, a.g);
        byte[] pa = a.genPublicKey();
        assertArrayEquals(a.genKey(b.genPublicKey()), b.genKey(pa));
        assertEquals(2048, a.p.bitLength());
    }
}
