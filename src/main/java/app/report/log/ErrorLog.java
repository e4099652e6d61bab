/*
 * Appends one line of comma-joined entries, led by a fixed header, to a size-capped file, and
 * turns exceptions into such lines. Both methods lock on the class, so concurrent writers in one
 * process do not interleave. fileName and header must be set first, or nothing is written.
 */
package app.report.log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sdk.common.util.StringUtils;

/**
 * Error log which appends exception information to a log file.</br>
 * The log file is rewritten once it would grow beyond 50KB.
 */
public final class ErrorLog {
    public static String header = "";

    public static String fileName = "";

    public static String logDir = "";

    public synchronized static void appendLines(List<String> rawLogs) {

        if (StringUtils.isEmpty(fileName) || StringUtils.isEmpty(header)) {
            return;
        }

        // prepare log information
        StringBuffer sb = new StringBuffer();
        sb.append(header);
        Iterator<String> iterator = rawLogs.iterator();
        while (iterator.hasNext()) {
            // Each entry is prefixed with a comma, so header "H" and entries a, b give "H, a, b".
            sb.append(", " + iterator.next());
        }
        sb.append("\n");

        try {
            FileWriter writer = null;
            File fdir = new File(logDir);
            if (!fdir.exists()) {
                fdir.mkdirs();
            }

            File file = new File(logDir, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Compares the file's byte size plus the new line's character count with 51200; if
            // that is exceeded, the file is truncated and holds only this line.
            if ((file.length() + sb.length()) <= 1024 * 50) { // max log file size 50KB
                writer = new FileWriter(file, true);
            } else {
                writer = new FileWriter(file);
            }

            try {
                writer.write(sb.toString());
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            // logging must not fail the caller
        }
    }

    public synchronized static void logException(Throwable ex) {
        List<String> logs = new ArrayList<String>();
        String logEx = "";
        if (ex != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);

            logEx = sw.toString();
        }

        // A null exception still writes a line, holding just the header followed by ", ".
        logs.add(logEx);
        appendLines(logs);
    }
}
