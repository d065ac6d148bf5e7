/*
 * Static helpers that draw from one shared SecureRandom: a 32-byte random array, and key pairs for
 * a named algorithm and size.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

/** Fresh keys: 32 random bytes for an AES-256 session key, and key pairs. */
public final class CryptoUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoUtil() {
    }

    public static byte[] generateRandomBytes() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    /**
     * An unknown algorithm name surfaces as RDMException; for example ("RSA", 2048) gives a
     * 2048-bit RSA pair.
     */
    public static KeyPair generateKeyPair(String algorithm, int bits) throws RDMException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
            generator.initialize(bits, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new RDMException(e);
        }
    }
}
