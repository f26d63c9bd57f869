package com.belrerix.vokacom.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA (PKCS#1 v1.5) encryption under a public key given as Base64 X.509 text, as the API server
 * hands it out; the result is Base64 text.
 */
public class RSA {
    public String encrypt(String plain, String publicKey) throws GeneralSecurityException, IOException {
        byte[] der = Base64.getDecoder().decode(publicKey.replace("\"", "").trim());
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }
}
