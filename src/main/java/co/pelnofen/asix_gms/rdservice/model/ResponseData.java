package co.pelnofen.asix_gms.rdservice.model;

/**
 * Byte arrays are stored and returned by reference, so the caller and this object share them.
 */
public class ResponseData {
    private byte[] encryptedData;
    private byte[] hmac;
    private byte[] sessionKey;
    private int status;
    private String hostId;
    private String serialNo;
    private int code;

    public byte[] getEncryptedData() {
        return encryptedData;
    }

    public byte[] getHmac() {
        return hmac;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public int getStatus() {
        return status;
    }

    public String getHostId() {
        return hostId;
    }

    public int getCode() {
        return code;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setEncryptedData(byte[] encryptedData) {
        this.encryptedData = encryptedData;
    }

    public void setHmac(byte[] hmac) {
        this.hmac = hmac;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    /*
     * CaptureFragment fills a record through the slots above: the record bytes as sessionKey, the
     * finger name as hostId and "FMR"/"FIR" as serialNo. PidXmlBuilder reads them as a Bio.
     */
    private byte[] signature;

    /** The Bio type, "FMR" or "FIR". */
    public String getType() {
        return serialNo;
    }

    /** The Bio posh, the finger name. */
    public String getPosition() {
        return hostId;
    }

    /** The biometric record. */
    public byte[] getData() {
        return sessionKey;
    }

    /** The device key's signature of the record (Bio bs). */
    public byte[] getSignature() {
        return signature;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }
}
