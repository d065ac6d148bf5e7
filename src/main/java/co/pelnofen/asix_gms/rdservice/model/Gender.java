/*
 * Three gender constants whose code is exactly the constant name.
 */
package co.pelnofen.asix_gms.rdservice.model;

public enum Gender {
    M,
    F,
    T;

    public String getCode() {
        return name();
    }

    /**
     * valueOf is case-sensitive: "m" throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static Gender parse(String code) {
        return valueOf(code);
    }
}
