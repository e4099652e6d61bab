/*
 * Holds an RPC client and two service fields obtained from it, all set up once in the constructor
 * for a single appkey.
 */
package app.report;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.w;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;

public class DataReportClient
implements ClientMarker {
    public static DataReportClient instance;
    public w rpcClient;
    public BugTrackMessageService bugTrackService;
    public DataReportService dataReportService;

    public DataReportClient(Context context, String appkey) {
        this.rpcClient = null;
        this.bugTrackService = null;
        this.dataReportService = null;
        // The appkey goes into rpcConfig, and that one config object is passed with each service
        // class to rpcClient, so both service fields are created with the same config.
        aa rpcConfig = new aa();
        rpcConfig.a(appkey);
        this.rpcClient = new h(context);
        this.bugTrackService = this.rpcClient.a(BugTrackMessageService.class, rpcConfig);
        this.dataReportService = this.rpcClient.a(DataReportService.class, rpcConfig);
    }
}
