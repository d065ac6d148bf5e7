/*
 * Stateless helpers the RD service shares: result objects, reflection, the app version and Android
 * id, PidOptions parsing and validation, capture prompts and timestamps.
 */
package co.pelnofen.asix_gms.rdservice.device.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import co.pelnofen.asix_gms.rdservice.MainActivity;
import co.pelnofen.asix_gms.rdservice.core.common.BiometricType;
import co.pelnofen.asix_gms.rdservice.model.CaptureResult;
import co.pelnofen.asix_gms.rdservice.model.PidOptions;
import co.pelnofen.asix_gms.rdservice.model.PidRequest;
import co.pelnofen.asix_gms.rdservice.model.PidRequestParserImpl;

/** Small helpers of the RD service. */
public final class RdServiceUtils {

    private RdServiceUtils() {
    }

    public static CaptureResult createResult(int code, String message) {
        CaptureResult result = new CaptureResult();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }

    /** The length of text, 0 for null. */
    public static int safeLength(String text) {
        return text == null ? 0 : text.length();
    }

    public static Object newInstance(String className) throws Exception {
        // Needs a public no-argument constructor; any failure to find or construct the class is
        // thrown to the caller.
        return Class.forName(className).getConstructor().newInstance();
    }

    /** The app's version name: the rdsVer reported and the version registered. */
    public static String getRdServiceVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null when the package can't be found, so rdsVer may be null.
            return null;
        }
    }

    public static PidRequest parsePidOptions(String pidOptionsXml) {
        // A new parser is made per call, so calls share no state.
        return new PidRequestParserImpl().parseRequest(pidOptionsXml);
    }

    /**
     * 0 when the options can be captured; otherwise the error code to answer: 100 no Opts, 110
     * fType, 120 fCount, 190 format, 150 an unknown finger name in posh.
     */
    public static int validatePidOptions(PidRequest pidRequest) {
        PidOptions options = pidRequest.getPidOptions();
        if (options == null) {
            return 100;
        }
        // The checks run in a fixed order and the first failure wins: an fType of -1, from
        // non-numeric text, gives 110 even if fCount is also bad.
        if (options.getFType() < 0 || options.getFType() > 2) {
            return 110;
        }
        // An absent fCount reads as 0 and gives 120.
        if (options.getFCount() < 1 || options.getFCount() > 10) {
            return 120;
        }
        // An absent format reads as 0 and passes, selecting XML.
        if (options.getFormat() != 0 && options.getFormat() != 1) {
            return 190;
        }
        if (options.getPosh() != null) {
            // Names are trimmed and matched case-sensitively against BiometricType. "LEFT_INDEX,
            // RIGHT_THUMB" passes, while "left_index" gives 150, and so does an empty posh,
            // because split gives one empty name. UNKNOWN passes.
            for (String finger : options.getPosh().split(",")) {
                try {
                    BiometricType.valueOf(finger.trim());
                } catch (IllegalArgumentException e) {
                    return 150;
                }
            }
        }
        return 0;
    }

    public static String getCapturePrompt(String fingerName) {
        // "LEFT_INDEX" becomes "Place your left index finger on the sensor"; null or UNKNOWN gives
        // "Place your finger on the sensor".
        String finger = fingerName == null || "UNKNOWN".equals(fingerName) ? "finger"
                : fingerName.toLowerCase(Locale.ENGLISH).replace('_', ' ') + " finger";
        return "Place your " + finger + " on the sensor";
    }

    /** The sysid: this device's Android id. */
    public static String getSystemId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getCurrentTime(String pattern) {
        // Uses the device's default time zone; the English locale keeps digits and month names in
        // ASCII.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** The SafetyNet key, which the app keeps in its native library. */
    public static String getSafetyNetApiKey(Context context) {
        return MainActivity.getApiKey();
    }
}
