/*
 * Extracts a zip archive into a directory, one entry at a time. For each entry it reports progress
 * and refuses any entry whose canonical path falls outside the target. It creates directories as
 * needed and copies file contents, skipping existing files unless overwrite is set. The archive is
 * closed on every exit path.
 */
package app.ui;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * Unlike FileUtil, this stops only at -1, and it always closes both streams.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] tmpBuf = new byte[8 * 1024];
		for (;;) {
			int read = in.read(tmpBuf);
			if (read < 0) {
				break;
			}
			out.write(tmpBuf, 0, read);
		}
		in.close();
		out.close();
	}

	/**
	 * Canonical paths resolve ".." and links. With outDir /data/x, an entry "../y" resolves to
	 * /data/y and is rejected. Appending the separator stops /data/xy from passing as a prefix.
	 */
	private static void checkZipEntryPath(File file, String canonicalPathDirectory) throws Exception {
		String canonicalPath = new File(canonicalPathDirectory).getCanonicalPath();
		String entryCanonicalPath = file.getCanonicalPath();
		if (entryCanonicalPath.equals(canonicalPath) || entryCanonicalPath.startsWith(canonicalPath + File.separator)) {
			return;
		}
		throw new Exception(String.format("Found Zip Path Traversal Vulnerability with %s", canonicalPath));
	}

	public static void unzip(File zipFile, String outDir, ZipProgressListener progressListener, boolean overwrite) throws IOException {
		ZipFile zf = new ZipFile(zipFile);
		try {
		Enumeration<? extends ZipEntry> it = zf.entries();
		int cntProcessed = 0;
		while (it.hasMoreElements()) {
			if (progressListener != null) {
				// Called before each entry with the number already processed, so the calls go 0 to
				// total - 1. The listener can throw IOException to stop extraction.
				progressListener.onProgress(zf.size(), cntProcessed++);
			}
			ZipEntry ze = it.nextElement();


			File out = new File(outDir, ze.getName());
			try {
				checkZipEntryPath(out, outDir);
			} catch (Exception e) {
				e.printStackTrace();
				// The path check's exception is rethrown as IOException, which ends the whole
				// extraction.
				throw new IOException(e.getMessage());
			}
			if (ze.isDirectory()) {
				out.mkdirs();
				continue;
			} else {
				File parent = out.getParentFile();
				// Parents are created here because an archive may list files without separate
				// directory entries.
				if (!parent.exists()) {
					parent.mkdirs();
				}
			}
			// Existing files are left untouched unless overwrite is true.
			if (out.exists() && !overwrite) {
				continue;
			}
			InputStream in = zf.getInputStream(ze);
			OutputStream o = null;
			try {
				o = new FileOutputStream(out);
				copyStream(in, o);
			} finally {
				in.close();
				if (o != null) {
					o.close();
				}
			}
			Log.i("zip", out.getAbsolutePath());
		}
		} finally {
			// Closes the archive whether extraction finished or failed.
			zf.close();
		}
	}
	
	public interface ZipProgressListener {
		public void onProgress(int total, int processed) throws IOException;
	}
}
