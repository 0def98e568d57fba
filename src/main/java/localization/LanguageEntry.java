package localization;

/**
 * The language list's entry, as the language selector names it.
 */
public class LanguageEntry extends Language {

	public LanguageEntry(String code, String name, String description) {
		super(code, name, description);
	}
}
