package pathfinder;

import java.util.ArrayList;

/**
 * Gson maps fields by name; routes are used only when status is "OK".
 */
public class DirectionsResponse {
    public ArrayList<DirectionsRoute> routes; // routes returned (if any)
    public String status; // response status
}
