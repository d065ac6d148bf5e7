/*
 * Prepares the host pieces the RDM library reads, once per test, and makes RSA key pairs; start
 * returns the directory the tests hand to every library call.
 */
package com.soldevia.rdm.security;

import android.app.Application;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;

import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

import standin.AndroidKeyStoreProvider;
import standin.HostTrustProvider;
import standin.RdmServer;

/**
 * What the app and its host give the library before it is used: the Android runtime name, the
 * application, the device key store, and the settings file that the server stand-in writes (its key,
 * tenant and telemetry settings; the server itself is not needed and is stopped).
 */
final class RdmHost {

    private RdmHost() {
    }

    static String start() throws Exception {
        System.setProperty("java.runtime.name", "Android Runtime");
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        AndroidKeyStoreProvider.install();
        HostTrustProvider.install();
        RdmServer.start("PRODUCTION").stop();
        // The app's cache directory is the dir argument that the tests pass to the database,
        // settings and crypto calls.
        return app.getCacheDir().getAbsolutePath();
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // Every Java platform must provide an RSA KeyPairGenerator, so
            // NoSuchAlgorithmException only surfaces as an IllegalStateException.
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
