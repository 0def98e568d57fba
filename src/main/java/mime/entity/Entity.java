/*
 * A MIME entity holding one header and one body. The body can be set only once, and setting it
 * links the body back to this entity. getEncoding reads the Content-Transfer-Encoding field
 * through the header.
 */
package mime.entity;

import org.apache.james.mime4j.dom.field.ContentTransferEncodingField;
import org.apache.james.mime4j.field.ContentTransferEncodingFieldImpl;

public abstract class Entity
{
    private Header header = null;
    private Body body = null;

    /**
     * Default constructor for an <code>Entity</code>.
     */
    protected Entity()
    {/* Intentionally empty */
    }


    public Body getBody()
    {
        return body;
    }

    public String getEncoding()
    {
        // Needs a header to be set. The Content-Transfer-Encoding field must be a parsed one.
        return ContentTransferEncodingFieldImpl.getEncoding((ContentTransferEncodingField) getHeader()
                .getField("Content-Transfer-Encoding"));
    }

    public void setParent(Entity parent) {

    }



    public Header getHeader()
    {
        return header;
    }

    /**
     * A second call throws IllegalStateException, so a body cannot be replaced; the header, by
     * contrast, can be reset at any time.
     */
    public void setBody(final Body body)
    {
        if (this.body != null)
            throw new IllegalStateException("body already set");
        this.body = body;
        // Lets the body record this entity as its parent.
        body.setParent(this);
    }

    public void setHeader(final Header header)
    {
        this.header = header;
    }
}
