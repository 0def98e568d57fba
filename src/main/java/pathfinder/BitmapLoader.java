package pathfinder;

/**
 * The polyline of a Directions step: Gson fills points with the encoded polyline of the JSON field
 * of that name, which DirectionsFetcher decodes.
 */
public class BitmapLoader {
    public String points; // encoded polyline
}
