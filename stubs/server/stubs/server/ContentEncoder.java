package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Part of the server stand-in (see {@link StubServer}): makes the content that the update server hands
 * out from the plain sources in its data folder. A content item folder becomes one zip; a source named
 * &lt;name&gt;.gh.json in it becomes &lt;name&gt;.gh, DESede-encrypted the way app.ui.ResourceDecryptor
 * reads it (its own key: the master XOR AppSettings.key); other files are zipped as they are. An item
 * &lt;name&gt;.sql, or such a file in a folder, is served as the SQLite file (&lt;name&gt;.db in a zip) that the
 * sqlite3 command makes from it.
 */
public final class ContentEncoder {

	private static final String PLAIN_SUFFIX = ".gh.json";

	private ContentEncoder() {
	}

	/** The bytes served for an item: a folder zipped, SQL as a database (the same bytes every time), a file as it is. */
	public static byte[] content(File item) throws Exception {
		if (item.getName().endsWith(".sql")) {
			File db = File.createTempFile("stub-server", ".db");
			db.delete();
			Process sqlite = new ProcessBuilder("sqlite3", db.getPath()).redirectInput(item).redirectErrorStream(true).start();
			String output = new String(sqlite.getInputStream().readAllBytes());
			if (sqlite.waitFor() != 0) {
				throw new IOException("sqlite3 failed on " + item + ": " + output);
			}
			byte[] bytes = Files.readAllBytes(db.toPath());
			db.delete();
			return bytes;
		}
		if (item.isFile()) {
			return Files.readAllBytes(item.toPath());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, item, "");
		}
		return bytes.toByteArray();
	}

	/** The .gh form of a plain source. */
	public static byte[] encrypt(byte[] plain) throws Exception {
		Method decodeKey = Class.forName("app.ui.ResourceDecryptor").getDeclaredMethod("decodeKey");
		decodeKey.setAccessible(true);
		Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) decodeKey.invoke(null), "DESede"), new IvParameterSpec(new byte[8]));
		return cipher.doFinal(plain);
	}

	private static void add(ZipOutputStream zip, File dir, String prefix) throws Exception {
		File[] files = dir.listFiles();
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				add(zip, file, prefix + file.getName() + "/");
				continue;
			}
			byte[] data = Files.readAllBytes(file.toPath());
			String name = file.getName();
			if (name.endsWith(PLAIN_SUFFIX)) {
				data = encrypt(data);
				name = name.substring(0, name.length() - ".json".length());
			} else if (name.endsWith(".sql")) {
				data = content(file);
				name = name.substring(0, name.length() - ".sql".length()) + ".db";
			}
			ZipEntry entry = new ZipEntry(prefix + name);
			entry.setTime(0);
			zip.putNextEntry(entry);
			zip.write(data);
			zip.closeEntry();
		}
	}
}
