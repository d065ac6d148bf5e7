/*
 * The two states an LED can be set to; they carry no numeric code.
 */
package com.pelnofen.trustfinger.sdk;

public enum LedStatus {
    OPEN,
    CLOSE
}
