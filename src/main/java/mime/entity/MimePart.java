/*
 * An entity used as one part of a Multipart body.
 */
package mime.entity;

public class MimePart extends Entity {

}
