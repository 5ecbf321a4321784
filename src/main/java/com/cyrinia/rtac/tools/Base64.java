/*
 * Encodes bytes as standard Base64 without line breaks, using the platform encoder.
 */
package com.cyrinia.rtac.tools;

/**
 * Base64 on one line, for a header or a JSON string.
 */
public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
