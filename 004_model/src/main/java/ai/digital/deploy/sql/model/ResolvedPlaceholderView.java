package ai.digital.deploy.sql.model;

/** A placeholder resolved for a deployed (PlaceholderService). */
public class ResolvedPlaceholderView {
}
