/*
 * Two stateless helpers: the SHA-256 hex of a text, and the errInfo text of an RD service error
 * code, looked up in a table filled once at class load.
 */
package co.pelnofen.asix_gms.rdservice.device.common;

import com.soldevia.rdm.security.impl.RdmSecurityUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/** The SHA-256 text of a value, and the errInfo text of an RD service error code. */
public final class HashUtils {
    /**
     * Keys are the decimal text of the codes, so getErrorInfo("100") matches but "0100" does not.
     */
    private static final Map<String, String> ERROR_INFO = new HashMap<>();

    static {
        ERROR_INFO.put("0", "Success");
        ERROR_INFO.put("100", "Invalid PidOptions input, or the PID could not be encrypted");
        ERROR_INFO.put("110", "Invalid value for fType");
        ERROR_INFO.put("120", "Invalid value for fCount");
        ERROR_INFO.put("150", "Invalid value for posh");
        ERROR_INFO.put("160", "Invalid value for timeout");
        ERROR_INFO.put("190", "Invalid value for format");
        ERROR_INFO.put("700", "Capture timed out");
        ERROR_INFO.put("710", "Being used by another application");
        ERROR_INFO.put("720", "Device not ready");
        ERROR_INFO.put("730", "Capture failed");
        ERROR_INFO.put("999", "Internal error");
    }

    private HashUtils() {
    }

    /** Lower-case hex of the SHA-256 of the text's UTF-8 bytes. */
    public static String hash(String text) {
        try {
            // A null text throws NullPointerException from getBytes.
            return RdmSecurityUtils.toHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as an unchecked exception so callers need no throws clause; every Java
            // platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
    }

    public static String getErrorInfo(String code) {
        String info = ERROR_INFO.get(code);
        // Unknown or null codes give "Unknown error" instead of null.
        return info != null ? info : "Unknown error";
    }
}
