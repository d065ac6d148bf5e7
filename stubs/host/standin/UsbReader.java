package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USB fingerprint reader 28ED:1024 (A400), which cannot be had here. attach() puts it
 * into the host's UsbManager; ShadowUsbReaderConnection hands it what the driver sends. Its command
 * bytes are blank in the driver, so it answers by the length the driver asks for: 12 bytes give the
 * status reply (byte 6: 0 with a finger, 2 without; bytes 7-8: firmware), 1024 the description block,
 * any other length the next bytes of the image. The image is the 8-bit PGM file that the system
 * property standin.usb.image names; without one there is no finger on the reader.
 */
public final class UsbReader {
    public static final int VENDOR_ID = 0x28ED;
    public static final int PRODUCT_ID = 0x1024;
    private static final int FIRMWARE = 54;
    private static final int DPI = 500;

    private static byte[] image;
    private static int width = 256;
    private static int height = 360;
    private static int offset;

    private UsbReader() {
    }

    /** Attaches the reader, with or without this app's permission to use it. */
    public static UsbDevice attach(Context context, boolean permitted) {
        UsbDevice device = device(VENDOR_ID, PRODUCT_ID);
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** A USB device with the reader's one interface: a bulk OUT and a bulk IN endpoint. */
    public static UsbDevice device(int vendorId, int productId) {
        UsbInterface usbInterface = new UsbInterface(0, 0, "A400", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "A400", 0, 100);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (productId & 7), vendorId, productId, 0, 0, 0, "Pelnofen",
                "A400", "1.0", new UsbConfiguration[] {configuration}, serial(), false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Gives the serial to any package, whereas on Android 10 and later the
                        // system's reader throws SecurityException to an app that has no
                        // permission for the device.
                        return serial();
                    }
                });
    }

    public static void detach(Context context, UsbDevice device) {
        Shadows.shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
    }

    static String serial() {
        return System.getProperty("standin.usb.serial", "A400SN000001");
    }

    /** Fills buffer with the answer to a read of length bytes; gives the count. */
    static synchronized int answer(byte[] buffer, int at, int length) {
        if (length == 12) {
            loadImage();
            offset = 0;
            byte[] reply = new byte[12];
            reply[6] = (byte) (image != null ? 0 : 2);
            reply[7] = (byte) (FIRMWARE >> 8);
            reply[8] = (byte) FIRMWARE;
            System.arraycopy(reply, 0, buffer, at, 12);
            return 12;
        }
        if (length == 1024) {
            loadImage();
            System.arraycopy(description(), 0, buffer, at, 1024);
            return 1024;
        }
        if (image == null || offset >= image.length) {
            return -1;
        }
        int count = Math.min(length, image.length - offset);
        System.arraycopy(image, offset, buffer, at, count);
        offset += count;
        return count;
    }

    private static byte[] description() {
        byte[] block = new byte[1024];
        put(block, 0, "0100");
        put(block, 4, "Pelnofen");
        put(block, 16, "A400 Fingerprint Reader");
        put(block, 46, "A400");
        put(block, 58, "10");
        put(block, 60, "0100");
        put(block, 68, serial());
        putShort(block, 88, width);
        putShort(block, 90, height);
        put(block, 92, "20260101");
        putShort(block, 100, PRODUCT_ID);
        putShort(block, 102, DPI);
        put(block, 104, "100");
        return block;
    }

    private static void put(byte[] block, int at, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, block, at, bytes.length);
    }

    private static void putShort(byte[] block, int at, int value) {
        block[at] = (byte) value;
        block[at + 1] = (byte) (value >> 8);
    }

    /** Reads the PGM (P5, 8-bit) file named by standin.usb.image; none, or an unreadable one, is no finger. */
    private static void loadImage() {
        image = null;
        String path = System.getProperty("standin.usb.image");
        if (path == null) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            String[] header = new String[4];
            for (int i = 0; i < 4; i++) {
                header[i] = token(in);
            }
            if (!"P5".equals(header[0]) || !"255".equals(header[3])) {
                return;
            }
            width = Integer.parseInt(header[1]);
            height = Integer.parseInt(header[2]);
            byte[] pixels = new byte[width * height];
            in.readFully(pixels);
            image = pixels;
        } catch (IOException | NumberFormatException e) {
            image = null;
        }
    }

    private static String token(DataInputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        int c = in.read();
        while (Character.isWhitespace(c)) {
            c = in.read();
        }
        while (c >= 0 && !Character.isWhitespace(c)) {
            text.append((char) c);
            c = in.read();
        }
        return text.toString();
    }
}
