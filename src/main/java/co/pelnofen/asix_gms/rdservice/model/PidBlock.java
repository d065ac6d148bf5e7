/*
 * Groups a version string with demographic details, scan quality and capture options for one PID
 * block. Only the version has a default; the other three stay null until set.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class PidBlock {

    private String version;
    private RecordDetails demographics;
    private ScanQuality quality;
    private CaptureOptions options;

    public PidBlock() {
    }

    /**
     * A null or empty version is read back as "23". Example: setVersion("") gives "23", and
     * setVersion("2.0") gives "2.0".
     */
    public String getVersion() {
        if (version==null || "".equals(version)) {
            return "23";
        }
        return version;
    }

    public RecordDetails getDemographics() {
        return demographics;
    }

    public ScanQuality getQuality() {
        return quality;
    }

    public CaptureOptions getOptions() {
        return options;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setDemographics(RecordDetails demographics) {
        this.demographics = demographics;
    }

    public void setQuality(ScanQuality quality) {
        this.quality = quality;
    }

    public void setOptions(CaptureOptions options) {
        this.options = options;
    }
}
