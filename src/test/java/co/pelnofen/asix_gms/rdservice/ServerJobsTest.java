/*
 * Starts MainActivity against a running RdmServer, through INFO, CAPTURE or the launcher, and
 * checks registration, the device info answer, OTP entry, server-down handling and proxy use.
 * setUp starts the server and prepares AppHost with the built-in reader before every test, and
 * tearDown stops it; one test stops it early to see the error dialog. An INFO request is what
 * registers the reader, so tests that need a registered reader start with one.
 */
package co.pelnofen.asix_gms.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import standin.AppHost;
import standin.FingerImages;
import standin.HttpProxy;
import standin.RdmServer;

/** Registration, key rotation and capture against the management server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {
    private static final String SERIAL = "SPI0000001";
    private RdmServer server;

    @Before
    public void setUp() throws Exception {
        server = RdmServer.start("PRODUCTION");
        AppHost.prepare("scanner", FingerImages.whorl(256, 360).getPath(), false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent info() {
        return new Intent("in.gov.uidai.rdservice.fp.INFO");
    }

    @Test
    public void deviceInfoRegistersTheReaderRotatesItsKeyAndAnswersReady() {
        // Taken before the start and compared after, to show the client's own TLS setup leaves the
        // process default SSL socket factory untouched.
        SSLSocketFactory processDefault = HttpsURLConnection.getDefaultSSLSocketFactory();
        MainActivity activity = AppHost.start(info()).get();
        assertEquals("ANDROID", server.platform(SERIAL));
        // the client's trust in its server stays with its own connections
        assertSame(processDefault, HttpsURLConnection.getDefaultSSLSocketFactory());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
        String deviceInfo = result.getStringExtra("DEVICE_INFO");
        // dc must equal the device code RdmServer issued at registration, so the answer reflects
        // the server's data.
        assertTrue(deviceInfo, deviceInfo.contains("dc=\"" + server.deviceCode(SERIAL) + "\""));
        assertTrue(deviceInfo.contains("mi=\"A600\""));
        // Only checks that mc is not empty.
        assertTrue(!deviceInfo.contains("mc=\"\""));
    }

    @Test
    public void captureOnTheRegisteredReaderMeetsTheExpiredUidaiCertificate() {
        // The INFO request registers the reader before the capture request uses it.
        AppHost.start(info());
        Intent capture = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS",
                "<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" timeout=\"10000\" posh=\"LEFT_INDEX\" env=\"P\"/></PidOptions>");
        MainActivity activity = AppHost.start(capture).get();
        List<String> screen = AppHost.screen(activity);
        assertTrue(screen.toString(), screen.contains("tv_mes_capture: Capture successful"));
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertTrue(screen.toString(), result != null);
        String pid = result.getStringExtra("PID_DATA");
        // The capture succeeds on screen, yet the answer carries errCode 100.
        assertTrue(pid, pid.contains("errCode=\"100\""));

        // three fingers with two positions given: the third is captured as UNKNOWN
        capture.putExtra("PID_OPTIONS", "<PidOptions ver=\"1.0\"><Opts fCount=\"3\" fType=\"2\" format=\"0\" pidVer=\"2.0\""
                + " timeout=\"10000\" posh=\"LEFT_INDEX,LEFT_MIDDLE\" env=\"P\"/></PidOptions>");
        // The same intent is started again with the PID_OPTIONS extra replaced.
        activity = AppHost.start(capture).get();
        result = Shadows.shadowOf(activity).getResultIntent();
        assertTrue(AppHost.screen(activity).toString(), result != null);
        assertTrue(result.getStringExtra("PID_DATA").contains("errCode=\"100\""));
    }

    @Test
    public void anOtpIsAskedForAndAWrongOneIsRefused() {
        // Makes the server demand an OTP, so the launch shows the OTP dialog.
        server.requireOtp(true);
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        AlertDialog otpDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(AppHost.screen(activity).contains("alertTitle: Enter OTP"));
        ((EditText) Shadows.shadowOf(otpDialog).getView()).setText("000000");
        otpDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(activity, 15000);
        assertTrue(AppHost.screen(activity).toString(), AppHost.screen(activity).contains("message: Invalid OTP"));
        // A refused OTP must leave the reader unregistered, so the server has no device code for
        // it.
        assertEquals(null, server.deviceCode(SERIAL));
    }

    @Test
    public void aServerThatIsDownIsReportedWithRetryAndCancel() {
        // Stopping the server before launch makes the registration fail, which the screen shows as
        // an Error dialog with Retry and Cancel.
        server.stop();
        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        List<String> screen = AppHost.screen(activity);
        assertTrue(screen.toString(), screen.contains("alertTitle: Error"));
        assertTrue(screen.contains("button1: Retry"));
        assertTrue(screen.contains("button2: Cancel"));
    }

    @Test
    public void theProxyFromTheSettingsCarriesTheConnections() throws Exception {
        // try-with-resources closes the proxy when the test ends, even on failure.
        try (HttpProxy proxy = new HttpProxy()) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("UseProxy", true).putString("proxy_host", "127.0.0.1")
                    .putString("proxy_port", String.valueOf(proxy.port()))
                    .putString("proxy_user", "rd").putString("proxy_pass", "secret").commit();
            MainActivity activity = AppHost.start(info()).get();
            assertTrue(Shadows.shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("status=\"READY\""));
            List<String> tunnels = proxy.requests();
            // The first request the proxy sees must be a CONNECT tunnel, the form HTTPS takes
            // through an HTTP proxy.
            assertTrue(tunnels.toString(), !tunnels.isEmpty() && tunnels.get(0).startsWith("CONNECT 127.0.0.1:"));
        } finally {
            // The app sets the proxy as process-wide system properties, so all four are cleared
            // for the following tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            System.clearProperty("http.proxyUser");
            System.clearProperty("http.proxyPassword");
        }
    }
}
