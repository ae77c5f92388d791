package com.gardavan;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encoding of every body exchanged with the tracking service: AES in CBC mode with PKCS#5
 * padding under the key shared with the service, a random 16-byte IV ahead of the cipher text.
 */
final class CryptoUtil {

    /**
     * AES takes only 16, 24 or 32-byte keys, so this ASCII string must keep one of those lengths.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("g4rd4v4n-tr4ck1n".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final int IV_LENGTH = 16;

    static byte[] encrypt(String text) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on every call, so the same text encrypts to different bytes each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // The IV comes first, then the cipher text. A 5-byte text pads to 16 bytes, 32 in all; a
        // 16-byte text pads to 32 bytes, 48 in all.
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + body.length);
        System.arraycopy(body, 0, result, IV_LENGTH, body.length);
        return result;
    }

    static String decrypt(byte[] data) throws GeneralSecurityException {
        // Shorter data cannot hold an IV; exactly 16 bytes still fails in doFinal, since there is
        // no cipher text.
        if (data.length < IV_LENGTH)
            throw new GeneralSecurityException("Encrypted data is too short: " + data.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
