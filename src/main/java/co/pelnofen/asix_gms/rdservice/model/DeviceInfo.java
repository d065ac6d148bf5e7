/*
 * Mutable holder for a device description, including ids, versions, serial, model, maker, device
 * code, host name and nonce. Only getDpId substitutes a default. This type is separate from the
 * pid.impl.device DeviceInfo that the registration handler reads.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class DeviceInfo {
    private String dpId;
    private String rdsId;
    private String rdsVer;
    private String dataType;
    private String serialNumber;
    private String model;
    private String manufacturer;
    private String deviceCode;
    private String hostName;
    private String nonce;
    /**
     * The version and error fields are shorts that default to 0, so an unset error code cannot be
     * told apart from an explicit 0.
     */
    private short majorVersion;
    private short minorVersion;
    private short errorCode;


    public DeviceInfo() {
    }

    public String getDataType() {
        return dataType;
    }

    /**
     * Returns 0 until setErrorCode is called.
     */
    public short getErrorCode() {
        return errorCode;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getModel() {
        return model;
    }

    public String getNonce() {
        return nonce;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getHostName() {
        return hostName;
    }

    public short getMajorVersion() {
        return majorVersion;
    }

    public short getMinorVersion() {
        return minorVersion;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    /**
     * A null or empty id is read back as "0". Example: setDpId("") gives "0", and setDpId("X1")
     * gives "X1".
     */
    public String getDpId() {
        if (dpId== null || "".equals(dpId)) {
            return "0";
        }
        return dpId;
    }

    public String getRdsId() {
        return rdsId;
    }

    public String getRdsVer() {
        return rdsVer;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * Takes a short, so an int code must be cast, as in setErrorCode((short) 100).
     */
    public void setErrorCode(short errorCode) {
        this.errorCode = errorCode;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setMajorVersion(short majorVersion) {
        this.majorVersion = majorVersion;
    }

    public void setMinorVersion(short minorVersion) {
        this.minorVersion = minorVersion;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }

    public void setRdsId(String rdsId) {
        this.rdsId = rdsId;
    }

    public void setRdsVer(String rdsVer) {
        this.rdsVer = rdsVer;
    }
}
