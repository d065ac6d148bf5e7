package com.soldevia.rdm.security.impl;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * Stand-in for the client's native cipher library, which cannot be had here. signWithPrivateKey does
 * the real SHA256withRSA signature. The members that give the library's hidden strings and secrets
 * (the server URLs, the SQL key, the database credential, the pin key, the library paths, the
 * authorization header) refuse: nothing here decodes or holds them.
 */
public class RDMCipherNative {

    public static byte[] signWithPrivateKey(byte[] data, String privateKeyPem) {
        try (PEMParser parser = new PEMParser(new StringReader(privateKeyPem))) {
            Object pem = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            PrivateKey key = pem instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) pem).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) pem);
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (IOException | GeneralSecurityException | ClassCastException e) {
            throw new IllegalArgumentException("cannot sign with that key", e);
        }
    }

    public static String decryptUsingAESCBCPKCS5Padding(String cipherText, String environmentName) {
        throw refused("decryptUsingAESCBCPKCS5Padding");
    }

    public static String buildAuthHeader(String url, String method, String body, String date, String environment) {
        throw refused("buildAuthHeader");
    }

    public static String getTransCipherSecretKey() {
        throw refused("getTransCipherSecretKey");
    }

    public static String getDbCred(String key) {
        throw refused("getDbCred");
    }

    public static String getCertPinKey() {
        throw refused("getCertPinKey");
    }

    public static String getLibraryFilePaths(String encodedNames) {
        throw refused("getLibraryFilePaths");
    }

    private static UnsupportedOperationException refused(String member) {
        return new UnsupportedOperationException(member + ": the native cipher library is not available");
    }
}
