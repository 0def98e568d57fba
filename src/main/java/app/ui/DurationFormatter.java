package app.ui;

/**
 * Formats a duration given in seconds as "m:ss", or "h:mm:ss" from one hour on (track times,
 * paces and sound lengths).
 */
public class DurationFormatter {

	public static String formatDuration(long seconds) {
		long hours = seconds / 3600;
		long mins = (seconds % 3600) / 60;
		long secs = seconds % 60;
		if (hours > 0) {
			return hours + ":" + StringUtils.twoDigits((int) mins) + ":" + StringUtils.twoDigits((int) secs);
		}
		return mins + ":" + StringUtils.twoDigits((int) secs);
	}

	public static String formatDuration(float seconds) {
		// A pace over a zero distance is infinite; it reads as no time.
		if (Float.isNaN(seconds) || Float.isInfinite(seconds)) {
			return formatDuration(0L);
		}
		return formatDuration((long) Math.round(seconds));
	}
}
