/*
 * Holds one graph node for the pathfinder: its key, its coordinates, the keys of adjacent nodes, a
 * parent link through which paths are read back, and a search cost that starts at 99999999.
 */
package pathfinder;

import java.util.Iterator;
import java.util.LinkedList;

public class PathNode {
    public int id;
    public PathNode parent;
    public int[] neighbors;

    // for dijkstra
    public double cost;
    public double lat;
    public double lon;

    public PathNode(int id, double lat, double lon){
        this.id=id;
        this.lat=lat;
        this.lon=lon;
        this.cost=99999999.0;
    }
    void setNeighbors(java.util.LinkedList<Integer> neighborsList){
        neighbors=new int[neighborsList.size()];
        int i=0;
        Iterator<Integer> iterator = neighborsList.iterator();
        while (iterator.hasNext()){
            neighbors[i]=iterator.next();
            i++;
        }
    }
}
