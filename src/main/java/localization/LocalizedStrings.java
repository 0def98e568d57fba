package localization;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import app.settings.AppSettings;
import app.settings.CacheClearable;
import hu.miraria.guideathand.application.GuideAtHandApplication;

/**
 * The app's texts in the chosen language. Each language is one UTF-8 file in the content folder,
 * texts_&lt;code&gt;.txt, with lines key=value (java.util.Properties syntax); its LanguageName and
 * LanguageDescription keys name the language in the language lists. A key missing from the
 * language falls back to English, then to the key itself (or the given default).
 */
public class LocalizedStrings implements CacheClearable {

	private static final String FALLBACK_LANGUAGE = "en";

	private final GuideAtHandApplication application;
	private String language;
	private Properties texts;
	private Properties fallbackTexts;

	public LocalizedStrings(GuideAtHandApplication application) {
		this.application = application;
	}

	public String getString(String key) {
		return getString(key, key);
	}

	/** The text of key, or defaultValue when neither the language nor English has it. */
	public synchronized String getString(String key, String defaultValue) {
		if (texts == null) {
			texts = loadTexts(language);
		}
		if (fallbackTexts == null) {
			fallbackTexts = loadTexts(FALLBACK_LANGUAGE);
		}
		String value = texts.getProperty(key);
		if (value == null) {
			value = fallbackTexts.getProperty(key);
		}
		return value != null ? value : defaultValue;
	}

	public String get(String key) {
		return getString(key);
	}

	public String translate(String key) {
		return getString(key);
	}

	/** The text of key with "%1", "%2"… replaced by the arguments. */
	public String getFormattedString(String key, String... args) {
		String text = getString(key);
		for (int i = args.length; i > 0; i--) {
			text = text.replace("%" + i, args[i - 1]);
		}
		return text;
	}

	public String getLanguage() {
		return language;
	}

	public synchronized void setLanguage(String language) {
		this.language = language;
		texts = null;
	}

	public String getLanguageCode() {
		return getLanguage();
	}

	public void setLanguageCode(String language) {
		setLanguage(language);
	}

	/** The languages that have a texts file, ordered by code. */
	public List<LanguageEntry> getLanguages() {
		TreeSet<String> codes = new TreeSet<String>();
		for (String dir : new String[] { AppSettings.getContentDir(), AppSettings.defaultContentDir }) {
			String[] names = new File(dir).list();
			if (names == null) {
				continue;
			}
			for (String name : names) {
				if (name.startsWith("texts_") && name.endsWith(".txt")) {
					codes.add(name.substring("texts_".length(), name.length() - ".txt".length()));
				}
			}
		}
		List<LanguageEntry> languages = new ArrayList<LanguageEntry>();
		for (String code : codes) {
			Properties p = loadTexts(code);
			String name = p.getProperty("LanguageName", code);
			languages.add(new LanguageEntry(code, name, p.getProperty("LanguageDescription", name)));
		}
		return languages;
	}

	public String getPartnerCode() {
		return getString("PartnerCode", language);
	}

	/** The content file of a data set in the current language: &lt;name&gt;_&lt;language&gt;.gh. */
	public String getFilePath(String name) {
		return AppSettings.resolveFile(name + "_" + language + ".gh");
	}

	public String getContentFile(String name) {
		return getFilePath(name);
	}

	public String getLocalizedPath(String name) {
		return getFilePath(name);
	}

	public String getAudioFile(String ghId) {
		return getFilePath(ghId);
	}

	@Override
	public synchronized void clear() {
		texts = null;
		fallbackTexts = null;
	}

	private Properties loadTexts(String code) {
		Properties p = new Properties();
		if (code == null) {
			return p;
		}
		File file = new File(AppSettings.resolveFile("texts_" + code + ".txt"));
		if (!file.exists()) {
			return p;
		}
		try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
			p.load(in);
		} catch (Exception ex) {
			Log.e("LocalizedStrings", "Cannot load texts: " + file, ex);
		}
		return p;
	}
}
