package ai.digital.deploy.sql.model;

/** A report answered by the internal report routes (InternalReportProxy). */
public class Report {
}
