/*
 * Defines what every USB reader driver must do: claim a UsbDevice, read its description, capture a
 * raw image, report readiness, and drive the LED and the LFD level. The device-specific methods
 * receive the TrustFingerDevice to work on, so a driver carries no per-device state through them.
 * Subclasses turn a nonzero error code into a TrustFingerException through raise.
 */
package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbDevice;

/**
 * Base of the USB reader drivers: TrustFinger asks each one in turn whether it accepts a device, and
 * TrustFingerDevice drives the accepted one through these operations.
 */
public abstract class DeviceMatcher {

    /** A reader a driver knows by its USB vendor and product id. */
    public static class DeviceModel {
        /**
         * All DeviceModel fields are public and final, so a model is fixed once it is constructed
         * and can be shared freely.
         */
        public final String maker;
        public final String productName;
        public final String description;
        public final int vendorId;
        public final int productId;
        public final int modelNo;
        public final int width;
        public final int height;
        public final int dpi;
        public final boolean usbSupported;
        public final boolean uartSupported;
        public final boolean spiSupported;

        public DeviceModel(String maker, String productName, String description, int vendorId, int productId,
                int modelNo, int width, int height, int dpi, boolean usbSupported, boolean uartSupported,
                boolean spiSupported) {
            this.maker = maker;
            this.productName = productName;
            this.description = description;
            this.vendorId = vendorId;
            this.productId = productId;
            this.modelNo = modelNo;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
            this.usbSupported = usbSupported;
            this.uartSupported = uartSupported;
            this.spiSupported = spiSupported;
        }
    }

    /**
     * Must decide from the UsbDevice alone, before any connection is opened.
     */
    public abstract boolean isSupportedDevice(UsbDevice device);

    public abstract DeviceDescription readDeviceDescription(TrustFingerDevice device) throws TrustFingerException;

    /** Gives a width*height grey image, or null when no finger is on the reader. */
    public abstract byte[] captureRawData(TrustFingerDevice device, int[] lfdScore) throws TrustFingerException;

    public abstract boolean isReady(TrustFingerDevice device) throws TrustFingerException;

    /** Gives the device's status byte; 0 means the LED was set. */
    public abstract int setLedStatus(TrustFingerDevice device, LedIndex index, LedStatus status) throws TrustFingerException;

    /**
     * Takes no device, so any state it reports belongs to the driver itself.
     */
    public abstract LedStatus syncLedStatus() throws TrustFingerException;

    public abstract void setLfdLevel(TrustFingerDevice device, int level) throws TrustFingerException;

    /** A code of 0 passes; any other throws, as UNKNOW_TYPE when no type carries it. */
    protected static void raise(TrustFingerError error) throws TrustFingerException {
        if (error.code != 0) {
            // fromCode returns null when no type has the code, and that null is what selects the
            // fallback type.
            TrustFingerException.Type type = TrustFingerException.Type.fromCode(error.code);
            throw new TrustFingerException(type == null ? TrustFingerException.Type.UNKNOW_TYPE : type);
        }
    }
}
