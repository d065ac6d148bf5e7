/*
 * Drives a USB fingerprint reader through Android's USB host API as a DeviceMatcher, where each
 * device operation sends a command frame and reads back a reply of fixed size. Every exchange goes
 * through writeCommand and then readData. writeCommand first asks the device, over a vendor
 * control transfer, to accept a command of the given length and then bulk-writes it. readData then
 * bulk-reads the reply in chunks of at most chunkSize bytes. Each write-then-read pair runs inside
 * a block synchronized on the TrustFingerDevice, and byte 6 of a 12-byte reply carries the device
 * status that setLedStatus returns and that isReady and captureRawData test.
 */
package app.quarerio.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.pelnofen.trustfinger.common.ImageFileUtils;
import com.pelnofen.trustfinger.sdk.DeviceDescription;
import com.pelnofen.trustfinger.sdk.DeviceDescriptionBuilder;
import com.pelnofen.trustfinger.sdk.LedIndex;
import com.pelnofen.trustfinger.sdk.LedStatus;
import com.pelnofen.trustfinger.sdk.Result;
import com.pelnofen.trustfinger.sdk.TrustFingerDevice;
import com.pelnofen.trustfinger.sdk.TrustFingerError;
import com.pelnofen.trustfinger.sdk.TrustFingerException;
import com.pelnofen.trustfinger.sdk.DeviceMatcher;

import java.util.Arrays;

public final class UsbQuareRio2 extends DeviceMatcher {


    /**
     * Evaluates to 16384, the largest single bulk read readData issues; a reply buffer longer than
     * this is filled over several transfers.
     */
    private static final int chunkSize = Math.min(36864, 16384);
    /**
     * Vendor and product ID pairs that isSupportedDevice accepts; a USB device matches only if
     * both of its IDs equal those of one entry.
     */
    private static final DeviceModel[] supportedDevices = new DeviceModel[]{};

    @Override
    public final int setLedStatus(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException {
        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();
        // A missing connection is reported through raise before any transfer is attempted.
        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] requestData = new byte[]{};
        byte[] writeData = new byte[12];
        // Byte 6 of the request selects the LED and byte 7 selects its state; an index or status
        // not covered by these cases leaves that byte unchanged.
        switch(index){
            case RED:{
                requestData[6] = 0x03;
                break;
            }
            case GREEN:{
                requestData[6] =0x02;
                break;
            }
        }
        switch(status){
            case OPEN:{
                requestData[7] = 0x01;
                break;
            }
            case CLOSE:{
                requestData[7] =0x00;
                break;
            }
        }
        // The XOR checksum of the leading frame bytes is stored in the last byte, 11.
        requestData[11] = ImageFileUtils.xorChecksum(requestData, 0, 10);
        // Holding the device lock across both calls keeps another thread's command from landing
        // between this command and its reply.
        synchronized(device) {

            //send the LED command
            writeCommand(connection, outEndpoint, requestData, 1000);
            readData(connection, inEndpoint, writeData, 1000);
            //end request
        }
        // Byte 6 of the 12-byte reply is the device's status code, the same byte isReady compares
        // with zero.
        return writeData[6];
    }

    @Override
    public final DeviceDescription readDeviceDescription(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();
        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }

        byte[] writeData = new byte[12];
        byte[] requestData = new byte[]{};
        synchronized(device) {

            //start to request device information
            writeCommand(connection, outEndpoint, requestData, 1000);
            readData(connection, inEndpoint, writeData, 1000);
            //end request
        }

        // The firmware version arrives big-endian in reply bytes 7 and 8 and is split into major
        // and minor by tens, e.g. 0x00 0x36 gives 54, which is major 5, minor 4.
        int fwvint = (writeData[7] << 8 | (writeData[8] & 0xff))&0xffff;
        String fwversion = String.format("", fwvint/10, fwvint%10);

        byte[] readData = new byte[1024];
        byte[] datasplit = new byte[256];
        byte[] sizedata = new byte[2];
        byte[] sizedata_2 = new byte[2];


        // The second exchange fills a 1024-byte buffer whose fields sit at fixed offsets, which
        // are parsed below.
        synchronized(device) {

            //start to request device information
            writeCommand(connection, outEndpoint, requestData, 1000);
            readData(connection, inEndpoint, readData, 1000);
            //end request
        }

