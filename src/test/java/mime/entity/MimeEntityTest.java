/*
 * Checks the mime entity classes. Header keeps every added field in order, looks names up without
 * regard to case and returns the first match. MimePart reads its transfer encoding from that
 * header. Multipart refuses null parts and, once set as a body, becomes its owner's child and
 * passes the owner on to its parts.
 */
package mime.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.james.mime4j.field.DefaultFieldParser;
import org.apache.james.mime4j.stream.RawField;
import org.junit.Test;

public class MimeEntityTest {

	@Test
	public void headerFindsFieldsWhateverTheirCaseTheFirstWinningAndWritesThemWithCrlf() throws Exception {
		Header header = new Header();
		header.addField(new RawField("Subject", "first"));
		header.addField(new RawField("subject", "second"));
		assertEquals("first", header.getField("SUBJECT").getBody());
		assertEquals(2, header.getFields().size());
		assertEquals("Subject: first\r\nsubject: second\r\n", header.toString());

		MimePart part = new MimePart();
		part.setHeader(header);
		// With no Content-Transfer-Encoding field yet, the default is returned; once the field is
		// added, its value comes back lower-cased.
		assertEquals("7bit", part.getEncoding());
		header.addField(DefaultFieldParser.parse("Content-Transfer-Encoding: BASE64"));
		assertEquals("base64", part.getEncoding());
	}

	@Test
	public void multipartRefusesANullPartAndPassesItsParentOnToItsParts() {
		List<Entity> parents = new ArrayList<Entity>();
		MimePart part = new MimePart() {
			@Override
			public void setParent(Entity parent) {
				parents.add(parent);
			}
		};
		Multipart multipart = new Multipart("mixed");
		multipart.addPart(part);
		assertThrows(IllegalArgumentException.class, () -> multipart.addPart(null));

		MimePart message = new MimePart();
		message.setBody(multipart);
		assertSame(message, multipart.getParent());
		// The part first gets the multipart's parent while it is still null, then the message once
		// the multipart becomes the message's body.
		assertEquals(Arrays.asList(null, message), parents);
		// Once set, the body cannot be replaced.
		assertThrows(IllegalStateException.class, () -> message.setBody(new Multipart("mixed")));
	}
}
