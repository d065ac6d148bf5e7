/*
 * Launches MainActivity through AppHost, either from the launcher or as a calling app's INFO or
 * CAPTURE request, and checks what the screen, toasts, dialogs and result intents show. launch and
 * capture each prepare AppHost with a reader type and a generated finger image before starting the
 * activity. Some tests take MainActivity.usbLock themselves to check how requests share the
 * reader, always giving it back in finally because the lock is static and outlives the test.
 */
package co.pelnofen.asix_gms.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import androidx.preference.PreferenceManager;

import co.pelnofen.asix_gms.rdservice.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.AppHost;
import standin.FingerImages;
import standin.ShadowUsbHost;

/** The status screen's jobs, its menu, and the answers calling apps get, started as users start the app. */
@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {

    @After
    public void tearDown() {
        // The settings test makes the app set the proxy as a process-wide system property, so it
        // has to be cleared for the following tests.
        System.clearProperty("http.proxyHost");
    }

    private static MainActivity launch(String reader) throws Exception {
        AppHost.prepare(reader, FingerImages.whorl(256, 360).getPath(), true);
        return AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
    }

    private static String capture(String pidOptions) throws Exception {
        AppHost.prepare("scanner", FingerImages.whorl(256, 360).getPath(), false);
        Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", pidOptions);
        MainActivity activity = AppHost.start(intent).get();
        // PID_DATA on the result intent is the answer a calling app reads.
        return Shadows.shadowOf(activity).getResultIntent().getStringExtra("PID_DATA");
    }

    @Test
    public void settingsAreStoredAndReadBackWhenLeavingThem() throws Exception {
        MainActivity activity = launch("scanner");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        AppHost.settle(activity, 2000);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.dynamic_fragment_frame_layout) instanceof SettingsFragment);
        // Preferences are written directly; "abc" and an empty timeout are unusable numbers, and
        // the asserts below expect them to fall back to 30 and 5.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("environment", "PRE_PROD").putString("image_quality", "abc").putString("capture_timeout", "")
                .putBoolean("UseProxy", true).putString("proxy_host", "127.0.0.1").putString("proxy_port", "3128").commit();
        // Leaving the settings screen is what makes the activity read the stored values again.
        activity.onBackPressed();
        AppHost.settle(activity, 2000);
        assertTrue(AppHost.screen(activity).contains("text_view_service_environment: PRE_PROD"));
        assertEquals(30, activity.imageQuality);
        assertEquals(5, activity.timeout);
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        // No proxy_user was stored, so the app must not set a proxy user property.
        assertNull(System.getProperty("http.proxyUser"));
    }

    @Test
    public void aboutShowsTheVersionsAndTheLicences() throws Exception {
        MainActivity activity = launch("scanner");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_action_about);
        List<String> about = AppHost.screen(activity);
        assertTrue(about.contains("fp_algorithms_version: stand-in minutiae 1.0"));
        assertTrue(about.contains("fp_fw_ver: 1.0"));
        // The licence button sits in the about dialog and opens a second dialog, whose title is
        // checked after settling.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.button_license).performClick();
        AppHost.settle(activity, 2000);
        assertTrue(AppHost.screen(activity).contains("alertTitle: Open source licenses"));
    }

    @Test
    public void menuRefreshDetectAndClear() throws Exception {
        MainActivity activity = launch("scanner");
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.clickMenuItem(R.id.menu_action_detect_usb);
        assertEquals("No external USB fingerprint device found", ShadowToast.getTextOfLatestToast());
        shadow.clickMenuItem(R.id.menu_action_clear_app_data);
        assertEquals("Clearing app data…", ShadowToast.getTextOfLatestToast());
        // Refresh finishes this activity and starts a new one with ACTION_MAIN.
        shadow.clickMenuItem(R.id.menu_action_refresh);
        assertTrue(activity.isFinishing());
        assertEquals(Intent.ACTION_MAIN, shadow.getNextStartedActivity().getAction());
    }

    @Test
    public void usbReaderIsShownThenClearedWhenDetachedAndRestartsWhenAttached() throws Exception {
        MainActivity activity = launch("usb");
        assertTrue(AppHost.screen(activity).contains("text_view_device_serial_number: A400SN000001"));
        // The detach broadcast must leave a removal toast; the attach broadcast that follows must
        // make the activity finish.
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        AppHost.settle(activity, 2000);
        assertTrue(AppHost.screen(activity).contains("toast: USB device removed"));
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        AppHost.settle(activity, 2000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void usbPermissionIsAskedForAndTheGrantOpensTheReader() throws Exception {
        AppHost.prepare("usb", FingerImages.whorl(256, 360).getPath(), false);
        // Before permission is granted the INFO request answers NOTREADY; it is then destroyed so
        // it no longer holds the reader when the launcher start follows.
        ActivityController<MainActivity> info = AppHost.start(new Intent("in.gov.uidai.rdservice.fp.INFO"));
        assertTrue(Shadows.shadowOf(info.get()).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("status=\"NOTREADY\""));
        info.pause().stop().destroy();

        MainActivity activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(AppHost.screen(activity).contains("text_view_device_serial_number_label: Device serial"));
        assertTrue(!AppHost.screen(activity).toString().contains("A400SN000001"));
        UsbManager usbManager = (UsbManager) activity.getSystemService(android.content.Context.USB_SERVICE);
        ((ShadowUsbHost) Shadow.extract(usbManager)).answer(activity, true);
        AppHost.settle(activity, 3000);
        assertTrue(AppHost.screen(activity).contains("text_view_device_serial_number: A400SN000001"));
    }

    @Test
    public void aBusyReaderAnswersUsed() {
        AppHost.prepare("scanner", null, false);
        // Holding the permit stands for another request using the reader; INFO must still answer
        // RESULT_OK with status USED instead of waiting.
        MainActivity.usbLock.tryAcquire();
        try {
            MainActivity activity = AppHost.start(new Intent("in.gov.uidai.rdservice.fp.INFO")).get();
            assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
            assertTrue(Shadows.shadowOf(activity).getResultIntent().getStringExtra("RD_SERVICE_INFO").contains("status=\"USED\""));
        } finally {
            // Released in finally because usbLock is static and later tests need it free.
            MainActivity.usbLock.release();
        }
    }

    @Test
    public void anEndedRequestLeavesTheNextRequestsLock() {
        AppHost.prepare("scanner", null, false);
        ActivityController<MainActivity> refused = AppHost.start(
                new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", ""));
        // the next request takes the reader before the ended one is destroyed
        assertTrue(MainActivity.usbLock.tryAcquire());
        try {
            // Destroying the ended request must not release the permit that the next request now
            // holds, so no permits remain.
            refused.destroy();
            assertEquals(0, MainActivity.usbLock.availablePermits());
        } finally {
            MainActivity.usbLock.release();
        }
    }

    @Test
    public void captureRefusesBadPidOptions() throws Exception {
        // fCount 11 is expected to give errCode 120; with fCount 1, posh LEFT_PINKY is expected to
        // give errCode 150.
        assertTrue(capture("<PidOptions ver=\"1.0\"><Opts fCount=\"11\" fType=\"2\" format=\"0\" pidVer=\"2.0\" posh=\"UNKNOWN\"/></PidOptions>")
                .contains("errCode=\"120\""));
        assertTrue(capture("<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" posh=\"LEFT_PINKY\"/></PidOptions>")
                .contains("errCode=\"150\""));
    }

    @Test
    public void captureOnAReaderWithoutSerialAnswersNotReady() throws Exception {
        // An empty serial makes the reader report no serial number, so the capture must answer
        // errCode 720; finally restores the property for other tests.
        System.setProperty("standin.scanner.serial", "");
        try {
            String pid = capture("<PidOptions ver=\"1.0\"><Opts fCount=\"1\" fType=\"2\" format=\"0\" pidVer=\"2.0\" posh=\"LEFT_INDEX\"/></PidOptions>");
            assertTrue(String.valueOf(pid), pid.contains("errCode=\"720\""));
        } finally {
            System.clearProperty("standin.scanner.serial");
        }
    }
}
