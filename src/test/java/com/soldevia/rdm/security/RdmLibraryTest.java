/*
 * Tests the RDM security library under Robolectric. setUp starts the host through RdmHost, takes
 * the library's database and deletes every stored device event, so each test starts with none. The
 * tests cover settings and event storage, a server command that broadcasts to the app and records
 * its completion, refusal of an expired UIDAI certificate, the device key in the key store,
 * telemetry rate limiting, a notifier that never replies, the environment mismatch check and the
 * key-pair digest check. All calls share the directory that RdmHost.start returns.
 */
package com.soldevia.rdm.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldevia.rdm.security.android.SqlLiteDBHandler;
import com.soldevia.rdm.security.core.ComponentFactory;
import com.soldevia.rdm.security.core.data.entity.DeviceEventRecord;
import com.soldevia.rdm.security.core.models.CommandDetails;
import com.soldevia.rdm.security.core.spi.KeyStoreManager;
import com.soldevia.rdm.security.core.spi.RdmDatabase;
import com.soldevia.rdm.security.exception.CertificateValidationException;
import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.CertificateProvider;
import com.soldevia.rdm.security.impl.CryptoOpsImpl;
import com.soldevia.rdm.security.impl.DeviceNotifierManagerImpl;
import com.soldevia.rdm.security.impl.DeviceRegistrationManagerImpl;
import com.soldevia.rdm.security.impl.RdmSecurityUtils;
import com.soldevia.rdm.security.impl.ServerEnvironment;
import com.soldevia.rdm.security.impl.SettingsStore;

import org.bouncycastle.util.encoders.Base64;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

@RunWith(RobolectricTestRunner.class)
public class RdmLibraryTest {
    private static final String SERIAL = "A400SN000001";
    private String dir;
    private RdmDatabase db;

    @Before
    public void setUp() throws Exception {
        dir = RdmHost.start();
        db = ComponentFactory.getDbHandler();
        // the library's database helpers live for the process, as on a device: start each test empty
        DeviceEventRecord[] old = db.getAllDeviceEvents(dir);
        // Every event id is collected and then purged; with no events, the array is empty and
        // nothing is purged.
        int[] ids = new int[old.length];
        for (int i = 0; i < old.length; i++) {
            ids[i] = old[i].getId();
        }
        db.purgeDeviceEvents(dir, ids);
    }

    /**
     * The value given to setEncData is what getEventData returns after the event is stored, as the
     * first test checks.
     */
    private static DeviceEventRecord event(String type) {
        DeviceEventRecord event = new DeviceEventRecord();
        event.setEventType(type);
        event.setEncData("data");
        return event;
    }

    @Test
    public void settingsAndEventsAreStoredReadBackAndPurged() throws Exception {
        assertTrue(db instanceof SqlLiteDBHandler);
        db.insertClientSettings(dir, "colour", "blue");
        assertEquals("blue", db.getSettingsValue(dir, "colour"));
        db.updateClientSettings(dir, "colour", "red");
        assertEquals("red", db.getSettingsValue(dir, "colour"));
        db.deleteClientSettings(dir, "colour");
        // A deleted setting reads back as an empty string, not null.
        assertEquals("", db.getSettingsValue(dir, "colour"));

        db.insertDeviceEvent(dir, event("first"));
        db.insertDeviceEvent(dir, event("second"));
        DeviceEventRecord[] events = db.getAllDeviceEvents(dir);
        // Events come back in insertion order, so purging the id at index 0 leaves only "second".
        assertEquals(2, events.length);
        assertEquals("data", events[0].getEventData());
        db.purgeDeviceEvents(dir, new int[] {events[0].getId()});
        events = db.getAllDeviceEvents(dir);
        assertEquals(1, events.length);
        assertEquals("second", events[0].getEventType());
    }

