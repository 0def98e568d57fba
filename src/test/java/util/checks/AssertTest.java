/*
 * Checks that each Assert method passes good input quietly and rejects bad input, null included,
 * with IllegalArgumentException carrying the caller's message.
 */
package util.checks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AssertTest {

	@Test
	public void eachCheckRefusesItsBadArgumentWithTheCallersMessage() {
		// None of these good arguments may throw.
		Assert.requireNonEmpty("key", "no key");
		Assert.requireNonEmptyBytes(new byte[] { 1 }, "no bytes");
		Assert.checkArgument(true, "bad");
		// An empty string is not null, so requireNonNull lets it through.
		Assert.requireNonNull("", "null");

		assertEquals("no key", assertThrows(IllegalArgumentException.class, () -> Assert.requireNonEmpty("", "no key")).getMessage());
		assertEquals("no key", assertThrows(IllegalArgumentException.class, () -> Assert.requireNonEmpty(null, "no key")).getMessage());
		assertEquals("no bytes", assertThrows(IllegalArgumentException.class, () -> Assert.requireNonEmptyBytes(new byte[0], "no bytes")).getMessage());
		assertEquals("no bytes", assertThrows(IllegalArgumentException.class, () -> Assert.requireNonEmptyBytes(null, "no bytes")).getMessage());
		assertEquals("bad", assertThrows(IllegalArgumentException.class, () -> Assert.checkArgument(false, "bad")).getMessage());
		// A null here gives IllegalArgumentException, not the NullPointerException of
		// Objects.requireNonNull.
		assertEquals("null", assertThrows(IllegalArgumentException.class, () -> Assert.requireNonNull(null, "null")).getMessage());
	}
}
