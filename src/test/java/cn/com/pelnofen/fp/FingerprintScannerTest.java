/*
 * Drives the FingerprintScanner singleton through power-on, open and capture, then the Bione
 * quality and feature calls, with the capture image chosen through the standin.scanner.image
 * system property. The first test checks that the capture size matches the image size and that one
 * quality value appears in both the ISO feature record and the WSQ-compressed image record. The
 * second checks the error codes before open and with no image set.
 */
package cn.com.pelnofen.fp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import cn.com.pelnofen.util.Result;
import standin.FingerImages;

@RunWith(RobolectricTestRunner.class)
public class FingerprintScannerTest {
    /**
     * One scanner per test instance; tearDown closes it and powers it off after every test, so
     * each test starts closed.
     */
    private final FingerprintScanner scanner = FingerprintScanner.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Clearing the image leaves later captures with no finger, which the second test needs in
        // order to see NO_FINGER.
        System.clearProperty("standin.scanner.image");
        scanner.close();
        scanner.powerOff();
    }

    @Test
    public void opensCapturesAndGivesQualityTemplateAndIsoImage() throws Exception {
        System.setProperty("standin.scanner.image", FingerImages.whorl(256, 360).getPath());
        assertEquals(0, scanner.powerOn());
        assertEquals(0, scanner.open());
        assertEquals("SPI0000001", scanner.getSN().data);
        assertEquals(0, Bione.initialize(RuntimeEnvironment.getApplication(), "sdcard/fp.db"));
        Result result = scanner.capture();
        assertEquals(0, result.error);
        FingerprintImage image = (FingerprintImage) result.data;
        // raw holds width × height bytes: 256 × 360 = 92160.
        assertEquals(256 * 360, image.raw.length);
        int quality = Bione.getFingerprintQuality(image);
        assertTrue("quality " + quality, quality >= 50);
        byte[] fmr = (byte[]) Bione.extractIsoFeature(image).data;
        // The test reads offset 27 of the feature record as the minutiae count and offset 26 as
        // the quality, which must equal Bione's value.
        assertTrue("minutiae " + fmr[27], fmr[27] > 0);
        assertEquals(quality, fmr[26]);
        byte[] fir = image.convert2WsqCompressedIso(15, "WSQ");
        assertArrayEquals("FIR\0".getBytes(), Arrays.copyOf(fir, 4));
        // Bytes 10 to 13 must hold the total record length, read big-endian as ByteBuffer does by
        // default.
        assertEquals(fir.length, java.nio.ByteBuffer.wrap(fir, 10, 4).getInt());
        assertEquals(quality, fir[39]);
    }

    @Test
    public void noFingerAndClosedScannerAreReported() {
        // Capture before power-on and open must report DEVICE_NOT_OPEN in the Result rather than
        // throw.
        assertEquals(FingerprintScanner.DEVICE_NOT_OPEN, scanner.capture().error);
        scanner.powerOn();
        scanner.open();
        Result result = scanner.capture();
        assertEquals(FingerprintScanner.NO_FINGER, result.error);
        assertNull(result.data);
    }
}
