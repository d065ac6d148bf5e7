/*
 * Keeps key pairs and their certificates in a PKCS12 file inside a given directory, with the file
 * name and password held as SettingsStore settings for that directory. Each method finds the file
 * through getKeyStoreFileName and opens it with getEncodedPassword, which derives the char array
 * from the saved setting. saveKeyPair writes each new pair to a freshly named file, copying any
 * existing store there under a new saved password, and signPayload and loadPrivateKey read entries
 * back by alias. deleteKeyPair rewrites a store that only opens with the raw saved password so it
 * opens with the derived one.
 */
package com.soldevia.rdm.security.core.fallback;

import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.SettingsStore;
import org.bouncycastle.util.encoders.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * getKeyStorePassword, createSelfSignedCertificate and parseCertificate are not declared here and
 * come from the superclass of the same simple name.
 */
public class KeyStoreManager extends com.soldevia.rdm.security.core.spi.KeyStoreManager {
    /**
     * The same password opens the store and the entry. Returns null when the file is absent, and
     * also when the alias is absent, since KeyStore.getEntry then gives null. A wrong password, an
     * unreadable file or an entry that is not a private-key entry becomes RDMException.
     */
    private KeyStore.PrivateKeyEntry loadPrivateKeyEntry(String keyStorePath, char[] password, String alias) throws RDMException {
        InputStream kis = null;
        try {
            File file=new File(keyStorePath);
            if(!file.exists())
                return null;


            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            kis = new FileInputStream(keyStorePath);
            keyStore.load(kis, password);

            return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                    new KeyStore.PasswordProtection(password));

        } catch (Exception e) {
            throw new RDMException("Read private key exception.", e);
        } finally {
            // Closing here releases the stream on both the return and the exception paths; a
            // failed close is only printed.
            if (kis != null) {
                try {
                    kis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * The stored password for the directory is passed through
     * DbCredentialProvider.getDecodedPassword. The result opens both the store and its entries.
     */
    private char[] getEncodedPassword(String fileStore) throws RDMException {
        char[] clearTextPassword = getKeyStorePassword(fileStore);
        DbCredentialProvider credentialProvider = new DbCredentialProvider();
        return credentialProvider.getDecodedPassword(new String(clearTextPassword));
    }

    /**
     * Returns the key store file name saved in the settings, or the default name if none is saved.
     */
    public String getKeyStoreFileName(String fileStore) {
        try {
        	SettingsStore settingsStore = new SettingsStore();
            String filename = settingsStore.loadSetting(fileStore, "KS_FILE_KEY");

            // A missing or blank setting falls back to the default name, so a directory with no
            // saved name still resolves to a file path.
            if (RdmSecurityUtils.trimmedLength(filename) == 0) {
                filename = "rdata.ki";
            }

            return filename;
        } catch (Exception e) {
            RdmSecurityUtils.logInfo("Failed to get filename");
        }

        // Reached only when reading the setting throws; callers then build a path that is the
        // directory plus a separator with no file name.
        return "";
    }

    /**
     * Returns the encoded X509 certificate stored under the given alias.
     *
     * @param path  directory of the key store
     * @param alias alias of the key entry
     * @return encoded certificate
     * @throws RDMException if no entry exists for the alias
     */
    @Override
    public String signPayload(String path, String alias) throws RDMException {
        String keyStorePath = path + File.separator + getKeyStoreFileName(path);
        KeyStore.PrivateKeyEntry pkEntry = loadPrivateKeyEntry(keyStorePath, getEncodedPassword(path), alias);
        // Null here means either no store file in the directory or no entry under the alias.
        if (pkEntry == null) {
            throw new RDMException("Certificate not found for the given Alias.");
        }
        Certificate certificate = pkEntry.getCertificate();
        try {
            RdmSecurityUtils.logCertificateValidity((X509Certificate) certificate);
            // The DER bytes become Base64 text, which is ASCII, so the default-charset String
            // conversion keeps it intact.
            return new String(Base64.encode(certificate.getEncoded()));
        } catch (CertificateEncodingException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Saves the key pair under alias in a new store file with a random name. With no current store
     * file, a new empty store uses the current password. Otherwise the old contents are copied to
     * the new file under a new random password, which is saved. The old file is deleted once the
     * settings name the new one. Returns true or throws RDMException.
     */
    @Override
    public boolean saveKeyPair(String fileStore, KeyPair keyPair, String certProvided, String alias) throws RDMException {

        Certificate certificate = null;
        InputStream kis = null;
        OutputStream kos = null;

        try {
            // With no certificate text, the inherited helper builds a self-signed certificate for
            // the key pair; otherwise the supplied text is parsed.
            if (certProvided == null) {
                certificate = createSelfSignedCertificate(keyPair, 1000, "SHA1WithRSA");

            } else {
                certificate = parseCertificate(certProvided);
            }


            Certificate[] chain = {certificate};

            KeyStore keyStore = KeyStore.getInstance("PKCS12");


            char[] encodedPassword = getEncodedPassword(fileStore);
            // Every call picks a new random name, so a save never writes into the file the
            // settings name at that moment.
            String newKeyStoreFileName = RdmSecurityUtils.randomUuid()+".ki";
            String oldKeyStoreFileName = getKeyStoreFileName(fileStore);

            File oldKeyStoreFile = new File(fileStore + File.separator + oldKeyStoreFileName);

            if (!oldKeyStoreFile.exists()) {
                // First store: an empty key store protected by the password derived from the
                // current saved setting.
                keyStore.load(null, encodedPassword);
            } else {
                // The 12-character raw value is what gets saved; the array derived from it
                // protects the new file, the same derivation getEncodedPassword applies when it
                // later reads the setting.
                String newPassword = RdmSecurityUtils.randomString(12);

                DbCredentialProvider credentialProvider = new DbCredentialProvider();
                char[] clearTextPassword = credentialProvider.getDecodedPassword(newPassword);
                // The copy creates the new file, which is loaded so the new entry joins the
                // entries already there.
                RdmSecurityUtils.copyKeyStore(fileStore, oldKeyStoreFileName,
                        encodedPassword, clearTextPassword, newKeyStoreFileName);
                kis = new FileInputStream(fileStore + File.separator + newKeyStoreFileName);
                keyStore.load(kis, clearTextPassword);

                // From here the new derived password protects both the entry and the file.
                encodedPassword = clearTextPassword;

                // the existing store was copied under a newly generated password, which is saved here
                storeKeyStorePassword(fileStore, newPassword);
            }

            // The settings name the new file before the store below is written; when no old store
            // existed, the named file appears only once store succeeds.
            storeKeyStoreFileName(fileStore, newKeyStoreFileName);

            // A failed delete is only logged. The old file stays but is no longer named in the
            // settings; with no old file there is nothing to delete.
            if (!RdmSecurityUtils.deleteFile(fileStore + File.separator + oldKeyStoreFileName))
                RdmSecurityUtils.logInfo("Unable to delete old keystore file name");

            // An entry under the same alias already in the copied store is replaced, as
            // KeyStore.setKeyEntry overrides existing aliases.
            keyStore.setKeyEntry(alias, keyPair.getPrivate(), encodedPassword, chain);

            // Writes over the copied file with the full store, new entry included.
            kos = new FileOutputStream(fileStore + File.separator + newKeyStoreFileName);


            keyStore.store(kos, encodedPassword);
            kos.flush();


            return true;
        } catch (IOException e) {
            throw new RDMException(e);
        } catch (GeneralSecurityException e) {
            throw new RDMException(e);
        } finally {
            try {

                if (kis != null)
                    kis.close();

                if (kos != null)
                    kos.close();

            } catch (IOException e) {
            }
        }
    }

    @Override
    public PrivateKey loadPrivateKey(String path, String alias) throws RDMException {
        // The lookup works as in signPayload; a missing file or alias becomes RDMException.
        String keyStorePath = path + File.separator + getKeyStoreFileName(path);
        KeyStore.PrivateKeyEntry pkEntry = loadPrivateKeyEntry(keyStorePath, getEncodedPassword(path), alias);
        if (pkEntry == null) {
            throw new RDMException("Key not found for the given Alias.");
        }
        pkEntry.getPrivateKey();
        return pkEntry.getPrivateKey();
    }

    @Override
    public void storePassword(String path, String alias) throws RDMException {
        // Loads the current store, removes the entry under the alias and writes the store back to
        // the same file name under the same password.
        FileInputStream fisPswdKeyStore = null;
        FileOutputStream fos = null;
        try {
            String keyStoreFile = getKeyStoreFileName(path);
            char[] clearTextPassword = getEncodedPassword(path);
            KeyStore passwordStore = KeyStore.getInstance("PKCS12");
            fisPswdKeyStore = new FileInputStream(path + File.separator + keyStoreFile);

            passwordStore.load(fisPswdKeyStore, clearTextPassword);

            passwordStore.deleteEntry(alias);

            RdmSecurityUtils.logInfo("Key Deleted from keyStore with alias:" +alias);
            fos = new FileOutputStream(path + File.separator + keyStoreFile);
            passwordStore.store(fos, clearTextPassword);
            fos.flush();
        } catch (Exception e) {
            throw new RDMException("Read private key exception.", e);
        } finally {
            if (fisPswdKeyStore != null) {
                try {
                    fisPswdKeyStore.close();
                } catch (IOException e) {
                    RdmSecurityUtils.logInfo("ERROR::" + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Saves the key store password in the settings, updating it only when it differs.
     *
     * @param filePath
     * @throws RDMException if the settings cannot be written
     */
    public void storeKeyStorePassword(String filePath, String password) throws RDMException {
        try {
            SettingsStore settingsStore = new SettingsStore();
            String available = settingsStore.loadSetting(filePath, "KEY_STORE_PWD");
            // A blank or missing setting is created with saveSetting; an existing one is updated
            // only when it differs, and the comparison ignores letter case.
            if (RdmSecurityUtils.trimmedLength(available) != 0) {
                if (!available.equalsIgnoreCase(password)) {
                    settingsStore.updateSetting(filePath, "KEY_STORE_PWD", password);
                }
            } else {
                settingsStore.saveSetting(filePath, "KEY_STORE_PWD", password);
            }


        } catch (RDMException e) {
            // RDMException is logged and rethrown unchanged, while RDMDBException is wrapped.
            RdmSecurityUtils.logInfo("Failed to add KeyStore password in Db : " + e.getMessage());
            throw e;
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo("Failed to add KeyStore password in Db : " + e.getMessage());
            throw new RDMException(e);
        }
    }

    /**
     * Saves the key store file name in the settings, updating it only when it differs.
     *
     * @param filePath
     * @throws RDMException if the settings cannot be written
     */
    public void storeKeyStoreFileName(String filePath, String filename) throws RDMException {
        try {
        	SettingsStore settingsStore = new SettingsStore();
            // Follows the same save-or-update rule as the password, but any failure, RDMException
            // included, is wrapped in a new RDMException.
            String available = settingsStore.loadSetting(filePath, "KS_FILE_KEY");
            if (RdmSecurityUtils.trimmedLength(available) != 0) {
                if (!available.equalsIgnoreCase(filename)) {
                    settingsStore.updateSetting(filePath, "KS_FILE_KEY", filename);
                }
            } else {
                settingsStore.saveSetting(filePath, "KS_FILE_KEY", filename);
            }

        } catch (Exception e) {
            RdmSecurityUtils.logInfo("Failed to add KeyStore file name in Db : ");
            throw new RDMException(e);
        }
    }

    /**
     * Re-protects the key store with the encoded password if it cannot be opened with it yet.
     */
    @Override
    public void deleteKeyPair(String path, String alias) throws RDMException {

        DbCredentialProvider credentialProvider = new DbCredentialProvider();
        // The static credential is set from the alias before any password is derived below.
        DbCredentialProvider.setDbCredential(alias);

        String filename = getKeyStoreFileName(path);
        File file = new File(path + File.separator + filename);

        // Without a store file there is nothing to rewrite, and the method returns without
        // changes.
        if (!file.exists()) {
            RdmSecurityUtils.logInfo("KeyStore file doesn't exists so no need to handle keystore upgrade");
            return;
        }

        // Two candidate passwords: the raw saved setting and the form derived from it.
        char[] clearTextPassword = getKeyStorePassword(path);
        char[] encodedPassword = credentialProvider.getDecodedPassword(new String(clearTextPassword));

        InputStream kis = null;
        OutputStream kos = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            kis = new FileInputStream(path + File.separator + filename);
            try{
                // If the derived password already opens the store, nothing is rewritten.
                keyStore.load(kis, encodedPassword);
                RdmSecurityUtils.logInfo("keystore upgrade is already handled");
            }catch (IOException e) {
                RdmSecurityUtils.logInfo("Keystore upgrade is not handled. " + e.getMessage());
                // The failed load has already read part of the first stream, so a fresh stream
                // starts again at the beginning of the file.
                kis.close();
                kis = new FileInputStream(path + File.separator + filename);
                keyStore.load(kis, clearTextPassword);
                // change key entry into new keystore
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    String eAlias = aliases.nextElement();

                    // Each entry is read with the raw password and must be a private-key entry;
                    // any other kind ends the loop with an exception, wrapped as RDMException.
                    KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) keyStore.getEntry(eAlias,
                            new KeyStore.PasswordProtection(clearTextPassword));

                    // Setting the same alias replaces the entry with one protected by the derived
                    // password, keeping its certificate chain.
                    keyStore.setKeyEntry(eAlias, pke.getPrivateKey(), encodedPassword, pke.getCertificateChain());
                }
                kos = new FileOutputStream(path + File.separator + filename);
                // The whole store is written back under the derived password, so a later call
                // opens it on the first attempt.
                keyStore.store(kos, encodedPassword);
                kos.flush();
                RdmSecurityUtils.logInfo("Keystore upgrade handled successfully");
            }
        } catch (Exception e) {
            throw new RDMException(e);
        }finally {
            try {
                if (kis != null) {
                    kis.close();
                }

                if (kos != null) {
                    kos.close();
                }
            }catch (IOException e){

            }
        }
    }
}
