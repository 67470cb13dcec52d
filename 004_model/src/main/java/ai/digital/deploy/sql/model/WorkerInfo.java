package ai.digital.deploy.sql.model;

/** One worker in the workers listing (WorkersService). */
public class WorkerInfo {
}
