package ai.digital.deploy.sql.model;

/** A dictionary with the value it gives a placeholder (PlaceholderService). */
public class DictionaryWithValueView {
}
