/*
 * Names the two LED colours; only their name and ordinal tell them apart.
 */
package com.pelnofen.trustfinger.sdk;

public enum LedIndex {
    RED,
    GREEN
}
