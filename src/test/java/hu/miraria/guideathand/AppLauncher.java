package hu.miraria.guideathand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StubServer;

/**
 * The app's start command (see README): {@code mvn -q test -Dtest=AppLauncher}. Robolectric is the
 * app's host: it creates the Application, this starts the manifest's MAIN/LAUNCHER Activity with the
 * app's permissions granted, free storage on the device and the server stand-in (stubs/server) answering the app's hosts, follows
 * every Activity the app starts, lets the main looper and the app's threads run, and prints each screen
 * it reaches (its texts, buttons, list rows, WebView URL, dialog). Where the app waits for the user, it
 * taps what a first-time user taps (the first language, Accept, Download, Next). Its name keeps it out of
 * the normal test run; tests use {@link #run}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	/** The user's taps: screen, then the id of the view tapped when it shows. */
	private static final String[][] TAPS = {
			{ "SelectLanguageActivity", "select_language_place1" },
			{ "EulaActivity", "eula_accept_button" },
			{ "DownloadActivity", "download_popup_save" },
			{ "FirstRunActivity", "first_run_start_main" } };

	private static final long STEP_MS = 20;
	/** How long, and in how many steps at least, the app must stay idle before the launcher takes it as waiting (a thread may be handing on work). */
	private static final long IDLE_MS = 300;
	private static final int IDLE_STEPS = 5;
	private static final int MAX_ROWS = 40;

	/** The screens (simple class names) on which the launcher leaves the taps to the test. */
	public final List<String> untapped = new ArrayList<String>();
	/** The Activity classes in the order the app started them. */
	public final List<String> screens = new ArrayList<String>();
	private final PrintStream out;
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Activity> described = new ArrayList<Activity>();
	/** The page each WebView shows (its last loaded URL that is not a script). */
	private final Map<WebView, String> pages = new HashMap<WebView, String>();
	/** The Activities started for a result, and who waits for it. */
	private final Map<Activity, Activity> callers = new HashMap<Activity, Activity>();

	@Test
	public void start() throws Exception {
		StubServer.start();
		try {
			run(System.out, 60000);
		} finally {
			StubServer.stop();
		}
	}

	/** Starts the app and follows it until it waits with nothing left to tap (or the time is up). */
	public static AppLauncher run(PrintStream out, long timeoutMs) throws Exception {
		AppLauncher launcher = new AppLauncher(out);
		launcher.launchApp(timeoutMs);
		return launcher;
	}

	/** For tests: the server stand-in on the sample data, then the app's first start up to its main screen, quietly. */
	public static AppLauncher toMainScreen() throws Exception {
		StubServer.start();
		return run(new PrintStream(OutputStream.nullOutputStream()), 60000);
	}

	/** The next Intent the app started: "Activity {extras}", or "action data" for another app; null for none. */
	public String nextStarted() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Map<String, Object> extras = new TreeMap<String, Object>();
		for (String key : intent.getExtras() == null ? new HashSet<String>() : intent.getExtras().keySet()) {
			extras.put(key, intent.getExtras().get(key));
		}
		String name = intent.getComponent() == null ? intent.getAction() + " " + intent.getData() : intent.getComponent().getClassName();
		return name.substring(name.lastIndexOf('.', name.indexOf(' ') < 0 ? name.length() : name.indexOf(' ')) + 1) + " " + extras;
	}

	/** Taps the view with this id on the top screen, as the user does, and follows the app until it waits again. */
	public AppLauncher tap(int id) throws Exception {
		Activity activity = top();
		out.println("   > tap " + activity.getResources().getResourceEntryName(id));
		return act(() -> activity.findViewById(id).performClick());
	}

	/** Does what the user (or the device) does on the top screen, then follows the app until it waits again. */
	public AppLauncher act(Runnable action) throws Exception {
		action.run();
		follow(30000);
		return this;
	}

	/** The Activity on top, or null when the app closed them all. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The last Activity of the class that the app showed (it may have finished since), or null. */
	public <T extends Activity> T shown(Class<T> type) {
		for (int i = described.size() - 1; i >= 0; i--) {
			if (type.isInstance(described.get(i))) {
				return type.cast(described.get(i));
			}
		}
		return null;
	}

	/** The texts the top screen shows, as printed. */
	public List<String> texts() {
		List<String> lines = new ArrayList<String>();
		texts(top().getWindow().getDecorView(), lines);
		return lines;
	}

	public AppLauncher() {
		this(System.out);
	}

	private AppLauncher(PrintStream out) {
		this.out = out;
	}

	/** Taps a link of the top screen's page: the page (the file its WebView shows) must carry it. */
	public boolean click(String link) throws Exception {
		WebView web = web(top().getWindow().getDecorView());
		String url = shadowOf(web).getLastLoadedUrl();
		if (!url.startsWith("javascript:")) {
			pages.put(web, url);
		}
		String page = pages.get(web).replaceFirst("\\?.*", "");
		if (!new String(Files.readAllBytes(Paths.get(URI.create(page))), StandardCharsets.UTF_8).contains("href=\"" + link + "\"")) {
			throw new AssertionError(page + " has no link to " + link);
		}
		return navigate(link);
	}

	/** The top screen's page goes to a URL (a link or its script): the WebView's client gets it. */
	public boolean navigate(String url) {
		WebView web = web(top().getWindow().getDecorView());
		pages.putIfAbsent(web, shadowOf(web).getLastLoadedUrl());
		return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
	}

	private static WebView web(View view) {
		if (view instanceof WebView && view.isShown()) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView web = web(((ViewGroup) view).getChildAt(i));
			if (web != null) {
				return web;
			}
		}
		return null;
	}

	private void launchApp(long timeoutMs) throws Exception {
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		if (permissions != null) {
			shadowOf(app).grantPermissions(permissions);
		}
		// Each test's device has new folders: FileProvider's static cache of its roots (one JVM for all tests) is dropped.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// The device has 1 GiB of free storage (Robolectric's file systems report none).
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
		launch(main.setClassName(app, launcher.activityInfo.name));
		follow(timeoutMs);
	}

	/**
	 * Follows the app (again, after a test's tap) until it waits with nothing left to tap: its threads idle and
	 * its main looper with nothing due for a moment, nor anything coming before the screen's quiet time (1 s to
	 * tap, 2 s to leave) would be over.
	 */
	public void follow(long timeoutMs) throws Exception {
		ShadowApplication shadowApp = shadowOf(app);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + timeoutMs;
		long quietSince = System.currentTimeMillis();
		long idleSince = quietSince;
		int idleSteps = 0;
		long clock = quietSince;
		while (System.currentTimeMillis() < deadline) {
			Thread.sleep(STEP_MS);
			// The device's clock keeps pace with real time, however long a step took.
			long now = System.currentTimeMillis();
			main.idleFor(Duration.ofMillis(now - clock));
			clock = now;
			// Finished ones first: an Activity that finishes has already started the next one.
			boolean changed = reapFinished(shadowApp);
			Intent next = shadowApp.getNextStartedActivity();
			// An Intent for another app (a browser, the camera, mail) is that app's to answer.
			if (next != null && next.getComponent() != null) {
				ShadowActivity.IntentForResult request = top() == null ? null : shadowOf(top()).getNextStartedActivityForResult();
				Activity caller = request != null && request.requestCode >= 0 ? top() : null;
				launch(next);
				if (caller != null) {
					callers.put(top(), caller);
				}
				changed = true;
			}
			if (changed) {
				quietSince = idleSince = System.currentTimeMillis();
				idleSteps = 0;
				continue;
			}
			Activity top = top();
			if (top == null) {
				return;
			}
			// Threads first: one that posts its result and ends leaves that task due on the main looper.
			boolean busy = appBusy() || !main.isIdle();
			// Taken after the checks, which take long on a busy machine.
			now = System.currentTimeMillis();
			long quiet = now - quietSince;
			if (busy) {
				idleSince = now;
				idleSteps = 0;
				if (quiet >= 20000) {
					return;
				}
				continue;
			}
			if (++idleSteps < IDLE_STEPS || now - idleSince < IDLE_MS || dueWithin(main, quietSince + 1000 - now)) {
				continue;
			}
			if (!described.contains(top)) {
				describe(top);
			}
			if (tap(top)) {
				quietSince = idleSince = System.currentTimeMillis();
				idleSteps = 0;
			} else if (!dueWithin(main, quietSince + 2000 - now)) {
				return;
			}
		}
		out.println("== time is up");
	}

	/** Whether the main looper has a task due within this time. */
	private static boolean dueWithin(ShadowLooper main, long ms) {
		Duration next = main.getNextScheduledTaskTime();
		return ms > 0 && !next.isZero() && next.toMillis() - SystemClock.uptimeMillis() < ms;
	}

	/** Starts an Activity as the system would: the one below pauses, then stops (or goes, if finishing). */
	private void launch(Intent intent) throws Exception {
		String name = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).get().getClass().getName().equals(name)) {
					while (stack.size() > i) {
						close(stack.remove(stack.size() - 1));
					}
				}
			}
		}
		ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null && !described.contains(below.get())) {
			describe(below.get());
		}
		if (below != null) {
			below.pause();
		}
		screens.add(name);
		out.println("== " + name.substring(name.lastIndexOf('.') + 1));
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
		stack.add(Robolectric.buildActivity(type, intent).setup());
		if (below != null && below.get().isFinishing()) {
			stack.remove(below);
			below.stop().destroy();
		} else if (below != null) {
			below.stop();
		}
	}

	/** Destroys the Activities that finished; the one that comes back on top starts again. */
	private boolean reapFinished(ShadowApplication shadowApp) {
		boolean changed = false;
		boolean topGone = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				topGone |= i == stack.size() - 1;
				Activity done = stack.get(i).get();
				if (!described.contains(done)) {
					describe(done);
				}
				close(stack.remove(i));
				if (callers.containsKey(done)) {
					shadowOf(callers.remove(done)).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
				}
				changed = true;
			}
		}
		if (topGone && !stack.isEmpty() && shadowApp.peekNextStartedActivity() == null) {
			stack.get(stack.size() - 1).restart().resume();
		}
		return changed;
	}

	private static void close(ActivityController<? extends Activity> controller) {
		controller.pause().stop().destroy();
	}

	/** Taps the view the user taps on this screen, when it shows; false when there is none. */
	private boolean tap(Activity activity) {
		if (untapped.contains(activity.getClass().getSimpleName())) {
			return false;
		}
		for (String[] tap : TAPS) {
			int id = activity.getResources().getIdentifier(tap[1], "id", activity.getPackageName());
			View view = tap[0].equals(activity.getClass().getSimpleName()) ? activity.findViewById(id) : null;
			if (view != null && view.isShown() && view.isEnabled() && !dialogShowing()) {
				out.println("   > tap " + tap[1]);
				view.performClick();
				return true;
			}
		}
		return false;
	}

	/** Whether a thread of the app is at work (not parked waiting for something to do), or just started. */
	private static boolean appBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING) {
				continue;
			}
			if (thread.getValue().length == 0 && thread.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup()) {
				return true;
			}
			for (StackTraceElement frame : thread.getValue()) {
				if (frame.getClassName().startsWith("hu.miraria.") || frame.getClassName().startsWith("app.")) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean dialogShowing() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing();
	}

	/** Prints what the screen shows. */
	private void describe(Activity activity) {
		described.add(activity);
		List<String> lines = new ArrayList<String>();
		texts(activity.getWindow().getDecorView(), lines);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			if (dialog instanceof AlertDialog) {
				lines.add("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
				for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE }) {
					Button button = ((AlertDialog) dialog).getButton(which);
					if (button != null && button.getVisibility() == View.VISIBLE) {
						lines.add("dialog button: " + button.getText());
					}
				}
			} else {
				texts(dialog.getWindow().getDecorView(), lines);
			}
		}
		out.println("   [" + activity.getClass().getSimpleName() + "]");
		for (String line : lines) {
			out.println("   " + line);
		}
	}

	/** Adds the texts the view shows, as printed (list rows as "row: a | b"). */
	public static void texts(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof WebView) {
			lines.add("web: " + shadowOf((WebView) view).getLastLoadedUrl());
		} else if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			Adapter adapter = ((AdapterView<?>) view).getAdapter();
			// A long list (the event list has a day row up to its last event's end) shows its first rows.
			for (int i = 0; i < Math.min(adapter.getCount(), MAX_ROWS); i++) {
				List<String> row = new ArrayList<String>();
				texts(adapter.getView(i, null, (ViewGroup) view), row);
				lines.add("row: " + String.join(" | ", row).replace("text: ", "").replace("button: ", ""));
			}
			return;
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add((view instanceof Button ? "button: " : "text: ") + ((TextView) view).getText().toString().trim().replaceAll("\\s*\n\\s*", " / "));
		} else if (view.getContentDescription() != null && view.getContentDescription().length() > 0) {
			lines.add("image: " + view.getContentDescription());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), lines);
			}
		}
	}
}
