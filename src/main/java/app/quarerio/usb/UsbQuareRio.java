/*
 * Drives a USB fingerprint reader as a DeviceMatcher. The methods that talk to the reader take the
 * connection and endpoints from the TrustFingerDevice. They send a command with sendCommand, which
 * does a control-transfer handshake and then a bulk write. They then read a fixed-size reply with
 * receiveData, which reads in chunks. Each send/receive pair runs while holding the lock on the
 * device object. Byte 6 of a 12-byte reply serves as the status. The level stored by setLfdLevel
 * is read back by captureRawData to choose the sensor frame size and whether fake-finger detection
 * runs.
 */
package app.quarerio.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pelnofen.trustfinger.common.ImageFileUtils;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.DeviceDescriptionBuilder;
import com.pelnofen.trustfinger.sdk.DeviceMatcher;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;

import java.util.Arrays;

/**
 * Matches devices by vendor and product ID and implements the reader operations on top of the two
 * private transfer helpers.
 */
public final class UsbQuareRio extends DeviceMatcher {

    /**
     * Vendor/product ID pairs checked by isSupportedDevice; a device matches only when both IDs
     * equal the same entry's.
     */
    private static final DeviceModel[] supportedDevices = new DeviceModel[] {
    };

    /**
     * Evaluates to 0x4000 (16384 bytes), the largest single bulk read that receiveData issues;
     * longer buffers are read in pieces of this size.
     */
    private static final int maxChunkSize = Math.min(0x9000, 0x4000);
    
