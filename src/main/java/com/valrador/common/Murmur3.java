/*
 * Computes the 128-bit x64 form of MurmurHash3 over a byte range with a seed. Input is read in
 * 16-byte blocks as two little-endian longs, each mixed into one of two running states. Up to 15
 * tail bytes are then mixed in, the length is folded in, and both states pass through fmix64.
 * hash_x64_128 returns both halves, while hash_x64_64 repeats the same steps and returns only the
 * first, so it equals element 0 of hash_x64_128 for the same arguments. The String overload hashes
 * the string's bytes in the platform default encoding with seed 0.
 */
package com.valrador.common;

public class Murmur3 {
    /**
     * offset + len must lie within key; no byte past offset + len is read. For len 20, one full
     * block is mixed and the remaining 4 bytes go through the tail.
     */
    @SuppressWarnings("fallthrough")
    public static long[] hash_x64_128(
            final byte[] key, final int offset, final int len, final long seed) {

        // Number of whole 16-byte blocks; len & 15 later gives the number of leftover bytes.
        final int nblocks = len >> 4;

        // Initialize
        long h1 = seed;
        long h2 = seed;

        // Multipliers shared by both lanes and applied in opposite order to k1 and k2.
        long c1 = 0x87c37b91114253d5L;
        long c2 = 0x4cf5ad432745937fL;

        // Process
        for (int i = 0; i < nblocks; i++) {
            int index = offset + (i * 16);
            // Body bytes are masked to 0..255 and assembled least significant first, so bytes 01
            // 00 00 00 00 00 00 00 give k1 = 1.
            long k1 = ((key[index++] & 0xFFL) << 0) | ((key[index++] & 0xFFL) << 8) |
                    ((key[index++] & 0xFFL) << 16) | ((key[index++] & 0xFFL) << 24) | ((key[index++] & 0xFFL) << 32) |
                    ((key[index++] & 0xFFL) << 40) | ((key[index++] & 0xFFL) << 48) | ((key[index++] & 0xFFL) << 56);

            long k2 = ((key[index++] & 0xFFL) << 0) | ((key[index++] & 0xFFL) << 8) |
                    ((key[index++] & 0xFFL) << 16) | ((key[index++] & 0xFFL) << 24) | ((key[index++] & 0xFFL) << 32) |
                    ((key[index++] & 0xFFL) << 40) | ((key[index++] & 0xFFL) << 48) | ((key[index++] & 0xFFL) << 56);

            // mix functions for k1 h1
            k1 *= c1;
            k1 = Long.rotateLeft(k1, 31);
            k1 *= c2;
            h1 ^= k1;

            // Each state also takes in the other one, h1 adding h2 here and h2 adding the new h1
            // below, so the two lanes depend on each other.
            h1 = Long.rotateLeft(h1, 27);
            h1 += h2;
            h1 = h1 * 5 + 0x52dce729;

            // mix functions for k2 h2
            k2 *= c2;
            k2 = Long.rotateLeft(k2, 33);
            k2 *= c1;
            h2 ^= k2;

            h2 = Long.rotateLeft(h2, 31);
            h2 += h1;
            h2 = h2 * 5 + 0x38495ab5;
        }

        // tail
        int pos = offset + nblocks * 16;
        long k1 = 0;
        long k2 = 0;

        // tail switch (tail bytes are sign-extended)
        switch (len & 15) {
            // Cases fall through on purpose: a tail of n bytes enters at case n and collects every
            // lower byte too. Tail bytes 9 to 15 build k2, mixed into h2 at case 9; bytes 1 to 8
            // build k1, mixed into h1 at case 1. A 4-byte tail touches only k1 and h1.
            case 15:
                k2 ^= (long) key[pos + 14] << 48;

            case 14:
                k2 ^= (long) key[pos + 13] << 40;

            case 13:
                k2 ^= (long) key[pos + 12] << 32;

            case 12:
                k2 ^= (long) key[pos + 11] << 24;

            case 11:
                k2 ^= (long) key[pos + 10] << 16;

            case 10:
                k2 ^= (long) key[pos + 9] << 8;

            case 9:
                k2 ^= (long) key[pos + 8];
                k2 *= c2;
                k2 = Long.rotateLeft(k2, 33);
                k2 *= c1;
                h2 ^= k2;

            case 8:
                k1 ^= (long) key[pos + 7] << 56;

            case 7:
                k1 ^= (long) key[pos + 6] << 48;

            case 6:
                k1 ^= (long) key[pos + 5] << 40;

            case 5:
                k1 ^= (long) key[pos + 4] << 32;

            case 4:
                k1 ^= (long) key[pos + 3] << 24;

            case 3:
                k1 ^= (long) key[pos + 2] << 16;

            case 2:
                k1 ^= (long) key[pos + 1] << 8;

            case 1:
                k1 ^= (long) key[pos];
                k1 *= c1;
                k1 = Long.rotateLeft(k1, 31);
                k1 *= c2;
                h1 ^= k1;
        }

        // A zero tail byte leaves k1 and k2 at 0 and changes no state, so folding in the length
        // keeps inputs that differ only by trailing zero bytes apart.
        h1 ^= len;
        h2 ^= len;

        // Adding each state into the other before and after finalisation makes both output halves
        // depend on both lanes.
        h1 += h2;
        h2 += h1;

        h1 = fmix64(h1);
        h2 = fmix64(h2);

        h1 += h2;
        h2 += h1;

        // Element 0 is h1 and element 1 is h2.
        long[] keys = new long[2];
        keys[0] = h1;
        keys[1] = h2;

        return keys;
    }

