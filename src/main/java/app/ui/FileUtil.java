/*
 * Holds file-system helpers: stream and file copying, directory creation, recursive delete,
 * recursive size, and free space on a volume. Failures in directory creation and deletion are
 * logged and reported by return value or not at all. Copy errors are thrown as IOException.
 */
package app.ui;

import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
	
	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copyStreamClosing(in, out, true);
	}

	/**
	 * Copies in 8 KB chunks until read returns 0 or less. The input is then closed, and the output
	 * is closed only when close is true.
	 */
	public static void copyStreamClosing(InputStream in, OutputStream out, boolean close) throws IOException {
		byte[] tmpBuf = new byte[8 * 1024];
		for (;;) {
			int read = in.read(tmpBuf);
			if (read <= 0) {
				break;
			}
			out.write(tmpBuf, 0, read);
		}
		in.close();
		if (close)
			out.close();
	}
	
	public static void copyFile(String srcFile, String dstFile) throws IOException {
		// Both file streams are closed by copyStream.
		copyStream(new FileInputStream(srcFile), new FileOutputStream(dstFile));
	}

	/**
	 * Returns true when the path already exists or was created, and false only when mkdirs fails.
	 */
	public static boolean ensureDirectory(File offlineHome) {
		if (!offlineHome.exists()) {
			if(!offlineHome.mkdirs()) {
				Log.e(FileUtil.class.getSimpleName(), "Cannot create dir " + offlineHome.getAbsolutePath());
				return false;
			} else {
				Log.i(FileUtil.class.getSimpleName(), "Folder created " + offlineHome.getAbsolutePath());
			}
		}
		return true;
	}
	
	/**
	 * Children go first because a directory can only be deleted once it is empty. listFiles gives
	 * null on an I/O error, and then only the delete itself is attempted.
	 */
	public static void deleteRecursively(File f) {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			if (files != null) {
				for (File ch : files) {
					deleteRecursively(ch);
				}
			}
		}
		if (f.delete()) {
			Log.i("delete", "deleted " + f.getAbsolutePath());
		} else {
			Log.e("delete", "delete failed " + f.getAbsolutePath());
		}
	}
	
	/**
	 * Adds up file lengths over the whole tree. A null argument gives 0, and directory entries
	 * themselves add nothing.
	 */
	public static long directorySize(File f) {
		long size = 0;
		if (f != null) {
			if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (File ch : files) {
						size += directorySize(ch);
					}
				}
			} else 
				size += f.length();
		}
		return size;
	}

    public static long availableBytes(String systemPath) {
        StatFs stat = new StatFs(systemPath);
        // Each factor is cast to long before multiplying. For example, 1,000,000 blocks of 4096
        // bytes make 4,096,000,000, which would overflow an int.
        return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
    }
}
