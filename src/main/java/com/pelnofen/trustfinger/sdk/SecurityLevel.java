/*
 * Levels run from 1 to 5, so each code is its ordinal plus one. getLevel returns that code.
 */
package com.pelnofen.trustfinger.sdk;

/** Matching thresholds for verify: a higher level asks for a closer match. */
public enum SecurityLevel {
    LOWEST(1),
    LOW(2),
    MEDIUM(3),
    HIGH(4),
    HIGHEST(5);

    private final int level;

    SecurityLevel(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
