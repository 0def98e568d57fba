/*
 * Base for leaf bodies: subclasses write their content to a stream in writeTo, and setParent keeps
 * no entity reference.
 */
package mime.entity;

import java.io.OutputStream;

/** An abstract mime4j body. */
public abstract class SingleBody implements Body
{


    protected SingleBody()
    {
    }

    public abstract void writeTo( OutputStream outputStream );


    /**
     * {@inheritDoc}
     */
    @Override
    public void setParent( final Entity entity )
    {
    }


}
