/*
 * Wraps Android logging behind a per-instance tag and appends exception reports to a file under
 * AppSettings.rootPrefix. When the class is first loaded, it installs a process-wide handler that
 * writes any uncaught exception to that file, logs it to logcat, and ends the process.
 * logException takes the same file path for exceptions that callers catch themselves.
 */
package app.ui;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.settings.AppSettings;

public class AppLogger {
	
	private String tag;
	
	static {
		// Runs once, when AppLogger is first loaded, so crash logging only exists after some code
		// has touched this class.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				writeCrashLog(getLogFilePath(), "Uncaught exception!", ex);
				Log.e("uncaught", "Uncaught exception!", ex);
				// Exits with status 0 after logging, so the platform's default crash handling
				// never runs.
				System.exit(0);
			}
		});
	}
	
	public AppLogger(String tag) {
		this.tag = tag;
	}
	
	/** Read on each use: the storage root is known only once AppSettings is built. */
	static String getLogFilePath() {
		return AppSettings.rootPrefix + "log_uncaught.txt";
	}
	
	static void writeCrashLog(String logFilePath, String msg, Throwable ex) {
		writeLog(logFilePath, msg, ex);
	}
	
	public static void logException(String msg, Exception ex) {
		writeLog(getLogFilePath(), msg, ex);
		Log.e("uncaught", msg, ex);
	}
	
	private static void writeLog(String logFilePath, String msg, Throwable ex) {
		try {
			// The file is opened in append mode, so each report lands after the earlier ones and
			// the file only grows.
			PrintWriter pw = new PrintWriter(new FileOutputStream(logFilePath, true));
			DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try {
				pw.write(dateFormat.format(new Date()) + " [uncaught] " + msg + "\n");
			} catch (Exception e) {
				Log.e("UncaughtExceptionHandler", "Cannot write log to file! (date)", e);
			}
			// A null throwable writes just the timestamped message line, with no stack trace.
			if (ex != null) {
				ex.printStackTrace(pw);
			}
			pw.flush();
			pw.close();
		} catch (Exception e) {
			Log.e("UncaughtExceptionHandler", "Cannot write log to file!", e);
		}		
	}
	
	public void debug(String message) {
		Log.d(tag, message);
	}
	
	/**
	 * The throwable is optional: with null only the message is logged.
	 */
	public void error(String message, Throwable e) {
		if (e == null) {
			Log.e(tag, message);
		} else {
			Log.e(tag, message, e);
		}
	}
	
	public void info(String message) {
		Log.i(tag, message);
	}

}
