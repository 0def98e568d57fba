package pathfinder;

/**
 * Gson fills polyline from the step's JSON field of that name.
 */
public class DirectionsStep {
    public BitmapLoader polyline; // polyline of the step
}
