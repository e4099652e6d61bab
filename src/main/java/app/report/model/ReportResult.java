package app.report.model;

/**
 * A DTO holding the result of a data report.
 */
public class ReportResult {
    /**
     * success, resultCode and apseDegrade start non-null, so they still hold a value when the
     * answer omits them.
     */
    public boolean success = false;
    public String resultCode = "";
    public String apseDegrade = "";
    public String apdid;
    public String apdidToken;
    public String dynamicKey;
    public String timeInterval;
    public String webrtcUrl;
    public String drmSwitchMode;
    public String drmSwitchExtra;
    public String extraInfo;
}
