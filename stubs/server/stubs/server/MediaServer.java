package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the walk sharing host media.walkapp.example (TrackUploadActivity). POST
 * /musics_&lt;lang&gt;.json serves that music list from its data. POST /uploader.php takes a packed track
 * (multipart: the zip as "uploadedfile", walk_id, visibility, uid, uemail, comment, phone_id, music),
 * keeps it as &lt;walk id&gt;.zip with its fields in &lt;walk id&gt;.properties (StubServer.stored) and answers
 * "SUCCESS: &lt;walk id&gt;": walk_id 0 makes a new walk, the id of the same user's walk replaces it. It
 * refuses with "ERROR: &lt;reason&gt;" a uid that is no Facebook user id ("UID not valid"), a file that is
 * no packed track (a zip holding track.db), a visibility other than 0 (public), 1 (not listed), 2
 * (private), a music that no list offers and a walk that is not the user's.
 */
public class MediaServer extends Host {

	@Override
	public String[] names() {
		return new String[] { "media.walkapp.example" };
	}

	@Override
	public void handle(Request request) throws Exception {
		File musics = new File(request.data(), request.path().substring(1));
		if (request.path().matches("/musics_[a-z]+\\.json") && musics.exists()) {
			request.reply(200, "application/json", Files.readAllBytes(musics.toPath()));
		} else if ("/uploader.php".equals(request.path()) && "POST".equals(request.method())) {
			request.reply(upload(request));
		} else {
			request.reply(404, "no such page");
		}
	}

	private synchronized String upload(Request request) throws IOException {
		Map<String, String> form = request.form();
		String uid = String.valueOf(form.get("uid"));
		byte[] zip = request.file("uploadedfile");
		String music = String.valueOf(form.get("music"));
		String walkId = String.valueOf(form.get("walk_id"));
		File store = request.store();
		if (!uid.matches("[0-9]+")) {
			return "ERROR: UID not valid";
		} else if (zip == null || !holdsTrack(zip)) {
			return "ERROR: Not a packed track";
		} else if (!Arrays.asList("0", "1", "2").contains(form.get("visibility"))) {
			return "ERROR: Unknown visibility";
		} else if (!music.isEmpty() && !offered(request.data(), music)) {
			return "ERROR: Unknown music";
		} else if (!"0".equals(walkId) && !(walkId.matches("[0-9]+") && uid.equals(fields(new File(store, walkId + ".properties")).get("uid")))) {
			return "ERROR: Unknown walk";
		}
		store.mkdirs();
		if ("0".equals(walkId)) {
			walkId = Integer.toString(store.list().length / 2 + 1);
		}
		Files.write(new File(store, walkId + ".zip").toPath(), zip);
		Properties fields = new Properties();
		for (Map.Entry<String, String> field : form.entrySet()) {
			if (!"uploadedfile".equals(field.getKey())) {
				fields.setProperty(field.getKey(), field.getValue());
			}
		}
		try (OutputStream out = new FileOutputStream(new File(store, walkId + ".properties"))) {
			fields.store(out, null);
		}
		return "SUCCESS: " + walkId;
	}

	/** A walk's stored fields (empty when there is no such walk). */
	public static Properties fields(File file) throws IOException {
		Properties fields = new Properties();
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				fields.load(in);
			}
		}
		return fields;
	}

	private static boolean holdsTrack(byte[] zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if ("track.db".equals(entry.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean offered(File data, String music) throws IOException {
		for (File list : data.listFiles()) {
			for (JsonElement offer : JsonParser.parseString(new String(Files.readAllBytes(list.toPath()), StandardCharsets.UTF_8))
					.getAsJsonObject().getAsJsonArray("available_musics")) {
				if (music.equals(offer.getAsJsonObject().get("key").getAsString())) {
					return true;
				}
			}
		}
		return false;
	}
}
