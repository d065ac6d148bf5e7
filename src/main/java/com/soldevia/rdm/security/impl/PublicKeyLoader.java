/*
 * Builds an RSA public key from a Base64 X.509-encoded value. getSettingOrProperty looks the value
 * up with both an environment-specific name, such as device.public.key.PRODUCTION, and the plain
 * name device.public.key.
 */
package com.soldevia.rdm.security.impl;

import com.soldevia.rdm.security.exception.RDMException;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PublicKeyLoader {

    public static RSAPublicKey loadPublicKey(String serialNo, ServerEnvironment serverEnvironment) throws RDMException {
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");

            final String encodedKey = RdmSecurityUtils.getSettingOrProperty(serialNo, "device.public.key" + "." +
                    serverEnvironment.name(), "device.public.key", serverEnvironment);

            final byte[] decodedKey = org.bouncycastle.util.encoders.Base64.decode(encodedKey);

            // Only the two checked key exceptions are wrapped; unchecked errors from lookup or
            // decoding pass through unchanged.
            return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RDMException(e);

        } catch (InvalidKeySpecException e) {
            throw new RDMException(e);
        }
    }
}
