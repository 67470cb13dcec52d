package ai.digital.deploy.sql.model;

/** The id of a saved item, of type T (XldUserCredentialsService). */
public class IdDto<T> {
}
