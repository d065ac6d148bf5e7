/*
 * Wraps JCA calls for the client: AES-GCM keyed on a timestamp string, RSA PKCS#1 encryption of
 * short data under one of several public keys, RSA decryption with the device's private key,
 * SHA256withRSA signing and verifying, and plain digests. Every checked crypto failure is turned
 * into RDMException, so callers deal with one exception type. gcm and rsa build a fresh Cipher on
 * every call, and the class keeps no fields that change.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.exception.RDMException;

import org.bouncycastle.util.encoders.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The client's cryptography: AES-GCM with the IV and AAD taken from the ISO timestamp, RSA for session
 * keys (the server's key, the UIDAI key, the device key), SHA256withRSA signatures and digests.
 */
public class CryptoHelper {
    /**
     * GCM needs no padding. The ciphertext is the plaintext length plus the 16-byte tag, so 100
     * plain bytes seal to 116.
     */
    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final String RSA = "RSA/ECB/PKCS1Padding";
    /**
     * A 128-bit tag, that is 16 bytes appended on encryption and checked on decryption.
     */
    private static final int GCM_TAG_BITS = 128;

    /** Base64 of AES-GCM(plain); with prependTs the timestamp's bytes come first, as in a PID Data block. */
    public String symmetricCrypt(byte[] plain, byte[] aesKey, String isoTs, boolean prependTs) throws RDMException {
        try {
            // Decryption has to use the same isoTs, because the timestamp fixes both the IV and
            // the AAD.
            byte[] sealed = gcm(Cipher.ENCRYPT_MODE, aesKey, isoTs).doFinal(plain);
            if (prependTs) {
                byte[] ts = isoTs.getBytes(StandardCharsets.UTF_8);
                // Example: an n-byte timestamp ahead of 116 sealed bytes gives n + 116 bytes
                // before base64; decryptGcm does not strip such a prefix.
                sealed = ByteBuffer.allocate(ts.length + sealed.length).put(ts).put(sealed).array();
            }
            return new String(Base64.encode(sealed), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RDMException("Data encryption failed", e);
        }
    }

    /** The inverse of symmetricCrypt without the timestamp prefix. */
    public byte[] decryptGcm(byte[] cipherText, byte[] aesKey, String isoTs) throws RDMException {
        try {
            // A different key, timestamp or any changed ciphertext byte fails the tag check, which
            // raises a GeneralSecurityException that is rethrown as RDMException.
            return gcm(Cipher.DECRYPT_MODE, aesKey, isoTs).doFinal(cipherText);
        } catch (GeneralSecurityException e) {
            throw new RDMException("Registration Data decryption failed", e);
        }
    }

    /** Base64 of data encrypted with the server's public key (device.public.key) for env. */
    public String encryptWithServerKey(String ctxDir, byte[] data, ServerEnvironment env) throws RDMException {
        return rsaEncrypt(data, PublicKeyLoader.loadPublicKey(ctxDir, env));
    }

    /** Checks a base64 SHA256withRSA signature of data made with the server's key for env. */
    public boolean verifySignature(String ctxDir, String data, String signatureB64, ServerEnvironment env)
            throws RDMException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(PublicKeyLoader.loadPublicKey(ctxDir, env));
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            // Malformed base64 makes Base64.decode throw a runtime exception, which is why
            // RuntimeException is also caught. A well-formed but wrong signature returns false
            // instead of throwing.
            return signature.verify(Base64.decode(signatureB64));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new RDMException("Signature verification failed", e);
        }
    }

    public byte[] signSha256(PrivateKey key, String payload) throws RDMException {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(payload.getBytes(StandardCharsets.UTF_8));
            // Returns raw signature bytes, not base64, unlike the encrypt methods.
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new RDMException(e);
        }
    }

    /** Base64 of the PID session key encrypted with the UIDAI key that KeyProviderImpl gives for ctxDir. */
    public String encryptWithNamedKey(byte[] sessionKey, String ctxDir) throws RDMException {
        return rsaEncrypt(sessionKey, new KeyProviderImpl(ctxDir).getUidaiPublicKey());
    }

    public String encryptWithPublicKey(byte[] sessionKey, RSAPublicKey key) throws RDMException {
        return rsaEncrypt(sessionKey, key);
    }

    /** A session key the server encrypted for this device, decrypted with the device key. */
    public byte[] decryptWithKeyStore(byte[] encKey, String serial, String ctxDir) throws RDMException {
        try {
            // The private key is looked up in the key store by context directory and device
            // serial.
            return rsa(Cipher.DECRYPT_MODE, ComponentFactory.getKeyStore().loadPrivateKey(ctxDir, serial)).doFinal(encKey);
        } catch (GeneralSecurityException e) {
            throw new RDMException("Session key decryption failed", e);
        }
    }

    public byte[] sha256(byte[] data) throws RDMException {
        return digest("SHA-256", data);
    }

    public byte[] sha512(byte[] data) throws RDMException {
        return digest("SHA-512", data);
    }

    /** Part of the native library's hidden-secret decoding, which is not available here. */
    public byte[] decryptHex(byte[] data) throws RDMException {
        throw new RDMException("Secret decoding is not available");
    }

    /** Part of the native library's hidden-secret decoding, which is not available here. */
    public byte[] decrypt(byte[] data) throws RDMException {
        throw new RDMException("Secret decoding is not available");
    }

    private static Cipher gcm(int mode, byte[] aesKey, String isoTs) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(AES_GCM);
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"),
                new GCMParameterSpec(GCM_TAG_BITS, RdmSecurityUtils.buildIv(isoTs)));
        // AAD has to be given after init and before doFinal. It is authenticated but not
        // encrypted, so a different timestamp on decryption fails the tag check.
        cipher.updateAAD(RdmSecurityUtils.buildAad(isoTs));
        return cipher;
    }

    private static Cipher rsa(int mode, Key key) throws GeneralSecurityException {
        // PKCS#1 v1.5 limits one block to the key size minus 11 bytes; a 2048-bit key takes at
        // most 245 bytes, so a 32-byte session key fits.
        Cipher cipher = Cipher.getInstance(RSA);
        cipher.init(mode, key);
        return cipher;
    }

    private static String rsaEncrypt(byte[] data, RSAPublicKey key) throws RDMException {
        try {
            // Base64 output is ASCII only, so turning it into a String as UTF-8 loses nothing.
            return new String(Base64.encode(rsa(Cipher.ENCRYPT_MODE, key).doFinal(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new RDMException("Key encryption failed", e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) throws RDMException {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new RDMException(e);
        }
    }
}
