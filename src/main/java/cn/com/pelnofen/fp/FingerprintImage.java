package cn.com.pelnofen.fp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code FingerprintImage} provides a method to generate an image by specified raw image data
 * and its related parameters like width, height and dpi.
 */
public final class FingerprintImage {
    /**
     * Codes passed to the native decoder. NO_BIT_PACKING (0) is in the range but both loaders
     * still reject it. UNKNOWN (-1) falls below IMAGE_FORMAT_MIN.
     */
    public static final int IMAGE_FORMAT_BIT_PACKED = 1, IMAGE_FORMAT_JPEG = 3,
        IMAGE_FORMAT_JPEG2000 = 4, IMAGE_FORMAT_NO_BIT_PACKING = 0, IMAGE_FORMAT_PNG = 5,
        IMAGE_FORMAT_UNKNOWN = -1, IMAGE_FORMAT_WSQ = 2;

    /**
     * Upper bound of the format range check in fromData and fromFile. Raise it if a format code
     * above PNG (5) is added.
     */
    private static final int IMAGE_FORMAT_MAX = 5;

    /**
     * Lower bound of the range check. UNKNOWN (-1) is rejected because it is below this.
     */
    private static final int IMAGE_FORMAT_MIN = 0;

    private static final String TAG = FingerprintImage.class.getSimpleName();

    public final int dpi;

    public final int height;

    public final byte[] raw;

    public final int width;

    /**
     * Constructs a <code>FingerprintImage</code> instance with specified parameters.
     *
     * @param raw    the raw image data.
     * @param width  image width of the raw data.
     * @param height image height of the raw data.
     */
    FingerprintImage(@NonNull byte[] raw, int width, int height) {
        // Images built without a dpi are recorded at 500 dpi.
        this(raw, width, height, 500);
    }

    /**
     * The array reference is stored as given. Changes the caller later makes to it show up in this
     * image.
     */
    FingerprintImage(@NonNull byte[] raw, int width, int height, int dpi) {
        this.raw = raw;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    static {
        // The libraries must be loaded before initialize() runs, because that method is native and
        // needs them bound. The same five libraries, in the same order, are also loaded by
        // FingerprintScanner.
        System.loadLibrary("AraBMApiDev");
        System.loadLibrary("TrustFingerAlg");
        System.loadLibrary("AraBione");
        System.loadLibrary("WSQ_library_android");
        System.loadLibrary("AraBMApiFp");
        initialize();
    }

    /**
     * The format is picked from the file name alone and the contents are not checked. The match
     * ignores case, so "scan.JPEG" gives IMAGE_FORMAT_JPEG. With no dot, lastIndexOf returns -1,
     * so the whole name is used as the suffix: a file named "png" maps to PNG.
     */
    private static int detectImageFormat(@NonNull File file) {
        String fileName = file.getName();
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1);
        if ("raw".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_NO_BIT_PACKING;
        } else if ("bmp".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_BIT_PACKED;
        } else if ("wsq".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_WSQ;
        } else if ("jpg".equalsIgnoreCase(suffix) || "jpeg".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_JPEG;
        } else if ("jp2".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_JPEG2000;
        } else if ("png".equalsIgnoreCase(suffix)) {
            return IMAGE_FORMAT_PNG;
        }
        return IMAGE_FORMAT_UNKNOWN;
    }

    public native byte[] convert2Jpeg2000CompressedIso(double ratio);

    public static FingerprintImage fromData(@NonNull byte[] data, int imageFormat) {
        // Raw files (NO_BIT_PACKING) and codes outside 0..5 return null here, before any native
        // call.
        if (imageFormat == IMAGE_FORMAT_NO_BIT_PACKING
            || imageFormat < IMAGE_FORMAT_MIN || imageFormat > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;
        }
        // Fixed 262144-byte (512 x 512) buffer that the decoder writes into. The image is later
        // copied out at the size the decoder reports.
        byte[] rawData = new byte[262144];
        int[] width = new int[1];
        int[] height = new int[1];
        int[] dpi = new int[1];
        // In/out value: it holds the input length on the way in and the decoded length on the way
        // out.
        int[] dataSize = new int[]{data.length};
        int retCode = convertImage(data, imageFormat, rawData, 0, width, height, dpi, dataSize);
        // A zero return code is not enough to accept the image. Width, height, dpi and size must
        // all have been set to positive values.
        if (retCode == 0 && width[0] > 0 && height[0] > 0 && dpi[0] > 0 && dataSize[0] > 0) {
            byte[] fpData = new byte[dataSize[0]];
            // This copy trims the decoded pixels to dataSize[0]. A reported size above 262144
            // would make arraycopy throw.
            System.arraycopy(rawData, 0, fpData, 0, fpData.length);
            return new FingerprintImage(fpData, width[0], height[0], dpi[0]);
        } else {
            Log.e(TAG, "Image covert failed. " + retCode);
        }
        return null;
    }


