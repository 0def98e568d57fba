package util.tree;

/**
 * A named node that may have a parent.
 *
 **/
public abstract class Node {

    public abstract Node getParent();

    /**
     * Calls getParent on every check, so the answer follows the current parent.
     */
    public boolean hasParent() {
        return getParent() != null;
    }

    public abstract String getName();
}