    @Test
    public void serverCommandRunsByNameTellsTheAppAndIsRecorded() throws Exception {
        String[] received = new String[1];
        // LocalBroadcastManager delivers broadcasts through the main looper, which is why
        // idleMainLooper must run before received[0] is checked.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent.getStringExtra("RE_REGISTER_MESSAGE");
            }
        }, new IntentFilter("RE_REGISTER_INTENT"));
        CommandDetails command = new CommandDetails();
        command.setCommand("_RDM_Reregister");
        command.setCommandId("7");
        command.setCommandData("register again");
        command.setEnvironment(ServerEnvironment.PRODUCTION);

        ComponentFactory.createCommandExecutor("_RDM_Reregister").executeCommand(command, dir, SERIAL, "host", 0, "RDS");
        ShadowLooper.idleMainLooper();

        assertEquals("register again", received[0]);
        DeviceEventRecord[] events = db.getAllDeviceEvents(dir);
        assertEquals(1, events.length);
        // The command's completion is stored as exactly one event; an unknown command name gives a
        // null executor rather than an exception.
        assertEquals("_RDM_CommandCompleted", events[0].getEventType());
        assertNull(ComponentFactory.createCommandExecutor("_RDM_NoSuchCommand"));
    }

    private void writeUidaiCertData(String environment) throws Exception {
        // The certificate bundled for the environment is decoded from base64 as X.509. Its RSA
        // modulus and exponent are written through bigIntegerToString into a JSON file named
        // uidaiCertData in dir.
        X509Certificate uidai = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(CertificateProvider.getCertificateForEnvironment(environment))));
        RSAPublicKey key = (RSAPublicKey) uidai.getPublicKey();
        try (FileWriter out = new FileWriter(dir + "/uidaiCertData")) {
            out.write("{\"environment\":\"" + environment + "\",\"modulus\":\"" + RdmSecurityUtils.bigIntegerToString(key.getModulus())
                    + "\",\"exponent\":\"" + RdmSecurityUtils.bigIntegerToString(key.getPublicExponent()) + "\"}");
        }
    }

    @Test
    public void pidEncryptionRefusesTheExpiredUidaiCertificate() throws Exception {
        writeUidaiCertData("PRODUCTION");
        try {
            // At the given timestamp the PRODUCTION certificate must fail validation, giving a
            // CertificateValidationException before any encryption.
            new CryptoOpsImpl(dir, SERIAL).encryptPidData("<Pid/>".getBytes(), "2026-12-15T10:00:00", ServerEnvironment.PRODUCTION);
            fail("an expired UIDAI certificate must not encrypt");
        } catch (CertificateValidationException e) {
            assertEquals("UIDAI certificate is not valid", e.getMessage());
        }
        // in the registered environment, here STAGING, the staging certificate is the one checked
        SettingsStore.updateSetting(dir, "registered_server_environment", "STAGING");
        writeUidaiCertData("STAGING");
        try {
            // This overload takes no environment argument. The file was rewritten with the STAGING
            // key first, so the certificate check is what fails, not a key mismatch.
            new CryptoOpsImpl(dir, SERIAL).encryptPidData("<Pid/>".getBytes(), "2026-12-15T10:00:00");
            fail("an expired UIDAI certificate must not encrypt");
        } catch (CertificateValidationException e) {
            assertEquals("UIDAI certificate is not valid", e.getMessage());
        }
    }

    @Test
    public void keyStoreSavesLoadsAndDeletesTheDeviceKey() throws Exception {
        KeyStoreManager keyStore = ComponentFactory.getKeyStore();
        KeyPair pair = RdmHost.newKeyPair();
        // Saving returns true. The private key loads back equal, and signPayload's base64 result
        // decodes as an X.509 certificate carrying the saved public key.
        assertTrue(keyStore.saveKeyPair(dir, pair, null, SERIAL));
        assertEquals(pair.getPrivate(), keyStore.loadPrivateKey(dir, SERIAL));
        X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.decode(keyStore.signPayload(dir, SERIAL))));
        assertEquals(pair.getPublic(), certificate.getPublicKey());
        // After storePassword, loadPrivateKey must throw RDMException.
        keyStore.storePassword(dir, SERIAL);
        try {
            keyStore.loadPrivateKey(dir, SERIAL);
            fail("the deleted key must be gone");
        } catch (RDMException expected) {
        }
    }

    @Test
    public void telemetryIsRateLimitedPerDevice() throws Exception {
        // The first request for this serial is allowed and the next one is refused.
        // updateLastAccessTime keeps it refused.
        db.insertClientSettings(dir, SERIAL, "DC1");
        assertTrue(db.allowedToSendTelemetryRequest(dir, SERIAL, "host", "model", ServerEnvironment.PRODUCTION));
        assertFalse(db.allowedToSendTelemetryRequest(dir, SERIAL, "host", "model", ServerEnvironment.PRODUCTION));
        db.updateLastAccessTime(dir, SERIAL);
        assertFalse(db.allowedToSendTelemetryRequest(dir, SERIAL, "host", "model", ServerEnvironment.PRODUCTION));
    }

    @Test(timeout = 60000)
    public void aNotifierThatNeverRepliesDoesNotHoldTheCaller() throws Exception {
        // The socket on port 27015, with a backlog of 1, accepts the connection but never reads or
        // answers. The 60 second timeout fails the test if showNotification waits for a reply.
        // try-with-resources closes the socket afterwards.
        try (ServerSocket notifier = new ServerSocket(27015, 1, InetAddress.getLocalHost())) {
            new DeviceNotifierManagerImpl().showNotification("title", "message", "");
        }
    }

    @Test
    public void anotherEnvironmentThanTheRegisteredOneIsRefused() throws Exception {
        SettingsStore.saveSetting(dir, "registered_server_environment", "STAGING");
        DeviceRegistrationManagerImpl manager = new DeviceRegistrationManagerImpl(dir);
        // Requesting the registered STAGING environment passes; requesting PRODUCTION must throw
        // the mismatch RDMException.
        manager.setServerEnvironment(ServerEnvironment.STAGING);
        try {
            manager.setServerEnvironment(ServerEnvironment.PRODUCTION);
            fail("a PRODUCTION request on a STAGING registration must be refused");
        } catch (RDMException e) {
            assertEquals("Registered Environment & current environment mismatch", e.getMessage());
        }
    }

    @Test
    public void keyPairIntegrityFollowsTheStoredModulusDigest() throws Exception {
        // With no digest stored yet, verification passes. After storing the digest of modulus-1,
        // that same modulus passes and modulus-2 is refused.
        RdmSecurityUtils.verifyKeyPairIntegrity(dir, "modulus-1", SERIAL);
        RdmSecurityUtils.storeModulusDigest(dir, "modulus-1", SERIAL);
        RdmSecurityUtils.verifyKeyPairIntegrity(dir, "modulus-1", SERIAL);
        try {
            RdmSecurityUtils.verifyKeyPairIntegrity(dir, "modulus-2", SERIAL);
            fail("another key pair must be refused");
        } catch (RDMException e) {
            assertEquals("Key pair integrity failed", e.getMessage());
        }
    }
}
