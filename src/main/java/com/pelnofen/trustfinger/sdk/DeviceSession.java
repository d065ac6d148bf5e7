/*
 * Keeps everything about one registered reader together: its index, the UsbDevice, the driver that
 * claimed it, the open connection, the interface, the two endpoints, the image geometry and the
 * parsed description. Only usbDevice and connection can change after construction, so code that
 * swaps either one must make sure the interface, endpoints and description still fit the new
 * device.
 */
package com.pelnofen.trustfinger.sdk;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/** One registered reader: its USB objects, its driver and what its description says. */
public class DeviceSession {
    /**
     * Fixed at construction and not exposed by any accessor in this class.
     */
    private final int index;
    private UsbDevice usbDevice;
    private final DeviceMatcher driver;
    private UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    /**
     * The inbound and outbound endpoints of usbInterface, both fixed for the life of the session.
     */
    private final UsbEndpoint inEndpoint;
    private final UsbEndpoint outEndpoint;
    private final ScannerImageInfo imageInfo;
    private final DeviceDescription deviceDescription;

    public DeviceSession(int index, UsbDevice usbDevice, DeviceMatcher driver, UsbDeviceConnection connection,
            UsbInterface usbInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint, ScannerImageInfo imageInfo,
            DeviceDescription deviceDescription) {
        this.index = index;
        this.usbDevice = usbDevice;
        this.driver = driver;
        this.connection = connection;
        this.usbInterface = usbInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
        this.imageInfo = imageInfo;
        this.deviceDescription = deviceDescription;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    /**
     * Replaces only the device reference; the driver, endpoints and description remain the ones
     * built for the original device.
     */
    public void setUsbDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public DeviceMatcher getDriver() {
        return driver;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    /**
     * Only swaps the reference; the previous UsbDeviceConnection is neither closed nor released
     * here, so the caller remains responsible for it.
     */
    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    public UsbInterface getUsbInterface() {
        return usbInterface;
    }

    public UsbEndpoint getInEndpoint() {
        return inEndpoint;
    }

    public UsbEndpoint getOutEndpoint() {
        return outEndpoint;
    }

    public ScannerImageInfo getImageInfo() {
        return imageInfo;
    }

    public DeviceDescription getDeviceDescription() {
        return deviceDescription;
    }
}