    /**
     * Takes the same range and seed arguments as hash_x64_128, under the same bounds rule.
     */
    @SuppressWarnings("fallthrough")
    public static long hash_x64_64(
            final byte[] key, final int offset, final int len, final long seed) {

        final int nblocks = len >> 4;

        // Initialize
        long h1 = seed;
        long h2 = seed;

        long c1 = 0x87c37b91114253d5L;
        long c2 = 0x4cf5ad432745937fL;

        // Process
        for (int i = 0; i < nblocks; i++) {
            // The same block loop as in hash_x64_128; any change here must be made there too, or
            // the two results stop agreeing.
            int index = offset + (i * 16);
            long k1 = ((key[index++] & 0xFFL) << 0) | ((key[index++] & 0xFFL) << 8) |
                    ((key[index++] & 0xFFL) << 16) | ((key[index++] & 0xFFL) << 24) | ((key[index++] & 0xFFL) << 32) |
                    ((key[index++] & 0xFFL) << 40) | ((key[index++] & 0xFFL) << 48) | ((key[index++] & 0xFFL) << 56);

            long k2 = ((key[index++] & 0xFFL) << 0) | ((key[index++] & 0xFFL) << 8) |
                    ((key[index++] & 0xFFL) << 16) | ((key[index++] & 0xFFL) << 24) | ((key[index++] & 0xFFL) << 32) |
                    ((key[index++] & 0xFFL) << 40) | ((key[index++] & 0xFFL) << 48) | ((key[index++] & 0xFFL) << 56);

            // mix functions for k1 h1
            k1 *= c1;
            k1 = Long.rotateLeft(k1, 31);
            k1 *= c2;
            h1 ^= k1;

            h1 = Long.rotateLeft(h1, 27);
            h1 += h2;
            h1 = h1 * 5 + 0x52dce729;

            // mix functions for k2 h2
            k2 *= c2;
            k2 = Long.rotateLeft(k2, 33);
            k2 *= c1;
            h2 ^= k2;

            h2 = Long.rotateLeft(h2, 31);
            h2 += h1;
            h2 = h2 * 5 + 0x38495ab5;
        }

        // tail
        int pos = offset + nblocks * 16;
        long k1 = 0;
        long k2 = 0;

        // tail switch (tail bytes are sign-extended)
        switch (len & 15) {
            // The same fall-through tail as hash_x64_128: bytes above 8 feed k2 and h2, and the
            // rest feed k1 and h1.
            case 15:
                k2 ^= (long) key[pos + 14] << 48;

            case 14:
                k2 ^= (long) key[pos + 13] << 40;

            case 13:
                k2 ^= (long) key[pos + 12] << 32;

            case 12:
                k2 ^= (long) key[pos + 11] << 24;

            case 11:
                k2 ^= (long) key[pos + 10] << 16;

            case 10:
                k2 ^= (long) key[pos + 9] << 8;

            case 9:
                k2 ^= (long) key[pos + 8];
                k2 *= c2;
                k2 = Long.rotateLeft(k2, 33);
                k2 *= c1;
                h2 ^= k2;

            case 8:
                k1 ^= (long) key[pos + 7] << 56;

            case 7:
                k1 ^= (long) key[pos + 6] << 48;

            case 6:
                k1 ^= (long) key[pos + 5] << 40;

            case 5:
                k1 ^= (long) key[pos + 4] << 32;

            case 4:
                k1 ^= (long) key[pos + 3] << 24;

            case 3:
                k1 ^= (long) key[pos + 2] << 16;

            case 2:
                k1 ^= (long) key[pos + 1] << 8;

            case 1:
                k1 ^= (long) key[pos];
                k1 *= c1;
                k1 = Long.rotateLeft(k1, 31);
                k1 *= c2;
                h1 ^= k1;
        }

        h1 ^= len;
        h2 ^= len;

        h1 += h2;
        h2 += h1;

        h1 = fmix64(h1);
        h2 = fmix64(h2);

        // h2 gets no final update here because only h1 is returned.
        h1 += h2;

        return h1;
    }


    public static long hash_x64_64(final String key) {
        // getBytes without a charset uses the platform default, so a non-ASCII string can hash
        // differently on JVMs with other defaults.
        byte[] b = key.getBytes();
        return hash_x64_64(b, 0, b.length, 0);
    }

    /**
     * Final avalanche step: three xor-shifts by 33 alternating with two multiplications spread
     * every input bit across the whole word; fmix64(0) stays 0.
     */
    private static long fmix64(long k) {
        k ^= k >>> 33;
        k *= 0xff51afd7ed558ccdL;
        k ^= k >>> 33;
        k *= 0xc4ceb9fe1a85ec53L;
        k ^= k >>> 33;
        return k;
    }
}
