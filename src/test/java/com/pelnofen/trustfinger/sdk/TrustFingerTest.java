/*
 * Tests the fingerprint SDK under Robolectric against the UsbReader test reader. setUp turns on
 * the USB host feature and puts the path of a generated whorl image in a system property, which
 * the reader serves as the finger. open() attaches a permitted reader, initializes the SDK
 * singleton and opens the first device through the listener. The tests then check the description,
 * the capture, quality and ISO templates, the no-finger timeout, the closed-device error and a
 * reader of unknown ids. tearDown clears the property and releases the SDK if a test got it.
 */
package com.pelnofen.trustfinger.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.hardware.usb.UsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;

import standin.FingerImages;
import standin.UsbReader;

@RunWith(RobolectricTestRunner.class)
public class TrustFingerTest {
    private Application app;
    private TrustFinger trustFinger;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
        // The image is 256 by 360, the size the tests expect from getImageInfo. Clearing this
        // property, as noFingerGivesNoImage does, leaves the reader with no finger to return.
        System.setProperty("standin.usb.image", FingerImages.whorl(256, 360).getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("standin.usb.image");
        // trustFinger stays null when a test ends before getInstance, so release is only called
        // when it was set.
        if (trustFinger != null) {
            trustFinger.release();
        }
    }

    private TrustFingerDevice open() {
        UsbReader.attach(app, true);
        trustFinger = TrustFinger.getInstance(app);
        trustFinger.initialize();
        assertEquals(1, trustFinger.getDeviceCount());
        // The one-element array lets the anonymous listener hand back the device. Reading it right
        // after openDevice relies on openSuccess having run before openDevice returns; otherwise
        // the result is null.
        TrustFingerDevice[] opened = new TrustFingerDevice[1];
        trustFinger.openDevice(new int[] {0, 1}, new DeviceOpenListener() {
            public void openSuccess(TrustFingerDevice device) {
                opened[0] = device;
            }

            public void openFail(String message) {
                fail(message);
            }
        });
        return opened[0];
    }

    @Test
    public void opensTheA400WithItsSerialAndModel() {
        TrustFingerDevice device = open();
        assertNotNull(device);
        assertEquals("A400SN000001", device.getDeviceDescription().getSerialNumber());
        assertEquals("A400", device.getDeviceDescription().getProductModel());
        assertEquals(256, device.getImageInfo().getWidth());
        assertEquals(360, device.getImageInfo().getHeight());
    }

    @Test
    public void captureGivesRawImageQualityAndIsoTemplate() {
        TrustFingerDevice device = open();
        byte[] raw = device.captureRawData(2000);
        // One byte per pixel, so 256 × 360 = 92160 bytes.
        assertEquals(256 * 360, raw.length);
        int quality = device.rawDataQuality(raw);
        assertTrue("quality " + quality, quality >= 50);
        byte[] fmr = device.extractISOFeature(raw, FingerPosition.RightIndexFinger);
        // The FMR header starts with these 8 bytes. Byte 24 holds the finger position and byte 27
        // the minutiae count. The length is 28 header bytes, 6 bytes per minutia and 2 trailing
        // bytes; 30 minutiae, for example, give 28 + 180 + 2 = 210.
        assertArrayEquals("FMR\0 20\0".getBytes(), Arrays.copyOf(fmr, 8));
        assertEquals(FingerPosition.RightIndexFinger.getPosition(), fmr[24]);
        assertTrue("minutiae " + fmr[27], fmr[27] > 0);
        assertEquals(28 + 6 * fmr[27] + 2, fmr.length);
        // The FIR record is built from the same raw image at 500 per inch with WSQ compression.
        // Byte 29 must hold that compression code, and byte 39 the quality that rawDataQuality
        // reported.
        byte[] fir = device.rawToISO(raw, 256, 360, 500, Unit.INCH, 15f, FingerPosition.RightIndexFinger, ImgCompressAlg.COMPRESSED_WSQ);
        assertArrayEquals("FIR\0".getBytes(), Arrays.copyOf(fir, 4));
        assertEquals(ImgCompressAlg.COMPRESSED_WSQ.getImgCompressAlg(), fir[29]);
        assertEquals(quality, fir[39]);
    }

    @Test
    public void noFingerGivesNoImage() {
        TrustFingerDevice device = open();
        // The property is cleared after the device is open, so the next capture finds no finger
        // and returns null once its timeout runs out.
        System.clearProperty("standin.usb.image");
        assertNull(device.captureRawData(300));
    }

    @Test
    public void closedDeviceRefusesCapture() {
        TrustFingerDevice device = open();
        // Closing every device makes the device opened before refuse the untimed capture with a
        // DEVICE_NOT_OPENED exception instead of returning.
        trustFinger.closeAllDev();
        try {
            device.captureRawData();
            fail();
        } catch (TrustFingerException e) {
            assertEquals(TrustFingerException.Type.DEVICE_NOT_OPENED, e.getType());
        }
    }

    @Test
    public void unknownReaderIsNotCounted() {
        // The known reader is attached and then detached, so only the device with ids 0x1234 and
        // 0x5678 remains. It is not counted, and openDevice must then call neither listener
        // method, since each of them fails the test.
        UsbDevice device = UsbReader.attach(app, true);
        UsbReader.detach(app, device);
        Shadows.shadowOf((android.hardware.usb.UsbManager) app.getSystemService("usb"))
                .addOrUpdateUsbDevice(UsbReader.device(0x1234, 0x5678), true);
        trustFinger = TrustFinger.getInstance(app);
        trustFinger.initialize();
        assertEquals(0, trustFinger.getDeviceCount());
        trustFinger.openDevice(new int[] {0, 1}, new DeviceOpenListener() {
            public void openSuccess(TrustFingerDevice device) {
                fail("no reader is there to open");
            }

            public void openFail(String message) {
                fail(message);
            }
        });
    }
}
