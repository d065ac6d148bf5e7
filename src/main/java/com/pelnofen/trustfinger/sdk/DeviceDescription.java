package com.pelnofen.trustfinger.sdk;

/**
 * Immutable snapshot of a device's description. Every field is final and copied once in the
 * constructor, so later changes to the DeviceDescriptionData do not reach it.
 */
public class DeviceDescription
{
    private final String infoVersion;
    private final String manufacturer;
    private final String productName;
    private final String productModel;
    private final String hardwareVersion;
    private final String bootVersion;
    private final String fwVersion;
    private final String serialNumber;
    private final int imageWidth;
    private final int imageHeight;
    private final String productionDate;
    private final int deviceId;
    private final int resolution;
    private final boolean usbSupported;
    private final boolean uartSupported;
    private final boolean spiSupported;

    /**
     * Package-private: DeviceDescriptionBuilder.build() makes the instances.
     */
    DeviceDescription(DeviceDescriptionData data)
    {
        this.infoVersion = data.infoVersion;
        this.manufacturer = data.manufacturer;
        this.productName = data.productName;
        this.productModel = data.productModel;
        this.hardwareVersion = data.hardwareVersion;
        this.bootVersion = data.bootVersion;
        this.fwVersion = data.fwVersion;
        this.serialNumber = data.serialNumber;
        this.imageWidth = data.imageWidth;
        this.imageHeight = data.imageHeight;
        this.productionDate = data.productionDate;
        this.deviceId = data.deviceId;
        this.resolution = data.resolution;
        this.usbSupported = data.usbSupported;
        this.uartSupported = data.uartSupported;
        this.spiSupported = data.spiSupported;
    }

    /**
     * Returns Boot Version
     * @return version info
     */
    public String getBootVersion()
    {
        return this.bootVersion;
    }

    /**
     * Returns Device ID
     * @return device id
     */
    public int getDeviceId()
    {
        return this.deviceId;
    }

    /**
     * Returns Firmware Version
     * @return firmware version
     */
    public String getFwVersion()
    {
        return this.fwVersion;
    }

    /**
     * Returns Hardware Version
     * @return hardware version
     */
    public String getHwVersion()
    {
        return this.hardwareVersion;
    }

    /**
     * Returns Image Height
     * @return image height
     */
    public int getImageHeight()
    {
        return this.imageHeight;
    }

    /**
     * Returns Image Width
     * @return image width
     */
    public int getImageWidth()
    {
        return this.imageWidth;
    }

    /**
     * Returns Info Version
     * @return info version
     */
    public String getInfoVersion()
    {
        return this.infoVersion;
    }

    /**
     * Returns Device Manufacturer
     * @return device manufacturer
     */
    public String getManufaturer()
    {
        return this.manufacturer;
    }

    /**
     * Returns Product Model
     * @return product model
     */
    public String getProductModel()
    {
        // TrustFinger joins this with the serial number as "model-serial" to name devices.
        return this.productModel;
    }

    /**
     * Returns Product Name
     * @return product name
     */
    public String getProductName()
    {
        return this.productName;
    }

    /**
     * Returns Production Date
     * @return production date
     */
    public String getProductionDate()
    {
        return this.productionDate;
    }

    /**
     * Returns Resolution
     * @return resolution
     */
    public int getResolution()
    {
        return this.resolution;
    }

    /**
     * Returns Serial Number
     * @return serial number
     */
    public String getSerialNumber()
    {
        // TrustFinger.refreshDevices parses the characters from index 6 on as a decimal number and
        // builds device names from this value. A changed format alters both.
        return this.serialNumber;
    }

    /**
     * Whether the SPI is supported
     * @return true if SPI is supported
     */
    public boolean isSPISuported()
    {
        return this.spiSupported;
    }

    /**
     * Whether the UART is supported
     * @return true if UART is supported
     */
    public boolean isUARTSupported()
    {
        return this.uartSupported;
    }

    /**
     * Whether the USB is supported
     * @return true if USB is supported
     */
    public boolean isUSBSupported()
    {
        return this.usbSupported;
    }

    /**
     * Fields appear in declaration order as Name=value pairs separated by ", ".
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("DeviceDescription [");
        sb.append("InfoVersion=");
        sb.append(this.infoVersion);
        sb.append(", ");
        sb.append("Manufaturer=");
        sb.append(this.manufacturer);
        sb.append(", ");
        sb.append("ProductName=");
        sb.append(this.productName);
        sb.append(", ");
        sb.append("ProductModel=");
        sb.append(this.productModel);
        sb.append(", ");
        sb.append("HardwareVersion=");
        sb.append(this.hardwareVersion);
        sb.append(", ");
        sb.append("BootVersion=");
        sb.append(this.bootVersion);
        sb.append(", ");
        sb.append("FirmwareVersion=");
        sb.append(this.fwVersion);
        sb.append(", ");
        sb.append("SerialNumber=");
        sb.append(this.serialNumber);
        sb.append(", ");
        sb.append("ImageWidth=");
        sb.append(this.imageWidth);
        sb.append(", ");
        sb.append("ImageHeight=");
        sb.append(this.imageHeight);
        sb.append(", ");
        sb.append("ProductionDate=");
        sb.append(this.productionDate);
        sb.append(", ");
        sb.append("DeviceId=");
        sb.append(this.deviceId);
        sb.append(", ");
        sb.append("Resolution=");
        sb.append(this.resolution);
        sb.append(", ");
        sb.append("USBSupported=");
        sb.append(this.usbSupported);
        sb.append(", ");
        sb.append("UARTSupported=");
        sb.append(this.uartSupported);
        sb.append(", ");
        sb.append("SPISuported=");
        sb.append(this.spiSupported);
        sb.append("]");

        return sb.toString();
    }
}
