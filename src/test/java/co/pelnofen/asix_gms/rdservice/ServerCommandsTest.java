/*
 * Queues commands on RdmServer for one serial, lets a separate DeviceRegistrationManagerImpl
 * deliver them through telemetry, and checks the toasts the app shows and the completions the
 * server records. setUp starts the server, sends an INFO request first and then opens the main
 * screen, so the reader is already known to the server when commands arrive. Each telemetry call
 * is one exchange followed by a settle, so the app can run what the commands posted.
 */
package co.pelnofen.asix_gms.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.soldevia.rdm.security.exception.RDMException;
import com.soldevia.rdm.security.impl.DeviceRegistrationManagerImpl;
import com.soldevia.rdm.security.impl.ServerEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.AppHost;
import standin.FingerImages;
import standin.RdmServer;

/**
 * Every server command of the client's Android map, handed out in telemetry answers by the server
 * stand-in, run by the library's executors (their completions come back with the next telemetry)
 * and shown by the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandsTest {
    private static final String SERIAL = "SPI0000001";
    private RdmServer server;
    private MainActivity activity;
    /**
     * A second manager over the activity's cache directory, used to send telemetry the way the
     * app's registration handler does.
     */
    private DeviceRegistrationManagerImpl manager;

    @Before
    public void setUp() throws Exception {
        server = RdmServer.start("PRODUCTION");
        AppHost.prepare("scanner", FingerImages.whorl(256, 360).getPath(), false);
        AppHost.start(new Intent("in.gov.uidai.rdservice.fp.INFO"));
        activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        manager = new DeviceRegistrationManagerImpl(activity.getCacheDir().getAbsolutePath());
        manager.setServerEnvironment(ServerEnvironment.PRODUCTION);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** One telemetry exchange, as the app's registration handler sends it. */
    private void telemetry() throws RDMException {
        // Raises RDMException when the answer is a blocking status, which the date-sync case below
        // depends on.
        manager.raiseExceptionForStatus(SERIAL, null, "A600", "1.0", "PELNOFEN.AND.001");
        AppHost.settle(activity, 2000);
    }

    private void assertCompleted(List<String> commands) {
        Map<String, String> completed = server.completedCommands();
        for (String command : commands) {
            // A completed command maps to the empty string; a missing one gives null and fails
            // with the whole map in the message.
            assertEquals(command + " in " + completed, "", completed.get(command));
        }
    }

    @Test
    public void everyCommandRunsIsReportedAndTheAppTellsTheUser() throws Exception {
        server.sendCommand(SERIAL, "_RDM_InformSuspension", "Device suspended by the server", false);
        server.sendCommand(SERIAL, "_RDM_Reregister", "Register again", false);
        server.sendCommand(SERIAL, "_RDM_InformDeviceRemoval", "Device removed by the server", false);
        server.sendCommand(SERIAL, "_RDM_RenewDeviceSubscription", "2027-01-31", false);
        server.sendEncryptedCommand(SERIAL, "_RDM_UpdateDeviceSettings", "{\"server.telemetry.frequency.in.min\":\"0\"}");
        server.sendEncryptedCommand(SERIAL, "_RDM_UpdateCustomerInfo", "{\"customerCode\":\"CUST1\"}");
        server.sendEncryptedCommand(SERIAL, "_RDM_WhitelistCallerApps", "[{\"packageName\":\"com.example.caller\"}]");
        server.sendCommand(SERIAL, "_RDM_DisplayToUser", "Hello from the server", true);
        server.sendCommand(SERIAL, "_RDM_InformHostRemoval", "Host removed by the server", true);
        server.sendCommand(SERIAL, "_RDM_PerformSafetyNetCheck", "Check the device", true);
        server.sendCommand(SERIAL, "_RDM_RDServiceUpgrade", "{\"downloadUrl\":\"https://127.0.0.1/rd.apk\",\"upgradeVersion\":\"2.0\"}", true);
        server.sendCommand(SERIAL, "_RDM_RDServiceDestroy", null, true);
        server.sendJsonCommand(SERIAL, "_RDM_RotateSSLCert", Collections.singletonMap("upgradeVersion", 3), true);
        // One exchange delivers every queued command at once; the toasts below come from the
        // several commands handled in it.
        telemetry();
        assertTrue(ShadowToast.showedToast("Device suspended by the server"));
        assertTrue(ShadowToast.showedToast("Device removed by the server"));
        assertTrue(ShadowToast.showedToast("Hello from the server"));
        assertTrue(ShadowToast.showedToast("Host is removed."));
        // Expected text is built from the app's own string resources with the version argument, so
        // it follows their wording.
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notice_upgrade, "2.0")));
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.notice_renewal, "2027-01-31")));

        // The key-rotation commands get an exchange each, so each is completed before the next is
        // queued.
        server.sendEncryptedCommand(SERIAL, "_RDM_RotateKeyWithSafetyNetCheck", "{\"safetyNetNonce\":\"bm9uY2U=\"}");
        telemetry();
        server.sendCommand(SERIAL, "_RDM_RotateKey", null, false);
        telemetry();
        server.sendCommand(SERIAL, "_RDM_SyncDateTime", null, true);
        // After the date-sync command the exchange must throw RDMException with the out-of-sync
        // message, so the settle inside telemetry is skipped.
        try {
            telemetry();
            fail("a date-sync command blocks the service");
        } catch (RDMException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("date time is out of sync"));
        }
        // Settles here because telemetry threw before its own settle ran, and the out-of-sync
        // toast only shows after it.
        AppHost.settle(activity, 2000);
        assertTrue(ShadowToast.showedToast("Client(Host) and server time is not sync."));
        // Sent last and left out of the completed list; its effect is checked through
        // isDeviceRegistrationRequired instead.
        server.sendCommand(SERIAL, "_RDM_DestroyDeviceKey", null, false);
        telemetry();
        assertCompleted(Arrays.asList("_RDM_InformSuspension", "_RDM_Reregister", "_RDM_InformDeviceRemoval",
                "_RDM_RenewDeviceSubscription", "_RDM_UpdateDeviceSettings", "_RDM_UpdateCustomerInfo",
                "_RDM_WhitelistCallerApps", "_RDM_DisplayToUser", "_RDM_InformHostRemoval", "_RDM_PerformSafetyNetCheck",
                "_RDM_RDServiceUpgrade", "_RDM_RDServiceDestroy", "_RDM_RotateSSLCert", "_RDM_RotateKeyWithSafetyNetCheck",
                "_RDM_RotateKey", "_RDM_SyncDateTime"));
        // the destroyed key leaves the device to register again
        assertTrue(manager.isDeviceRegistrationRequired(SERIAL));
    }

    @Test
    public void theSafetyNetCheckCommandReachesTheCaptureScreen() throws Exception {
        // With no image the capture finds no finger and keeps waiting, so the capture screen stays
        // up while the command arrives.
        System.clearProperty("standin.scanner.image");
        Intent capture = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS",
                "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" timeout=\"60000\" posh=\"LEFT_INDEX\"/></PidOptions>");
        MainActivity capturing = Robolectric.buildActivity(MainActivity.class, capture).setup().get();
        AppHost.settle(capturing, 2000);
        assertTrue(capturing.getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_frame_layout) instanceof CaptureFragment);
        server.sendCommand(SERIAL, "_RDM_PerformSafetyNetCheck", "Check the device", true);
        manager.raiseExceptionForStatus(SERIAL, null, "A600", "1.0", "PELNOFEN.AND.001");
        AppHost.settle(capturing, 1000);
        assertTrue(ShadowToast.showedToast("Check the device"));
        // a finger ends the capture, and with it the lock on the reader
        System.setProperty("standin.scanner.image", FingerImages.whorl(256, 360).getPath());
        // Settling up to 15000 gives the capture time to see the finger and finish.
        AppHost.settle(capturing, 15000);
        assertTrue(capturing.isFinishing());
    }
}
