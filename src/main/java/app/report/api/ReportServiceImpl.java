/*
 * Sends data to a remote service through a shared client and turns the answer into a plain result.
 * Both methods read the static marker and cast it to DataReportClient, so it must be set to such a
 * client before either is called. collectLog hands prepared log text to the client's bug track
 * service and reads a JSON success flag. report builds a request from a ReportInput, runs it on a
 * new thread and polls until an answer is stored or about 300 seconds pass.
 */
package app.report.api;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.report.ClientMarker;
import app.report.DataReportClient;
import app.report.DataReportTask;
import app.report.model.ReportInput;
import app.report.model.ReportResult;

import sdk.common.util.StringUtils;

/**
 * Report service implementation, sends device data and logs through the apdid
 * client.
 */
public class ReportServiceImpl implements ReportService {

    /**
     * Shared by all instances; a null value makes the field reads below throw
     * NullPointerException, and any other type makes the cast throw ClassCastException.
     */
    public static ClientMarker marker;

    public static ReportService reportService;

    /**
     * collect logs
     *
     * @param clientData log data to send
     * @return whether the server answered with success
     * @throws JSONException
     */
    public boolean collectLog(String clientData) throws JSONException {
        // Stays false for empty input, a null bug track service, a thrown call or an empty answer.
        boolean isSuccess = false;
        DataReportClient client = (DataReportClient) marker;

        if (!StringUtils.isEmpty(clientData)) {
            if (client.bugTrackService != null) {
                String resultData = null;

                try {
                    resultData = client.bugTrackService
                            .logCollect(StringUtils.prepareLogData(clientData));
                } catch (Throwable e) {
                    // a failed call counts as no success
                }

                if (!StringUtils.isEmpty(resultData)) {
                    JSONObject jo = new JSONObject(resultData);
                    // The answer must be JSON with a boolean under "success"; a missing key makes
                    // get throw JSONException, which reaches the caller.
                    isSuccess = (Boolean) jo.get("success");
                }
            }
        }

        return isSuccess;
    }

    /**
     * send main data and wait up to 300 seconds for the answer.
     *
     * @param data data to report
     * @return the result, or null if no answer arrived
     */
    public ReportResult report(ReportInput data) throws InterruptedException {
        // prepare request
        DataReportRequest request = new DataReportRequest();
        request.os = data.os;
        request.rpcVersion = data.rpcVersion;
        // The business type is fixed, and the four identity values travel in bizData under their
        // own field names.
        request.bizType = "1";
        request.bizData = new HashMap<String, String>();
        request.bizData.put("apdid", data.apdid);
        request.bizData.put("apdidToken", data.apdidToken);
        request.bizData.put("umidToken", data.umidToken);
        request.bizData.put("dynamicKey", data.dynamicKey);
        request.deviceData = data.deviceData;

        DataReportClient client = (DataReportClient) marker;
        DataReportResult resultRet = null;

        DataReportTask task = new DataReportTask(client, request);
        if (request != null && client.dataReportService != null) {
            // The loop below waits only for the answer to this request, which its task stores.
            new Thread(task).start();

            // Polling goes in 50 ms steps while timeout is at least zero, so 300000 / 50 = 6000
            // steps bring it to 0 and one more sleep follows, 6001 in all, about 300 seconds.
            int timeout = 300000;

            while (task.result == null && timeout >= 0) {
                Thread.sleep(50L);
                timeout -= 50;
            }
        }

        // prepare result
        resultRet = task.result;

        ReportResult report = new ReportResult();

        // When task.result is still null, the method returns null rather than an empty
        // ReportResult.
        if (resultRet != null) {
            report.success = resultRet.success;
            report.resultCode = resultRet.resultCode;

            Map<String, String> resultDatas = resultRet.resultData;
            if (resultDatas != null) {
                report.apdid = resultDatas.get("apdid");
                report.apdidToken = resultDatas.get("apdidToken");
                report.dynamicKey = resultDatas.get("dynamicKey");
                report.timeInterval = resultDatas.get("timeInterval");
                report.webrtcUrl = resultDatas.get("webrtcUrl");
                report.extraInfo = "";
                // drmSwitch is read by position: the first character becomes the mode and the
                // third the extra, so "1,0" gives mode "1" and extra "0", while a two-character
                // value sets only the mode.
                String drmSwitch = resultDatas.get("drmSwitch");
                if (StringUtils.isNotEmpty(drmSwitch)) {
                    if (drmSwitch.length() > 0) {
                        report.drmSwitchMode = (drmSwitch.charAt(0)) + "";
                    }
                    if (drmSwitch.length() >= 3) {
                        report.drmSwitchExtra = (drmSwitch.charAt(2)) + "";
                    }
                }

                // Without this key apseDegrade keeps the empty default set in ReportResult.
                if (resultDatas.containsKey("apse_degrade")) {
                    report.apseDegrade = (String) resultDatas.get("apse_degrade");
                }

            }
        } else {
            report = null;
        }

        return report;
    }

}
