package app.report.api;

/**
 * Report service interface
 *
 * @see ReportServiceImpl
 */
public interface ReportService {

}
