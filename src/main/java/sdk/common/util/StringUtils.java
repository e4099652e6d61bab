package sdk.common.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

/**
 * String and log file helpers of the report module (app.report).
 */
public final class StringUtils {

    /**
     * Null or "" is empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * The text of the log file logName in logDir, or null if it can't be read.
     */
    public static String readLogContent(String logDir, String logName) {
        try {
            return new String(Files.readAllBytes(new File(logDir, logName).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Log data as sent to the log service: the UTF-8 text gzipped, then Base64 without line breaks.
     */
    public static String prepareLogData(String data) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return data;
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }
}
