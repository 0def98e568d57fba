/*
 * Base item holding a name, a description and an optional parent; equals and hashCode are not
 * overridden, so maps keyed by items match only the same instance.
 */
package tour.overlay;

public class TourItem {

    protected String name;
    protected String description;

    private TourItem parent;

    public TourItem(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public TourItem getParent() {
        return parent;
    }

    public String getDescription() {
        return description;
    }

    public void setParent(TourItem parent) {
        this.parent = parent;
    }


}
