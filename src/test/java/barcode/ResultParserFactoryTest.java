/*
 * Checks that ResultParserFactory.createResult picks the result class from the scanned text's
 * form: a URI scheme, a MECARD or WIFI prefix, an EAN-13 code of digits, or otherwise plain text.
 */
package barcode;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;

public class ResultParserFactoryTest {

	@Test
	public void eachKindOfScannedContentGetsItsOwnResult() {
		assertEquals(UriResult.class, parse("https://tourist-app.example/sight/12", BarcodeFormat.QR_CODE));
		assertEquals(EmailResult.class, parse("mailto:info@tourist-app.example", BarcodeFormat.QR_CODE));
		assertEquals(TelResult.class, parse("tel:+3612345678", BarcodeFormat.QR_CODE));
		assertEquals(GeoResult.class, parse("geo:47.4979,19.0402", BarcodeFormat.QR_CODE));
		assertEquals(AddressBookResult.class, parse("MECARD:N:Doe,John;TEL:+3612345678;;", BarcodeFormat.QR_CODE));
		assertEquals(WifiResult.class, parse("WIFI:S:guide;T:WPA;P:secret;;", BarcodeFormat.QR_CODE));
		assertEquals(IsbnResult.class, parse("9780306406157", BarcodeFormat.EAN_13));
		assertEquals(TextResult.class, parse("Castle walk", BarcodeFormat.QR_CODE));
	}

	private static Class<?> parse(String text, BarcodeFormat format) {
		// The zxing Result carries no raw bytes or points and the first argument is null, so none
		// of these cases may need them.
		return ResultParserFactory.createResult(null, new Result(text, null, null, format)).getClass();
	}
}
