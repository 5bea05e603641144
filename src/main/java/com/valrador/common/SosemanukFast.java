package com.valrador.common;

/**
 * The Sosemanuk stream cipher (Berbain et al., eSTREAM portfolio), written from its
 * specification.
 *
 * setKey runs the Serpent key schedule (keys shorter than 256 bits get a 1 bit and then zeros);
 * setIV runs Serpent24 over the IV (IVs shorter than 16 bytes get zero bytes) and fills the
 * LFSR and the FSM from the outputs of rounds 12, 18 and 24. Every four steps of LFSR and FSM
 * give 16 bytes of keystream through Serpent1 (S-box S2). The keystream goes on across calls
 * of encryptStream, whatever the chunk sizes, until the next setIV.
 */
public class SosemanukFast {
    /** Serpent S-boxes S0..S7: bit j of words x0..x3 form the input nibble, x0 the low bit. */
    private static final int[][] SBOX = {
        { 3, 8, 15, 1, 10, 6, 5, 11, 14, 13, 4, 2, 7, 0, 9, 12 },
        { 15, 12, 2, 7, 9, 0, 5, 10, 1, 11, 14, 8, 6, 13, 3, 4 },
        { 8, 6, 7, 9, 3, 12, 10, 15, 13, 1, 14, 4, 0, 11, 5, 2 },
        { 0, 15, 11, 8, 12, 9, 6, 3, 13, 1, 2, 4, 10, 7, 5, 14 },
        { 1, 15, 8, 3, 12, 0, 11, 6, 2, 5, 4, 10, 9, 14, 7, 13 },
        { 15, 5, 2, 11, 4, 10, 9, 12, 0, 3, 14, 8, 13, 6, 7, 1 },
        { 7, 2, 12, 5, 8, 4, 6, 11, 14, 9, 1, 15, 13, 3, 10, 0 },
        { 1, 13, 15, 0, 14, 8, 2, 11, 7, 4, 12, 10, 9, 3, 5, 6 },
    };

    /** x * alpha = (x << 8) ^ MUL_A[x >>> 24]; x / alpha = (x >>> 8) ^ DIV_A[x & 0xFF]. */
    private static final int[] MUL_A = new int[256];
    private static final int[] DIV_A = new int[256];

    static {
        // GF(2^8) = GF(2)[beta]/(beta^8 + beta^7 + beta^5 + beta^3 + 1); alpha is a root of
        // X^4 + beta^23 X^3 + beta^245 X^2 + beta^48 X + beta^239 over it.
        int[] exp = new int[255];
        int[] log = new int[256];
        int e = 1;
        // exp[i] = beta^i, and log is its inverse over the 255 non-zero bytes.
        for (int i = 0; i < 255; i++) {
            exp[i] = e;
            log[e] = i;
            e <<= 1;
            // Multiplying by beta is a left shift; past 8 bits, XOR with 0x1A9 reduces modulo the
            // polynomial above.
            if (e > 0xFF) e ^= 0x1A9;
        }
        // Starts at 1 because 0 has no log; MUL_A[0] and DIV_A[0] stay 0, since 0 times anything
        // is 0.
        for (int c = 1; c < 256; c++) {
            int l = log[c];
            // Byte c times each coefficient, as beta^(log c + k), packed from the high byte down.
            MUL_A[c] = exp[(l + 23) % 255] << 24 | exp[(l + 245) % 255] << 16
                    | exp[(l + 48) % 255] << 8 | exp[(l + 239) % 255];
            // 1/alpha = beta^16 alpha^3 + beta^39 alpha^2 + beta^6 alpha + beta^64
            DIV_A[c] = exp[(l + 16) % 255] << 24 | exp[(l + 39) % 255] << 16
                    | exp[(l + 6) % 255] << 8 | exp[(l + 64) % 255];
        }
    }

    /** The 25 round keys of Serpent24, four words each. */
    private final int[] subkeys = new int[100];
    /** s[0..9] = s(t) .. s(t+9). */
    private final int[] s = new int[10];
    private int r1;
    private int r2;
    private final byte[] block = new byte[16];
    /**
     * 16 means the block is used up, so the first byte requested makes a new one.
     */
    private int blockPos = 16;

    public void setKey(byte[] key) {
        byte[] k = new byte[32];
        // The key must be at most 32 bytes; a full 32-byte key gets no padding.
        System.arraycopy(key, 0, k, 0, key.length);
        if (key.length < 32) k[key.length] = 1;
        int[] w = new int[108];
        for (int i = 0; i < 8; i++) w[i] = getInt(k, 4 * i);
        for (int i = 8; i < 108; i++) {
            // Each prekey word mixes four earlier words and its own index i - 8.
            w[i] = Integer.rotateLeft(w[i - 8] ^ w[i - 5] ^ w[i - 3] ^ w[i - 1] ^ 0x9E3779B9 ^ (i - 8), 11);
        }
        // w[0..7] hold the key itself and are not round keys.
        System.arraycopy(w, 8, subkeys, 0, 100);
        // Round key i goes through S-box (3 - i) mod 8: keys 0..3 use S3, S2, S1, S0, key 4 uses
        // S7.
        for (int i = 0; i < 25; i++) sbox(SBOX[(3 - i) & 7], subkeys, 4 * i);
    }

