/*
 * Describes one attached MIME part: its name, its MIME type and its body bytes.
 */
package app.attachments;

public interface MimePart {
    String getName();
    String getMimeType();
    org.apache.james.mime4j.util.ByteSequence getBody();
}
