/*
 * Uses the JCA to provide AES-CBC with a random IV per message, AES-CTR, and a Diffie-Hellman
 * exchange that yields a 16-byte AES key. encryptAES and decryptAES share one CBC Cipher per
 * thread and initialise it again on every call. A KeyExchange holds one key pair at a time.
 * genPublicKey must run first to create the pair and prepare the agreement; genKey then combines
 * it with the peer's encoded public key.
 */
package com.valrador.common;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Crypto helper functions */
public class Ciphers {
    /**
     * Cipher objects hold state and are not thread-safe, so each thread gets its own instance,
     * created on first use.
     */
    private static ThreadLocal<Cipher> cipherAES = new ThreadLocal<Cipher>() {
        @Override
        protected Cipher initialValue() {
            return newAES();
        }
    };

    public static Cipher newAES() {
        try {
            return Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("get initialValue exception", e);
        }
    }

    /**
     * CTR mode uses no padding, so the output is as long as the input.
     */
    public static Cipher newStreamAES() {
        try {
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("get initialValue exception", e);
        }
    }

    /**
     * Uses a new zero-filled IV one block long, which is 16 bytes for AES.
     */
    public static Cipher initAES(Cipher c, byte[] key, boolean encrypt) {
        return initAES(c, key, new byte[c.getBlockSize()], encrypt);
    }

    /**
     * The key must be 16, 24 or 32 bytes; a bad key or IV comes back as an unchecked
     * RuntimeException.
     */
    public static Cipher initAES(Cipher c, byte[] key, byte[] iv, boolean encrypt) {
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        try {
            if (encrypt) {
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
            } else {
                c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), ivSpec);
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("get initialValue exception", e);
        }
        return c;
    }

    /** The result begins with the random IV of this message, one block long. */
    public static byte[] encryptAES(byte[] src, byte[] key) {
        Cipher c = cipherAES.get();
        try {
            // Each call draws a new random IV from the SecureRandom shared with KeyExchange.
            byte[] iv = new byte[c.getBlockSize()];
            KeyExchange.rand.nextBytes(iv);
            initAES(c, key, iv, true);
            // Copies the IV to the front and extends the array to hold the ciphertext after it.
            // With PKCS5 padding a 20-byte input becomes 32 bytes of ciphertext, 48 bytes in all.
            byte[] out = Arrays.copyOf(iv, iv.length + c.getOutputSize(src.length));
            c.doFinal(src, 0, src.length, out, iv.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("encryptAES exception", e);
        }
    }

    /**
     * Expects the layout encryptAES produces: the first block is taken as the IV and the rest is
     * decrypted. Errors from doFinal, such as a padding failure, are rethrown as RuntimeException.
     */
    public static byte[] decryptAES(byte[] src, byte[] key) {
        Cipher c = cipherAES.get();
        try {
            return initAES(c, key, Arrays.copyOf(src, c.getBlockSize()), false).doFinal(src, c.getBlockSize(), src.length - c.getBlockSize());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Security exception", e);
        }
    }

    public static class KeyExchange {
        public static SecureRandom rand = new SecureRandom();

        /**
         * Draws random primes of the given bit length until (p - 1) / 2 is also a probable prime,
         * so the number of tries depends on chance.
         */
        public static BigInteger getSafePrime(int bitLength) {
            BigInteger p;
            do {
                p = BigInteger.probablePrime(bitLength, rand);
            } while (!p.subtract(BigInteger.ONE).divide(TWO).isProbablePrime(100));
            return p;
        }

        /**
         * g and the fixed primes below are ready-made group parameters; the no-argument
         * constructor uses the 2048-bit prime.
         */
        public static BigInteger gInstance = new BigInteger("5");
        // 2048bit
        public static BigInteger pInstance2048 = new BigInteger(
                "27129533286287287757050576772808512804953858008007504677070913395386892574299153102695577703594490193730530899408717368153408278662082563038350550620285251516140275027859683124900571094338588678949419015886957696569635565594375590268767061622511156337324949823784610401903291894581919630824389082740029641201223174051441127196881398238952724934689776441529892807039472737876680747118899915665284474263664987048506345931084783836510699626618788408125927659044034663701007589391778270881765206820698691627612138822566850463048394902907920048380769736870444057295922970641590251899063627182168680778323775293568786323083");

        // 512bit
        public static BigInteger pInstance512 = new BigInteger
                ("7795347824969031823582708678213704667246631995084812030491432615788160795036244797130212224441140205965201520790806765913107560216218874323989020595611263");

        static final BigInteger TWO = new BigInteger("2");

        private final KeyPairGenerator keyGen;
        private final KeyAgreement keyAgree;
        private final KeyFactory keyFac;
        public final BigInteger p;
        public final BigInteger g;
        /**
         * Replaced on each genPublicKey call; genKey works with whichever pair is current.
         */
        private KeyPair keyPair;

        public KeyExchange() {
            this(pInstance2048, gInstance);
        }

        /**
         * Only looks up the DH implementations; no key material exists until genPublicKey runs.
         */
        public KeyExchange(BigInteger p, BigInteger g) {
            try {
                this.p = p;
                this.g = g;
                keyGen = KeyPairGenerator.getInstance("DiffieHellman");
                keyFac = KeyFactory.getInstance("DiffieHellman");
                keyAgree = KeyAgreement.getInstance("DiffieHellman");
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Security exception", e);
            }
        }

        public byte[] genPublicKey() {
            try {
                // Initialising with p and g again on every call produces a new pair each time.
                keyGen.initialize(new DHParameterSpec(p, g), rand);
                keyPair = keyGen.generateKeyPair();
                // genKey depends on this init, so calling it before genPublicKey fails.
                keyAgree.init(keyPair.getPrivate());
                // X.509 encoding, the same form genKey expects from the peer.
                return keyPair.getPublic().getEncoded();
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Security exception", e);
            }
        }

        public byte[] genKey(byte[] publicKey) {
            try {
                // lastPhase true completes a two-party agreement, and the peer key must use the
                // same p and g. The first 16 bytes of the shared secret then become the key, the
                // size of an AES-128 key.
                keyAgree.doPhase(keyFac.generatePublic(new X509EncodedKeySpec(publicKey)), true);
                // derivation
                return Arrays.copyOf(keyAgree.generateSecret(), 16);
            } catch (GeneralSecurityException e) {
                throw new RuntimeException("Security exception", e);
            }
        }
    }
}
