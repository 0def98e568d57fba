package pathfinder;

/**
 * The bounds of a Directions route. DirectionsFetcher skips them, so no field is read.
 */
public class MapManagerListener {
}
