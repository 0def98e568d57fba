/*
 * Opens the social profiles screen from the More page's link and drives the same Facebook button
 * twice. The first tap shows the signed-in name and a Sign out button; the second brings the
 * signed-out texts back. Teardown logs out and stops the server.
 */
package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.login.LoginManager;

import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** Social profiles, from the More page's link: Facebook sign-in shows the user's name, sign-out clears it. */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectionsActivityTest {

	@After
	public void signOutAndStopServer() {
		// Logging out runs even when the test fails between the two taps, so a sign-in made here
		// does not remain for other tests.
		LoginManager.getInstance().logOut();
		StubServer.stop();
	}

	@Test
	public void facebookSignInShowsTheUsersNameAndSignOutClearsIt() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		app.tap(R.id.menu_more_button);
		app.click("guideathand://goto_socialprofiles");
		app.follow(30000);
		assertEquals(SocialConnectionsActivity.class, app.top().getClass());
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("text: You are not signed in", "button: Sign in")));

		// The same button toggles: this tap signs in, and the tap below signs out, as the labels
		// shown in between tell.
		app.tap(R.id.social_connections_facebook_button);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("text: Signed in as", "text: Guide User", "button: Sign out")));

		app.tap(R.id.social_connections_facebook_button);
		assertTrue(app.texts().toString(), app.texts().containsAll(List.of("text: You are not signed in", "button: Sign in")));
		// containsAll above would still pass with the name left on screen, so its absence is
		// checked separately.
		assertFalse(app.texts().toString(), app.texts().contains("text: Guide User"));
	}
}
