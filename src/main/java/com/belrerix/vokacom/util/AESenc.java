/*
 * Encrypts and decrypts strings with one fixed key, using UTF-8 text on both sides. Each call
 * builds a fresh Cipher, so one instance can be reused for any number of calls.
 */
package com.belrerix.vokacom.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) under a 16-character key, which also serves as the IV; Base64 text in
 * and out. Failures return null.
 */
public class AESenc {
    /**
     * Must be exactly 16 bytes once UTF-8 encoded, because the same bytes serve as the IV, which
     * CBC requires to be 16 bytes. With any other length, init throws and both methods return
     * null.
     */
    private final byte[] key;

    public AESenc(String key) {
        this.key = key.getBytes(StandardCharsets.UTF_8);
    }

    public String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decrypt(String encrypted) {
        try {
            // Surrounding whitespace is trimmed before Base64 decoding; invalid Base64 or a
            // padding failure lands in the catch and returns null.
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(encrypted.trim())), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher;
    }
}
