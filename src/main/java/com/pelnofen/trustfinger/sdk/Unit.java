package com.pelnofen.trustfinger.sdk;

/** Scale units of an ISO/IEC 19794-4 image record. */
public enum Unit {
    INCH(1),
    CENTIMETER(2);

    private final int unit;

    Unit(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }
}
