package app.ui;

import android.annotation.SuppressLint;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import localization.LocalizedStrings;

import java.text.Normalizer;

/**
 * Utility methods to manipulate strings.
 *
 */
public class StringUtils {
	/**
	 * Concatenates all given items converting them to string.
	 *
	 * @param items the object array to concatenate
	 * @return the object array's concanenation fashion {@linkplain String}
	 */
	public static String concat(final String... items) {
		StringBuilder result = new StringBuilder();

		for (String i : items) {
			result.append(i);
		}

		return result.toString();
	}

	public static String stripBeforeBrace(String str)
	{
		// Bytes use the platform default charset. The search stops at the first '{' byte; with no
		// brace, offset reaches the length and the result is empty.
		byte[] bytes = str.getBytes();
		int offset = 0;
						
		for (offset = 0; offset < bytes.length; offset++) {
			if (bytes[offset] == (byte)'{') {
				break;
			}
		}
						
		if (offset != 0) {
			return new String(bytes, offset, bytes.length - offset);
		}

		return new String(bytes, 0, bytes.length);
	}

	/**
	 * Returns day name of 1-7 week days
	 *
	 * @param index 1-7 indicating the weekday
	 * @return the day name starting with a capital letter
	 */
	public static String getWeekDayName(int index) {
		// Days are 1-based (1–7); anything else gives an empty string.
		if (!(index >= 1 && index <= 7)) {
			return "";
		}
		LocalizedStrings strings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

		return capitalize(strings.getString("WeekDay" + index));
	}

	@SuppressLint("NewApi")
	public static String normalizeForSearch(String s) {
        if (s == null) {
            return "";
        }

        //lowercase everything
        s = s.toLowerCase();

        // double spaces out
        s = s.replaceAll("  +", " ").trim();

		try {
			//removing accents
			s = Normalizer.normalize(s, Normalizer.Form.NFD);
			// NFD splits accented letters into a base letter plus combining marks, which this then
			// removes: "é" becomes "e". Any other non-ASCII character is dropped entirely.
			s = s.replaceAll("[^\\p{ASCII}]", "");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Months are 0-based (0 → Month1, 11 → Month12), unlike weekdays. Other values give an empty
	 * string.
	 */
	public static String getMonthName(int index) {
		LocalizedStrings strings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

		if (index == 0) {
			return strings.getString("Month1");
		} else if (index == 1) {
			return strings.getString("Month2");
		} else if (index == 2) {
			return strings.getString("Month3");
		} else if (index == 3) {
			return strings.getString("Month4");
		} else if (index == 4) {
			return strings.getString("Month5");
		} else if (index == 5) {
			return strings.getString("Month6");
		} else if (index == 6) {
			return strings.getString("Month7");
		} else if (index == 7) {
			return strings.getString("Month8");
		} else if (index == 8) {
			return strings.getString("Month9");
		} else if (index == 9) {
			return strings.getString("Month10");
		} else if (index == 10) {
			return strings.getString("Month11");
		} else if (index == 11) {
			return strings.getString("Month12");
		}

		return "";
	}
	/**
	 * Format float minutes into a 00:00 string format.  
	 *
	 * @param f float minutes value
	 * @return a string containing a representation of the minute value in 00:00 format
	 */
	public static String formatDuration(float f) {
		int hours = 0;
		int mins = 0;

		hours = (int)(f / 60);
		// Rounding can produce 60 minutes: 119.9 gives 1 hour and 59.9 → 60 minutes, which the
		// loop below carries to "2:00". 125.5 gives "2:06".
		mins = Math.round((f / 60 - hours) * 60);

		while (mins >= 60) {
			mins -= 60;
			hours++;
		}

		return StringUtils.concat(String.valueOf(hours), ":", String.format("%02d", mins));
	}

	public static String formatDistance(int distanceM, String distanceUnit) {
		if (distanceM < 0) {
			return "";
		}

		if ("mile".equals(distanceUnit)) {
			// Miles are truncated: 2000 m gives "1 mi". Below one mile, feet are used: 500 m gives
			// "1640 ft".
			if (distanceM >= 1609.3F) {
				return ((int)(distanceM / 1609.3F)) + " mi";
			}

			int feet = distanceM == 0 ? 0 : ((int)(distanceM / 0.3048F));

			return feet + " ft";
		} else {
			// Integer division truncates: 1999 m gives "1 km", while exactly 1000 stays "1000 m".
			if (distanceM > 1000) {
				return (distanceM / 1000) + " km";
			}

			return distanceM + " m";
		}
	}
		
	public static String truncateText(String text, int maxLength) {
		if (text.length() > maxLength) {
			// When text is longer, maxLength must be at least 4, since 4 characters are reserved
			// for " ...". The result is then exactly maxLength long.
			return text.substring(0, maxLength - 4) + " ...";
		}
		
		return text;
	}

	public static String twoDigits(int value) {
		String stringValue = String.valueOf(value);

		// Only single-character strings get a leading zero; -5 stays "-5".
		if (stringValue.length() > 1) {
			return stringValue;
		}

		return "0" + stringValue;
	}

	public static String padLeft(String value, int length, char paddingCharacter) {
		int paddingSize = length - value.length();

		if (paddingSize <= 0) {
			return value;
		}

		StringBuilder padding = new StringBuilder();

		for (int i = 0; i < paddingSize; i++) {
			padding.append(paddingCharacter);
		}

		padding.append(value);

		return padding.toString();
	}

	/**
	 * Returns the string capitalized.
	 *
	 * @param str the String to capitalize
	 * @return the capitalized string
	 */
	private static String capitalize(String str) {
		// str must be non-empty, or substring throws.
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}
}