        // datasplit is zeroed before every copy so a shorter field does not pick up the tail of a
        // longer earlier one. trim then strips the NUL padding, since String.trim removes
        // characters up to U+0020.
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,0,datasplit,0,4);
        String interface_version = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,4,datasplit,0,12);
        String manu_name = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,16,datasplit,0,30);
        String productName = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,46,datasplit,0,12);
        String productSN = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,58,datasplit,0,2);
        String hwVersion = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,60,datasplit,0,4);
        String bootVersion = new String(datasplit).trim();
        Arrays.fill(datasplit, (byte) 0x00);
        // Bytes 64 to 67 are skipped, so device info starts at offset 68.
        System.arraycopy(readData,68,datasplit,0,20);
        String deviceInfo = new String(datasplit).trim();

        Arrays.fill(sizedata, (byte) 0x00);
        System.arraycopy(readData,88,sizedata,0,2);

        // The image size fields are little-endian 16-bit values, e.g. bytes 0x20 0x01 give a width
        // of 288.
        int imageWidth =  (sizedata[0] & 0xff) | ((sizedata[1] & 0xff) <<8);
        Arrays.fill(sizedata_2, (byte) 0x00);
        System.arraycopy(readData,90,sizedata_2,0,2);
        int imageHeight = (sizedata_2[0] & 0xff) |((sizedata_2[1] & 0xff) <<8);

        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,92,datasplit,0,8);
        String surfix = new String(datasplit).trim();
        Arrays.fill(sizedata, (byte) 0x00);
        System.arraycopy(readData,100,sizedata,0,2);
        int Max_template_size = (sizedata[0] & 0xff) | ((sizedata[1] & 0xff) <<8);
        Arrays.fill(sizedata_2, (byte) 0x00);
        System.arraycopy(readData,102,sizedata_2,0,2);
        int Max_capture_num = (sizedata_2[0] & 0xff) |((sizedata_2[1] & 0xff) <<8);

        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,104,datasplit,0,1);
        // Each capability flag is one byte read as a character: ASCII '1' (0x31) gives true, while
        // a raw 0x01 gives false.
        boolean support_match = "1".equals(new String(datasplit).trim());

        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,105,datasplit,0,1);
        boolean support_identify = "1".equals(new String(datasplit).trim());

        Arrays.fill(datasplit, (byte) 0x00);
        System.arraycopy(readData,106,datasplit,0,1);
        boolean support_FakeFinger = "1".equals(new String(datasplit).trim());

        return new DeviceDescriptionBuilder(interface_version, manu_name, productName, productSN, hwVersion, bootVersion, fwversion, deviceInfo, imageWidth, imageHeight, surfix, Max_template_size, Max_capture_num, support_match, support_identify, support_FakeFinger).build();
    }

    private static int writeCommand(UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] commandBytes, int timeout) throws TrustFingerException {
        byte[] commandCheckStatus = new byte[2];
        // Vendor IN control request 0 announces the command length in wValue and expects exactly
        // two status bytes back, both zero. A short reply or any nonzero byte is reported as a
        // control error before anything is bulk-written.
        int status = connection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_VENDOR, 0x00, commandBytes.length, 0, commandCheckStatus, commandCheckStatus.length, timeout);
        if (status != commandCheckStatus.length || commandCheckStatus[0] != 0 || commandCheckStatus[1] != 0) {
            raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_CONTROL_ERROR.toCode()));
        }

        // A negative bulkTransfer result means the write failed; otherwise the number of bytes
        // written is returned.
        int bytes = connection.bulkTransfer(endpoint, commandBytes, commandBytes.length, timeout);
        if (bytes < 0) {
            raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_WRITE_ERROR.toCode()));
        }

        return bytes;
    }

    private static int readData(UsbDeviceConnection connection, UsbEndpoint usbEndpoint, byte[] readData, int timeout) throws TrustFingerException {
        byte[] readBytes = new byte[chunkSize];
        int sum = 0;
        // The chunk count rounds up and only the last chunk is shortened to the remainder. A
        // 320000-byte image takes 20 reads, 19 of 16384 bytes and one of 8704, while a 12-byte
        // reply takes a single read of 12.
        int chunkCount = (readData.length + chunkSize - 1) / chunkSize;

        for(int index = 0; index < chunkCount; ++index) {
            // When the buffer length is an exact multiple of chunkSize this condition never holds,
            // so the last read is full-sized rather than zero-length.
            int bufLen = (index + 1) * chunkSize > readData.length ? readData.length % chunkSize : chunkSize;
            int readLen = connection.bulkTransfer(usbEndpoint, readBytes, bufLen, timeout);
            // A zero or negative read is passed to raise; chunks already copied stay in readData.
            if (readLen <= 0) {
                raise(new TrustFingerError(TrustFingerException.Type.TRANSFER_READ_ERROR.toCode()));
                return readLen;
            }

            // Each chunk is placed at its own chunkSize-aligned offset, and the returned sum
            // counts only the bytes actually received.
            System.arraycopy(readBytes, 0, readData, index * chunkSize, readLen);
            sum += readLen;
        }

        return sum;
    }

    /**
     * Turns a dotted version string into major*10+minor, e.g. "5.4" gives 54, and anything after a
     * second dot is ignored. A string with no dot throws ArrayIndexOutOfBoundsException, and parts
     * that are not digits throw NumberFormatException.
     */
    private static int parseFwVersion(String fwVersion) {
        String[] data = fwVersion.split("\\.");
        return Integer.parseInt(data[0]) * 10 + Integer.parseInt(data[1]);
    }

    @Override
    public final LedStatus syncLedStatus() throws TrustFingerException {
        return null;
    }
    @Override
    public final void setLfdLevel(TrustFingerDevice device, int timeout) throws TrustFingerException {
        // The int received as timeout is stored on the device as its level value.
        device.setLfdLevelValue(timeout);
    }
    @Override
    public final boolean isSupportedDevice(UsbDevice usbDevice) {
        for (DeviceModel supportedDevice : supportedDevices) {
            if (usbDevice.getVendorId() == supportedDevice.vendorId && usbDevice.getProductId() == supportedDevice.productId) {
                return true;
            }
        }

        return false;
    }
    @Override
    public final byte[] captureRawData(TrustFingerDevice device, int[] options) throws TrustFingerException {
        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();
        byte[] orientationData = new byte[256];
        byte[] device_status = new byte[12];
        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        // The firmware version is read from the device's stored description, so that description
        // must already hold a dotted version string before capture.
        int fw_version = parseFwVersion(device.getDeviceDescription().getFwVersion());
        // The first exchange fetches 256 bytes of orientation data, which are later passed to
        // calibration.
        synchronized(device) {

            byte[] capture = new byte[]{};
            writeCommand(connection, outEndpoint, capture, 1000);
            readData(connection, inEndpoint, orientationData, 1000);

        }
        // The second exchange reads the 12-byte status reply, and its byte 6 decides whether an
        // image is fetched.
        synchronized(device) {

            //request the device status
            byte[] device_status_b = new byte[]{};
            writeCommand(connection, outEndpoint, device_status_b, 1000);
            readData(connection, inEndpoint, device_status, 1000);

        }
        if(device_status[6] ==0) {
            // Firmware below 54 returns an 800x400 raw frame and 54 or above returns 800x600, each
            // requested with its own fixed command frame.
            if (fw_version < 54) {
                byte[] rbtData = new byte[12];
                byte[] imageData = new byte[800 * 400];
                rbtData[0] = -1;
                rbtData[1] = -86;
                rbtData[2] = 1;
                rbtData[3] = -30;
                rbtData[4] = 0;
                rbtData[5] = 10;
                rbtData[6] = 0;
                rbtData[7] = 0;
                rbtData[8] = 0;
                rbtData[9] = 0;
                rbtData[10] = 0;
                rbtData[11] = -23;
                synchronized(device) {
                    writeCommand(connection, outEndpoint, rbtData, 1000);
                    // Image reads get 5000 ms instead of the 1000 ms used for short replies, since
                    // they span many chunked bulk transfers.
                    readData(connection, inEndpoint, imageData, 5000);
                }

                // The raw frame, its size and the orientation data are calibrated to the width and
                // height from the device description. A non-SUCCESS error code is passed to raise;
                // otherwise the result data is returned as the image.
                Result result = device.rawCalibrateOpencvWH(imageData, 800, 400, orientationData, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight());
                if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    raise(new TrustFingerError(result.error));
                }

                return (byte[]) result.data;
            } else {
                byte[] rbtData = new byte[12];
                byte[] imageData = new byte[800 * 600];
                rbtData[0] = -1;
                rbtData[1] = -86;
                rbtData[2] = 1;
                rbtData[3] = 83;
                rbtData[4] = 0;
                rbtData[5] = 10;
                rbtData[6] = 0;
                rbtData[7] = 0;
                rbtData[8] = 0;
                rbtData[9] = 0;
                rbtData[10] = 0;
                rbtData[11] = 88;
                synchronized(device) {
                    writeCommand(connection, outEndpoint, rbtData, 1000);
                    readData(connection, inEndpoint, imageData, 5000);
                }

                Result result = device.rawCalibrateOpencvWH(imageData, 800, 600, orientationData, device.getDeviceDescription().getImageWidth(), device.getDeviceDescription().getImageHeight());
                if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
                    raise(new TrustFingerError(result.error));
                }

                return (byte[]) result.data;
            }
        }else{

            // status 0x02 yields no image without raising an error
            if(device_status[6] !=0x02){
                if(device_status[6] ==0x03){
                    raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_FAIL.toCode()));
                }else{
                    raise(new TrustFingerError(TrustFingerException.Type.CAPTURE_ERROR.toCode()));
                }
            }
        }

        return null;
    }
    @Override
    public final boolean isReady(TrustFingerDevice device) throws TrustFingerException {
        UsbDeviceConnection connection = device.getUsbConnection();
        UsbEndpoint outEndpoint = device.getOutEndpoint();
        UsbEndpoint inEndpoint = device.getInEndpoint();
        if (connection == null) {
            raise(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
        }
        byte[] requestData = new byte[]{};
        byte[] writeData = new byte[12];
        synchronized(device) {

            //request the device status
            writeCommand(connection, outEndpoint, requestData, 1000);
            readData(connection, inEndpoint, writeData, 1000);

        }
        // The device counts as ready only when reply byte 6 is zero; any other status returns
        // false.
        return writeData[6] == 0;
    }
}
