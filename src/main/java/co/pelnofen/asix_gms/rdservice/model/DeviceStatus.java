/*
 * Bundles what a status query reports about the reader: a status string, a flag saying whether
 * registration must come first, and the device. The flag is a primitive boolean, so it reads false
 * until set; status and deviceInfo start null.
 */
package co.pelnofen.asix_gms.rdservice.model;

import co.pelnofen.asix_gms.rdservice.pid.impl.device.DeviceInfo;

/** The reader's RDService status, whether it must register first, and the device itself. */
public class DeviceStatus {
    private String status;
    private boolean registrationRequired;
    /**
     * This is the pid.impl.device DeviceInfo subclass, not the model class with the same simple
     * name.
     */
    private DeviceInfo deviceInfo;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isRegistrationRequired() {
        return registrationRequired;
    }

    public void setRegistrationRequired(boolean registrationRequired) {
        this.registrationRequired = registrationRequired;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
