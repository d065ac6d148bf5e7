/*
 * Mutable holder for scan quality details: biometric type, sensor name, NFIQ value, format and a
 * quality score. Only getFormat substitutes a default when unset.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class ScanQuality {
    private String bioType;
    private String sensorName;
    /**
     * The Integer fields nfiq and qualityScore stay null until set, so callers must check before
     * unboxing.
     */
    private Integer nfiq;
    private String format;
    private Integer qualityScore;

    public ScanQuality() {
    }

    public String getBioType() {
        return bioType;
    }

    public String getSensorName() {
        return sensorName;
    }

    public Integer getNfiq() {
        return nfiq;
    }

    /**
     * A null or empty format is read back as "E", so setFormat("") and never calling setFormat
     * give the same result.
     */
    public String getFormat() {
        if (format==null || "".equals(format)) {
            return "E";
        }
        return format;
    }

    public Integer getQualityScore() {
        return qualityScore;
    }

    public void setBioType(String bioType) {
        this.bioType = bioType;
    }

    public void setSensorName(String sensorName) {
        this.sensorName = sensorName;
    }
    public void setNfiq(Integer nfiq) {
        this.nfiq = nfiq;
    }
    public void setFormat(String format) {
        this.format = format;
    }
    public void setQualityScore(Integer qualityScore) {
        this.qualityScore = qualityScore;
    }
}
