package cn.com.pelnofen.fp;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.com.pelnofen.util.Result;

/**
 * The {@code FingerprintScanner} provides a series of methods to control fingerprint device, collect
 * fingerprint images, generate feature templates and use of chip for storage and identification.
 * Obtain a <code>FingerprintScanner</code> with {@link #getInstance(Context)}. When the fingerprint
 * device is no longer required, call the {@link #close()} method.
 * <p>
 * NOTE: FingerprintScanner is a singleton.
 * </p>
 *
 * @see Result
 * @see FingerprintImage
 */
public class FingerprintScanner {
    /**
     * The operation failed because an errors occurred during the decoding process.
     */
    public static final int DECODE_ERROR = -1007;
    /**
     * The operation failed because the fingerprint device was busy.
     */
    public static final int DEVICE_BUSY = -1002;
    /**
     * The operation failed because the <code>PELNOFEN</code> compatible fingerprint device was not
     * found.
     */
    public static final int DEVICE_NOT_FOUND = -1012;
    /**
     * The operation failed because the fingerprint device was not opened.
     */
    public static final int DEVICE_NOT_OPEN = -1003;
    /**
     * The operation failed because of the fingerprint device already opened.
     */
    public static final int DEVICE_REOPEN = -1013;
    /**
     * The operation failed because a fake finger was detected during capture.
     */
    public static final int FAKE_FINGER = -2009;
    /**
     * The operation failed because the hardware can't not be initialized.
     */
    public static final int INIT_FAIL = -1008;
    /**
     * The level of fake checking.
     */
    public static final int LFD_LEVEL_EXTRA_LOW = 0x01, LFD_LEVEL_HIGH = 0x04, LFD_LEVEL_LOW = 0x02,
        LFD_LEVEL_MEDIUM = 0x03, LFD_LEVEL_OFF = 0x00, LFD_LEVEL_ULTRA_HIGH = 0x05;
    /**
     * The operation failed because the hardware's resource is not enough.
     */
    public static final int NOT_ENOUGH_MEMORY = -1011;
    /**
     * The operation failed because the task is not supported.
     */
    public static final int NOT_SUPPORT = -1010;
    /**
     * The operation failed because finger was not detected during capture.
     */
    public static final int NO_FINGER = -2005;
    /**
     * The operation failed because the application had no permission to access the fingerprint
     * device.
     */
    public static final int NO_PERMISSION = -1005;
    /**
     * The operation failed.
     */
    public static final int RESULT_FAIL = -1000;
    /**
     * The operation was successful.
     */
    public static final int RESULT_OK = 0;
    /**
     * The operation failed because it timed out.
     */
    public static final int TIMEOUT = -1004;
    /**
     * The operation failed with an unknown error.
     */
    public static final int UNKNOWN_ERROR = -1009;
    /**
     * The operation failed because a wrong connection was detected.
     */
    public static final int WRONG_CONNECTION = -1001;
    /**
     * The operation failed because a wrong parameter was specified.
     */
    public static final int WRONG_PARAMETER = -1006;
    /**
     * Holds the single instance created by getInstance. It is protected, so subclasses can read or
     * replace it.
     */
    protected static FingerprintScanner scanner;

    static {
        // Same library set and order as in FingerprintImage, so whichever class is used first
        // loads them. Loading a library twice in the same class loader has no effect.
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("TrustFingerAlg");
        System.loadLibrary("AraBione");
        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");
    }

    /**
     * Constructs a <code>FingerprintScanner</code> instance with specified parameters.
     *
     * @param context can be {@code null}.
     */
    protected FingerprintScanner(@Nullable Context context) {
        // Native settings load, done once per instance. The context may be null, as it is when
        // getInstance() is called without one.
        loadSettings(context);
    }

    private Result extractFeatureOnChip(int countOfTemplate, @NonNull FingerprintImage fp) {
        return extractFeatureOnChip(countOfTemplate, fp.raw, fp.width, fp.height, fp.dpi);
    }

