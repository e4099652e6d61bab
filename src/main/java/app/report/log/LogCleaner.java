package app.report.log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.report.api.ReportService;
import app.report.api.ReportServiceImpl;

import sdk.common.util.StringUtils;

/**
 * Uploads and clears old log files.
 */
public final class LogCleaner {
    public File logDir = null;
    public ReportService reporter = null;

    // --------------------------------------
    // constructor
    // --------------------------------------

    /**
     * Constructor,</br>
     * Create log cleaner to clean input log directory.
     *
     * @param logDirPath
     *            .log file directory
     * @param reporter
     *            service used to upload the log
     */
    public LogCleaner(String logDirPath,
                      ReportService reporter) {
        this.logDir = new File(logDirPath);
        this.reporter = reporter;
    }

    /**
     * Uploads the newest log file that is not today's and deletes the older
     * log files; the uploaded file is deleted too if the upload succeeded.
     *
     * @param cleaner
     *            cleaner holding the log directory and reporter
     */
    public static void cleanOldLogs(LogCleaner cleaner) throws JSONException {
        // Locks on the cleaner so runs that share it do not upload or delete the same files at
        // once.
        synchronized (cleaner) {
            if (cleaner.logDir == null || !cleaner.logDir.exists() || !cleaner.logDir.isDirectory()
                    || cleaner.logDir.list().length == 0) {
                return;
            }

            // get all log file
            List<String> logFiles = new ArrayList<String>();
            for (String log : cleaner.logDir.list()) {
                logFiles.add(log);
            }
            // Names sort ascending, so with yyyyMMdd names the last one is the newest.
            Collections.sort(logFiles);

            // file name is the date in yyyyMMdd
            String minName = logFiles.get(logFiles.size() - 1);

            // commitNum counts the files deleted from the front of the sorted list.
            int commitNum = logFiles.size();
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();

            // Today's file, by the default time zone, is neither uploaded nor deleted, and a lone
            // today's file ends the run.
            if (minName.equals(simpleDate.format(date) + ".log")) {
                // today's log is kept, the previous file is uploaded instead
                if (logFiles.size() < 2) {
                    return;
                } else {
                    minName = logFiles.get(logFiles.size() - 2);
                    commitNum--;
                }
            }

            final String logName = minName;
            final String content = StringUtils.readLogContent(cleaner.logDir.getAbsolutePath(),
                    logName);

            // 上传日志
            JSONObject jo = new JSONObject();
            String contentPara = "";
            try {
                jo.put("type", "id");
                jo.put("error", content);
                contentPara = jo.toString();
            } catch (Exception ex) {
                // An empty payload makes collectLog return false without calling the service.
                contentPara = "";
            }
            // reporter must be a ReportServiceImpl, or this cast fails.
            boolean isSuccess = ((ReportServiceImpl) cleaner.reporter).collectLog(contentPara);

            // delete logs
            int i = 0;
            // On failure the uploaded file is kept for a later run. With four files and today's
            // newest, index 2 is uploaded: success deletes 0 to 2, failure deletes 0 and 1.
            if (!isSuccess) {
                commitNum--;
            }
            for (; i < commitNum; i++) {
                File oldLogFile = new File(cleaner.logDir, logFiles.get(i));
                oldLogFile.delete();
            }
        }
    }
}
