package com.soldevia.rdm.security.impl;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class to decrypt AES GCM protected strings and cache the results.
 */

public class SecureStringCache {

    /**
     * Static and shared across threads. Keys are SHA-256 hashes of the input. Only non-empty
     * results are stored, so a failed decryption is tried again on every call.
     */
    private static Map<String, String> decryptCache = new ConcurrentHashMap<String, String>();

    /**
     * Method to derive cipher key.
     * @return String
     */
    static String deriveCipherKey() {
        // decode the reversed native key
        byte[] keyStringByte = org.bouncycastle.util.encoders.Base64.decode(new StringBuilder()
                .append(RDMCipherNative.getTransCipherSecretKey()).reverse().toString());
        // Pad to get 128 bit key
        byte[] paddedKey = Arrays.copyOf(keyStringByte, 16);
        // The key is always 16 bytes (AES-128): copyOf zero-pads shorter input and truncates
        // longer input.
        SecretKeySpec key = new SecretKeySpec(paddedKey, "AES");
        // Encode the binary key as text
        return new String(org.bouncycastle.util.encoders.Base64.encode(key.getEncoded()));
    }

    /**
     * Method to decrypt a encrypted based on AES GCM 128 bit wrapping key.
     * @param input string to decrypt
     * @return Decrypted string
     */

    public static String decrypt(String input) {
        // A null input throws NullPointerException here. getBytes uses the platform default
        // charset.
        String cacheKey = sha256Hash(input.getBytes());
        // check in cache
        if (RdmSecurityUtils.trimmedLength(decryptCache.get(cacheKey)) != 0) {
            return decryptCache.get(cacheKey);
        }
        // not in cache decrypt, add in cache
        String decrypted = decryptAesGcm(input);
        if (RdmSecurityUtils.trimmedLength(decrypted) != 0) {
            decryptCache.put(cacheKey, decrypted);
        }
        return decrypted;
    }

    /**
     * Method to create SHA256 Hash
     * @param input Input
     * @return Hashed output
     */

    static String sha256Hash(byte[] input) {
        String println = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.reset();
            byte[] hash = md.digest(input);
            println = new String(org.bouncycastle.util.encoders.Base64.encode(hash));
        } catch (NoSuchAlgorithmException e) {
            RdmSecurityUtils.logInfo("Exception while generating hash : " + e.getMessage());
        }
        return println;
    }

    /**
     * Method to decrypt using AES GCM128.
     * @param input input
     * @return Decrypted input
     */

    static String decryptAesGcm(String input) {

        String key = deriveCipherKey();
        try {
            ByteBuffer decryptedData = ByteBuffer.wrap(org.bouncycastle.util.encoders.Base64.decode(input.getBytes("UTF-8")));
            // The decoded input is laid out as a 12-byte GCM nonce followed by the ciphertext and
            // tag. Input shorter than 12 bytes fails and ends as null.
            byte[] nonce = new byte[12];
            decryptedData.get(nonce);
            byte[] encData = new byte[decryptedData.remaining()];
            decryptedData.get(encData);
            SecretKeySpec wrappingKey = new SecretKeySpec(org.bouncycastle.util.encoders.Base64.decode(key), "AES");
            Cipher cipher = null;

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey, new IvParameterSpec(nonce));
            return new String(cipher.doFinal(encData));

        } catch (Exception e) {
            RdmSecurityUtils.logInfo("Exception :" + e.getMessage());
        }
        // Any failure is logged and yields null, which decrypt does not cache.
        return null;
    }
}