    /**
     * Captures a fingerprint image. You can call {@link #finish()} method in another thread to
     * stop the process.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result capture();

    /**
     * Clears all templates in the chip.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int clearDatabaseOfChip();

    /**
     * Close the Fingerprint device.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int close();

    /**
     * Deletes the template at the specified index in the chip.
     *
     * @param index index of the template.
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int deleteTemplateFromChip(int index);

    /**
     * Enrolls a template to the chip.
     *
     * @param userId user's ID.
     * @param fingerIndex finger's position.
     * @param index index where the template stored.
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int enrollOnChip(int userId, int fingerIndex, int index);

    /**
     * Terminates the capture or identify process.
     *
     * @return {@code RESULT_OK}.
     */
    public native int finish();
    /**
     * Gets the size of free space in the chip.
     *
     * @return the free space. or the detailed error code (unit: byte).
     */
    public native int getCapacityOfChip();
    /**
     * Gets the driver's version of current connected fingerprint device.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result getDriverVersion();

    /**
     * Gets the number of enrolled templates in the chip.
     *
     * @return the number of templates. or the detailed error code.
     */
    public native int getEnrolledCountOnChip();
    /**
     * Gets the enrolled finger list from the chip.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result getEnrolledListFromChip();
    /**
     * Gets the firmware's version of current connected fingerprint device.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result getFirmwareVersion();
    /**
     * Gets the product's SN of current connected fingerprint device.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result getSN();
    /**
     * Gets the sensor's name of current connected fingerprint device.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public native Result getSensorName();
    /**
     * Checks if finger is detected during capture. This function will return immediately. It could be used to detect
     * the environment of the fingerprint device before fingerprint capture.
     *
     * @return result an integer value stored in {@link Result}, result value
     *         {@code 0} means no finger detected, {@code 1} means finger detected, others means
     *         error code.
     */
    public native Result hasFinger();
    /**
     * 1v多 比较芯片内指定模板。
     *
     * @param index index of the template.
     * @return result of this operation stored in {@link Result}, result value is an integer index stored in the chip.
     */
    public native Result identifyOnChip(int index);

    /**
     * Opens the fingerprint device.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int open();
    /**
     * Powers off the fingerprint device.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int powerOff();

    /**
     * Powers on the fingerprint device.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int powerOn();
    /**
     * Do some preparation work before capture for a new scanner module.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int prepare();
    /**
     * Set led status
     *
     * @param led LED's color.
     * @param status LED's status, on or off.
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int setLedStatus(int led, int status);
    /**
     * Set fake checking level
     *
     * @param level The level of fake checking.
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public native int setLfdLevel(int level);
    /**
     * 1v1 Take the fingerprint and compare it to the specified template in the chip.
     *
     * @param index index of the template.
     * @param score compare score.
     * @return result of this operation stored in {@link Result}.
     */
    public native Result verifyOnChip(int index, int score);

    /**
     * Gets the default {@code FingerprintScanner} instance.
     *
     * @return the default {@code FingerprintScanner} instance.
     */
    public static FingerprintScanner getInstance() {
        // Passes a null context, so if this call creates the instance, loadSettings gets null.
        return getInstance(null);
    }

    /**
     * Gets the default {@code FingerprintScanner} instance, creating it with the given
     * <code>context</code> on the first call.
     *
     * @return the default {@code FingerprintScanner} instance.
     */
    public static FingerprintScanner getInstance(@Nullable Context context) {
        // Once the instance exists, the context argument is ignored. Only the context from the
        // very first call is ever used.
        if (scanner != null) return scanner;
        // The instance is created lazily and cached, so later calls return this same object.
        return scanner = new FingerprintScanner(context);
    }

    /**
     * Captures a fingerprint image and returns a feature template compliant to PELNOFEN standard.
     * You can call {@link #finish()} method in another thread to stop the process.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result captureAndGetFeature() {
        // Across these wrappers, 1 selects the PELNOFEN template format and 2 the ISO format. The
        // second argument, 0, is passed to pemissionMode.
        return captureAndGetFeature(1, 0);
    }

    /**
     * Captures a fingerprint image and returns a feature template compliant to ISO standard.
     * You can call {@link #finish()} method in another thread to stop the process.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result captureAndGetIsoFeature() {
        // 2 selects the ISO template format. Otherwise this is the same capture as
        // captureAndGetFeature().
        return captureAndGetFeature(2, 0);
    }

    /**
     * Downloads an PELNOFEN standard feature template from the host and identifies it on the chip.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result downloadFeatureAndIdentifyOnChip(@NonNull byte[] data) {
        // 1 selects the PELNOFEN format for the downloaded template.
        return downloadFeatureAndIdentifyOnChip(1, data);
    }

    /**
     * Downloads an PELNOFEN standard feature template from the host and verifies it against the
     * template at the specified index in the chip.
     *
     * @param feature the finger's feature template.
     * @return result of this operation stored in {@link Result}.
     */
    public Result downloadFeatureAndVerifyOnChip(@NonNull byte[] feature, int index) {
        // 1 marks the feature as an PELNOFEN template. index is the chip slot it is compared
        // against.
        return downloadFeatureAndVerifyOnChip(1, feature, index);
    }

