package mime.entity;

/**
 * Stand-in for mime4j's Body (org.apache.james.mime4j.dom.Body), bound to this fragment's own
 * Entity: the content of an entity, which is told the entity that holds it.
 */
public interface Body {

    void setParent(Entity parent);
}
