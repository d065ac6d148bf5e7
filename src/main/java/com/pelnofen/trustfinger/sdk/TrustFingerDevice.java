package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.cognaxon.WSQlib;

import java.util.ArrayList;
import java.util.List;

/**
 * Device management and operation of the fingerprint scanner.
 */
public class TrustFingerDevice {

    static {
        // Counts frames up to and including the first frame of this class, so callerFrameIndex
        // ends one past it. If that frame sits at index 1, the loop stops with i = 2. If no frame
        // matches, i equals the stack length and later lookups fall back to "?".
        int i = 0;
        for (final StackTraceElement e: Thread.currentThread().getStackTrace()) {
            i++;
            if (e.getClassName().equals(TrustFingerDevice.class.getName())) {
                break;
            }
        }
        // Fixed once when the class loads. throwIfError and callerMethodName read the frame at
        // this depth from their own stack traces.
        callerFrameIndex = i;
        // Both libraries are loaded before initialize() runs, because initialize() is native and
        // calling it before loading throws UnsatisfiedLinkError.
        System.loadLibrary("TrustFinger");
        System.loadLibrary("TrustFingerAlg");

        initialize();
    }
    
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private boolean opened;
    private boolean scanning;
    private UsbInterface usbInterface;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;
    private DeviceDescription deviceDescription;
    private ScannerImageInfo imageInfo;
    private DeviceMatcher driver;
    private LedStatus redLed;
    private LedStatus greenLed;
    private int lfdLevel;
    FingerTimer timer;
    private CaptureListener listener;

    /**
     * Sized for the 32 slots that deviceIndexBits can track.
     */
    private List<DeviceSession> slots = new ArrayList<DeviceSession>(32);
    private int currentIndex = 0;
    /**
     * Bit i is set while slot i is registered.
     */
    private int deviceIndexBits = 0;
    private DeviceSession currentSlot;

    private static native int initialize();
    public native byte[] imgPadding(byte[] rawData, int len,int opencv_w,int opencv_h,int kk);
    public native Result rawCalibrate(byte[] rawHdData, int size,int kk);
    public native Result rawCalibrateAuto(byte[] rawHdData,byte[] rawLdData, int size,int kk);
    public native Result rawCalibrateOpencvWH(byte[] rawHdData, int size,int opencv_w,byte[] rawLdData,int opencv_w1, int opencv_h1);

    private native int rawDataQualityNative(final byte[] rawData, int width, int height, int resolution);
    private native Result extractFeatureNative(int fgp, final byte[] rawData, int width, int height, int resolution);
    private native Result extractANSIFeatureNative(int fgp, final byte[] rawData, int width, int height, int resolution);
    private native Result extractIsoFeatureNative(int fgp, final byte[] rawData, int width, int height, int resolution);
    private native Result extractChinaGAFeatureNative(int fgp, final byte[] rawData, int width, int height, int resolution);
    private native byte[] raw2Bmp(final byte[] rawData, final int width, final int height, final int resolution);
    private native Result raw2ISO(final byte[] rawData,
            final int width,
            final int height,
            final int fgp,
            final int resolution,
            final int cpr,
            final int sa,
            final float gain);
    private native Result raw2ANSI(final byte[] rawData,
            final int width,
            final int height,
            final int fgp,
            final int resolution,
            final int cpr,
            final int sa,
            final float gain);
    
    private native byte[] bitmapToFeatureNative(byte[] bmpData, int format);
    
    private native Result generalizeTemplateNative(final byte[] template1, final byte[] template2, final byte[] template3);
    
    private native byte[] bmp2Raw(byte[] bmpData);

    private native int checkFeaFormatNative(byte[] feaData);

    private native int verifyNative(int level, byte[] template1, byte[] template2);

    private native int verifyChinaGAFeatureNative(int level, byte[] template1, byte[] template2);

    private native int verifyANSIFeatureNative(int level, byte[] template1, byte[] template2);

    private native int verifyISOFeatureNative(int level, byte[] template1, byte[] template2);

    private native VerifyResult verifyAllNative(int level, byte[] template1, byte[] template2);

    /**
     * Runs fake-finger detection for A400 scanners.
     */
    public native Result detectFakeFingerA400(byte[] rawData,byte[] calData, int width, int height, int sensorID);

    public native Result detectFakeFingerA600Cid7000(byte[] rawData, int width, int height, int res);

