package hu.miraria.guideathand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import stubs.server.StubServer;

/** The in-app browser: pages that goto_web and goto_moments open, with the camera's and the mail app's results. */
@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	/**
	 * Runs after each test, so a stub server that a test started does not carry over into the next
	 * test.
	 */
	@After
	public void stopServer() {
		StubServer.stop();
	}

	@Test
	public void opensAContentPageThatItsBackLinkCloses() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// The page parameter is a path under the content folder, and the browser loads it with
		// device=android appended, as the next assertion shows.
		app.click("guideathand://goto_web?page=screens/nyitvatartas_en.html");
		app.follow(10000);
		assertEquals(BrowserActivity.class, app.top().getClass());
		// The loaded URL is the assertion message, so a failure shows what was actually opened.
		assertTrue(url(app), url(app).endsWith("/content/screens/nyitvatartas_en.html?device=android"));
		app.click("guideathand://html_back");
		app.follow(10000);
		assertEquals(MainActivity.class, app.top().getClass());
	}

	@Test
	public void pageGetsTheCamerasPhotoAndSendsItByMail() throws Exception {
		AppLauncher app = AppLauncher.toMainScreen();
		// the ketosz mode (the unlock screen's code) makes the moments link open the ketosz page
		app.navigate("guideathand://set_data?key=ketoszModeEnabled&value=1");
		app.click("guideathand://goto_moments");
		app.follow(10000);
		Activity browser = app.top();
		assertTrue(url(app), url(app).endsWith("/content/screens/ketosz/index_en.html?device=android"));

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "camera.example";
		camera.activityInfo.name = "camera.example.Camera";
		// Registering an activity for ACTION_IMAGE_CAPTURE lets the capture intent resolve in
		// Robolectric's package manager, so create_photo has a camera to start.
		shadowOf(browser.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		app.click("guideathand://create_photo");
		ShadowActivity.IntentForResult shot = shadowOf(browser).getNextStartedActivityForResult();
		// Request code 1 marks the photo; the mail intent below uses 2, and the activity tells the
		// two results apart by these codes.
		assertEquals(1, shot.requestCode);
		// the camera writes the file the provider's URI names (content://<package>.provider/files/<path in the app's files>)
		String shotPath = ((Uri) shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath().substring("/files".length());
		try (OutputStream out = new FileOutputStream(new File(browser.getExternalFilesDir(null), shotPath))) {
			// The fake shot is 2000 pixels wide; the activity's result handling scales it to the
			// 960-pixel width asserted below.
			Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The data intent is null because the camera's output is the file named by EXTRA_OUTPUT
		// and not the returned intent.
		shadowOf(browser).receiveResult(shot.intent, Activity.RESULT_OK, null);
		// Keeps only the argument of photoAdded. If the URL does not match, photo stays the whole
		// URL, and the next assertion fails with that URL as its message.
		String photo = url(app).replaceFirst("javascript: photoAdded\\('(.*)'\\)", "$1");
		assertTrue(photo, photo.matches("file:///\\S+/moments/[-0-9a-f]+\\.jpg"));
		assertEquals(960, BitmapFactory.decodeFile(Uri.parse(photo).getPath()).getWidth());

		// The images and texts parameters are URL-encoded JSON objects, and the image entry is the
		// file URL the page just received.
		app.navigate("guideathand://send_email?subject=My%20run&images=" + URLEncoder.encode("{\"images\":[\"" + photo + "\"]}", "UTF-8")
				+ "&texts=" + URLEncoder.encode("{\"texts\":[{\"name\":\"run.txt\",\"content\":\"Morning run\"}]}", "UTF-8"));
		ShadowActivity.IntentForResult mail = shadowOf(browser).getNextStartedActivityForResult();
		assertEquals(2, mail.requestCode);
		assertEquals("My run", mail.intent.getStringExtra(Intent.EXTRA_SUBJECT));
		ArrayList<Uri> files = mail.intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// Only the part up to provider/ is compared, so the rest of the content URI is free to
		// vary.
		assertEquals("content://hu.miraria.infoathand_csit.provider/", files.get(0).toString().replaceFirst("(provider/).*", "$1"));
		// Compares the file name taken from the last slash of the photo URL, for example
		// /<uuid>.jpg.
		assertTrue(files.get(0).toString().endsWith(photo.substring(photo.lastIndexOf('/'))));
		assertTrue(files.get(1).toString().endsWith("/moments/run.txt"));
		// The read grant is what lets the mail app open the content URIs listed in EXTRA_STREAM.
		assertTrue((mail.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		File text = new File(GuideAtHandApplication.getInstance().getSettings().momentsDir, "run.txt");
		// The text attachment is written into the moments folder and is read back as Cp1250 to
		// match the charset the app writes it in.
		assertEquals("Morning run", new String(Files.readAllBytes(text.toPath()), "Cp1250"));
		shadowOf(browser).receiveResult(mail.intent, Activity.RESULT_OK, null);
		assertEquals("javascript: emailSent()", url(app));
	}

	private static String url(AppLauncher app) {
		// Every URL check in this class goes through this helper, which reads the WebView of
		// whichever activity is currently on top.
		return shadowOf((WebView) app.top().findViewById(R.id.browser_webview)).getLastLoadedUrl();
	}
}
