/*
 * Static helpers for the client's security layer: JSON mapping, SHA-256 and Base64 encoding, key
 * and certificate parsing, PEM output, keystore copying, and typed reads and writes of settings
 * kept through SettingsStore under per-database keys. Most setting helpers follow one pattern:
 * load a string by key, treat a null or whitespace-only value as absent through trimmedLength,
 * then save, update, delete or parse it. Errors are handled in two styles: methods declared to
 * throw RDMException wrap database and crypto failures, while the rest log through the device
 * store and return a fallback such as null, false, 0, an empty string or "NA". resolvePreprodCert
 * is the longest flow; it combines the registered environment, the unified and validation flags,
 * signature checks and a public-key hash comparison.
 */
package com.soldevia.rdm.security.impl;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaMiscPEMGenerator;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import java.security.KeyStoreSpi;

import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.AliasProvider;
import com.soldevia.rdm.security.exception.CertificateValidationException;
import com.soldevia.rdm.security.exception.RDMDBException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.models.CustomProxy;
import com.soldevia.rdm.security.models.DataHolder;
import com.soldevia.rdm.security.models.DomainOverrideDetail;
import com.soldevia.rdm.security.models.ProxyDAO;
import com.soldevia.rdm.security.models.RDMConstants;
import com.soldevia.rdm.security.models.UidaiCertificateData;
import com.soldevia.rdm.security.models.UidaiPreprodCertData;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Holds only static methods and one constant table, so the class keeps no state between calls; the
 * state that persists lives in SettingsStore rows, files under the given directory, and the
 * keystore.
 */
public class RdmSecurityUtils {

    /**
     * Lowercase nibble-to-character table read by toHex, so hex output is always lowercase.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Builds the two halves of a DataHolder with one shared random IV. The data is encrypted
     * symmetrically with that IV and the timestamp string derived from time. The payload is
     * encrypted through the server key for the given environment, using the same IV.
     */
    public static DataHolder buildDataHolder(String data, long time, String payload, ServerEnvironment serverEnvironment) throws RDMException {
        String timestamp;
        CryptoHelper cryptoHelper = new CryptoHelper();

        // Generated once and handed to both crypto calls below, so the symmetric part and the
        // server-key part are tied to the same IV.
        byte[] iv = CryptoUtil.generateRandomBytes();


        // Uses the default time zone and second precision, so two calls within the same second
        // give the same timestamp string.
        timestamp = formatTimestamp(time);
        // Uses the platform default charset for data.getBytes(); the receiver must decode with a
        // matching charset.
        String symData = cryptoHelper.symmetricCrypt(data.getBytes(), iv, timestamp, false);

        String authData = cryptoHelper.encryptWithServerKey(payload, iv, serverEnvironment);

        return new DataHolder(symData, authData);
    }

    /**
     * Builds the exact string whose signature resolvePreprodCert verifies, by joining the fields
     * with no separators. The first six fields are concatenated as they are, so a null there
     * becomes the text "null", while the six optional trailing fields become empty when null.
     * Reordering or adding fields changes the signed text, and every existing signature would then
     * fail to verify.
     */
    private static String buildCertSignatureData(UidaiCertificateData data) {
        return data.getTxnId() +
                data.getStatus() +
                data.getModulus() +
                data.getExponent() +
                data.getCertIdentifier() +
                data.getSignedDeviceCert() +
                (data.getDeviceCode() != null ? data.getDeviceCode() : "") +
                (data.getTimestamp() != null ? data.getTimestamp() : "") +
                (data.getNonce() != null ? data.getNonce() : "") +
                (data.getPreProdCI() != null ? data.getPreProdCI() : "") +
                (data.getPreProdKeyModulas() != null ? data.getPreProdKeyModulas() : "") +
                (data.getPreProdKeyPublicExponent() != null ? data.getPreProdKeyPublicExponent() : "");
    }

