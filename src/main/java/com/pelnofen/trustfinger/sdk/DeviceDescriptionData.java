/*
 * Holds the description fields with package access only, so just classes in this package set or
 * read them; unset ints read 0, booleans false and Strings null.
 */
package com.pelnofen.trustfinger.sdk;

/** The fields of a device description block, as the drivers parse them. */
public class DeviceDescriptionData {
    String infoVersion;
    String manufacturer;
    String productName;
    String productModel;
    String hardwareVersion;
    String bootVersion;
    String fwVersion;
    String serialNumber;
    int imageWidth;
    int imageHeight;
    String productionDate;
    int deviceId;
    int resolution;
    boolean usbSupported;
    boolean uartSupported;
    boolean spiSupported;
}
