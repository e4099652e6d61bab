package app.report.log;

/**
 * This is simply a {@link Runnable} wrapper for clean old log file in specified
 * directory.
 *
 */
public final class LogCleanTask implements Runnable {
    public final LogCleaner cleaner;

    // --------------------------------------
    // constructor
    // --------------------------------------
    /**
     * @param cleaner
     *            cleaner to run
     */
    public LogCleanTask(LogCleaner cleaner) {
        this.cleaner = cleaner;
    }

    /**
     * Exceptions from cleaning are recorded in ErrorLog instead of ending the thread that runs
     * this task.
     */
    @Override
    public final void run() {
        try {
            LogCleaner.cleanOldLogs(this.cleaner);
        } catch (Exception ex) {
            ErrorLog.logException(ex);
        }
    }

}
