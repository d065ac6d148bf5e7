/*
 * Mutable holder for capture settings that a caller fills through setters. Only getEnvironment and
 * getTimeout substitute defaults when a value is unset; every other getter returns its field as
 * stored, possibly null.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class CaptureOptions {
    /**
     * A null or empty value is read back as "E".
     */
    private String environment;
    private Integer minQuality;
    /**
     * A null value is read back as 100.
     */
    private Integer timeout;
    private String format;
    private String method;
    private String otp;
    private String type;
    private String modality;
    private String fingerType;
    private Integer fingerCount;
    private String position;

    public CaptureOptions() {
    }

    /**
     * Integer getters such as this one and getFingerCount can return null, so callers must check
     * before unboxing to int.
     */
    public Integer getMinQuality() {
        return minQuality;
    }

    public String getFormat() {
        return format;
    }

    public String getType() {
        return type;
    }

    public String getModality() {
        return modality;
    }

    public String getFingerType() {
        return fingerType;
    }

    public Integer getFingerCount() {
        return fingerCount;
    }

    public String getPosition() {
        return position;
    }

    /**
     * Example: after setEnvironment("") this returns "E"; after setEnvironment("P") it returns
     * "P".
     */
    public String getEnvironment() {
        if (environment ==null || "".equals(environment)) {
            return "E";
        }
        return environment;
    }

    /**
     * Only null takes the default; an explicit 0 is returned as 0.
     */
    public Integer getTimeout() {
        if (timeout ==null) {
            return 100;
        }
        return timeout;
    }

    public String getMethod() {
        return method;
    }

    public String getOtp() {
        return otp;
    }

    public void setMinQuality(Integer minQuality) {
        this.minQuality = minQuality;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setModality(String modality) {
        this.modality = modality;
    }

    public void setFingerType(String fingerType) {
        this.fingerType = fingerType;
    }
    public void setFingerCount(Integer fingerCount) {
        this.fingerCount = fingerCount;
    }
    public void setPosition(String position) {
        this.position = position;
    }
    public void setEnvironment(String environment) {
        this.environment = environment;
    }
    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
    public void setMethod(String method) {
        this.method = method;
    }
    public void setOtp(String otp) {
        this.otp = otp;
    }
}
