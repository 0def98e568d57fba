/*
 * Holds a language's code, name and description, fixed at construction.
 */
package localization;

/**
 * A language that the app has texts for.
 */
public class Language {

	private final String code;
	private final String name;
	private final String description;

	public Language(String code, String name, String description) {
		this.code = code;
		this.name = name;
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * The label is the same text as the name.
	 */
	public String getLabel() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
