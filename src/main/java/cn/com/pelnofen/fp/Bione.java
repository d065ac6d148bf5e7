/*
 * Static natives of the AraBione library: its version, start-up on a template database, image
 * quality, and ISO template extraction into a Result.
 */
package cn.com.pelnofen.fp;

import android.content.Context;

import cn.com.pelnofen.util.Result;

/**
 * The fingerprint algorithm of the built-in scanner: image quality and ISO 19794-2 templates, in the
 * AraBione library.
 */
public class Bione {
    static {
        // Loaded when the class is first initialised, so the first native call needs the library
        // to be present.
        System.loadLibrary("AraBione");
    }

    public static native String getFingerprintAlgorithmVer();

    /** 0 means the algorithm is ready; dbPath names its template database. */
    public static native int initialize(Context context, String dbPath);

    /** Quality of the image, 0 to 100. */
    public static native int getFingerprintQuality(FingerprintImage image);

    /** data is the ISO 19794-2 template of the image. */
    public static native Result extractIsoFeature(FingerprintImage image);
}