    /**
     * Gets the USB device object for this class.
     */
    public final UsbDevice getUsbDevice() {
        return usbDevice;
    }
    /**
     * Gets the USB connection to the USB device.
     */
    public final UsbDeviceConnection getUsbConnection() {
        return usbConnection;
    }
    /**
     * Gets the USB interface for the scanner.
     */
    private UsbInterface getUsbInterface() {
        return usbInterface;
    }
    /**
     * Gets the USB endpoint for package reception
     */
    public final UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }
    /**
     * Gets the USB endpoint for package sending
     */
    public final UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }
    /**
     * Gets descriptive data for the scanner device.
     */
    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }
    /**
     * Gets the fingerprint image information for the scanner device.
     */
    public ScannerImageInfo getImageInfo() {
        return imageInfo;
    }
    /**
     * Gets the current status for specific LED lights.
     */
    public LedStatus getLedStatus(LedIndex led) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        driver.syncLedStatus();
        // The LEDs are synced with the device first. The value returned is the cached field, and
        // any index other than RED yields the green status.
        return led == LedIndex.RED ? redLed : greenLed;
    }
    /**
     * Checks whether this class instance is valid.
     */
    public boolean isOpened() {
        return opened;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final int selectDevice(int index) {
        // Valid indices are 0 to 31. Java int shifts use only the low five bits of the count, so 1
        // << 32 equals 1 << 0.
        if ((deviceIndexBits & (1 << index)) == (1 << index)) {
            currentIndex = index;
            // Copies the session's USB objects, driver and image info into this instance. Every
            // later call works on these fields until the next selection.
            final DeviceSession session = slots.get(index);
            usbDevice = session.getUsbDevice();
            driver = session.getDriver();
            usbConnection = session.getConnection();
            usbInterface = session.getUsbInterface();
            inEndpoint = session.getInEndpoint();
            outEndpoint = session.getOutEndpoint();
            deviceDescription = session.getDeviceDescription();
            imageInfo = session.getImageInfo();
            opened = true;
        } else {
            // When the bit is not set, opened becomes false, but the other fields still hold the
            // previously selected device.
            Log.e("TrustFingerDevice", "DeviceIndex not mach!");
            opened = false;
            return -1;
        }
        return 0;
    }

    public final DeviceSession registerDevice(UsbDevice usbDevice, DeviceMatcher driver, UsbDeviceConnection usbConnection) throws TrustFingerException {
        if (usbDevice.getInterfaceCount() <=0) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        }

        // Only interface 0 is used, and both endpoints must come from it.
        usbInterface = usbDevice.getInterface(0);
        if (usbInterface == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_INTERFACE_FAIL.toCode()));
        }

        outEndpoint = null;
        inEndpoint = null;
        // Keeps the first OUT endpoint and the first IN endpoint in endpoint order. Later
        // endpoints of the same direction are ignored.
        for (int index = 0; index < usbInterface.getEndpointCount(); index++) {
            if (outEndpoint == null && usbInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_OUT) {
                outEndpoint = usbInterface.getEndpoint(index);
            }
            if (inEndpoint == null && usbInterface.getEndpoint(index).getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = usbInterface.getEndpoint(index);
            }
        }
        if (inEndpoint == null || outEndpoint == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_ENDPOINT_FAIL.toCode()));
        }

        // These fields and opened are set before the description is read, since the driver
        // receives this instance rather than the connection.
        this.usbDevice = usbDevice;
        this.driver = driver;
        this.usbConnection = usbConnection;
        opened = true;
        deviceDescription = driver.readDeviceDescription(this);

        // Image size and resolution come from the device. Every capture, conversion and quality
        // call below uses them.
        imageInfo = new ScannerImageInfo(deviceDescription.getImageWidth(),
                deviceDescription.getImageHeight(), deviceDescription.getResolution());

        // Take the first free slot among 32, tracked by bits in deviceIndexBits
        for (int i = 0; i < 32; i++) {
            // For example, bits 0b0101 give i = 1 and leave 0b0111. If all 32 bits are set,
            // nothing is added and the previously current session is returned.
            if ((deviceIndexBits & (1 << i)) == 0) {
                currentIndex = i;
                currentSlot = new DeviceSession(i, usbDevice, driver, usbConnection, usbInterface, inEndpoint, outEndpoint, imageInfo, deviceDescription);
                slots.add(currentIndex, currentSlot);
                deviceIndexBits |= (1 << i);
                break;
            }
        }

        Log.i("TrustFingerDevice", "mCurrentDevIndex:" + currentIndex + ", mDeviceIndexUseBit:" + deviceIndexBits);

        return currentSlot;
    }
    
    public final int getDeviceCount() {
        // Counts the registered sessions held in the list.
        return slots.size();
    }

    public final void setLfdLevelValue(int lfdLevel) {
        // Only stores the value; the scanner is not told. See setLfdLevel.
        this.lfdLevel = lfdLevel;
    }

    /**
     * Analyzes the quality value of the raw image data from a Bitmap.
     * @param bmpData is the Bitmap data.
     * @return the quality value of the raw image data, or 0 if the
     * Bitmap cannot be converted. See also {@link
     * TrustFingerDevice#rawDataQuality(byte[])}
     * @throws TrustFingerException if the data to detect is null.
     */
    public int bmpDataQuality(byte[] bmpData) throws TrustFingerException {
        if (bmpData == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        // The conversion and quality check use the current device's image size, so the bitmap must
        // match it. A null conversion yields 0 instead of an exception.
        byte[] data = bmp2Raw(bmpData);
        if (data != null) {
            return rawDataQualityNative(data, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        }
        return 0;
    }
    /**
     * BMP to fingerprint image raw data
     */
    public byte[] bmpToRaw(final byte[] bmpData) {
        return bmp2Raw(bmpData);
    }
    /**
     * Captures an American National Standards Institute (ANSI) data from
     * the fingerprint scanner device.
     *
     * @param fgp indicates the finger location for which the data want
     * to be captured.
     * @param alg is the compression algorithm of the image data
     * @return the ANSI data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureANSIData(final FingerPosition fgp, final ImgCompressAlg alg) throws TrustFingerException {
        return captureANSIDataLfd(fgp, alg, null);
    }
    /**
     * Captures an American National Standards Institute (ANSI) data and
     * gets the liveness-finger-detection value together from the
     * fingerprint scanner device.
     *
     * @param fgp indicates the finger location for which the data want
     * to be captured.
     * @param alg is the compression algorithm of the image data
     * @param lfd is the returned liveness-finger-detection value.
     * @return the ANSI data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device
     */
    public byte[] captureANSIDataLfd(final FingerPosition fgp, final ImgCompressAlg alg, int[] lfd) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] raw = captureRawDataLfd(lfd);
        // Converts with inch units and a gain of 1, using the current device's image size.
        return rawToANSI(raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution(), fgp, alg);
    }
    /**
     * Captures an Bitmap data from the fingerprint scanner device.
     *
     * @return the Bitmap data.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureBmpData() throws TrustFingerException {
        return captureBmpDataLfd(null);
    }
    /**
     * Captures an Bitmap data and gets the liveness-finger-detection
     * value together from the fingerprint scanner device.
     *
     * @param lfd is the returned liveness-finger-detection value.
     * @return the Bitmap data.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureBmpDataLfd(int[] lfd) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] raw = captureRawDataLfd(lfd);
        return raw2Bmp(raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
    }
    /**
     * Captures an International Organization for Standardization (ISO)
     * data from the fingerprint scanner device.
     *
     * @param fgp indicates the finger location for which the data want
     * to be captured.
     * @param alg is the compression algorithm of the image data
     * @return the ISO data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureISOData(final FingerPosition fgp, final ImgCompressAlg alg) throws TrustFingerException {
        return captureISODataLfd(fgp, alg, null);
    }
    /**
     * Captures an International Organization for Standardization (ISO)
     * data and gets the liveness-finger-detection value together from
     * the fingerprint scanner device.
     *
     * @param fgp indicates the finger location for which the data want
     * to be captured.
     * @param alg is the compression algorithm of the image data
     * @param lfd is the returned liveness-finger-detection value.
     * @return the ISO data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device
     */
    public byte[] captureISODataLfd(final FingerPosition fgp, final ImgCompressAlg alg, int[] lfd) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] raw = captureRawDataLfd(lfd);
        return rawToISO(raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution(), fgp, alg);
    }
    /**
     * Captures a raw format image data from the scanner device.
     *
     * @return the raw image data.
     * @throws TrustFingerException if the device is not opened of fails
     * to read from device.
     */
    public byte[] captureRawData() throws TrustFingerException {
        return captureRawDataLfd((int[]) null);
    }
    /**
     * Captures raw format image data repeatedly until its quality
     * reaches 50 or the timeout has passed.
     *
     * @param timeout is the timeout span in millisecond.
     * @return the last captured raw format image data.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureRawData(long timeout) throws TrustFingerException {
        // For example, a timeout of 3000 started at 10000 ms gives a deadline of 13000. The
        // deadline is checked only after a capture. At least one capture runs even for a timeout
        // of 0 or less, and the last capture may end past the deadline.
        long deadline = System.currentTimeMillis() + timeout;
        byte[] rawData;
        do {
            rawData = captureRawDataLfd(null);
        } while ((rawData == null || rawDataQuality(rawData) < 50) && System.currentTimeMillis() < deadline);
        return rawData;
    }
    /**
     * Captures a raw format image data and gets the
     * liveness-finger-detecting value together from the scanner device.
     *
     * @param liveness used for liveness-finger-detecting.
     * @return raw format image data.
     * @throws TrustFingerException if the device is not opened or fails
     * to read from device.
     */
    public byte[] captureRawDataLfd(int[] liveness) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        // The driver performs the capture and receives this instance.
        return driver.captureRawData(this, liveness);
    }
    /**
     * Captures a Wavelet Scalar Quantization (WSQ) data from the
     * fingerprint scanner device.
     *
     * @return the WSQ data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened
     * or fails to read from device
     */
    public byte[] captureWSQData() throws TrustFingerException {
        return captureWSQDataLfd(null);
    }
    /**
     * Captures a Wavelet Scalar Quantization (WSQ) data and gets the
     * liveness-finger-detection value together from the fingerprint
     * scanner device.
     *
     * @param lfd is the returned liveness-finger-detection value.
     * @return the WSQ data of the fingerprint image.
     * @throws TrustFingerException if the device is not opened or
     * fails to read from device
     */
    public byte[] captureWSQDataLfd(int[] lfd) throws TrustFingerException {
        // Defaults are a ratio of 0.75 and the name "WSQ" passed to the encoder.
        return captureWSQDataLfd(lfd, 0.75, "WSQ");
    }
    /**
     * Captures a Wavelet Scalar Quantization (WSQ) data and gets the
     * liveness-finger-detection value together from the fingerprint
     * scanner device.
     *
     * @param lfd is the returned liveness-finger-detection value
     * @param ratio is the compression ratio
     * @param filename is passed to the WSQ encoder
     * @return the WSQ data of the fingerprint image
     * @throws TrustFingerException if the device is not opened or
     * fails to read from device
     */
    public byte[] captureWSQDataLfd(int[] lfd, double ratio, String filename) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        byte[] raw = captureRawDataLfd(lfd);
        return rawToWsq(raw, imageInfo.getWidth(), imageInfo.getHeight(), ratio, imageInfo.getResolution(), filename);
    }
    /**
     * Determines the format of the feature.
     *
     * @param feature is the feature to detect.
     * @return the format of the input parameter object.
     * @throws TrustFingerException if the input parameter is null
     */
    public int checkFeaFormat(byte[] feature) throws TrustFingerException {
        if (feature == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return checkFeaFormatNative(feature);
    }
    /**
     * Synthesizes three fingerprint features into one final
     * fingerprint template.
     *
     * @param featureOne is the first feature.
     * @param featureTwo is the second feature.
     * @param featureThree is third feature.
     * @return the synthetic fingerprint template
     * @throws TrustFingerException if at least one parameter is null or
     * the native synthesis fails
     */
    public byte[] generalizeTemplate(byte[] featureOne, byte[] featureTwo, byte[] featureThree) throws TrustFingerException {
        if (featureOne == null || featureTwo == null || featureThree == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        Result result = generalizeTemplateNative(featureOne, featureTwo, featureThree);
        // A code other than SUCCESS throws. On success, the data is cast to a byte array.
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }
        return (byte[]) result.data;
    }
    /**
     * Verifies the similarity between two fingerprint features under a
     * given security level.
     *
     * @param level is the security level of verifying this two
     * fingerprint data.
     * @param feature0 is the first feature.
     * @param feature1 is the second feature.
     * @return the verification result for the two fingerprint data.
     * @throws TrustFingerException if at least one parameter is null or
     * the native verification fails
     */
    public VerifyResult verify(SecurityLevel level, byte[] feature0, byte[] feature1) throws TrustFingerException {
        if (feature0 == null || feature1 == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        // The level is passed as its integer value. A code other than SUCCESS in the result
        // throws; otherwise the whole result is returned.
        VerifyResult verifyResult = verifyAllNative(level.getLevel(), feature0, feature1);
        if (verifyResult.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(verifyResult.error));
        }
        return verifyResult;
    }

    private boolean isReady() throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        // Checks opened first, then asks the driver whether the scanner is ready.
        return driver.isReady(this);
    }

    private DeviceDescription queryDeviceDescription() throws TrustFingerException {
        return driver.readDeviceDescription(this);
    }
    /**
     * Sets the liveness-finger-detection(LFD) level for this scanner to
     * detect fake finger in when capturing.
     *
     * @param lfdLevelValue of the liveness-finger-detection level.
     */
    public void setLfdLevel(int lfdLevelValue) throws TrustFingerException {
        // Sends the level to the driver only. lfdLevel is not updated, so getLfdLevel keeps
        // returning the value from setLfdLevelValue.
        driver.setLfdLevel(this, lfdLevelValue);
    }
    /**
     * Gets the stored liveness-finger-detection(LFD) level value.
     */
    public final int getLfdLevelValue() {
        return lfdLevel;
    }
    /**
     * Gets the liveness-finger-detection(LFD) level of the scanner.
     *
     * @return liveness-finger-detection level of the scanner.
     */
    public int getLfdLevel() throws TrustFingerException {
        // Returns the stored value without querying the scanner.
        return lfdLevel;
    }
    /**
     * Calculates the quality value of the input parameter of raw image
     * data.
     *
     * @param rawData is the raw image data to detect.
     * @return the quality value of the raw image data.
     * {@link TrustFingerDevice#captureRawData(long)} accepts a value of
     * 50 or more.
     * @throws TrustFingerException if the input parameter of the raw
     * data is null
     */
    public int rawDataQuality(byte[] rawData) throws TrustFingerException {
        if (rawData == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }
        return rawDataQualityNative(rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
    }
    /**
     * Converts raw image data to an American National Standards
     * Institute (ANSI) data with inch units and a gain of 1.
     *
     * @param rawData is the data to compress.
     * @param width is the image width.
     * @param height is the image length.
     * @param resolution is the image resolution.
     * @param fgp indicates the finger location from where the raw image
     * data is captured.
     * @param alg is the compression algorithm
     * @return the ANSI data of the fingerprint, or null on failure.
     */
    public byte[] rawToANSI(byte[] rawData, int width, int height, int resolution, FingerPosition fgp, ImgCompressAlg alg) {
        return rawToANSI(rawData, width, height, resolution, Unit.INCH, 1.0f, fgp, alg);
    }
    /**
     * Converts raw image data to an American National Standards
     * Institute (ANSI) data through an optional image compressing
     * algorithm determined by users.
     *
     * @param rawData is the data to compress
     * @param width is the image width
     * @param height is the image length
     * @param resolution is the resolution of the image
     * @param cpr is the scale unit
     * @param gain is the scale to enlarge or shrink the image
     * @param fgp indicates the finger location from where the raw image
     * data is captured
     * @param alg is the compression algorithm
     * @return the ANSI data of the fingerprint, or null on failure
     */
    public byte[] rawToANSI(byte[] rawData, int width, int height, int resolution, Unit cpr, float gain, FingerPosition fgp, ImgCompressAlg alg) {
        Result result;
        if (alg.equals(ImgCompressAlg.COMPRESSED_WSQ)) {
            // The WSQ rate shrinks as gain grows: gain 1.0 gives 11.25 and gain 2.5 gives 4.5. A
            // gain of 0 gives an infinite double rather than an exception.
            double fr = 11.25 / gain;
            byte[] rawWsqData = WSQlib.WSQ_encode_stream(rawData, width, height, fr, resolution, "WSQ");
            // The encoded WSQ stream takes the place of the raw pixels, while width, height and
            // resolution still describe the uncompressed image.
            result = raw2ANSI(rawWsqData,
                    width,
                    height,
                    fgp.getPosition(),
                    resolution,
                    cpr.getUnit(),
                    alg.getImgCompressAlg(),
                    gain);
        } else {
            result = raw2ANSI(rawData,
                    width,
                    height,
                    fgp.getPosition(),
                    resolution,
                    cpr.getUnit(),
                    alg.getImgCompressAlg(),
                    gain);
        }
        // Any nonzero native error returns null instead of throwing.
        return result.error == 0 ? (byte[]) result.data : null;
    }
    /**
     * Converts raw format image data to a Bitmap data.
     */
    public byte[] rawToBmp(final byte[] rawImageData, final int width, final int height, final int resolution) {
        return raw2Bmp(rawImageData, width, height, resolution);
    }
    /**
     * Converts raw image data to an International Organization for
     * Standardization (ISO) data with inch units and a gain of 1.
     *
     * @param rawData is the raw image data for the compression
     * @param width is the image width
     * @param height is the image length
     * @param resolution is the resolution of the image
     * @param fgp indicates the finger location from where the raw image
     * data is captured
     * @param alg is the compression algorithm
     * @return the ISO data of the fingerprint, or null on failure
     */
    public byte[] rawToISO(byte[] rawData, int width, int height, int resolution, FingerPosition fgp, ImgCompressAlg alg) {
        return rawToISO(rawData, width, height, resolution, Unit.INCH, 1.0f, fgp, alg);
    }
    /**
     * Converts raw image data to an International Organization for
     * Standardization (ISO) data through an optional image compressing
     * algorithm determined by users.
     *
     * @param rawData is the data to compress.
     * @param width is the image width.
     * @param height is the image length.
     * @param resolution is the resolution of the image.
     * @param cpr is the scale unit.
     * @param gain is the scale to enlarge or shrink the image.
     * @param fgp indicates the finger location from where the raw image
     * data is captured.
     * @param alg is the compression algorithm.
     * @return the ISO data of the fingerprint, or null on failure
     */
    public byte[] rawToISO(byte[] rawData, int width, int height, int resolution, Unit cpr, float gain, FingerPosition fgp, ImgCompressAlg alg) {
        Result result;
        if (alg.equals(ImgCompressAlg.COMPRESSED_WSQ)) {
            // Same rate rule as the ANSI path: 11.25 divided by gain, so gain 1.0 gives 11.25.
            double fr = 11.25 / gain;
            byte[] rawWsqData = WSQlib.WSQ_encode_stream(rawData, width, height, fr, resolution, "WSQ");
            // The WSQ bytes go in place of the raw pixels, with the uncompressed dimensions.
            result = raw2ISO(rawWsqData,
                    width,
                    height,
                    fgp.getPosition(),
                    resolution,
                    cpr.getUnit(),
                    alg.getImgCompressAlg(),
                    gain);
        } else {
            result = raw2ISO(rawData,
                    width,
                    height,
                    fgp.getPosition(),
                    resolution,
                    cpr.getUnit(),
                    alg.getImgCompressAlg(),
                    gain);
        }
        // Any nonzero native error returns null instead of throwing.
        return result.error == 0 ? (byte[]) result.data : null;
    }
    /**
     * Converts raw image data to a Wavelet Scalar Quantization (WSQ)
     * data.
     *
     * @param rawData is the data to compress.
     * @param width is the image width.
     * @param height is the image length.
     * @param ratio is the compression ratio.
     * @param resolution is the image resolution.
     * @param fo is passed to the WSQ encoder.
     * @return the WSQ data.
     */    
    public byte[] rawToWsq(byte[] rawData, int width, int height, double ratio, int resolution, String fo) {
        return WSQlib.WSQ_encode_stream(rawData, width, height, ratio, resolution, fo);
    }
    
    public byte[] rawToWsq(byte[] rawData, int width, int height, int resolution) {
        // Uses the same defaults as captureWSQDataLfd: ratio 0.75 and name "WSQ".
        return rawToWsq(rawData, width, height, 0.75, resolution, "WSQ");
    }
    /**
     * Set LED status
     */
    public int setLedStatus(LedIndex led, LedStatus status) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }
        int errNo = driver.setLedStatus(this, led, status);
        // The cache read by getLedStatus changes only on a 0 result. Any index other than RED
        // updates the green entry.
        if (errNo == 0) {
            if (led == LedIndex.RED) {
                redLed = status;
            } else {
                greenLed = status;
            }
        }
        return errNo;
    }
    
    @Override
    public String toString() {
        // Needs a registered or selected device; before that it throws DEVICE_NOT_INITIALIZED.
        if (usbDevice == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_INITIALIZED.toCode()));
        }
        return deviceDescription.toString();
    }
    
    public final void closeAll() throws TrustFingerException {
        synchronized (this) {
            // Each slot is selected first, so the instance fields point at it while it closes.
            if (slots.size() > 0) {
                for (int i = 0; i < slots.size(); i++) {
                    final DeviceSession session = slots.get(i);
                    selectDevice(i);
                    if (session.getUsbDevice() != null) {
                        if (session.getConnection() != null) {
                            session.getConnection().close();
                            Log.i("TrustFingerDevice", "closeAll: index:" + i + ", close success.");
                            opened = false;
                        } else {
                            // A throw here or below stops the loop. The remaining slots stay open,
                            // and the list and bits are left as they were.
                            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                        }
                        session.setConnection(null);
                    } else {
                        throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                    }
                    session.setUsbDevice(null);
                }
                // The list and bits are reset only after every slot has closed without a throw.
                slots.clear();
                deviceIndexBits = 0;
            }
        }
    }
    
    private void closeDevice(int index) throws TrustFingerException {
        synchronized (this) {
            // If selectDevice rejects the index, opened is false and the checks below run against
            // the previously selected device.
            selectDevice(index);
            if (usbDevice != null) {
                if (usbConnection != null) {
                    if (opened) {
                        usbConnection.close();
                        opened = false;
                        // The slot and its bit are released only after the connection has closed.
                        removeDeviceIndex(index);
                    } else {
                        throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_ALREADY_CLOSED.toCode()));
                    }
                    usbConnection = null;
                } else {
                    throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_GET_CONNECTION_FAIL.toCode()));
                }
                usbDevice = null;
            } else {
                throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
            }
        }
    }
    
    private int removeDeviceIndex(int index) {
        // Returns -1 without changes when the index is beyond the list or its bit is not set, and
        // 0 after removal.
        if (index > slots.size()) {
            Log.e("TrustFingerDevice", "DeviceIndex out of range!");
            return -1;
        } else if ((deviceIndexBits & (1 << index)) != (1 << index)) {
            Log.e("TrustFingerDevice", "DeviceIndex not mach!");
            return -1;
        } else {
            slots.remove(index);
            // Clears only this slot's bit; the bits of other slots stay set.
            deviceIndexBits = deviceIndexBits & ~(1 << index);
        }
        return 0;
    }

    interface CaptureListener {
        public void onSuccess();
        public void onFailure();
    }
    /**
     * Countdown timer that polls the scanner once per second; started by
     * {@link TrustFingerDevice#startTimer(CaptureListener, int)}.
     */
    final class FingerTimer extends CountDownTimer {

        public FingerTimer(long millisInFuture, long countDownInterval) {
            // The tick interval is always one second.
            super(millisInFuture, 1000);
        }

        @Override
        public final void onFinish() {
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // The timer requires an opened device.
            if (!opened) {
                throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
            }

            // A tick captures only when the driver reports ready; otherwise it waits for the next
            // second. onFinish does nothing, so a timer that runs out without a ready tick ends
            // silently.
            if (driver.isReady(TrustFingerDevice.this)) {
                captureRawData();
                // Post a follow-up task to the current thread's looper
                (new Handler()).post(new TimerPostTask(this));
            }
        }
    }

    /** Posted after a tick captured: stops the timer and tells the capture listener. */
    final class TimerPostTask implements Runnable {
        private final FingerTimer timer;

        TimerPostTask(FingerTimer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            timer.cancel();
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    private void startTimer(CaptureListener l, int ms) {
        // The listener is stored before start(), so it is in place before the first tick. ms is
        // the total run time, and FingerTimer fixes the tick interval at one second.
        this.listener = l;
        // Work as a timer, ticking every second
        timer = new FingerTimer(ms, 1000);
        timer.start();
    }

    // Stack depth at which the caller of a TrustFingerDevice method is found
    private static int callerFrameIndex;

    private static void throwIfError(final TrustFingerError error) throws TrustFingerException {
        if (error.code != 0) {
            TrustFingerException.Type type = TrustFingerException.Type.fromCode(error.code);
            // A code with no matching Type is reported as UNKNOW_TYPE, after printing the method
            // name found at callerFrameIndex together with the raw code. A code of 0 never throws.
            if (type == null) {
                // Name of the SDK method that received the error
                StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                // Falls back to "?" when the current stack is too shallow to reach
                // callerFrameIndex.
                String caller = stackTrace.length > callerFrameIndex ? stackTrace[callerFrameIndex].getMethodName() : "?";
                printLine(caller + ": unrecognized error code(" + error.code + ") returned from native code");
                type = TrustFingerException.Type.UNKNOW_TYPE;
            }
            throw new TrustFingerException(type);
        }
    }

    private static void printLine(String line) {
        System.out.println(line);
    }

    private static String callerMethodName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        return stackTrace.length > callerFrameIndex ? stackTrace[callerFrameIndex].getMethodName() : "?";
    }

    private byte[] captureChinaGAFeature(FingerPosition fgp) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        byte[] raw = captureRawData();
        // Captures with the current device and extracts using that device's image size.
        Result result = extractChinaGAFeatureNative(fgp.getPosition(), raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Captures a raw image and extracts an ANSI feature from it.
     *
     * @param fgp determines where the raw image data is captured.
     * @return The feature data
     * @throws TrustFingerException if the device is not opened, the
     * input parameter is null or the extraction fails.
     */
    public byte[] extractANSIFeature(final FingerPosition fgp) throws TrustFingerException {
        // The device check comes before the argument check, so a closed device reports
        // DEVICE_NOT_OPENED even when the position is null. The other extract methods follow the
        // same order.
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        byte[] raw = captureRawData();
        Result result = extractANSIFeatureNative(fgp.getPosition(), raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        // Any code other than SUCCESS throws, so data is returned only on success.
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Extracts an ANSI feature for the input parameter of raw image data.
     *
     * @param rawData is the raw format image data for the
     * fingerprint.
     * @param fgp determines where the raw image data is captured.
     * @return The feature data
     * @throws TrustFingerException if the device is not opened, an input
     * parameter is null or the extraction fails.
     */
    public byte[] extractANSIFeature(final byte[] rawData, final FingerPosition fgp) throws TrustFingerException {
        // This overload works on supplied raw data but still requires an opened device, because
        // the image size comes from the current device.
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (rawData == null || fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        Result result = extractANSIFeatureNative(fgp.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Captures a raw image and extracts a feature from it.
     *
     * @param fgp determines where the raw image data is captured.
     * @return The feature data
     * @throws TrustFingerException if the device is not opened, the
     * input parameter is null or the extraction fails.
     */
    public byte[] extractFeature(final FingerPosition fgp) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        byte[] raw = captureRawData();
        Result result = extractFeatureNative(fgp.getPosition(), raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Extracts a feature for the input parameter of raw image data.
     *
     * @param rawData is the raw format image data for the
     * fingerprint.
     * @param fgp determines where the raw image data is captured.
     * @return The feature data
     * @throws TrustFingerException if the device is not opened, an input
     * parameter is null or the extraction fails.
     */
    public byte[] extractFeature(final byte[] rawData, final FingerPosition fgp) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (rawData == null || fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        Result result = extractFeatureNative(fgp.getPosition(), rawData, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Captures a raw image and extracts an ISO fingerprint feature from it.
     *
     * @param fgp is the finger location for fingerprint data to be
     * obtained.
     * @return return an array of ISO fingerprint feature data.
     * @throws TrustFingerException if the device is not opened, the
     * input parameter is null or the extraction fails.
     */
    public byte[] extractISOFeature(final FingerPosition fgp) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        byte[] raw = captureRawData();
        Result result = extractIsoFeatureNative(fgp.getPosition(), raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
    /**
     * Extracts an ISO fingerprint feature from the raw image data.
     *
     * @param raw is the fingerprint raw image data.
     * @param fgp is the finger location for fingerprint data to be
     * obtained.
     * @return return an array of ISO fingerprint feature data.
     * @throws TrustFingerException if the device is not opened, an input
     * parameter is null or the extraction fails.
     */
    public byte[] extractISOFeature(final byte[] raw, final FingerPosition fgp) throws TrustFingerException {
        if (!opened) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.DEVICE_NOT_OPENED.toCode()));
        }

        if (raw == null || fgp == null) {
            throwIfError(new TrustFingerError(TrustFingerException.Type.INVALID_PARAM_VALUE.toCode()));
        }

        Result result = extractIsoFeatureNative(fgp.getPosition(), raw, imageInfo.getWidth(), imageInfo.getHeight(), imageInfo.getResolution());
        if (result.error != TrustFingerException.Type.SUCCESS.toCode()) {
            throwIfError(new TrustFingerError(result.error));
        }

        return (byte[]) result.data;
    }
}