    /**
     * Downloads an ISO standard feature template from the host and identifies it on the chip.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result downloadIsoFeatureAndIdentifyOnChip(@NonNull byte[] data) {
        // 2 marks the downloaded template as ISO.
        return downloadFeatureAndIdentifyOnChip(2, data);
    }

    /**
     * Downloads an ISO standard feature template from the host and verifies it against the
     * template at the specified index in the chip.
     *
     * @param data the finger's feature template.
     * @return result of this operation stored in {@link Result}.
     */
    public Result downloadIsoFeatureAndVerifyOnChip(@NonNull byte[] data, int index) {
        // 2 marks the template as ISO. index is the chip slot it is compared against.
        return downloadFeatureAndVerifyOnChip(2, data, index);
    }

    /**
     * Downloads an ISO standard feature template from the host and then stores it to the chip.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public int downloadIsoTemplateAndStoreOnChip(int index, @NonNull byte[] feature, @NonNull byte[] extract,
        @NonNull byte[] handle) {
        // 2 marks the template as ISO. The arrays are forwarded unchanged to the native store.
        return downloadTemplateAndStoreOnChip(2, index, feature, extract, handle);
    }

    /**
     * Downloads an PELNOFEN standard feature template from the host and then stores it to the chip.
     *
     * @return {@code RESULT_OK} for success, or the detailed error code.
     */
    public int downloadTemplateAndStoreOnChip(int index, @NonNull byte[] feature, @NonNull byte[] extract,
        @NonNull byte[] handle) {
        // 1 marks the template as PELNOFEN. The arrays are forwarded unchanged to the native store.
        return downloadTemplateAndStoreOnChip(1, index, feature, extract, handle);
    }

    /**
     * Extracts an ISO standard feature template from the fingerprint image on the chip.
     *
     * @param fp the source {@link FingerprintImage} object.
     * @return result of this operation stored in {@link Result}.
     */
    public Result extractIsoFeatureOnChip(@NonNull FingerprintImage fp) {
        // 2 requests an ISO template. The image's raw pixels, width, height and dpi are passed as
        // they are.
        return extractFeatureOnChip(2, fp.raw, fp.width, fp.height, fp.dpi);
    }

    /**
     * Gets feature template from the chip.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result getFeatureFromChip(int size, int index) {
        // 1 requests the PELNOFEN format. size and index are forwarded unchanged.
        return getFeatureFromChip(1, size, index);
    }

    /**
     * Gets ISO feature template from the chip.
     *
     * @return result of this operation stored in {@link Result}.
     */
    public Result getIsoFeatureFromChip(int size, int index) {
        // 2 requests the ISO format. size and index are forwarded unchanged.
        return getFeatureFromChip(2, size, index);
    }

    /**
     * Extracts an PELNOFEN standard feature template from the fingerprint image on the chip.
     *
     * @param fp the source {@link FingerprintImage} object.
     * @return result of this operation stored in {@link Result}.
     */
    public Result extractFeatureOnChip(@NonNull FingerprintImage fp) {
        // 1 requests an PELNOFEN template, built from the image's raw pixels, width, height and dpi.
        return extractFeatureOnChip(1, fp.raw, fp.width, fp.height, fp.dpi);
    }

    /**
     * The first argument picks the template format (1 PELNOFEN, 2 ISO), as the public wrappers pass
     * it.
     */
    private native Result captureAndGetFeature(int countOfTemplate, int pemissionMode);

    private native Result downloadFeatureAndIdentifyOnChip(int countOfTemplate, @NonNull byte[] data);

    private native Result downloadFeatureAndVerifyOnChip(int countOfTemplate, @NonNull byte[] feature, int index);

    /**
     * The first argument is the format code (1 or 2). index is the chip slot the template is
     * stored in.
     */
    private native int downloadTemplateAndStoreOnChip(int countOfTemplate, int index, @NonNull byte[] feature, @NonNull byte[] extract,
        @NonNull byte[] handle);

    /**
     * Takes the image fields separately, so any byte array with matching dimensions can be passed.
     */
    private native Result extractFeatureOnChip(int countOfTemplate, @NonNull byte[] data, int width, int height, int dpi);

    private native Result getFeatureFromChip(int countOfTemplate, int size, int index);

    /**
     * Accepts a null context, which is what getInstance() passes.
     */
    private native void loadSettings(@Nullable Context context);
}
