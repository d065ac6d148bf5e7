/*
 * Collects everything one capture yields for building PID_DATA: the list of captured records, the
 * source device, and the strings of the encrypted block. Nothing is derived or validated here;
 * each field is set by the capture code and read back unchanged by whatever serialises it.
 * Reference fields start null and errorCode starts 0.
 */
package co.pelnofen.asix_gms.rdservice.pid.impl.device;

import java.util.List;

import co.pelnofen.asix_gms.rdservice.model.ResponseData;

/**
 * One PID capture: the captured records, the device they came from, and the encrypted block
 * (session key, hmac, data, certificate identifier) that PID_DATA carries.
 */
public class BioDeviceInfo {
    /**
     * The list is stored as given, not copied, so changes made later to the caller's list show up
     * here.
     */
    private List<ResponseData> bioData;
    private DeviceInfo deviceInfo;
    /**
     * A primitive int, so it reads 0 until setErrorCode is called.
     */
    private int errorCode;
    /**
     * nmPoints and qScore are kept as text exactly as they are supplied.
     */
    private String nmPoints;
    private String qScore;
    private String certificateIdentifier;
    private String sessionKey;
    private String hmac;
    private String data;
    private String timestamp;
    /**
     * getDeviceInfoHash and setDeviceInfoHash pass the array itself, so writing into the returned
     * array alters the stored hash.
     */
    private byte[] deviceInfoHash;
    private String dpId;

    public List<ResponseData> getBioData() {
        return bioData;
    }

    /** The captured records, under CaptureFragment's name. */
    public void setBiometrics(List<ResponseData> bioData) {
        this.bioData = bioData;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getNmPoints() {
        return nmPoints;
    }

    public void setNmPoints(String nmPoints) {
        this.nmPoints = nmPoints;
    }

    public String getQScore() {
        return qScore;
    }

    public void setQScore(String qScore) {
        this.qScore = qScore;
    }

    public String getCertificateIdentifier() {
        return certificateIdentifier;
    }

    public void setCertificateIdentifier(String certificateIdentifier) {
        this.certificateIdentifier = certificateIdentifier;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getHmac() {
        return hmac;
    }

    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getDeviceInfoHash() {
        return deviceInfoHash;
    }

    public void setDeviceInfoHash(byte[] deviceInfoHash) {
        this.deviceInfoHash = deviceInfoHash;
    }

    public String getDpId() {
        return dpId;
    }

    public void setDpId(String dpId) {
        this.dpId = dpId;
    }
}
