/*
 * Drives a family of USB fingerprint scanners for the TrustFinger SDK by exchanging bulk-transfer
 * commands and replies over the device's connection and endpoints. isSupportedDevice matches a
 * UsbDevice against a fixed vendor/product table. readDeviceDescription, isReady and
 * captureRawData each send a command on the OUT endpoint and read a fixed-size reply on the IN
 * endpoint through writeBulk and readBulkChunked. Each command/reply pair runs while holding the
 * device's monitor, so exchanges from different threads do not interleave on the shared endpoints.
 * captureRawData sizes its image buffer from the description the device already holds, and the
 * LED, LED-sync and LFD calls report API_NOT_SUPPORTED.
 */
package app.quarerio.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.DeviceDescriptionBuilder;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.DeviceMatcher;

import java.util.Arrays;

public final class PelnofenScannerDriver extends DeviceMatcher {
    /**
     * Evaluates to 16384, the largest single bulkTransfer this driver issues; larger buffers are
     * split by readBulkChunked.
     */
    private static final int CHUNK_SIZE = Math.min(36864, 16384);

    /**
     * Only the fourth and fifth arguments, the vendor and product IDs, are read in this class, by
     * isSupportedDevice; rows may share a name as long as their product IDs differ.
     */
    private static final DeviceModel[] SUPPORTED_DEVICES = {
            new DeviceModel("Pelnofen", "A400 Fingerprint Scanner", "", 0x28ED, 0x1024, 400, 256, 360, 508, true, false, false),
            new DeviceModel("Pelnofen", "EM03 Fingerprint Scanner", "", 0x28ED, 0x2033, 1011, 152, 200, 363, true, false, false),
            new DeviceModel("Pelnofen", "EM03 Fingerprint Scanner", "", 0x28ED, 0x2034, 2010, 192, 192, 508, true, false, false),
            new DeviceModel("Pelnofen", "EM03 Fingerprint Scanner", "", 0x28ED, 0x2041, 3010, 180, 256, 385, true, false, false),
            new DeviceModel("Pelnofen", "EM03 Fingerprint Scanner", "", 0x28ED, 0x2042, 3011, 256, 288, 508, true, false, false),
            new DeviceModel("Pelnofen", "EM03 Fingerprint Scanner", "", 0x28ED, 0x2043, 4010, 256, 360, 508, true, false, false), };

    /**
     * Sends the whole array in one bulkTransfer and returns the byte count; a negative result from
     * bulkTransfer is reported as TRANSFER_WRITE_ERROR.
     */
    private static int writeBulk(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data, int timeout) throws TrustFingerException {
        int result = connection.bulkTransfer(endpoint, data, data.length, timeout);
        if (result < 0) {
            raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }
        return result;
    }

