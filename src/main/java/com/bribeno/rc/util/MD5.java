/*
 * Turns a string into the 32-character lowercase hex form of its MD5 digest.
 */
package com.bribeno.rc.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
    /** Lowercase hex MD5 of the UTF-8 bytes of str. */
    public static String getMessageDigest(String str) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x keeps leading zeros and prints a negative byte as unsigned, so -1 becomes "ff"
            // and each byte adds exactly two digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
