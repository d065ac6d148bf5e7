/*
 * Maps each finger to its numeric code. Right-hand fingers run 1 to 5 from thumb to little finger,
 * left-hand fingers run 6 to 10, and 0 stands for unknown.
 */
package com.pelnofen.trustfinger.sdk;

/** Finger positions with their ISO/IEC 19794 codes. */
public enum FingerPosition {
    Unknown(0),
    RightThumb(1),
    RightIndexFinger(2),
    RightMiddleFinger(3),
    RightRingFinger(4),
    RightLittleFinger(5),
    LeftThumb(6),
    LeftIndexFinger(7),
    LeftMiddleFinger(8),
    LeftRingFinger(9),
    LeftLittleFinger(10);

    private final int position;

    FingerPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}
