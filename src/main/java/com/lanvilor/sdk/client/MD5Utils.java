package com.lanvilor.sdk.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Utils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final int BUFFER_SIZE = 64 * 1024;

    /**
     * MD5 of the UTF-8 bytes of the text.
     */
    public static String toMD5(String text) {
        // Using UTF-8 gives the same digest for the same text, whatever the device's default
        // charset.
        return decodeHexKey(newDigest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The API takes the password as its MD5 (sauth_password), never in clear.
     */
    public static String getPasswordMD5(String password) {
        return toMD5(password);
    }

    /**
     * MD5 of the whole content of the file.
     */
    public static String getFileMD5(String fileName) throws IOException {
        final MessageDigest digest = newDigest();
        final InputStream is = new FileInputStream(fileName);
        try {
            final byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            is.close();
        }
        return decodeHexKey(digest.digest());
    }

    /**
     * Bytes as a lower-case hex string, two characters per byte.
     */
    public static String decodeHexKey(byte[] bytes) {
        // A 16-byte MD5 digest gives 32 characters.
        final char[] result = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first: byte 0xA5 (-91) gives "a5". The & 0x0f drops the sign
            // bits that >> copies from a negative byte.
            result[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0x0f];
            result[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String(result);
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must support MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