    public void setIV(byte[] iv) {
        byte[] v = new byte[16];
        // IV bytes past 16 are ignored.
        System.arraycopy(iv, 0, v, 0, Math.min(iv.length, 16));
        int[] x = new int[4];
        for (int i = 0; i < 4; i++) x[i] = getInt(v, 4 * i);
        // Round r uses S-box r mod 8.
        for (int round = 0; round < 24; round++) {
            for (int i = 0; i < 4; i++) x[i] ^= subkeys[4 * round + i];
            sbox(SBOX[round & 7], x, 0);
            transform(x);
            // round counts from 0, so 11 and 17 are the outputs of rounds 12 and 18.
            if (round == 11) {
                s[6] = x[3];
                s[7] = x[2];
                s[8] = x[1];
                s[9] = x[0];
            } else if (round == 17) {
                s[4] = x[1];
                s[5] = x[3];
                r1 = x[0];
                r2 = x[2];
            }
        }
        // After the 24 full rounds, round key 25 (words 96..99) is added.
        for (int i = 0; i < 4; i++) x[i] ^= subkeys[96 + i];
        s[0] = x[3];
        s[1] = x[2];
        s[2] = x[1];
        s[3] = x[0];
        // Any unused bytes of the old block are dropped.
        blockPos = 16;
    }

    /** out[outOff..outOff+len) = in[inOff..inOff+len) XOR keystream; in and out may be the same. */
    public void encryptStream(byte[] out, int outOff, int len, byte[] in, int inOff) {
        for (int i = 0; i < len; i++) {
            // A block is made only when a byte is needed, so a call with len 0 leaves the state
            // unchanged.
            if (blockPos == 16) nextBlock();
            out[outOff + i] = (byte)(in[inOff + i] ^ block[blockPos++]);
        }
    }

    /** Four steps of FSM and LFSR, then Serpent1 over f(t..t+3) XOR s(t..t+3). */
    private void nextBlock() {
        // s(t) is read before each step, because the step shifts it out.
        int v0 = s[0];
        int f0 = step();
        int v1 = s[0];
        int f1 = step();
        int v2 = s[0];
        int f2 = step();
        int v3 = s[0];
        int f3 = step();

        // S2 on (f3, f2, f1, f0) as a circuit
        int x0 = f0, x1 = f1, x2 = f2, x3 = f3, x4;
        // The circuit leaves its outputs in x2, x3, x1, x4, which is the order they are written
        // below.
        x4 = x0; x0 &= x2; x0 ^= x3; x2 ^= x1; x2 ^= x0; x3 |= x4; x3 ^= x1; x4 ^= x2;
        x1 = x3; x3 |= x4; x3 ^= x0; x0 &= x1; x4 ^= x0; x1 ^= x3; x1 ^= x4; x4 = ~x4;
        // Little-endian words.
        putInt(block, 0, x2 ^ v0);
        putInt(block, 4, x3 ^ v1);
        putInt(block, 8, x1 ^ v2);
        putInt(block, 12, x4 ^ v3);
        blockPos = 0;
    }

    /** One step: the FSM gives f(t), the LFSR drops s(t) and takes s(t+10). */
    private int step() {
        int old = r1;
        // The low bit of the old r1 decides whether s(t+8) is mixed into s(t+1).
        r1 = r2 + ((old & 1) != 0 ? s[1] ^ s[8] : s[1]);
        // int multiplication wraps, which gives the product modulo 2^32.
        r2 = Integer.rotateLeft(old * 0x54655307, 7);
        // f(t) = (s(t+9) + R1) XOR R2, with + modulo 2^32.
        int f = (s[9] + r1) ^ r2;
        int s0 = s[0];
        int s3 = s[3];
        // s(t+10) = s(t+9) XOR s(t+3)/alpha XOR alpha*s(t), through the tables built above.
        int n = s[9] ^ (s3 >>> 8) ^ DIV_A[s3 & 0xFF] ^ (s0 << 8) ^ MUL_A[s0 >>> 24];
        // The window moves down by one, then s[9] takes the new word.
        System.arraycopy(s, 1, s, 0, 9);
        s[9] = n;
        return f;
    }

    /** Applies an S-box to the words x[off..off+3] (x[off] holds the low bits). */
    private static void sbox(int[] box, int[] x, int off) {
        int y0 = 0, y1 = 0, y2 = 0, y3 = 0;
        for (int j = 0; j < 32; j++) {
            // Bit j of the four words forms one nibble, with x[off] as the low bit; the 32 nibbles
            // are substituted independently.
            int n = (x[off] >>> j & 1) | (x[off + 1] >>> j & 1) << 1
                    | (x[off + 2] >>> j & 1) << 2 | (x[off + 3] >>> j & 1) << 3;
            int o = box[n];
            y0 |= (o & 1) << j;
            y1 |= (o >>> 1 & 1) << j;
            y2 |= (o >>> 2 & 1) << j;
            y3 |= (o >>> 3 & 1) << j;
        }
        x[off] = y0;
        x[off + 1] = y1;
        x[off + 2] = y2;
        x[off + 3] = y3;
    }

    /** Serpent linear transformation. */
    private static void transform(int[] x) {
        x[0] = Integer.rotateLeft(x[0], 13);
        x[2] = Integer.rotateLeft(x[2], 3);
        x[1] = x[1] ^ x[0] ^ x[2];
        // A plain shift, not a rotation, as in the Serpent linear transformation.
        x[3] = x[3] ^ x[2] ^ (x[0] << 3);
        x[1] = Integer.rotateLeft(x[1], 1);
        x[3] = Integer.rotateLeft(x[3], 7);
        x[0] = x[0] ^ x[1] ^ x[3];
        // A plain shift here too.
        x[2] = x[2] ^ x[3] ^ (x[1] << 7);
        x[0] = Integer.rotateLeft(x[0], 5);
        x[2] = Integer.rotateLeft(x[2], 22);
    }

    private static int getInt(byte[] b, int off) {
        // Little-endian; the top byte needs no mask because the shift by 24 pushes its sign bits
        // out.
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte)v;
        b[off + 1] = (byte)(v >>> 8);
        b[off + 2] = (byte)(v >>> 16);
        b[off + 3] = (byte)(v >>> 24);
    }
}
