/*
 * An unchecked exception that carries a Type. Each Type maps to the negative int code reported by
 * the natives, with 0 as SUCCESS, and the exception's message is the Type's name.
 */
package com.pelnofen.trustfinger.sdk;

/**
 * Error raised by the TrustFinger SDK; its type carries the code the natives and drivers report.
 */
public class TrustFingerException extends RuntimeException {

    public enum Type {
        SUCCESS(0),
        FAIL(-1),
        API_NOT_SUPPORTED(-2),
        CAPTURE_ERROR(-3),
        CAPTURE_FAIL(-4),
        DEVICE_ALREADY_CLOSED(-5),
        DEVICE_GET_CONNECTION_FAIL(-6),
        DEVICE_GET_ENDPOINT_FAIL(-7),
        DEVICE_GET_INTERFACE_FAIL(-8),
        DEVICE_NOT_FOUND(-9),
        DEVICE_NOT_INITIALIZED(-10),
        DEVICE_NOT_OPENED(-11),
        DEVICE_NO_USB_HOST_FEATURE(-12),
        INVALID_PARAM_VALUE(-13),
        TRANSFER_CONTROL_ERROR(-14),
        TRANSFER_READ_ERROR(-15),
        TRANSFER_WRITE_ERROR(-16),
        UNKNOW_TYPE(-17);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int toCode() {
            return code;
        }

        /** Gives null for a code no type carries. */
        public static Type fromCode(int code) {
            // Scans values() in declaration order. No two types share a code, so the first match
            // is the only one. For example, -9 gives DEVICE_NOT_FOUND and -18 gives null.
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    private final Type type;

    public TrustFingerException(Type type) {
        // type must not be null, because name() is called on it; getMessage() therefore always
        // equals getType().name().
        super(type.name());
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
