/*
 * Mutable carrier for one parsed request. It holds a parameter map, a PID block, device details
 * and the raw XML text, plus PidOptions and Demo objects. Every field is null until set, and
 * nothing here checks that the two groups agree.
 */
package co.pelnofen.asix_gms.rdservice.model;

public class PidRequest {
    private ParamMap params;
    private PidBlock pidBlock;
    private DeviceInfo deviceDetails;
    /**
     * Meant for the unparsed request text; this class neither fills it nor reads it.
     */
    private String rawXml;


    public PidRequest() {
    }


    public ParamMap getParams() {
        return params;
    }

    public PidBlock getPidBlock() {
        return pidBlock;
    }

    public DeviceInfo getDeviceDetails() {
        return deviceDetails;
    }

    public String getRawXml() {
        return rawXml;
    }

    public void setParams(ParamMap params) {
        this.params = params;
    }

    public void setPidBlock(PidBlock pidBlock) {
        this.pidBlock = pidBlock;
    }

    public void setDeviceDetails(DeviceInfo deviceDetails) {
        this.deviceDetails = deviceDetails;
    }

    public void setRawXml(String rawXml) {
        this.rawXml = rawXml;
    }

    /**
     * Held alongside the fields above and set independently of them.
     */
    private PidOptions pidOptions;
    private Demo demo;

    public PidOptions getPidOptions() {
        return pidOptions;
    }

    public void setPidOptions(PidOptions pidOptions) {
        this.pidOptions = pidOptions;
    }

    public Demo getDemo() {
        return demo;
    }

    public void setDemo(Demo demo) {
        this.demo = demo;
    }
}
