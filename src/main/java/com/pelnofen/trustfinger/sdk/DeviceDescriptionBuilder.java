/*
 * Takes every parsed description value in one constructor call and turns them into a
 * DeviceDescription through build. It inherits the package-private fields of DeviceDescriptionData
 * and stores the arguments unchecked.
 */
package com.pelnofen.trustfinger.sdk;

/** Collects the parsed description fields and makes the immutable DeviceDescription. */
public class DeviceDescriptionBuilder extends DeviceDescriptionData {

    /**
     * Each argument is copied straight into the same-named field; nothing here checks for nulls,
     * negative sizes or conflicting support flags.
     */
    public DeviceDescriptionBuilder(String infoVersion, String manufacturer, String productName, String productModel,
            String hardwareVersion, String bootVersion, String fwVersion, String serialNumber, int imageWidth,
            int imageHeight, String productionDate, int deviceId, int resolution, boolean usbSupported,
            boolean uartSupported, boolean spiSupported) {
        this.infoVersion = infoVersion;
        this.manufacturer = manufacturer;
        this.productName = productName;
        this.productModel = productModel;
        this.hardwareVersion = hardwareVersion;
        this.bootVersion = bootVersion;
        this.fwVersion = fwVersion;
        this.serialNumber = serialNumber;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.productionDate = productionDate;
        this.deviceId = deviceId;
        this.resolution = resolution;
        this.usbSupported = usbSupported;
        this.uartSupported = uartSupported;
        this.spiSupported = spiSupported;
    }

    /**
     * Each call makes a new DeviceDescription from the fields' current values and passes this
     * builder to it; that constructor can reach the package-private fields because it is in the
     * same package.
     */
    public DeviceDescription build() {
        return new DeviceDescription(this);
    }
}
