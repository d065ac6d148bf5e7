/*
 * Extends the model DeviceInfo with two strings that are filled in after a status check or
 * registration. It also adds alias getters that forward to the parent's getSerialNumber and
 * getRdsVer, so each pair of names always reads the same underlying value. The child and parent
 * share a simple name, which is why the parent is written fully qualified in the extends clause.
 */
package co.pelnofen.asix_gms.rdservice.pid.impl.device;

/**
 * The reader the service works with: the PidOptions device details plus the service status
 * (RDService@status) and the device certificate (mc) that registration gives it.
 */
public class DeviceInfo extends co.pelnofen.asix_gms.rdservice.model.DeviceInfo {
    /**
     * Both extra fields start null and are independent of the inherited fields.
     */
    private String serviceStatus;
    private String certificate;

    public String getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(String serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    /** The mc value. */
    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    /** The serial number, under the registration's name. */
    public String getSerialNo() {
        return getSerialNumber();
    }

    /** The RD service version, under the status screen's name. */
    public String getRdsVersion() {
        return getRdsVer();
    }
}
