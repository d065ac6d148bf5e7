/*
 * An immutable value: all three numbers are fixed at construction and are only read back through
 * getters.
 */
package com.pelnofen.trustfinger.sdk;

/** Size and resolution of the images a reader delivers. */
public class ScannerImageInfo {
    private final int width;
    private final int height;
    /**
     * All three values are kept exactly as given; nothing here checks or converts them.
     */
    private final int resolution;

    public ScannerImageInfo(int width, int height, int resolution) {
        this.width = width;
        this.height = height;
        this.resolution = resolution;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getResolution() {
        return resolution;
    }
}
