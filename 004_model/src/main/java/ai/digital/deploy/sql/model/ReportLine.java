package ai.digital.deploy.sql.model;

/** One line of a task report (InternalReportProxy). */
public class ReportLine {
}