    // Fills the buffer with successive reads of at most CHUNK_SIZE bytes each
    private static int readBulkChunked(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] buffer, int timeout) throws TrustFingerException {
        int totalBytesRead = 0;
        int i = 0;
        byte[] chunk = new byte[CHUNK_SIZE];
        // The loop count is the ceiling of length over CHUNK_SIZE, e.g. a 40000-byte buffer gives
        // (40000 + 16383) / 16384 = 3 reads.
        while (i < (buffer.length + CHUNK_SIZE - 1) / CHUNK_SIZE) {
            // Only the last chunk is shortened: for 40000 bytes the reads are 16384, 16384, then
            // 40000 % 16384 = 7232; when the length is an exact multiple, the test is false and
            // every read is a full chunk.
            int bytesToRead = CHUNK_SIZE * (i + 1) > buffer.length ? buffer.length % CHUNK_SIZE : CHUNK_SIZE;
            int bytesRead = connection.bulkTransfer(endpoint, chunk, bytesToRead, timeout);
            // Zero bytes counts as a failure too, so a silent device cannot spin this loop without
            // progress.
            if (bytesRead <= 0) {
                raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_READ_ERROR.toCode()));
                return bytesRead;
            }
            // Each chunk lands at its own fixed offset i * CHUNK_SIZE, not after the bytes
            // actually received so far.
            System.arraycopy(chunk, 0, buffer, i * CHUNK_SIZE, bytesRead);
            totalBytesRead += bytesRead;
            i++;
        }
        return totalBytesRead;
    }

    @Override
    public final int setLedStatus(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return 1;
    }

    @Override
    public final DeviceDescription readDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        byte[] cmd = new byte[0];
        byte[] reply = new byte[12];
        byte[] model = new byte[1024];

        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint bulkOutEp = device.getOutEndpoint();
        UsbEndpoint bulkInEp = device.getInEndpoint();

        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // Write and read share one lock so that no other thread's command can slip between this
        // command and its reply.
        synchronized(device) {
            writeBulk(connection, bulkOutEp, cmd, 1000);
            readBulkChunked(connection, bulkInEp, reply, 1000);
        }

        // Reply bytes 7 and 8 form a big-endian value; masking byte 8 stops its sign from
        // spreading, e.g. 0x01, 0x2C gives 300.
        int firmwareVersion = (reply[7] << 8) | (reply[8] & 0xFF);
        // Clears the sign-extended high bits that reply[7] brings in when it is 0x80 or above,
        // e.g. (byte)0x80 yields 0x8000.
        firmwareVersion &= 0xFFFF;
        String firmwareVersionStr = String.format("", firmwareVersion / 10, firmwareVersion % 10);

        synchronized(device) {
            writeBulk(connection, bulkOutEp, new byte[0], 1000);
            readBulkChunked(connection, bulkInEp, model, 1000);
        }

        // The model block is cut into fixed-offset fields; each text field is copied into a zeroed
        // 256-byte buffer so that trim() strips the trailing NULs and padding.
        byte[] tmpArray = new byte[256];
        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 0, tmpArray, 0, 4);
        String vendorId = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 4, tmpArray, 0, 12);
        String sdkName = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 16, tmpArray, 0, 30);
        String sdkVersion = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 46, tmpArray, 0, 12);
        String hardwareVersion = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 58, tmpArray, 0, 2);
        String bootloaderVersion = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 60, tmpArray, 0, 4);
        String applicationVersion = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 68, tmpArray, 0, 20);
        String description = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 88, tmpArray, 0, 2);
        // Numeric fields are two bytes, low byte first: bytes 0x00, 0x01 give a width of 256.
        int imageWidth = (tmpArray[1] & 255) << 8 | tmpArray[0] & 255;

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 90, tmpArray, 0, 2);
        int imageHeight = (tmpArray[1] & 255) << 8 | tmpArray[0] & 255;

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 92, tmpArray, 0, 8);
        String serialNumber = new String(tmpArray).trim();

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 100, tmpArray, 0, 2);
        int templateSize = (tmpArray[1] & 255) << 8 | tmpArray[0] & 255;

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 102, tmpArray, 0, 2);
        int templateFilledSize = (tmpArray[1] & 255) << 8 | tmpArray[0] & 255;

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 104, tmpArray, 0, 1);
        String temp = new String(tmpArray).trim();
        // Capability flags are single ASCII characters; only the character "1" counts as true, and
        // any other byte, including zero, gives false.
        boolean hasLed = temp.equals("1");

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 105, tmpArray, 0, 1);
        temp = new String(tmpArray).trim();
        boolean ledRgb = temp.equals("1");

        Arrays.fill(tmpArray, (byte)0);
        System.arraycopy(model, 106, tmpArray, 0, 1);
        temp = new String(tmpArray).trim();
        boolean hasBuzzer = temp.equals("1");

        return new DeviceDescriptionBuilder(vendorId, sdkName, sdkVersion, hardwareVersion, bootloaderVersion, applicationVersion, firmwareVersionStr, description, imageWidth, imageHeight, serialNumber, templateSize, templateFilledSize, hasLed, ledRgb, hasBuzzer).build();
    }

    @Override
    public final LedStatus syncLedStatus() throws TrustFingerException {
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final void setLfdLevel(TrustFingerDevice device, int duration) throws TrustFingerException {
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
    }

    /**
     * Matching uses only vendor and product ID, scanned linearly over the table; the first hit
     * returns true.
     */
    @Override
    public final boolean isSupportedDevice(UsbDevice device) {
        for (DeviceModel supportedDevice : SUPPORTED_DEVICES) {
            if (device.getVendorId() == supportedDevice.vendorId && device.getProductId() == supportedDevice.productId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final byte[] captureRawData(TrustFingerDevice device, int[] param) throws TrustFingerException {
        byte[] cmd = new byte[0];
        byte[] reply = new byte[12];

        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint bulkOutEp = device.getOutEndpoint();
        UsbEndpoint bulkInEp = device.getInEndpoint();

        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        synchronized(device) {
            writeBulk(connection, bulkOutEp, cmd, 1000);
            readBulkChunked(connection, bulkInEp, reply, 1000);
        }

        // Byte 6 of the reply is a status code: 0 leads to an image read, 2 returns null without
        // an error, 3 raises CAPTURE_FAIL and any other value raises CAPTURE_ERROR.
        if (reply[6] == 0) {
            // The buffer holds one byte per pixel, width times height from the stored description;
            // a 256 by 360 description gives 92160 bytes, read as six chunks.
            byte[] imageData = new byte[device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight()];
            synchronized(device) {
                writeBulk(connection, bulkOutEp, new byte[0], 1000);
                readBulkChunked(connection, bulkInEp, imageData, 1000);
            }

            // this model's raw image is padded before it is returned
            if (device.getUsbDevice().getVendorId() == 0x28ED &&
                    device.getUsbDevice().getProductId() == 0x2042) {
                // Only the device with product ID 0x2042 in the table goes through imgPadding;
                // every other model returns the raw buffer as read.
                return device.imgPadding(imageData,
                        device.getDeviceDescription().getImageWidth(),
                        device.getDeviceDescription().getImageHeight(), 1, 0);
            }
            return imageData;
        } else if (reply[6] == 2) {
            return null;
        } else if (reply[6] == 3) {
            raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
        } else {
            raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
        }

        return null;
    }

    @Override
    public final boolean isReady(TrustFingerDevice device) throws TrustFingerException {
        byte[] cmd = new byte[0];
        byte[] reply = new byte[12];

        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint bulkOutEp = device.getOutEndpoint();
        UsbEndpoint bulkInEp = device.getInEndpoint();

        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        synchronized(device) {
            writeBulk(connection, bulkOutEp, cmd, 1000);
            readBulkChunked(connection, bulkInEp, reply, 1000);
        }

        // Ready means the same status byte that captureRawData checks is zero; any other status
        // gives false rather than an error.
        return reply[6] == 0;
    }
}
