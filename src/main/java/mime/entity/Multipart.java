package mime.entity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Multipart implements Body {

    /**
     * Also passes the new parent to every part already added, so all parts share the multipart's
     * parent.
     */
    @Override
    public void setParent( Entity parent )
    {
        this.parent = parent;
        for( MimePart part : parts )
        {
            part.setParent( parent );
        }
    }

    private List<MimePart> parts = new LinkedList<MimePart>();

    private Entity parent = null;
    private org.apache.james.mime4j.util.b_2 defaultCharset = org.apache.james.mime4j.util.b_2.a;

    public Multipart(final String subType) {
    }

    /**
     * Null is rejected. The part gets the current parent, which stays null until setParent is
     * called.
     */
    public void addPart(final MimePart part) {
        if (part == null)
            throw new IllegalArgumentException();
        parts.add(part);
        part.setParent(parent);
    }

    public List<MimePart> getParts() {
        return Collections.unmodifiableList(parts);
    }

    private transient String epilogue = "";
    private org.apache.james.mime4j.util.b_2 preambleCharset = defaultCharset;
    private transient String preamble = "";


    /**
     * preamble starts as "", so the fallback runs only after the field has become null.
     */
    public String getPreamble() {
        if (preamble == null) {
            preamble = org.apache.james.mime4j.util.d_2.c(preambleCharset);
        }
        return preamble;
    }

    org.apache.james.mime4j.util.b_2 getPreambleCharset() {
        return preambleCharset;
    }

    public Entity getParent() {
        return parent;
    }

    /**
     * Like the preamble, the fallback runs only when the field is null, and it uses
     * defaultCharset.
     */
    public String getEpilogue() {
        if (epilogue == null) {
            epilogue = org.apache.james.mime4j.util.d_2.c(defaultCharset);
        }
        return epilogue;
    }

    org.apache.james.mime4j.util.b_2 getEpilogueCharset() {
        return defaultCharset;
    }

}
