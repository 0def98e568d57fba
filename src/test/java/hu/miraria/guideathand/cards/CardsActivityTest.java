/*
 * Drives the cards tab through AppLauncher: a tap on the main screen's menu button opens
 * CardsActivity, and a sign-in fills the form's two fields and taps its button, with the app
 * followed for up to 30000 ms after each tap. Tests check the on-screen texts from app.texts(),
 * the views' visibility and field errors, and the PersistentStore keys "cards_user" and "cards". A
 * successful sign-in leaves both keys present. A sign-out or a refused sign-in leaves neither.
 */
package hu.miraria.guideathand.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.PersistentStore;
import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The cards tab, from the main screen's menu, against the card service's stand-in (service.example). */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

	/**
	 * Runs after every test, pass or fail, so a server started for one test is not left answering
	 * the next.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	/** The app started to its main screen, then the menu's cards tab: the sign-in form shows. */
	static AppLauncher openCardsTab() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.top().findViewById(R.id.menu_cards_button).performClick();
		app.follow(30000);
		// Fails here if the tap opened another screen, before the form's ids are looked up on it.
		assertTrue(app.top() instanceof CardsActivity);
		return app;
	}

	/**
	 * Asserts nothing itself, because callers also pass empty and wrong values and then check the
	 * field errors; the follow lets the request and any screen change finish first.
	 */
	static void signIn(AppLauncher app, String email, String password) throws Exception {
		((EditText) app.top().findViewById(R.id.user_name)).setText(email);
		((EditText) app.top().findViewById(R.id.password)).setText(password);
		app.top().findViewById(R.id.sign_in_button).performClick();
		app.follow(30000);
	}

	/**
	 * Looked up on each call from the running application's singleton registry, so it reads what
	 * the app itself wrote.
	 */
	static PersistentStore store() {
		return GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
	}

	@Test
	public void signsInListsTheCardsOpensOneWithItsQrCodeAndSignsOut() throws Exception {
		AppLauncher app = openCardsTab();
		// The message of each such assertion is the whole text list, so a failure shows what was
		// on screen.
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("text: E-mail:", "text: Password:", "button: Sign in")));
		signIn(app, "anna.kovacs@example.com", "cards2024");

		// Each row joins the card's type, number and validity span with " | "; the third card's
		// span lies wholly in 2023, so only its row ends with Invalid.
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of(
				"row: City card 72 hours | CC-100201 | 2024-01-01 00:00:00 - 2099-12-31 23:59:59",
				"row: Museum pass | V-300417 | 2024-01-01 00:00:00 - 2099-12-31 23:59:59",
				"row: City card 24 hours | CC-090105 | 2023-06-01 00:00:00 - 2023-06-01 23:59:59 | Invalid", "button: Sign out")));
		// Both keys are written by the successful sign-in; the sign-out below must remove both.
		assertTrue(store().contains("cards_user") && store().contains("cards"));

		// The expired card does not open; a valid one does, with the QR code of its number.
		ListView list = app.top().findViewById(R.id.cardlist_card_list);
		// Position 2 is the expired card; nextStarted returning null shows the tap started no
		// screen.
		list.performItemClick(null, 2, 2);
		assertNull(app.nextStarted());
		// Position 0 is the first card, valid until 2099, so this tap opens CardViewActivity.
		list.performItemClick(null, 0, 0);
		app.follow(30000);
		assertTrue(app.top() instanceof CardViewActivity);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("text: Kovács Anna", "text: City card 72 hours",
				"text: CC-100201", "text: Kártyaszám: CC-100201", "text: 2024-01-01 00:00:00 - 2099-12-31 23:59:59", "text: Valid")));
		// Copies the QR image's pixels into an int array, one ARGB value per pixel, row by row
		// with a stride of the bitmap's width.
		Bitmap qr = ((BitmapDrawable) ((ImageView) app.top().findViewById(R.id.card_qrCodeImg)).getDrawable()).getBitmap();
		int[] pixels = new int[qr.getWidth() * qr.getHeight()];
		qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
		// ZXing binarizes and decodes the pixels; the text must equal the card number, so the
		// image encodes that number and not another field.
		assertEquals("CC-100201", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

		app.top().findViewById(R.id.header_back_button).performClick();
		app.follow(30000);
		// Back on the list, sign-out returns the tab to its form and clears what the sign-in
		// saved.
		app.top().findViewById(R.id.sign_out_button).performClick();
		app.follow(30000);
		assertTrue(app.top() instanceof CardsActivity);
		assertTrue(app.top().findViewById(R.id.cardlist_login_container).isShown());
		assertFalse(store().contains("cards_user") || store().contains("cards"));
	}

	@Test
	public void aSingleCardShowsWholeInTheGallery() throws Exception {
		AppLauncher app = openCardsTab();
		signIn(app, "bela.nagy@example.com", "pass4321");
		// With only one card, the tab shows the card itself in its category panel; its single row
		// holds the holder's name, type, number, number label, span and Valid.
		assertTrue(app.top().findViewById(R.id.cardlist_category_panel).isShown());
		assertTrue(app.texts().toString(), app.texts().contains(
				"row: Nagy Béla | City card 48 hours | CC-200310 | Kártyaszám: CC-200310 | 2024-01-01 00:00:00 - 2099-12-31 23:59:59 | Valid"));
	}

	@Test
	public void theFormChecksItsFieldsAndAWrongPasswordIsRefused() throws Exception {
		AppLauncher app = openCardsTab();
		EditText email = app.top().findViewById(R.id.user_name);
		EditText password = app.top().findViewById(R.id.password);
		// With both fields empty, only the password error is checked.
		signIn(app, "", "");
		assertEquals("Érvénytelen jelszó", String.valueOf(password.getError()));
		// Cleared so that the next check reads only what the next attempt sets.
		password.setError(null);
		// A password alone gives the e-mail field its required-field error and leaves the password
		// field without one.
		signIn(app, "", "secret");
		assertEquals("Kötelező mező", String.valueOf(email.getError()));
		assertNull(password.getError());

		// A wrong password gets the same error as an empty one, and the form stays with nothing
		// saved.
		signIn(app, "anna.kovacs@example.com", "cards2023");
		assertEquals("Érvénytelen jelszó", String.valueOf(password.getError()));
		assertTrue(app.top().findViewById(R.id.cardlist_login_container).isShown());
		assertFalse(store().contains("cards_user") || store().contains("cards"));
	}

	@Test
	public void withoutANetworkTheFormSaysSo() throws Exception {
		AppLauncher app = openCardsTab();
		// With no active network reported, the sign-in shows the app's dialog instead of reaching
		// the service, and the form stays.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signIn(app, "anna.kovacs@example.com", "cards2024");
		assertEquals("This page needs an internet connection.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(app.top().findViewById(R.id.cardlist_login_container).isShown());
	}
}
