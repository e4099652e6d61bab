package app.report.model;

import java.util.Map;

/**
 * A DTO for usage on Service level.
 */
public class ReportInput {
    /**
     * Latest apdid.
     */
    public String apdid;

    /**
     * Latest apdid token.
     */
    public String apdidToken;

    /**
     * Latest umid token.
     */
    public String umidToken;

    /**
     * Latest dynamic key.
     */
    public String dynamicKey;

    /**
     * OS name.
     */
    public String os;

    /**
     * rpc version.
     */
    public String rpcVersion;

    /**
     * Device data to report.
     */
    public Map<String, String> deviceData;
}
