package hu.miraria.guideathand.cards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The content's cards page, from the main page's goto_cards link. */
@RunWith(RobolectricTestRunner.class)
public class CardsWebActivityTest {

	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void theMainPagesCardsLinkShowsTheCardsPageOfTheContent() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.click("guideathand://goto_cards");
		app.follow(30000);
		assertTrue(app.top() instanceof CardsWebActivity);
		String page = app.texts().stream().filter(t -> t.startsWith("web: ")).findFirst().get().substring(5);
		assertTrue(page, page.endsWith("/content/screens/cards/index.html") && new File(URI.create(page)).isFile());
		// The menu shows the cards tab as the current one (no tap on it).
		assertFalse(app.top().findViewById(R.id.menu_cards_button).hasOnClickListeners());
	}
}
