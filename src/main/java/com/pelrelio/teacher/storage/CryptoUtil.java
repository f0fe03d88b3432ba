/*
 * Provides byte-wise additive ciphering with a repeating key, its inverse, and an uppercase hex
 * MD5 digest of a UTF-8 string. encrypt and decrypt change the array in place from offset onward,
 * and decrypt undoes encrypt only when given the same key and offset.
 */
package com.pelrelio.teacher.storage;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil {
    /**
     * Adds key bytes modulo 256, starting from the key's first byte at offset and cycling through
     * it; data 200 plus key 100 gives 44. An empty key throws once any byte is processed.
     */
    public static void encrypt(byte[] key, byte[] bytes, int offset) {
        int bytesLength = bytes.length;
        int keyLength = key.length;
        int keyOffset = 0;
        for (int offsets = offset; offsets < bytesLength; offsets++) {
            int a = toUnsigned(bytes[offsets]);
            int b = toUnsigned(key[keyOffset]);
            int sum = (a + b) % 256;
            bytes[offsets] = (byte) sum;
            keyOffset++;
            keyOffset %= keyLength;
        }
    }

    public static void decrypt(byte[] key, byte[] bytes, int offset) {
        int bytesLength = bytes.length;
        int keyLength = key.length;
        int keyOffset = 0;
        for (int offsets = offset; offsets < bytesLength; offsets++) {
            int a = toUnsigned(bytes[offsets]);
            int b = toUnsigned(key[keyOffset]);
            // Adding 256 keeps the value non-negative before the modulo; 44 with key 100 gives
            // back 200.
            int difference = (a + 256 - b) % 256;
            bytes[offsets] = (byte) difference;
            keyOffset++;
            keyOffset %= keyLength;
        }
    }

    public static String md5Hex(String message) {
        try {
            MessageDigest md =
                    MessageDigest.getInstance("MD5");
            md.update(message.getBytes(Charset.forName("UTF-8")));
            // BigInteger drops leading zeros, so the loop below pads the result to the full 32 hex
            // digits.
            String md5 = new BigInteger(1, md.digest()).toString(16).toUpperCase();
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }

    private static int toUnsigned(byte b) {
        return b & 0xFF;
    }
}
