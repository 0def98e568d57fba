package hu.miraria.guideathand.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.PersistentStore;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.model.Record;
import hu.miraria.guideathand.download_module.DownloadTestSupport;
import stubs.server.StubServer;

/** What the cards tab keeps of a sign-in: the user and the cards, for the next start. */
@RunWith(RobolectricTestRunner.class)
public class CardManagerTest {

	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void savedCardsComeBackOnTheNextStartAndRefreshWithTheSavedUser() throws Exception {
		DownloadTestSupport.startServerOnCopy(data.getRoot());
		GuideAtHandApplication app = (GuideAtHandApplication) RuntimeEnvironment.getApplication();
		app.init();
		app.getRegistrableSingleton(CardManager.class).sync(null, "anna.kovacs@example.com", "cards2024");

		// The service then adds a card; the next start reads the saved cards, with their QR codes.
		File user = new File(data.getRoot(), "service.example/users/anna.kovacs.json");
		Files.writeString(user.toPath(), Files.readString(user.toPath()).replace("\"cards\": [",
				"\"cards\": [{\"cardNumber\": \"CC-400001\", \"qrCode\": \"CC-400001\"},"), StandardCharsets.UTF_8);
		app.resetRegistrableSingletons();
		CardManager next = app.getRegistrableSingleton(CardManager.class);
		assertFalse(next.isLoaded());
		assertTrue(next.hasSavedCards());
		next.loadSavedData();
		assertEquals("Kovács", next.getUser().getLastName());
		assertEquals(List.of("CC-100201", "V-300417", "CC-090105"), numbers(next));
		for (Record record : next.getRecords()) {
			assertNotNull(record.getQrCodeImage());
			assertEquals(next.getRecords().indexOf(record), record.getId());
		}
		// Coming back to the tab refreshes them without the password.
		next.ensureLoaded(null);
		assertEquals(List.of("CC-400001", "CC-100201", "V-300417", "CC-090105"), numbers(next));

		// A user kept without the cards (their fetch failed) is no saved sign-in.
		app.getRegistrableSingleton(PersistentStore.class).remove("cards");
		assertFalse(next.hasSavedCards());
	}

	private static List<String> numbers(CardManager manager) {
		return manager.getRecords().stream().map(Record::getCardNumber).toList();
	}
}
