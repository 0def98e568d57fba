package stubs.server;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the content/update server (ContentDownloader, DownloadActivity). Its data folder holds
 * the content per object set, category and scope: &lt;set&gt;/&lt;category&gt;/&lt;scope&gt;/&lt;version&gt;
 * (a folder, served zipped by {@link ContentEncoder}, or a file &lt;version&gt;.&lt;ext&gt;, .sql served as .db), where the
 * scope is "all", a language code, or &lt;lang&gt;/&lt;walk id&gt; for category 5 (walks).
 * <ul>
 * <li>POST /get_updates.php (form: set, event, lang, walk_id, current_version_&lt;c&gt;…): 404 when the set
 * has no content; else "GUIDE@HAND", "ANDROID&lt;n&gt;" when &lt;set&gt;/android_version.txt holds n, the
 * version of the set's data (&lt;set&gt;/version.txt; the app refuses one over 100) or else the version the app
 * asked for (query "version"), then "&lt;url&gt;#&lt;bytes&gt;#&lt;category&gt;" for the newest version of each scope
 * that is newer than the one the app sent, lines joined by "&lt;br/&gt;". Event "languages" lists category 1
 * only, "walk" category 5 only (the walk_id's), others all but 5. A content package's folder 6_&lt;id&gt; is
 * listed (as category 6_&lt;id&gt;) only to an app that sends it as registered, cp&lt;id&gt;=&lt;its version&gt;.
 * Set 0 is global mode's region list (objectsets.gh, event "objectset").</li>
 * <li>GET /files/&lt;path&gt;: the item the list named, or another file of the data folder (a map's
 * &lt;name&gt;.db from &lt;name&gt;.sql); with "Range: bytes=&lt;from&gt;-" (a resumed download) the rest from
 * there (206), or 416 when nothing is left.</li>
 * </ul>
 */
public class UpdateServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "download.tourist-app.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if ("/get_updates.php".equals(request.path())) {
			list(request);
		} else if (request.path().startsWith("/files/") && !request.path().contains("..")) {
			File item = source(new File(request.data(), request.path().substring("/files/".length())));
			if (item != null) {
				byte[] body = ContentEncoder.content(item);
				String range = String.valueOf(request.header("Range"));
				// A resumed download asks for the rest: "bytes=<from>-".
				int from = range.matches("bytes=\\d+-") ? Integer.parseInt(range.replaceAll("\\D", "")) : -1;
				if (from >= body.length) {
					request.reply(416, "application/octet-stream", new byte[0]);
				} else if (from >= 0) {
					request.reply(206, "application/octet-stream", Arrays.copyOfRange(body, from, body.length));
				} else {
					request.reply(200, "application/octet-stream", body);
				}
			} else {
				request.reply(404, "no such file");
			}
		} else {
			request.reply(404, "no such page");
		}
	}

	private void list(Request request) throws Exception {
		Map<String, String> form = request.form();
		String set = String.valueOf(form.get("set"));
		File setDir = new File(request.data(), set);
		if (set.contains("..") || !setDir.isDirectory()) {
			request.reply(404, "no content for set " + set);
			return;
		}
		List<String> lines = new ArrayList<String>();
		lines.add("GUIDE@HAND");
		File android = new File(setDir, "android_version.txt");
		if (android.exists()) {
			lines.add("ANDROID" + new String(Files.readAllBytes(android.toPath()), StandardCharsets.UTF_8).trim());
		}
		File version = new File(setDir, "version.txt");
		lines.add(version.exists() ? new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8).trim()
				: request.query().getOrDefault("version", "0"));

		String event = form.get("event");
		String lang = form.get("lang");
		File[] categories = setDir.listFiles(f -> f.isDirectory() && f.getName().matches("\\d+|6_\\d+"));
		Arrays.sort(categories, (a, b) -> new BigInteger(a.getName().replace("_", "")).compareTo(new BigInteger(b.getName().replace("_", ""))));
		for (File category : categories) {
			String c = category.getName();
			if ("languages".equals(event) ? !c.equals("1") : "walk".equals(event) != c.equals("5")) {
				continue;
			}
			// a content package (6_<id>) is offered to the apps that have it registered (cp<id>=<version>)
			String installed = c.startsWith("6_") ? form.get("cp" + c.substring(2)) : form.get("current_version_" + c);
			if (c.startsWith("6_") && installed == null) {
				continue;
			}
			List<String> scopes = new ArrayList<String>();
			if (c.equals("5")) {
				scopes.add(lang + "/" + form.get("walk_id"));
			} else {
				scopes.add("all");
				if (lang != null) {
					scopes.add(lang);
				}
			}
			for (String scope : scopes) {
				File newest = newest(new File(category, scope));
				if (newest != null && isNewer(version(newest), installed)) {
					String name = newest.isDirectory() ? newest.getName() + ".zip" : newest.getName().replaceFirst("\\.sql$", ".db");
					int bytes = ContentEncoder.content(newest).length;
					lines.add(request.base() + "/files/" + set + "/" + c + "/" + scope + "/" + name + "#" + bytes + "#" + c);
				}
			}
		}
		request.reply(String.join("<br/>", lines));
	}

	/** What a file URL serves: the file itself, the folder of a .zip, or the SQL of a .db; else null. */
	private static File source(File file) {
		File folder = new File(file.getPath().replaceFirst("\\.zip$", ""));
		File sql = new File(file.getPath().replaceFirst("\\.db$", ".sql"));
		return file.isFile() ? file : folder.isDirectory() ? folder : sql.isFile() ? sql : null;
	}

	/** The item with the highest version in a scope folder, or null. */
	private static File newest(File scope) {
		File newest = null;
		File[] items = scope.listFiles((dir, name) -> name.matches("\\d+(\\.\\w+)?"));
		for (File item : items == null ? new File[0] : items) {
			if (newest == null || new BigInteger(version(item)).compareTo(new BigInteger(version(newest))) > 0) {
				newest = item;
			}
		}
		return newest;
	}

	private static String version(File item) {
		return item.getName().replaceFirst("\\..*", "");
	}

	private static boolean isNewer(String version, String installed) {
		return installed == null || !installed.matches("\\d+") || new BigInteger(version).compareTo(new BigInteger(installed)) > 0;
	}
}
