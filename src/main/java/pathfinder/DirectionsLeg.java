package pathfinder;

import java.util.ArrayList;

/**
 * Gson fills steps from the JSON field of the same name.
 */
public class DirectionsLeg {
    public ArrayList<DirectionsStep> steps; // steps of the leg
}