    /**
     * Returns null if the extension is unsupported, the file cannot be read, or decoding fails.
     */
    public static FingerprintImage fromFile(@NonNull File file) {
        int imageFormat = detectImageFormat(file);
        if (imageFormat == IMAGE_FORMAT_NO_BIT_PACKING
            || imageFormat < IMAGE_FORMAT_MIN || imageFormat > IMAGE_FORMAT_MAX) {
            Log.e(TAG, "Image format is not supported.");
            return null;
        }
        boolean readSuccess = false;
        byte[] localRaw = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // available() is taken as the file length, and a single read() fills the buffer.
            localRaw = new byte[fis.available()];
            fis.read(localRaw);
            readSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty file still reaches fromData, with a zero-length array.
        return readSuccess ? fromData(localRaw, imageFormat) : null;
    }

    /**
     * Gets a new bmp format image buffer from the current raw image based on the default black
     * color(0xFF000000).
     *
     * @return the BMP format image buffer for success, and null for failure.
     */
    public byte[] convert2Bmp() {
        // 0xFF000000 is ARGB opaque black, and it is the colour the ridges are drawn in.
        return raw2Bmp(raw, width, height, dpi, 0xFF000000);
    }

    /**
     * Gets a new JPEG2000 format image buffer in compliance with ISO standard from the current raw
     * image with the default compression ratio 15.
     *
     * @return the JPEG2000 format image buffer for success, and null for failure.
     */
    public byte[] convert2Jpeg2000CompressedIso() {
        // 15 is passed as the ratio to the native overload.
        return convert2Jpeg2000CompressedIso(15);
    }

    /**
     * Not supported.
     *
     * @return always null.
     */
    public byte[] convert2BitPackedIso() {

        // TODO
        return null;
    }

    /**
     * Not supported.
     *
     * @return always null.
     */
    public byte[] convert2JpegCompressedIso() {
        //TODO
        return null;
    }

    /**
     * Not supported.
     *
     * @return always null.
     */
    public byte[] convert2NoBitPackingIso() {
        //TODO
        return null;
    }

    /**
     * Not supported.
     *
     * @return always null.
     */
    public byte[] convert2PngCompressedIso() {
        //TODO
        return null;
    }

    /**
     * Gets a new WSQ format image buffer from the current raw image with the default compression
     * ratio 15, and FBI vendor id "WSQ".
     *
     * @return the WSQ format image buffer for success, and null for failure.
     */
    public byte[] convert2Wsq() {
        // Same defaults as convert2WsqCompressedIso(): ratio 15 and vendor id "WSQ".
        return convert2Wsq(15, "WSQ");
    }

    /**
     * Gets a new WSQ format image buffer in compliance with ISO standard from the current raw image
     * with the default compression ratio 15, FBI vendor id "WSQ".
     *
     * @return the WSQ format image buffer for success, and null for failure.
     */
    public byte[] convert2WsqCompressedIso() {
        return convert2WsqCompressedIso(15, "WSQ");
    }

    /**
     * Returns a bitmap representing the current raw image based on specified color.
     *
     * @param color finger color.
     * @return the bitmap, or null when the image cannot be converted.
     */
    public Bitmap getColoredFingerprint(int color) {
        // color is an ARGB int, for example 0xFF000000 for opaque black. The BMP bytes from
        // raw2Bmp are then decoded into an Android Bitmap.
        byte[] bmp = raw2Bmp(raw, width, height, dpi, color);
        if (bmp == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
    }

    /**
     * width, height, dpi and dataSize are one-element arrays that the native code fills in.
     * dataSize also carries the input length in.
     */
    private native static int convertImage(@NonNull byte[] file, int imageFormat, @NonNull byte[] data,
        int fingerPos, @NonNull int[] width, @NonNull int[] height, @NonNull int[] dpi, @NonNull int[] dataSize);

    private native static int initialize();

    private native static byte[] raw2Bmp(@NonNull byte[] data, int width, int height, int dpi,
        int color);

    public native byte[] convert2Wsq(double ratio, String vendorId);

    public native byte[] convert2WsqCompressedIso(double ratio, String vendorId);
}
