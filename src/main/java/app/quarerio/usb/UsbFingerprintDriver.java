/*
 * Drives a family of USB fingerprint scanners for the SDK's DeviceMatcher. It accepts a USB device
 * by its vendor and product id, then turns SDK calls into command and reply exchanges on the
 * device's bulk endpoints. Each exchange is a writeCommand followed by a readResponse.
 * writeCommand first performs a vendor control-in transfer carrying the command length and needs
 * an all-zero two-byte status before the bulk write. readResponse fills a buffer of the caller's
 * size in 16384-byte reads. readDeviceDescription runs a DESede handshake to get a session key and
 * decrypts a fixed-layout description with it, while captureRawData and isReady both start from
 * the same 12-byte status reply.
 */
package app.quarerio.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.DeviceDescriptionBuilder;
import com.pelnofen.trustfinger.sdk.DeviceMatcher;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public final class UsbFingerprintDriver extends DeviceMatcher {

    /**
     * Five entries share vendor id 0x28ED and differ by product id; isSupportedDevice compares
     * only the vendorId and productId fields of each entry.
     */
    private static final DeviceModel[] supportedDevices = new DeviceModel[]{
            new DeviceModel("Pelnofen", "EM1600 Fingerprint Scanner", "",
                    0x28ED, 0x1061, 1600, 160, 160, 508, true, true, true),
            new DeviceModel("Pelnofen", "EM1920 Fingerprint Scanner", "",
                    0x28ED, 0x2021, 1920, 192, 192, 508, true, true, true),
            new DeviceModel("Pelnofen", "EM2010 Fingerprint Scanner", "",
                    0x28ED, 0x2022, 2010, 192, 256, 508, true, true, true),
            new DeviceModel("Pelnofen", "EM3011 Fingerprint Scanner", "",
                    0x28ED, 0x2023, 3011, 256, 288, 508, true, true, true),
            new DeviceModel("Pelnofen", "EM4010 Fingerprint Scanner", "",
                    0x28ED, 0x2024, 4010, 256, 360, 508, true, true, true)};

    // Hard-coded size of each bulk read chunk.
    private static final int chunkSize = Math.min(0x9000, 0x4000);

    // XOR of payload bytes 2..9
    private static byte computeChecksum(byte[] buf, int offset, int length) {
        // For the capture command of a 160 by 160 sensor, bytes 2 to 9 are 0x01, 0x64, 0x00, 0x0A
        // and four zeros, so the result is 0x01 ^ 0x64 ^ 0x0A = 0x6F.
        byte checksum = 0;

        for (int i = 2; i < 10; ++i) {
            checksum ^= buf[i];
        }

        return checksum;
    }

    private static int writeCommand(UsbDeviceConnection device, UsbEndpoint outEndpoint, byte[] buf, int timeout) throws TrustFingerException {
        byte[] returnStatus = new byte[2];
        // Request type 0xC0 is a device-to-host vendor request to the device, with request 0 and
        // the command length as wValue. The device must answer with exactly two bytes, both zero,
        // or the bulk write is not reached.
        int ret = device.controlTransfer(0xc0, 0, buf.length, 0, returnStatus, returnStatus.length, 1000);
        if (ret != returnStatus.length || returnStatus[0] != 0 || returnStatus[1] != 0) {
            raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_CONTROL_ERROR.toCode()));
        }

        // An empty command becomes a zero-length bulk write. Only a negative result counts as a
        // write error, and otherwise the number of bytes sent is returned.
        ret = device.bulkTransfer(outEndpoint, buf, buf.length, 1000);
        if (ret < 0) {
            raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }

        return ret;
    }

    private static int readResponse(UsbDeviceConnection device, UsbEndpoint inEndpoint, byte[] buf, int timeout) throws TrustFingerException {
        int ret = 0;
        int size = 0;

        byte[] inBuffer = new byte[chunkSize];

        // Runs ceil(buf.length / chunkSize) reads. A 12-byte status buffer takes one read, and a
        // 256 by 360 image of 92160 bytes takes six: five of 16384 and a last of 92160 % 16384 =
        // 10240. An empty buf makes no transfer and returns 0.
        for (int i = 0; i < (buf.length + chunkSize - 1) / chunkSize; i++) {
            // Only the final read is shortened. When buf.length is an exact multiple of chunkSize,
            // the last pass has chunkSize * (i + 1) equal to buf.length, so it still asks for a
            // full chunk.
            int inSize = chunkSize * (i + 1) > buf.length ? buf.length % chunkSize : chunkSize;
            ret = device.bulkTransfer(inEndpoint, inBuffer, inSize, timeout);
            if (ret > 0) {
                // Each chunk lands at i * chunkSize whatever the earlier reads returned. A short
                // read leaves the rest of that chunk's slice untouched, and size counts only the
                // bytes received.
                System.arraycopy(inBuffer, 0, buf, i * chunkSize, ret);
                size += ret;
            } else {
                // A zero or negative read stops the loop; the error goes to raise and the raw
                // result is returned.
                raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_READ_ERROR.toCode()));
                return ret;
            }
        }
        return size;

    }

    @Override
    public final int setLedStatus(TrustFingerDevice device, LedIndex ledIndex, LedStatus ledStatus) throws TrustFingerException {
        // Answered with API_NOT_SUPPORTED, as syncLedStatus and setLfdLevel are.
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return 1;
    }

    /*
     * Read the device information from device
     */
    @Override
    public final DeviceDescription readDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection conn = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();

        // A missing connection is reported before any transfer is attempted.
        if (conn == null){
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        // Get device info
        byte[] buf = new byte[12];
        byte[] payload = {};
        // Holding the device's monitor across the write and its read keeps another exchange
        // synchronized on the same TrustFingerDevice from taking this reply.
        synchronized (device) {
            writeCommand(conn, outEndpoint, payload, 1000);
            readResponse(conn, inEndpoint, buf, 1000);
        }
        // Byte 7 of the 12-byte info reply is split into decimal tens and units, so 23 gives 2 and
        // 3. The result goes to the builder apart from hRv, which comes from the decrypted
        // description.
        final String hardwareRv = String.format("", (buf[7] & 0xFF) / 10, (buf[7] & 0xFF) % 10);

        // Verify authentication
        byte[] pubkey = {};
        // 24 bytes is the key length DESedeKeySpec needs, because this challenge later becomes the
        // decryption key, and it is three 8-byte blocks, as NoPadding requires.
        byte[] random = new byte[24];
        byte[] skey = new byte[24];
        byte[] encRandom = null;
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 24; i++) {
            random[i] = (byte) secureRandom.nextInt(256);
        }
        byte[] sessionKey = null;
        SecretKeyFactory kf = null;
        try {
            kf = SecretKeyFactory.getInstance("desede");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            SecretKey key = kf.generateSecret(new DESedeKeySpec(pubkey));
            Cipher ecipher = Cipher.getInstance("desede/ECB/NoPadding");
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            encRandom = ecipher.doFinal(random);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (BadPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        }

        synchronized (device) {
            // This reply overwrites buf, whose byte 7 was already consumed above.
            writeCommand(conn, outEndpoint, new byte[]{}, 1000);
            readResponse(conn, inEndpoint, buf, 1000);
        }
        synchronized (device) {
            // The encrypted challenge goes out, and the 24-byte answer in skey is the session key
            // encrypted under the challenge.
            writeCommand(conn, outEndpoint, encRandom, 1000);
            readResponse(conn, inEndpoint, skey, 1000);
        }
        try {
            // The random challenge itself is the DESede key here, and the decrypted answer becomes
            // sessionKey for the description below.
            SecretKey key = kf.generateSecret(new DESedeKeySpec(random));
            Cipher dencipher = Cipher.getInstance("desede/ECB/NoPadding");
            dencipher.init(Cipher.DECRYPT_MODE, key);
            sessionKey = dencipher.doFinal(skey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (BadPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        }

        // Get device description
        byte[] deviceDescArr = new byte[1024];
        synchronized (device) {
            writeCommand(conn, outEndpoint, new byte[]{}, 1000);
            // The reply fills a fixed 1024-byte buffer, which is 128 DES blocks, so it decrypts
            // without padding.
            readResponse(conn, inEndpoint, deviceDescArr, 1000);
        }
        try {
            SecretKey key = kf.generateSecret(new DESedeKeySpec(sessionKey));
            Cipher dencipher = Cipher.getInstance("desede/ECB/NoPadding");
            dencipher.init(Cipher.DECRYPT_MODE, key);
            // deviceDescArr now refers to the 1024-byte plaintext, and every offset below is into
            // that plaintext.
            deviceDescArr = dencipher.doFinal(deviceDescArr);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        } catch (BadPaddingException e) {
            e.printStackTrace();
            raise(new TrustFingerError(TrustFingerException.Type.FAIL.toCode()));
        }

        // Each field is copied to the start of this re-zeroed scratch array. trim strips
        // characters up to U+0020, so NUL padding vanishes. Strings decode with the platform
        // default charset.
        byte[] sector = new byte[256];

        // Information version
        Arrays.fill(sector, (byte) 0);
        // Text fields sit back to back at fixed offsets: 0 (4 bytes), 4 (12), 16 (30), 46 (12), 58
        // (2), 60 (4), then 68 (20). Bytes 64 to 67 are skipped.
        System.arraycopy(deviceDescArr, 0, sector, 0, 4);
        String infoVersion = new String(sector).trim();

        // Manufacturer vendor
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 4, sector, 0, 12);
        String manuVendor = new String(sector).trim();

        // Product name
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 16, sector, 0, 30);
        String prodName = new String(sector).trim();

        // Product model
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 46, sector, 0, 12);
        String prodModel = new String(sector).trim();

        // Hardware revision
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 58, sector, 0, 2);
        String hRv = new String(sector).trim();

        // Boot version
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 60, sector, 0, 4);
        String bootVer = new String(sector).trim();

        // Firmware version
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 68, sector, 0, 20);
        String fwVersion = new String(sector).trim();

        // Image width
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 88, sector, 0, 2);
        // Little-endian: the low byte is at 88 and the high byte at 89, so 0x00 then 0x01 gives
        // 256. Height, compression and template versions decode the same way at 90, 100 and 102.
        int imageWidth = (sector[1] & 0x000000FF) << 8 | sector[0] & 0x000000FF;

        // Image height
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 90, sector, 0, 2);
        int imageHeight = (sector[1] & 0x000000FF) << 8 | sector[0] & 0x000000FF;

        // Device version
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 92, sector, 0, 8);
        String devVersion = new String(sector).trim();

        // Compression version
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 100, sector, 0, 2);
        int compVersion = (sector[1] & 0x000000FF) << 8 | sector[0] & 0x000000FF;

        // Template version
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 102, sector, 0, 2);
        int templVersion = (sector[1] & 0x000000FF) << 8 | sector[0] & 0x000000FF;

        // Feature flags, "1" means enabled
        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 104, sector, 0, 1);
        // Only the ASCII character '1' counts as enabled. A raw byte of 1 decodes to U+0001, which
        // trim removes, giving false.
        boolean frrRat = new String(sector).trim().equals("1");

        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 105, sector, 0, 1);
        boolean expressMatch = new String(sector).trim().equals("1");

        Arrays.fill(sector, (byte) 0);
        System.arraycopy(deviceDescArr, 106, sector, 0, 1);
        boolean lfd = new String(sector).trim().equals("1");

        return new DeviceDescriptionBuilder(infoVersion, manuVendor, prodName, prodModel, hRv, bootVer,
                hardwareRv, fwVersion, imageWidth, imageHeight, devVersion, compVersion, templVersion, frrRat, expressMatch, lfd).build();
    }

    @Override
    public final LedStatus syncLedStatus() throws TrustFingerException {
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
        return null;
    }

    @Override
    public final void setLfdLevel(TrustFingerDevice device, int level) throws TrustFingerException {
        raise(new TrustFingerError(TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice device) {
        boolean isMatchVId = false;
        for (DeviceModel dev : supportedDevices) {
            // Both ids must match the same entry; a known vendor id with an unlisted product id is
            // rejected.
            if (device.getVendorId() == dev.vendorId && device.getProductId() == dev.productId) {
                isMatchVId = true;
                break;
            }
        }
        return isMatchVId;
    }

    @Override
    public final byte[] captureRawData(TrustFingerDevice device, int[] imageQuality) throws TrustFingerException {
        UsbDeviceConnection conn = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();

        if (conn == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        // Check sensor is ready
        byte[] payload = {};
        // Same status query as isReady; byte 6 of the reply picks the branch below.
        byte[] buf = new byte[12];
        synchronized (device) {
            writeCommand(conn, outEndpoint, payload, 1000);
            readResponse(conn, inEndpoint, buf, 1000);
        }
        // Capture only when the sensor reports no error; status 2 returns no image without an error
        byte[] image = null;
        if (buf[6] == 0)
        {
            // One byte per pixel, taken from the description the device already holds, so 160 by
            // 160 gives 25600 bytes.
            int imageSize = device.getDeviceDescription().getImageWidth() * device.getDeviceDescription().getImageHeight();
            payload = new byte[12];
            payload[0] = (byte) 0xFF;
            payload[1] = (byte) 0xAA;
            payload[2] = (byte) 0x01;
            // The size goes big-endian into bytes 3 and 4, so 25600 (0x6400) gives 0x64 and 0x00.
            payload[3] = (byte) (imageSize >> 8);
            payload[4] = (byte) imageSize;
            payload[5] = 0x0A;
            payload[6] = (byte) 0x00;
            payload[7] = (byte) 0x00;
            payload[8] = (byte) 0x00;
            payload[9] = (byte) 0x00;
            payload[10] = (byte) 0x00;
            payload[11] = (byte) 0x00;

            // The checksum lands in byte 11. Because the XOR covers bytes 2 to 9, bytes 0, 1 and
            // 10 do not affect it.
            byte checksum = computeChecksum(payload, 0, payload.length - 2);
            payload[payload.length - 1] = checksum;

            image = new byte[imageSize];
            synchronized (device) {
                writeCommand(conn, outEndpoint, payload, 1000);
                // The 5000 ms timeout applies to each chunk of the image read, not to the read as
                // a whole.
                readResponse(conn, inEndpoint, image, 5000);
            }
            // For product id 0x2023, the image is passed to the device's imgPadding with the
            // description's width and height and arguments 1 and 0, and the returned array
            // replaces it.
            if (device.getUsbDevice().getVendorId() == 0x28ED && device.getUsbDevice().getProductId() == 0x2023)
            {
                image = device.imgPadding(image, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight(), 1, 0);
            }

        } else
        {
            // Status 3 becomes CAPTURE_FAIL, and any status other than 0, 2 or 3 becomes
            // CAPTURE_ERROR.
            if (buf[6] == 3)
            {
                raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));

            } else if (buf[6] != 2)
            {
                raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
            }


        }

        // image stays null unless the status byte was 0.
        return image;

    }

    @Override
    public final boolean isReady(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection conn = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();

        if (conn == null){
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] payload = {};
        byte[] buf = new byte[12];
        synchronized (device) {
            writeCommand(conn, outEndpoint, payload, 1000);
            readResponse(conn, inEndpoint, buf, 1000);
        }

        // Ready means status byte 6 equals 0, the same test captureRawData makes before it
        // captures.
        return buf[6] == 0;
    }

}
