/*
 * Holds the Opts values of a request as a mutable bean with no checks or defaults of its own.
 * Numeric options stored as int read 0 until set, while the String options read null, so code that
 * reads this object must treat 0 and null as unset or as real values accordingly.
 */
package co.pelnofen.asix_gms.rdservice.model;

/** The Opts of a PidOptions request, with its version and wadh. */
public class PidOptions {
    /**
     * The count and type for f and for i are ints, so an unset one is indistinguishable from an
     * explicit 0.
     */
    private int fCount;
    private int fType;
    private int iCount;
    private int iType;
    /**
     * Unlike the f and i pairs, pCount and pType are Strings and read null when unset.
     */
    private String pCount;
    private String pType;
    /**
     * An int, so it reads 0 until setFormat is called.
     */
    private int format;
    private String pidVer;
    /**
     * Kept as text; any parsing of the timeout, and any failure of that parsing, happens in the
     * code that reads it.
     */
    private String timeout;
    private String otp;
    private String wadh;
    private String posh;
    private String env;
    private String skeyValue;

    public int getFCount() {
        return fCount;
    }

    public void setFCount(int fCount) {
        this.fCount = fCount;
    }

    public int getFType() {
        return fType;
    }

    public void setFType(int fType) {
        this.fType = fType;
    }

    public int getICount() {
        return iCount;
    }

    public void setICount(int iCount) {
        this.iCount = iCount;
    }

    public int getIType() {
        return iType;
    }

    public void setIType(int iType) {
        this.iType = iType;
    }

    public String getPCount() {
        return pCount;
    }

    public void setPCount(String pCount) {
        this.pCount = pCount;
    }

    public String getPType() {
        return pType;
    }

    public void setPType(String pType) {
        this.pType = pType;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public String getPidVer() {
        return pidVer;
    }

    public void setPidVer(String pidVer) {
        this.pidVer = pidVer;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getWadh() {
        return wadh;
    }

    public void setWadh(String wadh) {
        this.wadh = wadh;
    }

    public String getPosh() {
        return posh;
    }

    public void setPosh(String posh) {
        this.posh = posh;
    }

    public String getEnv() {
        return env;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public String getSkeyValue() {
        return skeyValue;
    }

    public void setSkeyValue(String skeyValue) {
        this.skeyValue = skeyValue;
    }
}
