package pathfinder;

import java.util.ArrayList;

/**
 * Gson fills both fields by name; parseRoutes ignores bounds.
 */
public class DirectionsRoute {
    public MapManagerListener bounds; // will be skipped silently
    public ArrayList<DirectionsLeg> legs; // legs in the route
}
