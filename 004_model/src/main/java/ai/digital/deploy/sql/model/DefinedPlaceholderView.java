package ai.digital.deploy.sql.model;

/** A defined placeholder and where it is used (PlaceholderService). */
public class DefinedPlaceholderView {
}
