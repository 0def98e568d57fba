/*
 * Drives the app through AppLauncher to a place's, a moment's or a walk's page, taps the share
 * panel's buttons and checks what each produces. A tap can produce a post recorded by ShareDialog,
 * an Intent handed to a mail or SMS app, or a request logged by StubServer. The After method signs
 * out of Facebook and stops the server, since both are reached through static calls that outlive
 * one test. Each Facebook check counts ShareDialog's posts before its tap and reads the post at
 * that index, so posts from earlier tests are never read.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.settings.PersistentStore;

import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import hu.miraria.guideathand.AppLauncher;
import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.share_module.TwitterEditorActivity;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;
import twitter4j.auth.AccessToken;
import track.Walks;
import trackdata.PoiRecord;

/** The share panel on a place's, a moment's and a walk's page: Facebook, Twitter, e-mail and SMS. */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

	@After
	public void signOutAndStopServer() {
		// Without this a Facebook session from one test would still be signed in when the next
		// test opens its page.
		LoginManager.getInstance().logOut();
		StubServer.stop();
	}

	/** A place's page shares its link to Facebook (the stand-in records it) and mails its text; offline the Facebook button does nothing. */
	@Test
	public void aPlaceIsSharedToFacebookWhenOnlineAndMailedWithItsText() throws Exception {
		// placePage ends on the page that the main screen's goto_poi?id=101 link opens.
		AppLauncher app = placePage();
		// getPosts is static and keeps posts from earlier taps, so the count marks where this
		// tap's post will land.
		int posts = ShareDialog.getPosts().size();
		app.top().findViewById(R.id.share_panel_facebook_button).performClick();
		// The cast fails if the page shared photo content rather than a link.
		ShareLinkContent link = (ShareLinkContent) ShareDialog.getPosts().get(posts).content;
		// Joining URL, title and description with single spaces checks all three in one assertion.
		assertEquals("http://sightseeing.example/en/sight/101 Found with Guide@Hand National Museum - GUIDE@HAND",
				link.getContentUrl() + " " + link.getContentTitle() + " " + link.getContentDescription());

		// No pictures: the mail's subject and body go in a mailto: link.
		app.top().findViewById(R.id.share_panel_email_button).performClick();
		// getSchemeSpecificPart drops the mailto: scheme, leaving the subject and body part that
		// the assertion below matches at both ends.
		String mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData().getSchemeSpecificPart();
		assertTrue(mail, mail.startsWith("?subject=National Museum&body=") && mail.endsWith("Found with Guide@Hand\nhttp://sightseeing.example/en/sight/101"));

		// A null active network makes the ConnectivityManager report no connection.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.top().findViewById(R.id.share_panel_facebook_button).performClick();
		// The count stays at posts + 1, the single post from the online tap, so the offline tap
		// added nothing.
		assertEquals(posts + 1, ShareDialog.getPosts().size());
	}

	/** A moment's page shares its picture to Facebook and mails it as an attachment that the mail app reads through the FileProvider. */
	@Test
	public void aMomentsPictureIsSharedToFacebookAndMailedThroughTheFileProvider() throws Exception {
		// run does not start the server itself, unlike toMainScreen.
		StubServer.start();
		AppLauncher app = AppLauncher.run(Walks.QUIET, 60000);
		// The moment's id also names its photo file in momentsDir, which the attachment check
		// below compares against.
		Moment moment = Walks.momentWithPhotoAndSound("Castle view");
		app.tap(R.id.menu_moments_button);
		app.tap(R.id.switch_jobb_text);
		// Walks.find returns the view showing the text; clickable climbs to the nearest ancestor
		// with a click listener, because the text view need not take the click itself.
		app.act(() -> clickable(Walks.find(app.top().getWindow().getDecorView(), "Castle view")).performClick());
		assertEquals(CreatePoiActivity.class, app.top().getClass());

		// Counted again here, for the same reason as in the first test.
		int posts = ShareDialog.getPosts().size();
		app.top().findViewById(R.id.share_panel_facebook_button).performClick();
		SharePhotoContent photos = (SharePhotoContent) ShareDialog.getPosts().get(posts).content;
		assertEquals(1, photos.getPhotos().size());
		assertEquals("Castle view", photos.getPhotos().get(0).getCaption());

		app.top().findViewById(R.id.share_panel_email_button).performClick();
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// With an attachment the mail goes out as ACTION_SEND_MULTIPLE with EXTRA_STREAM, not as a
		// mailto: link.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("Castle view\n\nGuide@Hand", mail.getStringExtra(Intent.EXTRA_TEXT));
		List<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// A content URI means the mail app reads the photo through a provider rather than by file
		// path.
		assertEquals("content", attachments.get(0).getScheme());
		File photo = new File(Walks.app().getSettings().momentsDir, "PHOTO" + moment.getId() + ".jpg");
		// Querying the URI through the content resolver proves it resolves to the file;
		// try-with-resources closes the cursor.
		try (Cursor file = RuntimeEnvironment.getApplication().getContentResolver().query(attachments.get(0), null, null, null, null)) {
			assertTrue(file.moveToFirst());
			// Name and size are compared as one string, e.g. the photo file's name, a space and
			// its length in bytes on disk.
			assertEquals(photo.getName() + " " + photo.length(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + " " + file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
		}
	}

	/** The panel's Twitter entry: the tweet typed in the editor signs in to Twitter (its page, then the router's callback) and reaches it. */
	@Test
	public void aTweetTypedInTheEditorReachesTwitterAfterItsSignIn() throws Exception {
		AppLauncher app = placePage();
		app.tap(R.id.share_panel_twitter_button);
		assertEquals(TwitterEditorActivity.class, app.top().getClass());
		EditText tweet = app.top().findViewById(R.id.twitterEditor_twitterEditor);
		// The editor starts filled with the place's title, a space and its link.
		assertEquals("National Museum http://sightseeing.example/en/sight/101", tweet.getText().toString());
		app.act(() -> tweet.setText("Seen today: National Museum"));
		app.tap(R.id.twitterEditor_twitterSendButton);

		// Twitter's sign-in page in the browser: the user signs in and it goes on to the app's callback.
		assertEquals(BrowserActivity.class, app.top().getClass());
		// The browser's last loaded URL is the sign-in page that the send opened.
		String page = shadowOf((WebView) app.top().findViewById(R.id.browser_webview)).getLastLoadedUrl();
		// The page is fetched over HTTP, and the first url= value up to a double quote is taken as
		// the address it sends the user on to.
		Matcher callback = Pattern.compile("url=([^\"]+)").matcher(new String(new URL(page).openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(page, callback.find());
		// Handing that address to the top WebView's client stands in for the page's own redirect
		// after sign-in.
		app.act(() -> app.navigate(callback.group(1)));
		assertEquals(TwitterEditorActivity.class, app.top().getClass());
		// The editor comes back holding the text typed before the sign-in, not the prefilled one.
		assertEquals("Seen today: National Museum", ((EditText) app.top().findViewById(R.id.twitterEditor_twitterEditor)).getText().toString());

		// This second send has the token the callback delivered.
		app.tap(R.id.twitterEditor_twitterSendButton);
		StubServer server = StubServer.start();
		// Polls up to 600 times at 50 ms, 30 s in all, and stops as soon as a post to
		// api.twitter.com is logged.
		for (int i = 0; i < 600 && server.posted("api.twitter.com").isEmpty(); i++) {
			Thread.sleep(50);
		}
		// Exactly one post: the first send went to the sign-in page, not to the API.
		assertEquals(1, server.posted("api.twitter.com").size());
		// A logged post reads as the path, a space and its parameters in braces, with the status
		// first.
		assertTrue(server.posted("api.twitter.com").get(0), server.posted("api.twitter.com").get(0).startsWith("/1.1/statuses/update.json {status=Seen today: National Museum,"));
	}

	/** The editor keeps a tweet over 140 characters; a stored token that Twitter refuses leads to its sign-in again. */
	@Test
	public void anOverlongTweetStaysAndARefusedTokenSignsInAgain() throws Exception {
		AppLauncher app = placePage();
		// The token is stored before the editor opens, so the editor finds it and the send tries
		// it first.
		Walks.app().getRegistrableSingleton(PersistentStore.class).put("twitter_access_token", new AccessToken("1-revoked", "secret"));
		app.tap(R.id.share_panel_twitter_button);
		EditText tweet = app.top().findViewById(R.id.twitterEditor_twitterEditor);
		// 141 characters is one more than the 140 the editor accepts.
		app.act(() -> tweet.setText("x".repeat(141)));
		app.tap(R.id.twitterEditor_twitterSendButton);
		// The alert's message is compared exactly as the app shows it, and the editor stays on top
		// with the text kept.
		assertEquals("Sokat gépeltél.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(TwitterEditorActivity.class, app.top().getClass());
		// The alert is closed before the next send.
		app.act(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());

		// Exactly 140 characters passes the length check, so the send goes on to the stored token.
		app.act(() -> tweet.setText("x".repeat(140)));
		app.tap(R.id.twitterEditor_twitterSendButton);
		// The refused token sends the user to the sign-in page in the browser.
		assertEquals(BrowserActivity.class, app.top().getClass());
		// Nothing reached the API, so no status went out with the refused token.
		assertTrue(StubServer.start().posted("api.twitter.com").isEmpty());
	}

	/** A shared walk's page (Moments, then the walk) shows the SMS button, which texts the walk's title, its share line and its comment. */
	@Test
	public void aSharedWalkIsTextedFromItsPage() throws Exception {
		StubServer.start();
		AppLauncher app = AppLauncher.run(Walks.QUIET, 60000);
		// Two fixes 0.001° of latitude apart, about 111 m, at 10 m accuracy, give the tracker a
		// walk to record.
		Walks.tracks().onLocationUpdate(Walks.at(47.500, 19.04, 10));
		Walks.tracks().onLocationUpdate(Walks.at(47.501, 19.04, 10));
		// The walk is taken from the tracker rather than the screen, so its id and title are known
		// before the page opens.
		PoiRecord walk = Walks.tracks().loadAllTracks().get(0);
		Walks.tracks().setTrackComment(walk.getId(), "Sunny"); // as an upload leaves it (TrackUploadActivityTest)
		app.tap(R.id.menu_moments_button);
		// performItemClick(0) opens the first row of the track list, the walk recorded above.
		app.act(() -> shadowOf((AdapterView<?>) app.top().findViewById(R.id.tracks_track_list)).performItemClick(0));

		View sms = app.top().findViewById(R.id.share_panel_sms_button);
		assertEquals(View.VISIBLE, sms.getVisibility());
		sms.performClick();
		Intent text = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Action, type and sms_body are joined by spaces; the body is the title, a newline, the
		// share line, a newline, then the comment directly followed by the closing sentence with
		// no separator.
		assertEquals(Intent.ACTION_VIEW + " vnd.android-dir/mms-sms " + walk.getTitle() + "\nMy walk with Guide@Hand\nSunnyLike it if you like it!",
				text.getAction() + " " + text.getType() + " " + text.getStringExtra("sms_body"));
	}

	/** The National Museum's page, opened by the main screen's goto_poi link. */
	private static AppLauncher placePage() throws Exception {
		// toMainScreen starts the server, and click fails unless the main page's HTML carries this
		// exact link.
		AppLauncher app = AppLauncher.toMainScreen();
		app.click("guideathand://goto_poi?id=101");
		// Up to 30 s for the place's page to open and settle.
		app.follow(30000);
		return app;
	}

	/**
	 * Each call moves one level up, so it needs a listener somewhere on the path to the root; past
	 * the root the parent is no View and the cast fails.
	 */
	private static View clickable(View view) {
		return view.hasOnClickListeners() ? view : clickable((View) view.getParent());
	}
}