    // The timeout argument is not used; transfers always wait 1000 ms.
    private static int sendCommand(UsbDeviceConnection usbConnection,
            UsbEndpoint outendpoint, byte[] command, int timeout) throws TrustFingerException {
        // Receives the device's two-byte reply to the handshake below.
        byte[] buffer = new byte[2];
        // Vendor IN control request (0xc0 means device-to-host, vendor type, device recipient)
        // with request 0 and the command length as wValue. The device must answer with exactly 2
        // bytes, both zero, before the command itself is written.
        if (usbConnection.controlTransfer(0xc0, 0x00, command.length, 0, buffer, 0x02, 1000) != 2
                || buffer[0] != 0x00 || buffer[1] != 0x00) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.TRANSFER_CONTROL_ERROR.toCode()));
        }

        // Writes the whole command in one bulk transfer; r is the byte count the platform reports,
        // and a negative value means failure.
        int r = usbConnection.bulkTransfer(outendpoint, command, command.length, 1000);
        if (r < 0) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }
        return r;
    }
    
    /**
     * Convert the two-level firmware version into a comparable value. 
     * @param fwVersion firmware version string. 
     * @return major version * 10 + minor version
     */
    private static int parseFwVersion(String fwVersion) {
        // The dot is escaped because split takes a regular expression, where an unescaped "."
        // matches any character.
        String [] versionNumbers = fwVersion.split("\\.");
        // Needs at least two numeric parts; a string like "5" or "5.x" makes this or the next line
        // throw.
        int majorVersion = Integer.parseInt(versionNumbers[0]);
        int minorVersion = Integer.parseInt(versionNumbers[1]);
        // For example, "5.4" gives 5 * 10 + 4 = 54, the threshold setLfdLevel compares against.
        return majorVersion * 10 + minorVersion;
    }

    private static int receiveData(UsbDeviceConnection usbConnection,
            UsbEndpoint inEndpoint, byte[] packet, int timeout) throws TrustFingerException {
        int dataLength = packet.length;
        int total = 0;
        int maxLength = 0;
        int i = 0;
        byte[] tmpBuffer = new byte[maxChunkSize];
        // Ceiling division gives the number of chunks. A 12-byte reply needs 1 chunk. A 1600x1200
        // frame (1,920,000 bytes) needs 118 chunks: 117 full ones of 16384 bytes plus a remainder.
        total = ((dataLength + maxChunkSize - 1) / maxChunkSize);

        maxLength = maxChunkSize;
        
        for (int idx = 0; idx < total; idx++) {
            // Only the final partial chunk shrinks to the remainder: 1,920,000 - 117 * 16384 =
            // 3,072 bytes. When the length is an exact multiple of the chunk size, this test is
            // never true, so every read stays full size.
            if ((maxChunkSize * (idx + 1)) > packet.length) {
                maxLength = packet.length % maxChunkSize;
            }

            // The caller's timeout applies to each chunk separately, so a large frame can wait up
            // to total times the timeout overall.
            int r = usbConnection.bulkTransfer(inEndpoint, tmpBuffer, maxLength, timeout);
            // A zero-byte or failed read is treated as an error.
            if (r <= 0) {
                raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_READ_ERROR.toCode()));
                return r;
            }
            // Each chunk lands at its fixed slot idx * maxChunkSize rather than at the running
            // count i. A short read therefore leaves the rest of that slot unchanged.
            System.arraycopy(tmpBuffer, 0, packet, idx * maxChunkSize, r);
            i += r;
        }
        // Returns the sum of bytes actually read.
        return i;
    }

    @Override
    public final int setLedStatus(TrustFingerDevice trustFingerDevice, LedIndex ledIndex, LedStatus ledStatus)
            throws TrustFingerException {
        final UsbDeviceConnection usbConnection = trustFingerDevice.getUsbConnection();
        final UsbEndpoint outEndpoint = trustFingerDevice.getOutEndpoint();
        final UsbEndpoint inEndpoint = trustFingerDevice.getInEndpoint();
        // A device with no open connection cannot be addressed, so this check precedes any
        // transfer.
        if (usbConnection == null) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] command = new byte[] {};
        
        byte[] resposeBuffer = new byte[12];
        // Byte 6 selects the LED: RED is 3, GREEN is 2. Any other index leaves the byte as it was.
        switch (ledIndex) {
            case RED:
                command[6] = 3;
                break;
            case GREEN:
                command[6] = 2;
                break;
            default:
                break;
        }

        // Byte 7 carries the requested state: OPEN is 1, CLOSE is 0.
        switch (ledStatus) {
            case OPEN:
                command[7] = 1;
                break;
            case CLOSE:
                command[7] = 0;
                break;
            default:
                break;
        }
        // Byte 11 holds an XOR checksum that ImageFileUtils.xorChecksum computes over the leading
        // bytes. It must be written last, after bytes 6 and 7 are set.
        command[11] = ImageFileUtils.xorChecksum(command, 0, 10);
        // Locking the device keeps another thread's command from landing between this send and its
        // reply.
        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, command, 1000);
            receiveData(usbConnection, inEndpoint, resposeBuffer, 1000);
        }
        // Returns byte 6 of the reply, the same status byte that isReady and captureRawData
        // inspect.
        return resposeBuffer[6];
    }

    @Override
    public final LedStatus syncLedStatus() throws TrustFingerException {
        // Returns null without contacting the device.
        return null;
    }

    @Override
    public final DeviceDescription readDeviceDescription(final TrustFingerDevice trustFingerDevice) throws TrustFingerException {
        byte[] data;
        byte[] re;
        byte[] buffers;
        String manuID, manuCode, manuName, imgXDpi, fwName, fwVersion, procName, te,
                minFpSize, maxFpSize, minBaud, maxBaud, tidl;
        boolean hasComposite, hasLinux, hasMega32Proc;
        int timeOut = 1000;

        final UsbDeviceConnection usbConnection = trustFingerDevice.getUsbConnection();
        final UsbEndpoint outEndpoint = trustFingerDevice.getOutEndpoint();
        final UsbEndpoint inEndpoint = trustFingerDevice.getInEndpoint();
        if (usbConnection == null) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        
        try {
            // Waits 300 ms before the first exchange with the reader.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the method then continues
            // with a shortened wait.
            Thread.currentThread().interrupt();
        }
        
        data = new byte[12];
        re = new byte[] {};
        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, re, timeOut); // 1. send commands
            receiveData(usbConnection, inEndpoint, data, timeOut); // 2. receive data
        }
        
        // firmware version: big-endian unsigned 16-bit value in bytes 7 and 8
        int fwVersionUnparsed = (0xff00 & (data[7] << 8)) | (0x00ff & data[8]);
        // Masking data[8] with 0x00ff above stops sign extension, since a byte of 0x80 would
        // otherwise become -128. For example, bytes 0x00 and 0x36 give 54.
        fwVersionUnparsed = fwVersionUnparsed & 0xffff;

        fwVersion = String.format("", 
                fwVersionUnparsed / 10, fwVersionUnparsed % 10);

        // The second reply is read into 1024 bytes; the fields decoded below occupy only bytes 0
        // through 106.
        byte[] dataBuffer = new byte[1024];

        buffers = new byte[] {};

        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, buffers, timeOut);
            receiveData(usbConnection, inEndpoint, dataBuffer, timeOut);
        }
        
        final int offset = 0;
        // Scratch buffer reused for every field. Each field is copied to its start and decoded,
        // and it is zero-filled between fields so a longer earlier field cannot leave characters
        // after a shorter later one.
        byte[] firstFieldBytes = new byte[256];
        Arrays.fill(firstFieldBytes, (byte) 00);
        
        // 4-byte field at offset 0
        final int manuIdSize = 4;
        System.arraycopy(dataBuffer, offset, firstFieldBytes, 0, manuIdSize);
        // Decodes all 256 bytes. trim() removes leading and trailing characters at or below
        // U+0020, which includes the NUL padding, so only the field text remains.
        manuID = new String(firstFieldBytes).trim();
        
        Arrays.fill(firstFieldBytes, (byte) 00);

        // 12-byte field
        final int manuCodeSize = 12;
        final int manuCodeOffset = manuIdSize;
        // Covers bytes 4 to 15.
        System.arraycopy(dataBuffer, manuCodeOffset, firstFieldBytes, 0, manuCodeSize);
        manuCode = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);
                
        // 30-byte field
        final int manuNameSize = 30;
        final int manuNameOffset = manuCodeOffset + manuCodeSize;
        // Covers bytes 16 to 45.
        System.arraycopy(dataBuffer, manuNameOffset, firstFieldBytes, 0, manuNameSize);
        manuName = new String(firstFieldBytes).trim();
        
        Arrays.fill(firstFieldBytes, (byte) 00);
                
        // 12-byte field
        final int imgLengthSize = 12;
        final int imgLengthOffset = manuNameOffset + manuNameSize;
        // Covers bytes 46 to 57.
        System.arraycopy(dataBuffer, imgLengthOffset, firstFieldBytes, 0, imgLengthSize);
        imgXDpi = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 2-byte field
        final int s16Size = 2;
        final int s16Offset = imgLengthOffset + imgLengthSize;
        // Covers bytes 58 to 59.
        System.arraycopy(dataBuffer, s16Offset, firstFieldBytes, 0, s16Size);
        procName = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);
   
        // 4-byte field
        final int imgLengthValueSize = 4;
        final int imgLengthValueOffset = s16Offset + s16Size;
        // Covers bytes 60 to 63.
        System.arraycopy(dataBuffer, imgLengthValueOffset, firstFieldBytes, 0, imgLengthValueSize);
        te = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 20-byte field; the 4 bytes before it are not read
        final int uptimeSize = 20;
        // Skips bytes 64 to 67 and starts at 68, so this field covers bytes 68 to 87.
        final int uptimeOffset = imgLengthValueOffset + imgLengthValueSize + 4;
        System.arraycopy(dataBuffer, uptimeOffset, firstFieldBytes, 0, uptimeSize);
        fwName = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 2-byte little-endian unsigned value
        final int s16Size1 = 2;
        final int s16DelOffset = uptimeOffset + uptimeSize;
        System.arraycopy(dataBuffer, s16DelOffset, firstFieldBytes, 0, s16Size1);
        // Bytes 88 to 89, low byte first. For example, 0x10 then 0x01 gives 0x0110 = 272, kept as
        // the decimal string "272".
        minFpSize = String.format("%d", (firstFieldBytes[1] & 0xFF) << 8 | (firstFieldBytes[0] & 0xFF));

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 2-byte little-endian unsigned value
        final int u16Size1 = 2;
        final int u16DelOffset = s16DelOffset + s16Size1;
        System.arraycopy(dataBuffer, u16DelOffset, firstFieldBytes, 0, u16Size1);
        // Bytes 90 to 91, decoded the same way.
        maxFpSize = String.format("%d", (firstFieldBytes[1] & 0xFF) << 8 | (firstFieldBytes[0] & 0xFF));

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 8-byte string 
        final int tinkStringSize = 8;
        final int tinkStringOffset = u16DelOffset + u16Size1;
        System.arraycopy(dataBuffer, tinkStringOffset, firstFieldBytes, 0, tinkStringSize);
        // Covers bytes 92 to 99.
        tidl = new String(firstFieldBytes).trim();

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 2-byte little-endian unsigned value
        final int u16Size2 = 2;
        final int u16Offset = tinkStringOffset + tinkStringSize;
        System.arraycopy(dataBuffer, u16Offset, firstFieldBytes, 0, u16Size2);
        // Bytes 100 to 101, low byte first.
        minBaud = String.format("%d", (firstFieldBytes[1] & 0xFF) << 8 | (firstFieldBytes[0] & 0xFF));
        
        Arrays.fill(firstFieldBytes, (byte) 00);

        // 2-byte little-endian unsigned value
        final int u16M2Size = 2;
        final int u16M2Offset = u16Offset + u16Size2;
        System.arraycopy(dataBuffer, u16M2Offset, firstFieldBytes, 0, u16M2Size);
        // Bytes 102 to 103, low byte first.
        maxBaud = String.format("%d", (firstFieldBytes[1] & 0xFF) << 8 | (firstFieldBytes[0] & 0xFF));

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 1-byte flag, "1" means true
        final int u1Size = 1;
        final int u1Offset = u16M2Offset + u16M2Size;
        
        System.arraycopy(dataBuffer, u1Offset, firstFieldBytes, 0, u1Size);
        // Byte 104. Because the byte is decoded as text, the flag is true only for the character
        // '1' (0x31). A binary 0x01 is trimmed away and yields false.
        hasComposite = new String(firstFieldBytes).trim().equals("1");

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 1-byte flag
        final int u1LinuxSize = 1;
        final int u1LinuxOffset = u1Offset + u1Size;
        // Byte 105, with the same '1' rule.
        System.arraycopy(dataBuffer, u1LinuxOffset, firstFieldBytes, 0, u1LinuxSize);
        hasLinux = new String(firstFieldBytes).trim().equals("1");

        Arrays.fill(firstFieldBytes, (byte) 00);

        // 1-byte flag
        final int u1Mega32ProcSize = 1;
        final int u1Mega32ProcOffset = u1LinuxOffset + u1LinuxSize;
        // Byte 106, with the same '1' rule.
        System.arraycopy(dataBuffer, u1Mega32ProcOffset, firstFieldBytes, 0, u1Mega32ProcSize);
        hasMega32Proc = new String(firstFieldBytes).trim().equals("1");
        
        // The numeric strings were produced by %d, so Integer.parseInt always receives plain
        // digits here.
        DeviceDescription deviceDescription = new DeviceDescriptionBuilder(
            manuID,
            manuCode,
            manuName,
            imgXDpi,
            procName,
            te,
            fwVersion,
            fwName,
            Integer.parseInt(minFpSize),
            Integer.parseInt(maxFpSize),
            tidl,
            Integer.parseInt(minBaud),
            Integer.parseInt(maxBaud),
            hasComposite,
            hasLinux,
            hasMega32Proc
        ).build();
        
        return deviceDescription;
    }

    @Override
    public final void setLfdLevel(final TrustFingerDevice trustFingerDevice, int mode ) throws TrustFingerException {
        final UsbDeviceConnection usbConnection = trustFingerDevice.getUsbConnection();
        final UsbEndpoint outEndpoint = trustFingerDevice.getOutEndpoint();
        final UsbEndpoint inEndpoint = trustFingerDevice.getInEndpoint();
        byte[] data = new byte[12];

        if (usbConnection == null) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        // Parse the firmware version for compatibility checking.
        int fw = parseFwVersion(trustFingerDevice.getDeviceDescription().getFwVersion());
        // A non-zero mode requires firmware 5.4 or later (value 54). Mode 0 on older firmware
        // skips the device exchange and only records the level.
        if (mode != 0) {
            // non-zero modes need firmware 5.4 or later
            if (fw < 54) {
                raise(new TrustFingerError(
                        TrustFingerException.Type.API_NOT_SUPPORTED.toCode()));
            }
            synchronized (trustFingerDevice) {
                sendCommand(usbConnection, outEndpoint, new byte[] {}, 1000);
                // Waits up to 15000 ms for the 12-byte reply, which is far longer than the other
                // commands allow.
                receiveData(usbConnection, inEndpoint, data, 15000);
            }
        } else if (fw >= 54) {
            synchronized (trustFingerDevice) {
                sendCommand(usbConnection, outEndpoint, new byte[] {}, 1000);
                receiveData(usbConnection, inEndpoint, data, 15000);
            }
        }

        // The stored level decides in captureRawData whether the large frame and fake-finger
        // detection are used.
        trustFingerDevice.setLfdLevelValue(mode);
    }

    @Override
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        // Linear scan that stops at the first matching entry.
        for (DeviceModel supportedDevice : supportedDevices) {
            if (usbDevice.getVendorId() == supportedDevice.vendorId && usbDevice.getProductId() == supportedDevice.productId) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final byte[] captureRawData(final TrustFingerDevice trustFingerDevice, int[] scores) throws TrustFingerException {
    
        final UsbDeviceConnection usbConnection = trustFingerDevice.getUsbConnection();
        final UsbEndpoint outEndpoint = trustFingerDevice.getOutEndpoint();
        final UsbEndpoint inEndpoint = trustFingerDevice.getInEndpoint();
        int ftr;

        byte[] data;

        byte[] rawResponse = new byte[256];
        byte[] re;
        int timeout = 1000;

        if (usbConnection == null) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        
        // Clears the score first, so callers read 0 unless fake-finger detection runs and
        // overwrites it.
        if (scores != null && scores.length >= 1) {
            scores[0] = 0;
        }
        byte[] capturedFingerprint = null;

        // The result is unused, but a version string that is not numeric major.minor makes this
        // call throw before any transfer.
        parseFwVersion(trustFingerDevice.getDeviceDescription().getFwVersion());

        re = new byte[] {};
        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, re, timeout); // 1. send commands
            // The 256-byte reply is kept and later passed to rawCalibrateOpencvWH as calibration
            // data.
            receiveData(usbConnection, inEndpoint, rawResponse, timeout); // 2. receive data
        }
        // 3. receive a status response with 12 bytes length
        data = new byte[12];
        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, new byte[]{}, timeout);
            receiveData(usbConnection, inEndpoint, data, timeout);
            // Byte 6 of the second reply is the capture status; it is read while still holding the
            // lock.
            ftr = data[6];
        }
           
        // Status 0 reads an image. Status 2 returns null without error. Status 3 raises
        // CAPTURE_FAIL, and any other value raises CAPTURE_ERROR.
        if (ftr == 0) {
            boolean liveOn = false;
            // a non-zero level turns on fake finger detection
            if (trustFingerDevice.getLfdLevelValue() != 0) {
                liveOn = true;
            }

            if (liveOn == true) {
                // A 1600x1200 frame is 1,920,000 bytes, which receiveData reads in 118 chunks with
                // up to 5000 ms each.
                int sensorWidth =   1600;
                int sensorHeight =  1200;
     
                byte[] imageBuffer = new byte[sensorWidth * sensorHeight];

                synchronized (trustFingerDevice) {
                    sendCommand(usbConnection, outEndpoint, new byte[]{}, timeout);
                    receiveData(usbConnection, inEndpoint, imageBuffer, 5000);
                }
                // Calibration turns the raw frame into an image of the width and height in the
                // device description; any code other than SUCCESS is raised.
                Result result = trustFingerDevice.rawCalibrateOpencvWH(imageBuffer, sensorWidth, sensorHeight, rawResponse, trustFingerDevice.getDeviceDescription().getImageWidth(), trustFingerDevice.getDeviceDescription().getImageHeight());
                if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    raise(new TrustFingerError(result.error));
                }
                capturedFingerprint = (byte[]) result.data;

                // Detection runs on the uncalibrated frame, not on the calibrated image, using the
                // stored level.
                Result fakeFingerResult = trustFingerDevice.detectFakeFingerA600Cid7000(imageBuffer, sensorWidth, sensorHeight, trustFingerDevice.getLfdLevelValue());
                if (fakeFingerResult.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    raise(new TrustFingerError(fakeFingerResult.error));
                }
                if (scores != null && scores.length >= 1) {
                    scores[0] = fakeFingerResult.score;
                }
            } else {
                // Without fake-finger detection the frame is 800x600 = 480,000 bytes: 29 full
                // chunks plus a 4,864-byte remainder, 30 reads in all.
                int sensorWidth = 800;
                int sensorHeight = 600;
                byte[] imageBuffer = new byte[sensorWidth * sensorHeight];
                synchronized (trustFingerDevice) {
                    sendCommand(usbConnection, outEndpoint, new byte[]{}, timeout);
                    receiveData(usbConnection, inEndpoint, imageBuffer, 5000);
                }
                
                Result result = trustFingerDevice.rawCalibrateOpencvWH(imageBuffer, sensorWidth, sensorHeight, rawResponse, trustFingerDevice.getDeviceDescription().getImageWidth(), trustFingerDevice.getDeviceDescription().getImageHeight());
                if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    raise(new TrustFingerError(result.error));
                }
                capturedFingerprint = (byte[]) result.data;
            }
        } else if (ftr == 2) {
            // status 2: no image, null is returned
        } else {
            if (ftr == 3) {
                raise(new TrustFingerError(
                        TrustFingerException.Type.CAPTURE_FAIL.toCode()));
            } else {
                raise(new TrustFingerError(
                        TrustFingerException.Type.CAPTURE_ERROR.toCode()));
            }            
        }

        // Returns null when the status was 2.
        return capturedFingerprint;
    }

    @Override
    public final boolean isReady(TrustFingerDevice trustFingerDevice) throws TrustFingerException {
        final UsbDeviceConnection usbConnection = trustFingerDevice.getUsbConnection();
        final UsbEndpoint outEndpoint = trustFingerDevice.getOutEndpoint();
        final UsbEndpoint inEndpoint = trustFingerDevice.getInEndpoint();
        int status = 0;
        int timeout = 1000; //ms

        if (usbConnection == null) {
            raise(new TrustFingerError(
                    TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] re = new byte[] {};
        byte[] data = new byte[12];

        synchronized (trustFingerDevice) {
            sendCommand(usbConnection, outEndpoint, re, timeout);
            receiveData(usbConnection, inEndpoint, data, timeout);
            // The status byte is copied while the lock is held, and the reply buffer is local to
            // the call.
            status = data[6];
        }
        // Ready only when the device reports status 0; any other value yields false rather than an
        // exception.
        return (status == 0) ;
    }
}
