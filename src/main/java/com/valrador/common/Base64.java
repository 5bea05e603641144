package com.valrador.common;

/** Base64 with the calls of android.util.Base64; flags 0 is the standard alphabet with padding. */
public class Base64 {
    /**
     * flags is ignored: always the standard alphabet with padding and no line breaks.
     */
    public static String encodeToString(byte[] input, int flags) {
        return java.util.Base64.getEncoder().encodeToString(input);
    }

    public static byte[] decode(String str, int flags) {
        // flags is ignored here as well.
        return java.util.Base64.getDecoder().decode(str);
    }
}