    /**
     * Creates a new mapper on each call and omits null fields from the output. For example, an
     * object whose nonce is null is written without a nonce key at all.
     */
    public static String toJson(Object data) throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return objectMapper.writeValueAsString(data);

    }


    /**
     * Ignores JSON properties the target class does not declare. On a parse or IO failure it logs
     * the error and returns null instead of throwing, so every caller must handle a null result
     * before casting or dereferencing it.
     */
    public static Object fromJson(String data, Class type) {
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            return objectMapper.readValue(data, type);

        } catch (IOException e) {
            logError(e.getMessage(), e);

        }
        return null;

    }

    /**
     * Reports ANDROID when the java.runtime.name property is missing or blank, or equals "Android
     * Runtime" ignoring case; every other runtime reports JAVA.
     */
    public static String getPlatform() {
        String platform = "JAVA";
        String runtimeName = System.getProperty("java.runtime.name");
        if (RdmSecurityUtils.trimmedLength(runtimeName) == 0 || runtimeName.equalsIgnoreCase("Android Runtime")) {
            platform = "ANDROID";
        }
        return platform;
    }

    /**
     * Draws each character independently from a 62-character alphanumeric alphabet with
     * SecureRandom. A len of 0 returns an empty string, and a negative len makes the StringBuilder
     * constructor throw.
     */
    public static String randomString(int len) {
        String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom rnd = new SecureRandom();

        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    /**
     * Takes the last 12 bytes of the timestamp. For the 19-character formatTimestamp layout
     * yyyy-MM-dd'T'HH:mm:ss, that is everything from the dash before the day to the end:
     * -ddTHH:mm:ss.
     */
    public static byte[] buildIv(String isoTimestamp) {
        if (RdmSecurityUtils.trimmedLength(isoTimestamp) == 0) {
            throw new RuntimeException("Blank/Null isoTimestamp. Can not generate IV.");
        }
        // Blank input is rejected above. A non-blank string shorter than 12 bytes still makes
        // Arrays.copyOfRange throw, because the start index becomes negative.
        return lastBytes(isoTimestamp, 12);
    }

    /**
     * Takes the last 16 bytes. For a 19-character timestamp that starts at the final digit of the
     * year, so the AAD covers y-MM-ddTHH:mm:ss.
     */
    public static byte[] buildAad(String isoTimestamp) {
        if (RdmSecurityUtils.trimmedLength(isoTimestamp) == 0) {
            throw new RuntimeException("Blank/Null isoTimestamp. Can not generate AAD.");
        }
        return lastBytes(isoTimestamp, 16);
    }

    /**
     * Encodes with the platform default charset and copies the trailing numBytes bytes. This
     * requires the encoded length to be at least numBytes.
     */
    private static byte[] lastBytes(String isoTimestamp, int numBytes) {
        byte[] timestampBytes = isoTimestamp.getBytes();
        int timestampLen = timestampBytes.length;
        return Arrays.copyOfRange(timestampBytes, timestampLen - numBytes, timestampLen);
    }

    /**
     * Creates a new SimpleDateFormat on each call because that class is not thread-safe. The
     * output has no zone designator and uses the JVM default time zone.
     */
    public static String formatTimestamp(long time) {
        SimpleDateFormat isoTimestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return isoTimestampFormat.format(new Date(time));
    }

    // Formats the date as yyyyMMdd.
    public static String formatDate(Date date) {
        // Reads the date fields in the default time zone through Calendar, so the same Date can
        // give a different day on a machine with another zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so January comes back as 0 and the +1 makes it print as
        // 01.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return String.format("%04d", Integer.valueOf(year)) + String.format("%02d", Integer.valueOf(month))
                + String.format("%02d", Integer.valueOf(day));
    }

    /**
     * Reads props/config.properties, resolved against the working directory, when that file
     * exists. A key missing from the file is an error. When the file does not exist, the lookup
     * goes to EnvironmentProperties for the given environment instead, so the file fully replaces
     * the environment defaults rather than layering over them.
     */
    public static String getProperty(String propertyName, ServerEnvironment serverEnvironment) throws RDMException {

        InputStream input = null;
        String property = null;
        try {
            Properties props = new Properties();
            File configPropertyFile = new File("props/config.properties");
            if (!configPropertyFile.exists()) {
                return EnvironmentProperties.getInstance(serverEnvironment).getProperty(propertyName);
            } else {

                input = new FileInputStream(configPropertyFile);

                props.load(input);
                property = props.getProperty(propertyName);
                if (property == null) {
                    // Thrown inside the try block, so it reaches the RDMException handler below
                    // and is rethrown with the same message; the finally block still closes the
                    // stream.
                    throw new RDMException("Property Value not found.");
                }
            }


        } catch (RDMException e) {
            throw new RDMException(e.getMessage());
        } catch (FileNotFoundException e) {
            throw new RDMException("File Not found ::" + e.getMessage());

        } catch (IOException e) {
            throw new RDMException("IO Exception " + e.getMessage());

        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignore) {
                }
            }
        }


        return property;
    }

    /**
     * A stored setting for the key and customer code wins. A null or whitespace-only value falls
     * through to getProperty, so failures of the property lookup surface as that method's
     * RDMException, while database failures are wrapped here.
     */
    public static String getSettingOrProperty(final String dbKey, final String customerCode,
                                              final String propertyName, ServerEnvironment environment) throws RDMException {

        try {
            final String value = ComponentFactory.getDbHandler().getSettingsValue(dbKey, customerCode);
            if (RdmSecurityUtils.trimmedLength(value) != 0) {
                return value;
            }
            // fall back to the properties when no setting is stored.
            return getProperty(propertyName, environment);

        } catch (RDMDBException e) {
            throw new RDMException("Property read exception ::" + e.getMessage());

        }

    }

    /**
     * Returns the Base64 text of the SHA-256 digest of the string, using platform-default bytes.
     * It is a one-way hash, and storeModulusDigest and verifyKeyPairIntegrity both depend on
     * getting the same text for the same input.
     */
    public static String decryptString(String pin) throws RDMException {
        CryptoHelper cryptoHelper = new CryptoHelper();
        return new String(org.bouncycastle.util.encoders.Base64.encode(cryptoHelper.sha256(pin.getBytes())));
    }

    /**
     * Same hash-then-Base64 as decryptString, applied to raw bytes; resolvePreprodCert uses it to
     * compare two encoded public keys.
     */
    public static String decryptBytes(byte[] bytes) throws RDMException {
        byte[] digest = new CryptoHelper().sha256(bytes);
        return new String(org.bouncycastle.util.encoders.Base64.encode(digest));
    }

    /**
     * Encodes the signed big-endian two's-complement bytes. A positive value whose top bit is set
     * gets a leading zero byte, so the result decodes back to the same number in
     * buildRsaPublicKey.
     */
    public static String bigIntegerToString(BigInteger bigInt) {
        return new String(org.bouncycastle.util.encoders.Base64.encode(bigInt.toByteArray()));
    }

    /**
     * Any write or close failure is only logged, and the method then returns whatever reached the
     * StringWriter, which may be an empty string; callers cannot tell a failure from an empty
     * result.
     */
    public static String privateKeyToPem(PrivateKey privateKey) {
        StringWriter writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(writer);
        try {
            // The inner try handles write errors and the outer finally makes sure close is
            // attempted even when writing threw.
            try {
                pemWriter.writeObject(new JcaMiscPEMGenerator(privateKey));
                pemWriter.flush();
            } catch (IOException e) {
                RdmSecurityUtils.logInfo("Error while getting privateKey: " + e.getMessage());
            }

        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                RdmSecurityUtils.logInfo("Error while getting privateKey: " + e.getMessage());
            }
        }
        return writer.toString();

    }

    /**
     * Writes the key's standard encoding under a PUBLIC KEY PEM header. As with privateKeyToPem,
     * failures only log and may leave the returned string empty.
     */
    public static String publicKeyToPem(RSAPublicKey publicKey) {
        StringWriter writer = new StringWriter();
        PemWriter pemWriter = new PemWriter(writer);
        try {
            try {

                pemWriter.writeObject(new PemObject("PUBLIC KEY", publicKey.getEncoded()));
                pemWriter.flush();
            } catch (IOException e) {
                RdmSecurityUtils.logInfo("Unable to write a public rsa key: " + e.getMessage());
            }

        } finally {
            try {
                pemWriter.close();
            } catch (IOException e) {
                RdmSecurityUtils.logInfo("Unable to write a public rsa key: " + e.getMessage());
            }
        }
        return writer.toString();


    }

    /**
     * Checks the certificate against the current system time. Not-yet-valid and expired
     * certificates are logged and reported as false rather than thrown.
     */
    public static boolean isCertificateValid(X509Certificate x509Certificate) {
        try {
            x509Certificate.checkValidity();
            return true;
        } catch (CertificateNotYetValidException innerEx) {
            RdmSecurityUtils.logError(innerEx.getMessage(), innerEx);

        } catch (CertificateExpiredException innerEx) {
            RdmSecurityUtils.logError(innerEx.getMessage(), innerEx);

        }
        return false;

    }

    /**
     * Logs only the validity window, formatted in the default time zone, and logs it regardless of
     * any logging setting because the flag passed is true.
     */
    public static void logCertificateValidity(X509Certificate x509Certificate) {
        String CN = x509Certificate.getSubjectDN().getName();
        String CA = x509Certificate.getIssuerDN().getName();

        Date notBeforeDate = x509Certificate.getNotBefore();
        Date notAfterDate = x509Certificate.getNotAfter();

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String notBefore = format.format(notBeforeDate);
        String notAfter = format.format(notAfterDate);

        RdmSecurityUtils.logMessage("DeviceCert NotBefore:" + notBefore, true);
        RdmSecurityUtils.logMessage("DeviceCert NotAfter:" + notAfter, true);

    }

    /**
     * Scans both arrays and throws when the deciding matched command is flagged. Each command
     * whose name matches an enum constant overwrites both the message and the flag, so the last
     * match across the two loops decides. For example, a persistent internal event followed by a
     * time-sync error whose getSyncRequired is false leaves no exception. Names that match no
     * constant are skipped.
     */
    public static void checkBlockedCommands(CommandDetails[] events, CommandDetails[] timeSynchronisation, boolean isShowErrorEvents, boolean isShowTimeSyncErrorEvents) throws RDMException {
        boolean isErrorEvent = false;
        String message = null;
        if (isShowErrorEvents) {
            InternalEventType internalEvent;
            for (CommandDetails ev : events) {
                try {
                    // Enum valueOf throws IllegalArgumentException for a name with no matching
                    // constant; the catch below uses that to skip unknown commands.
                    internalEvent = InternalEventType.valueOf(ev.getCommand());
                    if (internalEvent != null) {
                        message = InternalEventType.valueOf(ev.getCommand()).getDescription();
                        isErrorEvent = InternalEventType.valueOf(ev.getCommand()).isPersistent();
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }

        // Runs after the event loop, so a time-sync match here overrides any message and flag set
        // there.
        if (isShowTimeSyncErrorEvents) {
            TimeSyncError timeSyncError;
            for (CommandDetails ev : timeSynchronisation) {
                try {
                    timeSyncError = TimeSyncError.valueOf(ev.getCommand());
                    if (timeSyncError != null) {
                        message = TimeSyncError.valueOf(ev.getCommand()).getMessage();
                        isErrorEvent = TimeSyncError.valueOf(ev.getCommand()).getSyncRequired();
                    }
                } catch (IllegalArgumentException e) {
                }
            }

        }
        if (isErrorEvent) {
            throw new RDMException(message);
        }
    }

    /**
     * The flag selects which enum the names are checked against: true looks for InternalEventType
     * names and false for TimeSyncError names. It returns true on the first name that matches a
     * constant in that enum.
     */
    public static boolean hasBlockedCommand(CommandDetails[] commands, boolean isSyncEventRequired) {
        if (isSyncEventRequired) {
            for (CommandDetails ev : commands) {
                try {
                    InternalEventType incomingEvent = InternalEventType.valueOf(ev.getCommand());
                    if (incomingEvent != null) {
                        return true;
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
            return false;
        } else {
            for (CommandDetails ev : commands) {
                try {
                    TimeSyncError incomingEvent = TimeSyncError.valueOf(ev.getCommand());
                    if (incomingEvent != null) {
                        return true;
                    }
                } catch (IllegalArgumentException ignored) {

                }
            }
            return false;
        }
    }

    /**
     * Returns true only when Jackson parses the text into a non-null object of the type. A parse
     * failure gives false, and so does the JSON literal null, because it parses to null.
     */
    public static boolean canParseJson(String data, Class type) {
        try {

            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            Object obj = objectMapper.readValue(data, type);
            if (obj != null) {
                return true;
            }

        } catch (IOException ignore) {

        }

        return false;
    }

    public static String randomUuid() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Settings key is PRIVATE_KEY_MODULUS_DIGEST followed by a dot and the alias, the same key
     * that storeModulusDigest and removeModulusDigest use.
     */
    public static String getModulusDigest(String databaseName, String alias) throws RDMException {
        String modulusDigestName = "PRIVATE_KEY_MODULUS_DIGEST" + "." + alias;
        try {
            return SettingsStore.loadSetting(databaseName, modulusDigestName);
        } catch (RDMDBException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Stores the SHA-256 Base64 digest of the modulus, never the modulus itself. It updates when a
     * non-blank value already exists and saves otherwise, so the key holds a single row per alias.
     */
    public static void storeModulusDigest(String databaseName, String privateKeyModulus, String alias) throws RDMException {
        String modulusDigestName = "PRIVATE_KEY_MODULUS_DIGEST" + "." + alias;
        try {
            privateKeyModulus = RdmSecurityUtils.decryptString(privateKeyModulus);
            final String value = SettingsStore.loadSetting(databaseName, modulusDigestName);
            if (RdmSecurityUtils.trimmedLength(value) != 0) {
                SettingsStore.updateSetting(databaseName, modulusDigestName, privateKeyModulus);
            } else {
                SettingsStore.saveSetting(databaseName, modulusDigestName, privateKeyModulus);
            }
        } catch (RDMDBException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Deletes the digest row, after which verifyKeyPairIntegrity skips its check for that alias.
     */
    public static void removeModulusDigest(String databaseName, String alias) throws RDMException {
        String modulusDigestName = "PRIVATE_KEY_MODULUS_DIGEST" + "." + alias;
        try {
            SettingsStore.deleteSetting(databaseName, modulusDigestName);
        } catch (RDMDBException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Null-safe length: a null array counts as 0.
     */
    public static int arrayLength(Object[] array) {
        return array == null ? 0 : array.length;
    }

    public static int arrayLength(int[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * Null-safe length after trimming, so null, "" and "   " all give 0; the rest of the class
     * uses this as its blank test.
     */
    public static int trimmedLength(String value) {
        return value == null ? 0 : value.trim().length();
    }

    /**
     * Produces two lowercase hex characters per byte. For example, byte -1: (-1+128)/16+8 = 7+8 =
     * 15 gives 'f', and (-1+128)%16 = 15 gives 'f', so the result is "ff". Byte 26 gives 26/16 = 1
     * and 26%16 = 10, so the result is "1a".
     */
    public static String toHex(byte[] raw) {
        final int hex = 2;

        // Negative bytes are mapped to their unsigned value arithmetically instead of by bit masking.
        char[] chars = new char[hex * raw.length];

        for (int j = 0; j < raw.length; j++) {

            // Adding 8 restores the top bit that the +128 shift removed, which keeps the high
            // nibble in the range 8 to 15 for negative bytes.
            chars[j * hex] = HEX_DIGITS[raw[j] < 0 ? (raw[j] + 128) / 16 + 8 : raw[j] / 16];

            // The low nibble is unchanged by the +128 shift, so c % 16 gives the correct low digit
            // for both signs.
            char c = (char) (raw[j] < 0 ? raw[j] + 128 : raw[j]);

            chars[j * hex + 1] = HEX_DIGITS[c % 16];

        }

        return new String(chars);

    }

    /**
     * Sends the message to the device store's log. If the store cannot be obtained, the stack
     * trace goes to standard error instead of propagating.
     */
    public static void logInfo(String message) {
        try {
            ComponentFactory.getDeviceStore().log(message);
        } catch (RDMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as logInfo, but does nothing when logEnabled is false.
     */
    public static void logMessage(String message, boolean logEnabled) {
        if (logEnabled) {
            try {
                ComponentFactory.getDeviceStore().log(message);
            } catch (RDMException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the message together with the throwable through the device store, falling back to a
     * printed stack trace.
     */
    public static void logError(String message, Throwable throwable) {
        try {
            ComponentFactory.getDeviceStore().log(message, throwable);
        } catch (RDMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Source and destination files both live in destDir. The source PKCS12 store is loaded with
     * srcPass and written back out under destPass, which re-encrypts it with the new password. A
     * missing source does nothing, and any failure is only logged, so callers get no signal that
     * the copy failed.
     */
    public static void copyKeyStore(String destDir, String srcFile, char[] srcPass, char[] destPass, String destFile) {
        KeyStoreSpi keyStore = new PKCS12KeyStoreSpi.BCPKCS12KeyStore();
        if ((new File(destDir + File.separator + srcFile)).exists()) {

            FileInputStream is = null;
            FileOutputStream os = null;
            try {
                is = new FileInputStream(new File(destDir + File.separator + srcFile));
                // The input stream is closed right after loading so that the source file is no
                // longer held open while the destination is written.
                keyStore.engineLoad(is, srcPass);
                is.close();
                os = new FileOutputStream(new File(destDir + File.separator + destFile));
                keyStore.engineStore(os, destPass);
                os.close();
            } catch (Exception e) {
                RdmSecurityUtils.logInfo("Failed to copy KS File");
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException ignore) {

                }
            }
        }

    }

    /**
     * Reads every PEM object from the bytes and adds each X.509 certificate found as a trusted
     * entry; any other PEM object is skipped. Each alias is a random UUID, so duplicate
     * certificates become separate entries. Empty input gives an empty store.
     */
    public static KeyStore buildTrustStore(byte[] certificateChain) throws RDMException {
        try {

            PEMParser pemParser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(certificateChain)));
            Object object;
            // The BKS type needs a provider that offers it, such as Bouncy Castle, to be
            // registered. Without one, getInstance throws and the failure becomes an RDMException
            // carrying only the message.
            KeyStore trustStore = KeyStore.getInstance("BKS");
            // Loading with a null stream initialises an empty keystore; without a load call,
            // setCertificateEntry would throw.
            trustStore.load(null);
            while ((object = pemParser.readObject()) != null) {
                if (object instanceof X509CertificateHolder) {
                    JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
                    X509Certificate intermediateCert = converter.getCertificate((X509CertificateHolder) object);
                    trustStore.setCertificateEntry(
                            RdmSecurityUtils.randomUuid(), intermediateCert);

                }
            }
            return trustStore;
        } catch (Exception e) {
            throw new RDMException(e.getMessage());
        }
    }

    /**
     * Derby's create=true creates the rdm-client database under userDir on the first connection if
     * it does not exist yet.
     */
    public static String buildDerbyUrl(String userDir) {
        return "jdbc:derby:" + userDir + "/rdm-client;create=true";
    }

    /**
     * Both arguments are Base64 big-endian integers, as produced by bigIntegerToString. They are
     * read as signed values, so a modulus needs its leading zero byte to stay positive. Key-spec
     * or algorithm failures are wrapped in RDMException.
     */
    public static RSAPublicKey buildRsaPublicKey(String modulus, String pubExponent) throws RDMException {

        byte[] stackPubExp;
        byte[] stackModulus;
        stackModulus = org.bouncycastle.util.encoders.Base64.decode(modulus);

        stackPubExp = org.bouncycastle.util.encoders.Base64.decode(pubExponent);
        BigInteger bigModulus = new BigInteger(stackModulus);
        BigInteger bpublicExp = new BigInteger(stackPubExp);
        RSAPublicKeySpec keySpec = null;
        try {
            keySpec = new RSAPublicKeySpec(bigModulus, bpublicExp);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return (RSAPublicKey) keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            throw new RDMException(e);
        } catch (InvalidKeySpecException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Stores the text customerCode.terminalId under the key customerCode.terminalId; for example,
     * code "ab" and terminal "T1" store "ab.T1" under "customerCode.T1". An existing row is
     * rewritten only when the part before its first dot differs from the code, ignoring case.
     */
    public static void setCustomerCode(String databaseName, String customerCode, String terminalId) throws RDMException {
        String key = "customerCode" + "." + terminalId;
        final String customerCodeWithTerminal = customerCode + "." + terminalId;
        try {
            final String value = SettingsStore.loadSetting(databaseName, key);
            if (RdmSecurityUtils.trimmedLength(value) != 0) {

                // Only the text before the first dot is compared, so a customer code that itself
                // contains a dot never matches and is rewritten on every call.
                final String[] customerSplit = value.split("\\.");
                if (!customerCode.equalsIgnoreCase(customerSplit[0])) {
                    SettingsStore.updateSetting(databaseName, key, customerCodeWithTerminal);
                }
            } else {
                SettingsStore.saveSetting(databaseName, key, customerCodeWithTerminal);
            }
        } catch (RDMDBException e) {
            RdmSecurityUtils.logError("Error while setting customerCode in DB" + e.getMessage(), e);
            throw new RDMException(e);
        }

    }

    /**
     * Reads the row keyed sensor_detail_key_ followed by the terminal id; a missing row returns
     * whatever loadSetting gives for an absent key.
     */
    public static String getSensorDetail(String terminalId, String databaseName) throws RDMException {
        String key = "sensor_detail_key" + "_" + terminalId;
        try {

            return SettingsStore.loadSetting(databaseName, key);

        } catch (RDMDBException e) {
            throw new RDMException(e);
        }
    }

    /**
     * Returns the identity alias, with an underscore and the sensor detail appended when one is
     * stored for the terminal. Any failure is logged and yields the literal "NA" instead of an
     * exception.
     */
    public static String buildDeviceId(String terminalId, String databaseName) {
        try {

            AliasProvider deviceIdentity = ComponentFactory.getIdentityProvider();


            String sensorDetail = getSensorDetail(terminalId, databaseName);

            if (trimmedLength(sensorDetail) != 0) {
                return deviceIdentity.getAlias() + "_" + sensorDetail;
            }
            return deviceIdentity.getAlias();
        } catch (Exception e) {
            RdmSecurityUtils.logError(e.getMessage(), e);

        }
        return "NA";
    }

    /**
     * Picks the read timeout from the remaining lifetime of the certificate string returned by
     * signPayload for the role. Less than 86,400,000 ms (24 hours) left, or an already expired
     * certificate, gives 180000; otherwise, or on any failure, it gives 60000. For example, 10
     * hours left is 36,000,000 ms, which is below the threshold, so 180000.
     */
    public static int getReadTimeout(String databaseName, String role) {
        try {

            String cert =  ComponentFactory.getKeyStore().signPayload(databaseName, role);
            X509Certificate x509Certificate = (X509Certificate) parseCertificate(cert);

            Date notAfterDate = x509Certificate.getNotAfter();
            Date currentDate = new Date();
            long timeDifference = notAfterDate.getTime() - currentDate.getTime();

            // A past expiry makes the difference negative, which also falls below the threshold
            // and takes the longer timeout.
            if (timeDifference < 86400000L) {
                RdmSecurityUtils.logInfo("Device certificate is expired or about to expire. ReadTimeout : 180000");
                return 180000;
            } else {
                RdmSecurityUtils.logInfo("We have still time in device certificate expiry. ReadTimeout :60000");
            }

        } catch (Exception e) {
            RdmSecurityUtils.logInfo(
                    "Error occured while getting readTimeout based on cert expiry so returning the default readTimeout : 60000 :: errorMessage : " + e.getMessage());
        }
        return 60000;
    }


    /**
     * Blank input or "-1" gives an empty string. If the message starts with one of the listed
     * codes, the text after that code is returned trimmed, for example "1133 7" gives "7". When
     * that remainder is blank or the code occurs again later in the message, the result is "0". A
     * message that starts with no listed code gives "".
     */
    public static String extractSafetyNetErrorCode(String message) {
        try {
            final String[] errorCodes = {"1133", "1134", "1138", "1320", "1321", "1325"};
            if (trimmedLength(message) == 0 || message.equalsIgnoreCase("-1")) {
                return "";
            }
            for (String errorCode : errorCodes) {
                if (message.startsWith(errorCode)) {
                    // split treats the code as a regex, which is literal here because the codes
                    // are digits only; the leading piece is always empty because the message
                    // starts with the code.
                    String[] splitError = message.split(errorCode);
                    if (arrayLength(splitError) == 2 && trimmedLength(splitError[1]) != 0) {
                        return splitError[1].trim();
                    }
                    return "0";

                }
            }
        } catch (Exception e) {

            RdmSecurityUtils.logError("Error occured while getting actual safetyNet errorCode. errorMessage : " + e.getMessage(), e);

        }
        return "";
    }

    /**
     * Keys have no separator: terminal "T1" uses continuous_telemetry_keyT1, next to a global
     * continuous_telemetry_key. Each row is deleted only when it exists and its matching flag is
     * false. Errors are logged and swallowed.
     */
    public static void clearTelemetryKeys(String databaseName, String terminalId, boolean isContinuousTelemetryEnabledForTerminal, boolean isContinuousTelemetryEnabled) {
        try {
            String sensorDetail = SettingsStore.loadSetting(databaseName, "continuous_telemetry_key" + terminalId);
            if (trimmedLength(sensorDetail) != 0) {
                if (!isContinuousTelemetryEnabledForTerminal) {
                    SettingsStore.deleteSetting(databaseName, "continuous_telemetry_key" + terminalId);
                }
            }

            String cmos = SettingsStore.loadSetting(databaseName, "continuous_telemetry_key");
            if (trimmedLength(cmos) != 0) {
                if (!isContinuousTelemetryEnabled) {
                    SettingsStore.deleteSetting(databaseName, "continuous_telemetry_key");
                }
            }
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        } catch (Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }
    }

    /**
     * Write-once: if an environment is already stored, nothing changes. Otherwise the environment
     * reported by UidaiCertificateManager is saved. A database failure is rethrown, while an
     * RDMException from reading the stored environment, such as on an unregistered device, is only
     * logged and leaves no row.
     */
    public static void persistRegisteredEnvironment(String databaseName) throws RDMException {
        ServerEnvironment databaseEnvironment = getRegisteredEnvironment(databaseName);
        if (databaseEnvironment != null) {
            return;
        }
        try {
            UidaiCertificateManager manager = new UidaiCertificateManager(databaseName);
            String registeredEnvironment = manager.getStoredEnvironment();
            RdmSecurityUtils.logInfo("Registered environment from file : " + registeredEnvironment);
            SettingsStore.saveSetting(databaseName, "registered_server_environment", registeredEnvironment);
        } catch (RDMDBException e) {
            RdmSecurityUtils.logError("Exception occured while persisting registered server environment. error : " + e.getMessage(), e);
            throw new RDMException(e);
        } catch (RDMException e) {
            RdmSecurityUtils.logInfo("Exception occured while persisting registered server environment because device is not registered. error : " + e.getMessage());
        }
    }

    /**
     * Reads the stored environment name and maps it to the enum. A blank row, an unknown name or
     * any other failure gives null, which resolvePreprodCert treats as eligible.
     */
    public static ServerEnvironment getRegisteredEnvironment(String databaseName) {
        try {
            final String registeredEnvironment = SettingsStore.loadSetting(databaseName, "registered_server_environment");
            RdmSecurityUtils.logInfo("Registered environment from db: " + registeredEnvironment);
            if (trimmedLength(registeredEnvironment) != 0) {
                return ServerEnvironment.valueOf(registeredEnvironment);
            }
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error while getting registered server environment. error : " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Saves or refreshes each telemetry key whose flag is true and leaves the other key alone;
     * clearTelemetryKeys handles removal.
     */
    public static void updateTelemetryKeys(String terminalId, String databaseName, boolean isContinuousTelemetryEnabledForTerminal, boolean isContinuousTelemetryEnabled) {
        if (isContinuousTelemetryEnabledForTerminal) {
            storeTelemetryKey(databaseName, "continuous_telemetry_key" + terminalId);
        }

        if (isContinuousTelemetryEnabled) {
            storeTelemetryKey(databaseName, "continuous_telemetry_key");
        }
    }

    /**
     * The stored value is just databaseName concatenated with key, because readers such as
     * isTelemetryKeyEnabled only test whether the row is non-blank.
     */
    public static void storeTelemetryKey(String databaseName, String key) {
        try {
            String value = SettingsStore.loadSetting(databaseName, key);
            if (RdmSecurityUtils.trimmedLength(value) == 0) {
                SettingsStore.saveSetting(databaseName, key, databaseName + key);
            } else {
                SettingsStore.updateSetting(databaseName, key, databaseName + key);
            }
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        } catch (Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }
    }

    /**
     * Returns the PRE_PROD certificate string only when its public key hashes equal to a locally
     * stored UIDAI public key. userDir serves both as the database name for settings and as the
     * directory holding the local files. Only the first line of each file is read. IO failures
     * become a generic RDMException, and the reader is closed in finally.
     */
    public static String resolvePreprodCert(String userDir) throws RDMException {
        CryptoHelper cryptoHelper = new CryptoHelper();
        new CertificateProvider();
        RSAPublicKey uidaiPublicKey = null;
        BufferedReader reader = null;
        try {
            final ServerEnvironment registeredEnvironment = getRegisteredEnvironment(userDir);
            // A null environment, meaning nothing registered yet, passes this check; only a known
            // non-production environment is rejected.
            if (registeredEnvironment != null && registeredEnvironment != ServerEnvironment.PRODUCTION) {
                RdmSecurityUtils.logInfo("Registered server environment is not eligible for preprod cert. registeredServerEnvironment" + " : " + registeredEnvironment);
                throw new RDMException("Registered server environment is not eligible for preprod cert");
            }
            final String certificateString = CertificateProvider.getCertificateForEnvironment("PRE_PROD");
            // The certificate text is expected as Base64 DER without PEM headers, as
            // parseCertificate requires.
            final X509Certificate sslCertificate = (X509Certificate) parseCertificate(certificateString);

            if (!isCertificateValid(sslCertificate)) {
                RdmSecurityUtils.logInfo("UIDAI certificate is not valid. Environment : " + ServerEnvironment.PRE_PROD);
                throw new CertificateValidationException("UIDAI certificate is not valid");
            }
            final RSAPublicKey sslPublicKey = (RSAPublicKey) sslCertificate.getPublicKey();
            boolean nonPinageCert = RdmSecurityUtils.isUidaiCertificateUnified(userDir);
            boolean isCertValidationRequired = RdmSecurityUtils.isUidaiPublicKeyValidationRequired(userDir);
            // The unified flag takes precedence; the validation flag only matters when the unified
            // flag is not set. When neither is set, the plain branch below reads a bare
            // certificate with no signature check.
            if (nonPinageCert || isCertValidationRequired) {
                if (nonPinageCert) {
                    File nonPingageCertFile = new File(userDir + "/uidaiCertData");
                    if (nonPingageCertFile.exists()) {
                        RdmSecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                        reader = new BufferedReader(new FileReader(userDir + "/uidaiCertData"));
                        String certData = reader.readLine();

                        boolean isJson = RdmSecurityUtils.canParseJson(certData, UidaiCertificateData.class);
                        if (isJson) {
                            final UidaiCertificateData nonPinageCertData = (UidaiCertificateData) RdmSecurityUtils.fromJson(certData, UidaiCertificateData.class);
                            // Both fields must be non-empty before the signature is checked,
                            // because they are part of the signed text built by
                            // buildCertSignatureData.
                            if (nonPinageCertData.getDeviceCode().isEmpty() || nonPinageCertData.getTimestamp().isEmpty()) {
                                throw new RDMException("given UIDAI Pre-Prod certificate is compromised");
                            }
                            // The signature is always verified against the PRODUCTION environment
                            // key, regardless of the pre-prod target.
                            boolean isVerified = cryptoHelper.verifySignature(userDir, buildCertSignatureData(nonPinageCertData), nonPinageCertData.getSignature(), ServerEnvironment.PRODUCTION);
                            if (!isVerified) {
                                throw new CertificateValidationException("Uidai preprod certificate compromised");
                            }
                            // In this branch the comparison key comes from the modulus and
                            // exponent fields, not from a certificate.
                            uidaiPublicKey = RdmSecurityUtils.buildRsaPublicKey(nonPinageCertData.getPreProdKeyModulas(), nonPinageCertData.getPreProdKeyPublicExponent());
                        }
                    } else {
                        throw new RDMException("given UIDAI certificate doesnt exist");
                    }


                } else {
                    File uidaiCertData = new File(userDir + "/pre-prodUidaiCert");
                    if (uidaiCertData.exists()) {
                        RdmSecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                        reader = new BufferedReader(new FileReader(userDir + "/pre-prodUidaiCert"));
                        String certData = reader.readLine();
                        final boolean isJson = RdmSecurityUtils.canParseJson(certData, UidaiPreprodCertData.class);

                        if (isJson) {
                            final UidaiPreprodCertData prerodCertData = (UidaiPreprodCertData) RdmSecurityUtils.fromJson(certData, UidaiPreprodCertData.class);
                            // Here only the certificate text itself is signed, and the key used
                            // for comparison is taken from that certificate after the signature
                            // passes.
                            final boolean isVerified = cryptoHelper.verifySignature(userDir, prerodCertData.getCertificate(), prerodCertData.getSignature(), ServerEnvironment.PRODUCTION);
                            if (!isVerified) {
                                throw new CertificateValidationException("Uidai preprod certificate compromised");
                            }
                            final String uidaiPreProdCert = prerodCertData.getCertificate();
                            final X509Certificate uidaiCertificate = (X509Certificate) parseCertificate(uidaiPreProdCert);
                            uidaiPublicKey = (RSAPublicKey) uidaiCertificate.getPublicKey();

                        }
                    } else {
                        throw new RDMException("given UIDAI Pre-Prod certificate doesnt exist");
                    }
                }
            } else {
                File uidaiCertData = new File(userDir + "/pre-prodUidaiCert");
                if (uidaiCertData.exists()) {
                    RdmSecurityUtils.logInfo("File Exists Reading the Certdata from File.");
                    reader = new BufferedReader(new FileReader(userDir + "/pre-prodUidaiCert"));
                    String preProdCertificateData = reader.readLine();
                    // In this branch the first line of the file must be a Base64 DER certificate,
                    // not JSON.
                    final X509Certificate preProdCertificate = (X509Certificate) parseCertificate(preProdCertificateData);
                    uidaiPublicKey = (RSAPublicKey) preProdCertificate.getPublicKey();
                } else {
                    throw new RDMException("given UIDAI Pre-Prod certificate doesnt exist");
                }

            }
            // Both keys are compared as Base64 SHA-256 digests of their encoded forms, so any
            // difference in modulus or exponent makes the check fail.
            final String serverPublicKeyHash = decryptBytes(sslPublicKey.getEncoded());
            final String clientPublicKeyHash = decryptBytes(uidaiPublicKey.getEncoded());


            if (!clientPublicKeyHash.equalsIgnoreCase(serverPublicKeyHash)) {
                RdmSecurityUtils.logInfo("UIDAI client and server public key hash mismatch");
                throw new CertificateValidationException("UIDAI public key mismatch");
            }
            return certificateString;
        } catch (IOException ignore) {
            throw new RDMException("Not able to download the certificate or Not able to read the certificate from file.");
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Decodes Base64 to DER and parses a single X.509 certificate. A CertificateException is
     * wrapped in RDMException. Callers cast the result to X509Certificate.
     */
    public static Certificate parseCertificate(String certificateString) throws RDMException {

        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            byte[] decodeCertificate = org.bouncycastle.util.encoders.Base64.decode(certificateString);
            return (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(decodeCertificate));
        } catch (CertificateException e) {
            throw new RDMException(e);

        }
    }

    /**
     * The per-terminal key is checked first and the global key is used only when it is blank, so
     * either one being present means enabled. Errors give false.
     */
    public static boolean isTelemetryKeyEnabled(String databaseName, String terminalId) {
        try {
            String cmos = SettingsStore.loadSetting(databaseName, "continuous_telemetry_key" + terminalId);
            if (RdmSecurityUtils.trimmedLength(cmos) == 0) {
                cmos = SettingsStore.loadSetting(databaseName, "continuous_telemetry_key");
            }
            return RdmSecurityUtils.trimmedLength(cmos) != 0;
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        } catch (Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }
        return false;
    }

    /**
     * Parses the certificate string returned by signPayload for the alias and checks it against
     * the current time; any failure is logged and reported as false.
     */
    public static boolean isDeviceCertValid(String databaseName, String alias) {
        try {
            String cert =  ComponentFactory.getKeyStore().signPayload(databaseName, alias);
            Certificate certificate = parseCertificate(cert);
            return isCertificateValid((X509Certificate) certificate);
        } catch (Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }
        return false;
    }

    /**
     * Passes silently when no digest is stored for the alias. Otherwise it hashes the given
     * modulus the same way storeModulusDigest did and throws on a mismatch.
     */
    public static void verifyKeyPairIntegrity(String databaseName, String privateKeyModulus, String alias) throws RDMException {

        String storedModulus = getModulusDigest(databaseName, alias);
        if (RdmSecurityUtils.trimmedLength(storedModulus) != 0) {
            String privateKeyModulusDigest = decryptString(privateKeyModulus);
            if (!privateKeyModulusDigest.equalsIgnoreCase(storedModulus)) {
                RdmSecurityUtils.logInfo("Key pair integrity failed");
                throw new RDMException("Key pair integrity failed");
            }
        }
    }

    /**
     * Returns true when the file is already absent or was deleted, and false only when a delete
     * was attempted and failed.
     */
    public static boolean deleteFile(String filePath) {
        boolean flag;
        File existingFile = new File(filePath);
        if (existingFile.exists()) {
            flag = existingFile.delete();
            if (flag) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    public static boolean fileExists(String filePath) {
        File existingFile = new File(filePath);
        return existingFile.exists();
    }

    /**
     * Write-once marker: it stores "true" only when no value exists yet, so an existing row is
     * never changed here.
     */
    public static void setUidaiCertificateUnified(String databaseName) throws RDMException {
        try {
            final String value = SettingsStore.loadSetting(databaseName, "is_uidai_certificate_unified");
            if (RdmSecurityUtils.trimmedLength(value) != 0) {
                return;
            }
            SettingsStore.saveSetting(databaseName, "is_uidai_certificate_unified", "true");
        } catch (RDMDBException e) {
            RdmSecurityUtils.logError("Error while setting setUidaiCertificateUnifiedStatus" + e.getMessage(), e);
            throw new RDMException(e);
        }
    }

    /**
     * Any non-blank stored value counts as true, even the text "false". Read errors are logged and
     * give false.
     */
    public static boolean isUidaiCertificateUnified(final String databaseName) {
        try {
            boolean isNonPinage = false;

            final String value = SettingsStore.loadSetting(databaseName, "is_uidai_certificate_unified");
            if (RdmSecurityUtils.trimmedLength(value) != 0) {
                isNonPinage = true;
            }
            RdmSecurityUtils.logInfo("isUidaiCertificateUnified : " + isNonPinage);
            return isNonPinage;
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error while getting UIDAI certificate unified field fromDB : " + e.getMessage(), e);
        }

        return false;
    }

    /**
     * Unlike isUidaiCertificateUnified, this parses the value: only "true", ignoring case, gives
     * true, and a blank row gives false. Database errors are rethrown rather than defaulted.
     */
    public static boolean isUidaiPublicKeyValidationRequired(String databaseName) throws RDMException {
        try {
            final String value = SettingsStore.loadSetting(databaseName, "is_uidai_public_key_validation_required");
            if (RdmSecurityUtils.trimmedLength(value) != 0) {

                return Boolean.valueOf(value);
            }
            return false;
        } catch (RDMDBException e) {
            RdmSecurityUtils.logError(e.getMessage(), e);
            throw new RDMException(e);
        }
    }

    /**
     * Returns the part before the first dot of the customerCode.terminalId row written by
     * setCustomerCode. A blank terminal id, a missing row or any error gives null.
     */
    public static String getCustomerCode(String databaseName, String terminalId) {
        try {
            if (RdmSecurityUtils.trimmedLength(terminalId) != 0) {
                String key = "customerCode" + "." + terminalId;

                final String value = SettingsStore.loadSetting(databaseName, key);
                if (RdmSecurityUtils.trimmedLength(value) != 0) {
                    final String[] customerSplit = value.split("\\.");
                    final String customerCode = customerSplit[0];
                    RdmSecurityUtils.logInfo("Customer code from DB: " + customerCode);
                    return customerCode;

                }
            }
        } catch (Exception e) {
            RdmSecurityUtils.logError("Error while getting customer code from DB : " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Recurses into nested maps through flattenMap. Every other value, including a list inside a
     * list, is returned as is and later appended through its string form.
     */
    private static Object normalizeValue(Object value) {
        if (value instanceof Map) {
            return flattenMap((Map) value);
        }
        return value;

    }

    /**
     * Concatenates values in sorted key order, so the result is the same regardless of the map's
     * iteration order. List elements are appended in list order, and nested maps are flattened
     * recursively. For example, {b:"2", a:["x","y"]} gives "xy2". Keys must be Strings and
     * non-null for the TreeSet, and a null value is appended as the text "null".
     */
    public static String flattenMap(Map map) {
        String flatText = "";
        if (map == null || map.isEmpty()) {
            return flatText;
        }
        TreeSet<String> keys = new TreeSet<String>(map.keySet());

        for (String key : keys) {
            Object value = map.get(key);
            if (value instanceof List) {

                for (Object obj : (List<?>) value) {
                    flatText += normalizeValue(obj);
                }

            } else {
                flatText += normalizeValue(value);
            }
        }

        return flatText;

    }

    /**
     * Keeps the socket's enabled protocols that appear in the whitelist, preserving the socket's
     * order. With a null socket, a socket from the default SSLContext is inspected instead. A
     * non-SSL socket fails the cast.
     */
    public static String[] filterTlsProtocols(Socket socket) {
        if (socket == null) {
            try {
                socket = SSLContext.getDefault().getSocketFactory().createSocket();
            } catch (Exception e) {
                RdmSecurityUtils.logInfo(e.getMessage());
            }
        }
        final List<String> finalSupportedProtocols = new ArrayList<>();
        final String[] enabledProtocols = ((SSLSocket) socket).getEnabledProtocols();
        RdmSecurityUtils.logInfo("Device enabled protocols :" + Arrays.toString(enabledProtocols));
        for (String protocol : enabledProtocols) {
            if (Arrays.asList(RDMConstants.WHITELISTED_TLS_PROTOCOLS).contains(protocol)) {
                finalSupportedProtocols.add(protocol);
            }

        }
        RdmSecurityUtils.logInfo("Filtered protocols list :" + finalSupportedProtocols);
        return finalSupportedProtocols.toArray(new String[0]);
    }

    /**
     * Maps the stored JSON onto a CustomProxy. MANUAL_SETTING copies user, password, port and
     * host; USERNAME_AND_PASSWORD_SETTING copies only the credentials; any other type sets just
     * the type. A blank row, an unknown type name or unparsable JSON gives null.
     */
    public static CustomProxy getProxySettings(String databaseName) {

        SettingsStore settingsStore = new SettingsStore();
        try {
            final String proxyDao = SettingsStore.loadSetting(databaseName, "proxy_setting_key");
            if (RdmSecurityUtils.trimmedLength(proxyDao) == 0) {
                return null;
            }
            final ProxyDAO proxy = (ProxyDAO) RdmSecurityUtils.fromJson(proxyDao, ProxyDAO.class);
            final CustomProxy customProxy = new CustomProxy();
            customProxy.setProxyType(ProxyType.valueOf(proxy.getProxyType()));
            // The switch goes through toString and back to the enum, so it selects on the same
            // value that was just set from the stored proxyType.
            switch (ProxyType.valueOf(customProxy.getProxyType().toString())) {
                case MANUAL_SETTING:
                    customProxy.setProxyUser(proxy.getProxyUser());
                    customProxy.setProxyPassword(proxy.getProxyPassword());
                    customProxy.setPort(proxy.getPort());
                    customProxy.setHostip(proxy.getHostip());
                    customProxy.setProxyType(ProxyType.valueOf(proxy.getProxyType()));
                    break;

                case USERNAME_AND_PASSWORD_SETTING:
                    customProxy.setProxyUser(proxy.getProxyUser());
                    customProxy.setProxyPassword(proxy.getProxyPassword());
                    customProxy.setProxyType(ProxyType.valueOf(proxy.getProxyType()));

                    break;

                default:
                    customProxy.setProxyType(ProxyType.valueOf(proxy.getProxyType()));
                    break;

            }
            return customProxy;
        } catch (RDMDBException e) {
            RdmSecurityUtils.logInfo("Error in db :" + e.getMessage());
        } catch (Exception e) {
            RdmSecurityUtils.logInfo(e.getMessage());
        }

        return null;
    }
    
    /**
     * A blank row gives 0. A non-numeric value throws NumberFormatException, which the generic
     * handler logs before falling back to 0.
     */
    public static int getSslCertVersion(String databaseName) {
        try {
            final String sslCertVersion = SettingsStore.loadSetting(databaseName, "ssl_cert_version");
            return Integer.parseInt(trimmedLength(sslCertVersion) != 0 ? sslCertVersion : "0");
        } catch (RDMDBException e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Error in DB :");
            stringBuilder.append(e.getMessage());
            logInfo(stringBuilder.toString());

        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Error :");
            stringBuilder.append(e.getMessage());
            logInfo(stringBuilder.toString());
        }
        return Integer.parseInt("0");
    }

    /**
     * A blank row gives null. Because fromJson returns null on bad JSON, unparsable data also
     * gives null rather than an exception.
     */
    public static DomainOverrideDetail getDomainOverrideDetail(String databaseName) {
        SettingsStore settingsStore = new SettingsStore();
        try {
            final String domainOverrideDetailDao = SettingsStore.loadSetting(databaseName, "domain_override_detail_key");
            if (trimmedLength(domainOverrideDetailDao) == 0) {
                return null;
            }

            return (DomainOverrideDetail) RdmSecurityUtils.fromJson(domainOverrideDetailDao, DomainOverrideDetail.class);
        } catch (RDMDBException e) {
            logInfo("Error in db :" + e.getMessage());
        } catch (Exception e) {
            logInfo(e.getMessage());
        }
        return null;
    }

}
