package app.report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

/**
 * Sends one device data report on its own thread and leaves the answer in its own result, where
 * ReportServiceImpl.report waits for it, so an overlapping or late call never reads another's
 * answer.
 */
public final class DataReportTask implements Runnable {
    public final DataReportClient client;
    public final DataReportRequest request;
    public volatile DataReportResult result;

    public DataReportTask(DataReportClient client, DataReportRequest request) {
        this.client = client;
        this.request = request;
    }

    /**
     * A failed call answers with success false, so the waiting report ends at once.
     */
    @Override
    public void run() {
        try {
            result = client.dataReportService.reportData(request);
        } catch (Throwable e) {
            DataReportResult failed = new DataReportResult();
            failed.success = false;
            failed.resultCode = e.toString();
            result = failed;
        }
    }
}
