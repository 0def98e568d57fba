/*
 * Writes a partial German text file into the content folder, then checks how LocalizedStrings
 * finds a text. It looks in the chosen language first, then in English, and otherwise returns the
 * key itself unless a fallback is given. It then switches to Hungarian and lists the languages,
 * which now include the new file's code with its LanguageName.
 */
package localization;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppSettings;
import hu.miraria.guideathand.application.GuideAtHandApplication;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

	@Test
	public void looksUpTheLanguageThenEnglishThenTheKeyAndSwitchesLanguage() throws Exception {
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		// A language that has only some of the texts (the sample content has English and Hungarian).
		Files.write(new File(AppSettings.getContentDir(), "texts_de.txt").toPath(),
				"LanguageName=Deutsch\nloading=Laden\nProgress=%2 von %1\n".getBytes(StandardCharsets.UTF_8));

		// Called after the file is written, so the German texts are read from it.
		strings.setLanguage("de");
		assertEquals("Laden", strings.getString("loading"));
		// SelectLanguage is missing from the German file, so it comes from English.
		assertEquals("Select language", strings.getString("SelectLanguage"));
		assertEquals("NoSuchText", strings.getString("NoSuchText"));
		assertEquals("fallback", strings.getString("NoSuchText", "fallback"));
		// %1 and %2 take the arguments in order, so Progress with 3 and 7 gives "7 von 3".
		assertEquals("7 von 3", strings.getFormattedString("Progress", "3", "7"));

		strings.setLanguage("hu");
		assertEquals("Betöltés…", strings.getString("loading"));
		List<String> names = new ArrayList<String>();
		for (LanguageEntry language : strings.getLanguages()) {
			names.add(language.getCode() + " " + language.getName());
		}
		assertEquals(List.of("de Deutsch", "en English", "hu Magyar"), names);
	}
}
