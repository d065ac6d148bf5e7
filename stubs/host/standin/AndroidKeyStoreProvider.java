/*
 * Registers a JCA provider named AndroidKeyStore whose Spi forwards every call to one PKCS12
 * store, built lazily and shared by the process. Every password is replaced with an empty one, and
 * reset drops the store so the next use starts empty. KeyStoreException from read calls is
 * rethrown as IllegalStateException.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Enumeration;

/**
 * Stand-in for the device's AndroidKeyStore, which the host (Robolectric) does not have: a JCA
 * provider of that name whose key store is one in-memory store for the process, loaded with null
 * and protected by no password, as on a device.
 */
public final class AndroidKeyStoreProvider extends Provider {
    private static final char[] NO_PASSWORD = new char[0];
    private static KeyStore store;

    private AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device key store");
        put("KeyStore.AndroidKeyStore", Spi.class.getName());
    }

    /** Makes "AndroidKeyStore" available, once. */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    /** Empties the store, as on a device whose app data was cleared. */
    public static synchronized void reset() {
        store = null;
    }

    static synchronized KeyStore store() {
        if (store == null) {
            try {
                store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
            } catch (IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        return store;
    }

    public static final class Spi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
            try {
                return store().getKey(alias, NO_PASSWORD);
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Entries need no password, as in the device key store. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
                throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
            return store().getEntry(alias, new KeyStore.PasswordProtection(NO_PASSWORD));
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return call(() -> store().getCertificateChain(alias));
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return call(() -> store().getCertificate(alias));
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return call(() -> store().getCreationDate(alias));
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            store().setKeyEntry(alias, key, NO_PASSWORD, chain);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            // Here the encoded key goes straight into the PKCS12 store, while the platform
            // AndroidKeyStore rejects this call with a KeyStoreException.
            store().setKeyEntry(alias, key, chain);
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            store().setCertificateEntry(alias, cert);
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            store().deleteEntry(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return call(() -> store().aliases());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return call(() -> store().containsAlias(alias));
        }

        @Override
        public int engineSize() {
            return call(() -> store().size());
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return call(() -> store().isKeyEntry(alias));
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return call(() -> store().isCertificateEntry(alias));
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return call(() -> store().getCertificateAlias(cert));
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore is not stored to a stream");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
            store();
        }

        private interface Call<T> {
            T run() throws KeyStoreException;
        }

        private static <T> T call(Call<T> call) {
            try {
                return call.run();
            } catch (KeyStoreException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
