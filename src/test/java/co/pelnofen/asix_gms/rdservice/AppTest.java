/*
 * Starts MainActivity the three ways a user or calling app does (launcher, INFO request, CAPTURE
 * request) against AppHost's prepared reader and checks the screen or the result extras.
 */
package co.pelnofen.asix_gms.rdservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import standin.AppHost;
import standin.FingerImages;
import standin.RdmServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void plainLaunchShowsTheBuiltInScanner() throws Exception {
        // RdmServer is stopped in finally right after the start, so whatever the launch shows must
        // come from what it did during startup.
        RdmServer server = RdmServer.start("PRODUCTION");
        AppHost.prepare("scanner", FingerImages.whorl(256, 360).getPath(), false);
        MainActivity activity;
        try {
            activity = AppHost.start(new Intent(Intent.ACTION_MAIN)).get();
        } finally {
            server.stop();
        }
        List<String> screen = AppHost.screen(activity);
        assertTrue(screen.toString(), screen.contains("text_view_service_status: READY"));
        assertTrue(screen.toString(), screen.contains("text_view_device_serial_number: SPI0000001"));
        assertTrue(screen.contains("text_view_device_model: A600"));
        assertTrue(screen.contains("text_view_device_root_status: NON-ROOTED DEVICE"));
    }

    @Test
    public void deviceInfoWithoutReaderAnswersNotReady() {
        // With reader type "none" the INFO answer is RESULT_OK with status NOTREADY and an empty
        // srno parameter, not a cancelled result.
        AppHost.prepare("none", null, false);
        MainActivity activity = AppHost.start(new Intent("in.gov.uidai.rdservice.fp.INFO")).get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent result = shadow.getResultIntent();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(result.getStringExtra("RD_SERVICE_INFO").contains("status=\"NOTREADY\""));
        assertTrue(result.getStringExtra("DEVICE_INFO").contains("<Param name=\"srno\" value=\"\"/>"));
    }

    @Test
    public void captureWithEmptyPidOptionsAnswersError100() throws Exception {
        AppHost.prepare("scanner", FingerImages.whorl(256, 360).getPath(), false);
        // An empty PID_OPTIONS string is answered with errCode 100 inside PID_DATA while the
        // result code stays RESULT_OK.
        Intent intent = new Intent("in.gov.uidai.rdservice.fp.CAPTURE").putExtra("PID_OPTIONS", "");
        MainActivity activity = AppHost.start(intent).get();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent result = shadow.getResultIntent();
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(result.getStringExtra("PID_DATA").contains("errCode=\"100\""));
    }
}
