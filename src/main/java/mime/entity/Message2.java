/*
 * An entity that can also serve as another entity's body.
 */
package mime.entity;

public class Message2 extends Entity implements Body{

}
