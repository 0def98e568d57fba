/*
 * Builds Records with Gson from JSON shaped like the card service's, then checks the validity
 * window, the number and QR fallbacks and what Java serialization keeps. card() always sets the
 * number and code to CC-1 and the type to an English "City card", varying only the two dates.
 * budapest() gives wall-clock times relative to now, so the window tests pass at any hour. The
 * last test writes a Record to bytes and reads it back.
 */
package hu.miraria.guideathand.cards.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;

/** A card as the card service sends it: when it is valid, which number it shows, what is saved of it. */
public class RecordTest {

	private static Record card(String start, String end) {
		// A null date is spliced in as the word null, giving JSON null: card(null, "2099-01-01
		// 00:00:00") yields "cardValidityStart":null,"cardValidityEnd":"2099-01-01 00:00:00".
		return new Gson().fromJson("{\"cardNumber\":\"CC-1\",\"qrCode\":\"CC-1\",\"cardType\":{\"en\":\"City card\"},\"cardValidityStart\":"
				+ (start == null ? null : "\"" + start + "\"") + ",\"cardValidityEnd\":" + (end == null ? null : "\"" + end + "\"") + "}", Record.class);
	}

	/** Budapest's wall-clock time, minutes from now. */
	private static String budapest(int minutes) {
		// Locale.US keeps the digits ASCII whatever the default locale is, matching the format the
		// cards' dates use.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("Europe/Budapest"));
		// For example, budapest(-30) is the Budapest time half an hour ago; the long literal keeps
		// the millisecond product in long arithmetic.
		return format.format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	@Test
	public void aCardIsValidFromItsStartToItsEndInBudapestTime() {
		// The three cases are: the window spans now, it ended a minute ago, and it starts in half
		// an hour.
		assertTrue(card(budapest(-30), budapest(30)).isValidNow());
		assertFalse(card(budapest(-60), budapest(-1)).isValidNow());
		assertFalse(card(budapest(30), budapest(600)).isValidNow());
		// A missing or unreadable date sets no bound.
		assertTrue(card(null, null).isValidNow());
		// The unreadable start sets no lower bound, so only the end, half an hour ahead, is
		// checked.
		assertTrue(card("soon", budapest(30)).isValidNow());
		// A missing start leaves its side of the span empty, so the text begins with the
		// separator.
		assertEquals(" - " + "2099-01-01 00:00:00", card(null, "2099-01-01 00:00:00").getCardValidity());
	}

	@Test
	public void aCardWithoutANumberShowsItsVirtualNumberAndCode() {
		// Without cardNumber, the virtual number is shown, and virtualQrCode is used over qrCode.
		Record virtual = new Gson().fromJson("{\"virtualCardNumber\":\"V-7\",\"virtualQrCode\":\"Q-7\",\"qrCode\":\"CC-7\"}", Record.class);
		assertEquals("V-7", virtual.getCardNumber());
		assertEquals("Q-7", virtual.getQrCode());
		// With a card number, the plain qrCode is used.
		assertEquals("CC-1", card(null, null).getQrCode());
	}

	@Test
	public void theSavedFormKeepsTheCardButNotItsListPlace() throws Exception {
		Record record = card("2024-01-01 00:00:00", "2099-12-31 23:59:59");
		// Non-zero, so the read-back copy shows whether the list place survives.
		record.setId(5);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(record);
		}
		// The read-back copy keeps the number, code, type and span, but its id comes back as 0 and
		// its QR image as null.
		Record saved = (Record) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("CC-1", saved.getCardNumber());
		assertEquals("CC-1", saved.getQrCode());
		assertEquals("City card", saved.getCardType().localize("en"));
		assertEquals("2024-01-01 00:00:00 - 2099-12-31 23:59:59", saved.getCardValidity());
		assertEquals(0, saved.getId());
		assertNull(saved.getQrCodeImage());
	}
}
