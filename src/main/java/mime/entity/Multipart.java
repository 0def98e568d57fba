/*
 * A body holding an ordered list of MimePart entries, with preamble and epilogue text. The parent
 * entity passes down: setParent stores it and hands it to every part. addPart gives a new part the
 * current parent, which is null before setParent.
 */
package mime.entity;

import org.apache.james.mime4j.util.ByteSequence;
import org.apache.james.mime4j.util.ContentUtil;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Multipart implements Body {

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
    private ByteSequence defaultCharset = ByteSequence.EMPTY;

    public Multipart(final String subType) {
    }

    /**
     * A null part throws IllegalArgumentException; otherwise parts keep insertion order.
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
    private ByteSequence preambleCharset = defaultCharset;
    private transient String preamble = "";


    /**
     * Returns the stored text, decoding preambleCharset with ContentUtil only when the field is
     * null.
     */
    public String getPreamble() {
        if (preamble == null) {
            preamble = ContentUtil.decode(preambleCharset);
        }
        return preamble;
    }

    ByteSequence getPreambleCharset() {
        return preambleCharset;
    }

    public Entity getParent() {
        return parent;
    }

    /**
     * The epilogue is decoded from defaultCharset, the same sequence getEpilogueCharset returns.
     */
    public String getEpilogue() {
        if (epilogue == null) {
            epilogue = ContentUtil.decode(defaultCharset);
        }
        return epilogue;
    }

    ByteSequence getEpilogueCharset() {
        return defaultCharset;
    }

}
