package com.soldevia.rdm.security;

import android.app.Application;

import com.soldevia.rdm.security.android.telemetry.AppContextHolder;

import org.bouncycastle.util.encoders.Base64;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import standin.AndroidKeyStoreProvider;
import standin.HostTrustProvider;

/**
 * What the app and its host give the library before it is used: the Android runtime name, the
 * application, the device key store, and the settings file props/config.properties (in the working
 * directory) with a server key of the test's own.
 */
final class RdmHost {
    static final KeyPair SERVER_KEY = newKeyPair();

    private RdmHost() {
    }

    static String start() throws IOException {
        System.setProperty("java.runtime.name", "Android Runtime");
        Application app = RuntimeEnvironment.getApplication();
        AppContextHolder.init(app);
        AndroidKeyStoreProvider.install();
        HostTrustProvider.install();
        Properties props = new Properties();
        props.setProperty("device.public.key", Base64.toBase64String(SERVER_KEY.getPublic().getEncoded()));
        props.setProperty("tenant.public.key.id", "1");
        props.setProperty("tenant.code", "test");
        props.setProperty("telemetry.request.time.interval", "1200000");
        props.setProperty("mtom.authentication.required", "false");
        props.setProperty("enable.debug.logs", "false");
        props.setProperty("sdk.version", "1.38");
        File file = new File("props/config.properties");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            props.store(out, null);
        }
        return app.getCacheDir().getAbsolutePath();
    }

    static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
