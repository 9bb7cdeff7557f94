/*
 * Hashes the text's UTF-8 bytes and passes the full digest to DialerUtils.bytesToHex; a null text
 * throws NullPointerException.
 */
package com.elvalio.itelmobiledialer.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of a string, as 64 lower-case hex digits.
 */
public class HashUtils {
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return DialerUtils.bytesToHex(digest, digest.length);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support SHA-256, so this only turns a checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
