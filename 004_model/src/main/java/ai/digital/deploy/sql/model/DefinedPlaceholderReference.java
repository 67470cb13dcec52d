package ai.digital.deploy.sql.model;

/** A defined placeholder with the environment that holds it (PlaceholderService). */
public class DefinedPlaceholderReference {
}
