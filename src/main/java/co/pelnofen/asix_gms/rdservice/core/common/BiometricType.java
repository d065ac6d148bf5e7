/*
 * Maps posh finger names to ISO finger codes, and turns a code into the scanner SDK's
 * FingerPosition.
 */
package co.pelnofen.asix_gms.rdservice.core.common;

import com.pelnofen.trustfinger.sdk.FingerPosition;

/** The finger names (posh) a PidOptions request may give, with their ISO finger codes. */
public enum BiometricType {
    UNKNOWN(0),
    RIGHT_THUMB(1),
    RIGHT_INDEX(2),
    RIGHT_MIDDLE(3),
    RIGHT_RING(4),
    RIGHT_LITTLE(5),
    LEFT_THUMB(6),
    LEFT_INDEX(7),
    LEFT_MIDDLE(8),
    LEFT_RING(9),
    LEFT_LITTLE(10);

    private final int code;

    BiometricType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans FingerPosition linearly for the first value whose getPosition equals code; a code with
     * no match, such as one out of range, gives FingerPosition.Unknown rather than null.
     */
    public static FingerPosition toFingerPosition(int code) {
        for (FingerPosition position : FingerPosition.values()) {
            if (position.getPosition() == code) {
                return position;
            }
        }
        return FingerPosition.Unknown;
    }
}
