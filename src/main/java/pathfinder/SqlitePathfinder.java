/*
 * Plans routes over a graph stored in a read-only SQLite database: nodes with coordinates, edges
 * with costs, and an ordered table of the nodes each edge passes through. Callers call setStart
 * and then findPath; each snaps its point to the nearest node and records that node's edges and
 * type in fields. When the two nodes share an edge, the route is cut straight out of it. Otherwise
 * each pair of type-3 nodes on their edges is joined by a best-first search, and the cheapest
 * result is kept. Paths are built as parent links and read back from the end.
 */
package pathfinder;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;

import java.util.Iterator;
import java.util.LinkedList;

public class SqlitePathfinder {
    private SQLiteDatabase db;

    // settings
    public boolean useElevation;
    /**
     * Both fields default to false and 0.0, so the search ranks queued nodes by plain g-score
     * unless a caller sets them.
     */
    boolean useHeuristic;
    double heuristicWeight;
    /**
     * computePath builds no route when exactly one snapped node has this type, or when both have
     * it without sharing an edge.
     */
    int zeroPathType = 0;
    int nodeEdgeTypeId = 3; // ez a tipus az utak koze nem paths tabolba, pl ATKELES
    /**
     * When the end node's type equals this value, computePath returns before resetting resultPath,
     * so findPath returns the previous result, or null before any result exists.
     */
    int edgeTypeId = 4;
    /**
     * When true, three things change: snapping falls back to conjunction points, neighbours come
     * only from conjunction edges, and linkNodes expands edges. The middle search also needs this
     * flag, with optimizeMiddle.
     */
    boolean allowConjunctions = true;
    boolean optimizeMiddle = true;

    /**
     * Holds the target passed to findPath, not the point given to setStart.
     */
    GAHGeoPoint startPoint;

    // results
    PathNode startNode;
    PathNode endNode;
    PathNode[] pathNodes;
    /**
     * Largest g-score queued during the last dijkstra run.
     */
    double maxDistance;
    java.util.LinkedList<Integer> startEdgeIds;
    java.util.LinkedList<Integer> endEdgeIds;
    int startEdgeType;
    int endEdgeType;
    /**
     * Set by each findNearestNode call to the EDGEPF_TYPE of the node's last listed row, or -1
     * when the node is on no edge; callers copy it straight after the call.
     */
    int nodeEdgeType;
    /**
     * Filled by collectPath in start-to-end order; findPath returns this field itself.
     */
    LinkedList<PathNode> resultPath;
    /**
     * dijkstra returns -1 as soon as it reads false, and computePath then leaves the pair loop.
     */
    boolean running;

    public SqlitePathfinder(String path) {
        Log.i("pathfinder", "init " + path);
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);

    }

    /**
     * Returns the type-3 nodes listed on the edge, in query order; an edge with none gives an
     * empty array.
     */
    int[] getNodesOnEdge(int edgeId) {
        LinkedList<Integer> nodes = new LinkedList<>();
        String selectQuery = "SELECT NODE_ID FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE EDGEPF_TYPE = 3 AND EDGEPF_ID = " + edgeId;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                nodes.add(new Integer(cursor.getInt(0)));

            } while (cursor.moveToNext());
        }

        int[] nodesArray = new int[nodes.size()];
        int i = 0;
        Iterator<Integer> iterator = nodes.iterator();
        while (iterator.hasNext()) {
            nodesArray[i] = iterator.next();
            i++;
        }
        cursor.close();

        return nodesArray;
    }


    /**
     * Planar distance in degrees, treating latitude and longitude alike; (0,0) to (3,4) gives 5.
     * It is used only by the search heuristic.
     */
    double distance(PathNode node1, PathNode node2) {
        return Math.sqrt(Math.pow(node1.lat - node2.lat, 2) + Math.pow(node1.lon - node2.lon, 2));
    }

    void computePath() {
        running = true;
        endEdgeIds = new LinkedList<Integer>();
        endEdgeType = -1;
        // Snaps the findPath target; its edge ids go into endEdgeIds and its type into
        // nodeEdgeType.
        endNode = findNearestNode(startPoint, endEdgeIds, false);

        // The retry appends to the still-empty list and overwrites nodeEdgeType, which is why the
        // type is read only after it.
        if (allowConjunctions && endEdgeIds.size() == 0) {
            endNode = findNearestNode(startPoint, endEdgeIds, true);
        }

        endEdgeType = nodeEdgeType;

        if (endEdgeType == edgeTypeId)
        {
            System.err.println("UNDEFD");
            return;
        }

        resultPath = new LinkedList<>();
        // A shared edge id means the route lies along one edge, so no search is needed.
        for (Integer startEdgeId : startEdgeIds) {
            for (Integer endEdgeId : endEdgeIds) {
                // van kozos utjuk
                if (startEdgeId.intValue() == endEdgeId.intValue()) {
                    // ordered from the start to the end, so the end's parents lead back to the start
                    PathNode[] nodes = getNodeChain(endNode.id, startNode.id, startEdgeId, allowConjunctions);
                    PathNode newEnd = nodes[nodes.length - 1];

                    collectPath(newEnd);
                    return;
                }
            }
        }

        // Both type checks end the computation with resultPath left empty.
        if ((startEdgeType == zeroPathType && endEdgeType != zeroPathType) ||
                (startEdgeType != zeroPathType && endEdgeType == zeroPathType)) {
            System.err.println("HIBA: egyik csucs 0pathon, masik barhol mashol");
            return;
        }
        if (startEdgeType == zeroPathType && endEdgeType == zeroPathType) {
            System.err.println("HIBA: mind2 0pathon van, de nem ugyanazon");
            return;
        }

        LinkedList<Integer> startNodeIds = null;
        LinkedList<Integer> endNodeIds = null;

        // Entry candidates for the middle search: the snapped node itself when its type is 3,
        // otherwise the type-3 nodes on its first edge.
        if (allowConjunctions) {
            startNodeIds = new LinkedList<>();
            // lebeg www lezaro csucs ha felpontos (mondjuk lesz) akkor tobb elhez is tartozhat
            if (startEdgeType == nodeEdgeTypeId) {
                startNodeIds.add(new Integer(startNode.id));
            } else {
                int[] startNodesOnEdge = getNodesOnEdge(startEdgeIds.get(0));
                for (int node : startNodesOnEdge) {
                    startNodeIds.add(new Integer(node));
                }
            }

            if (startNodeIds.size() == 0) // nincs lekuzoott csucs
            {
                System.err.println("nicns lezaro!!!");
                return;
            }


            // Unlike the start side, an empty end list is not rejected; it just gives the pair
            // loop nothing to try.
            endNodeIds = new LinkedList<>();
            if (endEdgeType == nodeEdgeTypeId) {
                endNodeIds.add(new Integer(endNode.id));
            } else {
                int[] endNodesOnEdge = getNodesOnEdge(endEdgeIds.get(0));
                for (int node : endNodesOnEdge) {
                    endNodeIds.add(new Integer(node));
                }
            }
        }

        // Without both flags nothing past here runs, and resultPath stays empty.
        if (allowConjunctions && optimizeMiddle) {
            double leastCostFoundSoFar = 99999999.0;
            LinkedList<PathNode> leastCostPath = null;
            for (Integer startNid : startNodeIds) {
                for (Integer endNid : endNodeIds) {
                    // compute the middle part of the nodes
                    PathNode startNode = loadNode(startNid, false, true);
                    PathNode endNode = loadNode(endNid, false, true);

                    // part01 runs from the start candidate to the snapped start, and part23 from
                    // the end candidate to the snapped end.
                    PathNode[] part01 = getNodeChain(this.startNode.id, startNode.id, startEdgeIds.get(0), allowConjunctions);
                    PathNode[] part23 = getNodeChain(this.endNode.id, endNode.id, endEdgeIds.get(0), allowConjunctions);

                    // make sure to reverse & link the path before computing the middle part
                    part01 = linkChain(part01);
                    // By now linkChain has reversed part01 so that it runs from the snapped start
                    // to the candidate, and the search start's parents lead back to the snapped
                    // start. dijkstra reads part23 through pathNodes when splicing the end part.
                    pathNodes = part23;

                    double cost = dijkstra(part01[part01.length - 1], pathNodes[0]);
                    if (cost == -1) {// stopped, or no path
                        if (!running) {
                            return;
                        }
                        continue;
                    }

                    // For a cheaper pair, collectPath walks from the snapped end through part23,
                    // then the search tree, then part01, and yields a start-to-end list; a shallow
                    // copy of that list is kept.
                    if (cost < leastCostFoundSoFar) {
                        System.err.println("if (cost < leastCostFoundSoFar); SIZE: " + resultPath.size());
                        resultPath = new LinkedList<>();
                        collectPath(this.endNode);
                        leastCostFoundSoFar = cost;
                        leastCostPath = (LinkedList<PathNode>) resultPath.clone();
                    }
                }
            }
            // When no pair produced a path, resultPath stays the empty list created above.
            if (leastCostPath != null) {
                resultPath = (LinkedList<PathNode>) leastCostPath.clone();
            }
        }
    }

    /**
     * Follows parent links from the given node until a null parent is reached. A node whose id
     * equals the one just taken is skipped, such as this.endNode followed by its copy at the tail
     * of part23. The nodes are then appended in reverse, so the new entries run from the root to
     * the given node. resultPath must already exist.
     */
    void collectPath(PathNode endNode) {

        PathNode currentNode = endNode;
        LinkedList<PathNode> path = new LinkedList<>();

        PathNode previous = null;
        do {
            if (previous == null || previous.id != currentNode.id) {
                path.add(currentNode);
            }
            previous = currentNode;
            currentNode = previous.parent;
        } while (currentNode != null);

        PathNode[] nodes = new PathNode[path.size()];
        int i = 0;
        Iterator<PathNode> iterator = path.iterator();
        while (iterator.hasNext()) {
            nodes[i] = iterator.next();
            i++;
        }

        PathNode[] reversed = reverse(nodes);

        for (PathNode node : reversed) {
            resultPath.add(node);
        }
    }

    /**
     * Matches the edge in either direction and returns, in order: cost, elevation change from
     * POINT1 to POINT2, edge id, POINT1 and ORIGPATH_TYPE. Only the first row is read, and with no
     * match all five entries stay null. POINT1 lets linkNodes tell which end a walk starts from.
     */
    Number[] getEdgeData(int node1_id, int node2_id) {
        Number[] edgeData = new Number[5];

        String selectQuery = "SELECT COST, ELEV_FROM_PT1_TO_PT2, ID, POINT1, ORIGPATH_TYPE FROM EDGES WHERE (POINT1=" + node1_id + " AND POINT2=" + node2_id + ") OR (POINT1=" + node2_id + " AND POINT2=" + node1_id + ")";

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            edgeData[0] = new Double(cursor.getDouble(0));
            edgeData[1] = new Double(cursor.getDouble(1));
            edgeData[2] = new Integer(cursor.getInt(2));
            edgeData[3] = new Integer(cursor.getInt(3));
            edgeData[4] = new Integer(cursor.getInt(4));
        }
        cursor.close();

        return edgeData;

    }

    /**
     * Returns -9999999 when the key is not in NODES.
     */
    public double getElevation(int nodeKey) {

        String selectQuery = "SELECT ELEVATION FROM NODES WHERE KEY=" + nodeKey;

        Cursor cursor = db.rawQuery(selectQuery, null);

        double result = -9999999;
        if (cursor.moveToFirst()) {
            result = cursor.getDouble(0);
        }

        cursor.close();

        return result;

    }



    /**
     * Returns the row ID that getNodeChain uses as the node's place in the edge's order, or
     * -9999999 when the node is not listed on that edge.
     */
    int getNodeEdgeId(int nodeId, int edgeId) {

        String selectQuery = "SELECT ID FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE NODE_ID = " + nodeId + " AND EDGEPF_ID = " + edgeId;

        Cursor cursor = db.rawQuery(selectQuery, null);

        int result = -9999999;
        if (cursor.moveToFirst()) {
            result = Integer.parseInt(cursor.getString(0));
        }

        cursor.close();

        return result;

    }

    /**
     * Sizes dijkstra's visited array, so node keys are expected in 0..max. An empty NODES table
     * makes MAX return null, and Integer.parseInt then throws.
     */
    int getMaxNodeKey() {

        String selectQuery = "SELECT  MAX(KEY) FROM NODES";

        Cursor cursor = db.rawQuery(selectQuery, null);

        int result = -1;
        if (cursor.moveToFirst()) {
            result = Integer.parseInt(cursor.getString(0));
        }


        cursor.close();
        return result;

    }

    /**
     * Loads the rows whose IDs lie between the two nodes' IDs, on one edge, or on any edge when
     * edgeId is -1. Returns them from node_id2 to node_id1. Example: IDs 10 for node_id1 and 14
     * for node_id2 read 10..14 and prepend each, giving 14,13,12,11,10. A node missing from the
     * edge gets -9999999, so the range then starts at the edge's first row.
     */
    PathNode[] getNodeChain(int node_id1, int node_id2, int edgeId, boolean loadLandmarks) {
        int i1 = getNodeEdgeId(node_id1, edgeId);
        int i2 = getNodeEdgeId(node_id2, edgeId);
        LinkedList<PathNode> pathNodes = new LinkedList<>();
        PathNode[] resultNodes;
        int min = (i2 < i1) ? i2 : i1;
        int max = (i2 < i1) ? i1 : i2;
        String selectQuery = "";
        if (edgeId == -1) {
            selectQuery = "SELECT NODE_ID, ID, EDGEPF_TYPE FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE ID <= " + max + " AND ID >=" + min + " ORDER BY ID";
        } else {
            selectQuery = "SELECT NODE_ID, ID, EDGEPF_TYPE FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE ID <= " + max + " AND ID >=" + min + " AND EDGEPF_ID = " + edgeId + " ORDER BY ID";
        }

        PathNode previousNode = null;

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                int nodeKey = cursor.getInt(0);
                // Only type-3 rows get neighbour lists; loadLandmarks then chooses between
                // conjunction and ordinary edges.
                boolean isLandmark = (cursor.getInt(2) == nodeEdgeTypeId);
                PathNode node = loadNode(nodeKey, isLandmark, loadLandmarks);

                if (i1 < i2) {
                    pathNodes.add(0, node);
                } else {
                    pathNodes.add(node);
                }

            } while (cursor.moveToNext());
        }

        // Parents follow the final order, so the first node has none and node_id1's parents lead
        // back to node_id2.
        for (PathNode node : pathNodes) {
            node.parent = previousNode;
            previousNode = node;
        }

        resultNodes = new PathNode[pathNodes.size()];
        int i = 0;
        Iterator<PathNode> iterator = pathNodes.iterator();
        while (iterator.hasNext()) {
            resultNodes[i] = iterator.next();
            i++;
        }

        cursor.close();
        return resultNodes;
    }

    /**
     * Scans every node, or only conjunction points, for the smallest planar distance, keeps the
     * first of equal ones, and loads that node with neighbours. It then appends every edge id the
     * node is listed on to the given list, and leaves the last row's type in nodeEdgeType.
     */
    PathNode findNearestNode(GAHGeoPoint startPoint, java.util.LinkedList<Integer> edges, boolean allowConjunctionPoints) {

        double minDist = 99999999999.9;

        double stLat = startPoint.getLatitude();
        double stLon = startPoint.getLongitude();

        Integer nodeKey = -1;



        String selectQuery = "";
        if (!allowConjunctionPoints) {
            selectQuery = "SELECT LAT, LON, KEY FROM NODES";
        } else {
            selectQuery = "SELECT LAT, LON, KEY FROM NODES WHERE IS_CONJPOINT";
        }

        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {

                double lat = cursor.getDouble(0);
                double lon = cursor.getDouble(1);
                int key = cursor.getInt(2);
                double d = Math.sqrt(Math.pow(lon - stLon, 2) + Math.pow(lat - stLat, 2));

                if (d < minDist) {
                    minDist = d;
                    nodeKey = key;
                }
            } while (cursor.moveToNext());
        }

        cursor.close();

        PathNode node = loadNode(nodeKey, true, allowConjunctionPoints);


        String selectNodesQuery = "SELECT EDGEPF_ID, ID, EDGEPF_TYPE FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE NODE_ID = " + node.id;

        cursor = db.rawQuery(selectNodesQuery, null);
        int nodeEdgeType = -1;
        if (cursor.moveToFirst()) {
            do {
                int eid = cursor.getInt(0);
                edges.add(new Integer(eid));
                nodeEdgeType = cursor.getInt(2);
            } while (cursor.moveToNext());
        }

        this.nodeEdgeType = nodeEdgeType;


        cursor.close();

        return node;
    }

    /**
     * Best-first search that finds the minimum by a linear scan of the queue. With useHeuristic,
     * the score adds heuristicWeight times the planar distance to the goal. Returns the goal's
     * cost without the heuristic, or -1 when stopped or when no path reaches the goal.
     */
    double dijkstra(PathNode startNode, PathNode goalNode) {
        // Only the start's cost is reset; every other node is loaded fresh with PathNode's
        // 99999999 cost.
        startNode.cost = 0;
        maxDistance = 0;

        java.util.LinkedList<PathNode> queue = new java.util.LinkedList<>();
        queue.add(startNode);

        PathNode current = null;

        int maxNode = getMaxNodeKey();

        // Indexed by node key; nodes are compared by id because every visit loads a new object.
        boolean[] traversed = new boolean[maxNode + 1];
        while (queue.size() > 0) {
            if (!running) {
                return -1;
            }
            double min = 999999999999.9;
            double heuristicEstimatedCost = 0;
            // heuristicEstimatedCost stays 0 when useHeuristic is false, so this picks the lowest
            // g-score in a linear scan.
            for (PathNode node : queue) {
                //heuristic here - going straight
                if (useHeuristic) {
                    heuristicEstimatedCost = heuristicWeight * distance(node, goalNode);

                }
                if (min > node.cost + heuristicEstimatedCost) {
                    current = node;
                    min = node.cost + heuristicEstimatedCost;
                }
            }

            // The goal is removed from the queue before the check, so current is the queued goal
            // object, whose parents form the found path.
            queue.remove(current);

            if (goalNode.id == current.id) // found the goal node
            {
                break;
            }

            // mark as traversed
            traversed[current.id] = true;

            for (int i = 0; i < current.neighbors.length; i++) {
                int neighborId = current.neighbors[i];

                if (traversed[neighborId]) // node already traversed
                {
                    continue;
                }

                // Each visit loads a new object; its neighbours come from conjunction or ordinary
                // edges according to allowConjunctions.
                PathNode neighbor = loadNode(neighborId, true, allowConjunctions);

                Number[] edge = getEdgeData(current.id, neighbor.id);
                double cost = edge[0].doubleValue();
                double elev = edge[1].doubleValue();
                int edgeId = edge[2].intValue();
                int origNodeid = edge[3].intValue();
                // The elevation change replaces the stored cost rather than adding to it; a change
                // of 25 gives a cost of 0.0025.
                if (useElevation) {
                    cost = Math.abs(elev) / 10000.0;
                }

                double newGScore = current.cost + cost;
                PathNode previousItem = null;
                for (PathNode itm : queue) {
                    if (itm.id == neighborId) {
                        previousItem = itm;
                        break;
                    }
                }


                // The score is written before the comparison, but this object enters the queue
                // only when no copy of the node is queued or the queued copy costs more.
                neighbor.cost = newGScore;

                if (previousItem == null || previousItem.cost > newGScore) {

                    // With conjunctions, linkNodes chains the edge's inner nodes between current
                    // and neighbor, so collectPath returns every point along the edge.
                    if (!allowConjunctions) {
                        neighbor.parent = current;
                    } else {
                        linkNodes(edgeId, current, neighbor, origNodeid, allowConjunctions);
                    }

                    if (previousItem != null) {
                        queue.remove(previousItem);
                    }
                    queue.add(neighbor);

                    if (maxDistance < newGScore) {
                        maxDistance = newGScore;
                    }
                }
            }
        }


        // The goal is not reached: no path leads there.
        if (goalNode.id != current.id) {
            return -1;
        }

        // Splices the result onto part23. pathNodes[1] takes the goal as its parent in place of
        // pathNodes[0], a different object with the same id. The snapped end is then hung after
        // part23's last node. With a one-node part23, the goal itself becomes endNode.
        if (pathNodes.length > 1) {
            PathNode endNodeForPart01 = pathNodes[1];
            endNodeForPart01.parent = current;
            endNode.parent = pathNodes[pathNodes.length - 1];

        } else {
            endNode = current;
        }

        // The goal's g-score, which excludes the heuristic; with useElevation it sums the
        // elevation-based costs.
        return current.cost;
    }

    /**
     * Returns null when the key is not in NODES. With isLandmark, neighbours come from the edges
     * touching the node: only conjunction edges when allowConjunctionPoints is true, only the
     * others when false. For row (7, 12) and key 12, the neighbour is 7. Without isLandmark,
     * neighbors stays null, so dijkstra cannot expand that node.
     */
    PathNode loadNode(int nodeKey, boolean isLandmark, boolean allowConjunctionPoints) {

        String selectLmDataQuery = "SELECT LAT, LON FROM NODES WHERE KEY= " + nodeKey;

        Cursor cursor = db.rawQuery(selectLmDataQuery, null);

        PathNode node = null;

        if (cursor.moveToFirst()) {
            double latitude = cursor.getDouble(0);
            double longitude = cursor.getDouble(1);
            node = new PathNode(nodeKey, latitude, longitude);

            cursor.close();
        }

        if (isLandmark) {
            String selectNeighborsData = "";

            String selectConjunctionNeighborsData = "SELECT POINT1, POINT2 FROM EDGES WHERE (POINT1=" + nodeKey + " OR POINT2=" + nodeKey + ") AND IS_CONJEDGE";
            String selectNonConjunctionNeighborsData = "SELECT POINT1, POINT2 FROM EDGES WHERE (POINT1=" + nodeKey + " OR POINT2=" + nodeKey + ") AND NOT IS_CONJEDGE";

            if (allowConjunctionPoints) {
                selectNeighborsData = selectConjunctionNeighborsData;
            } else {
                selectNeighborsData = selectNonConjunctionNeighborsData;
            }

            java.util.LinkedList<Integer> neighbors = new java.util.LinkedList<>();
            Cursor cursor1 = db.rawQuery(selectNeighborsData, null);

            if (cursor1.moveToFirst()) {
                do {
                    int point1 = cursor1.getInt(0);
                    int point2 = cursor1.getInt(1);

                    int neigh = point1;
                    if (point1 == nodeKey) {
                        neigh = point2;
                    }
                    neighbors.add(new Integer(neigh));

                } while (cursor1.moveToNext());
            }

            cursor1.close();
            node.setNeighbors(neighbors);
        }

        return node;

    }

    /**
     * Reads the edge's rows by ID, descending when n1 is the edge's POINT1 and ascending
     * otherwise. Starting at n2, each row's node becomes the parent of the current tail until a
     * row with n1's id is met. The inner nodes are loaded without neighbours.
     */
    void linkNodes(int edgeId, PathNode n1, PathNode n2, int originalNodeId, boolean allowConjunctionPoints) {

        // for edges wit 2 nodes - skipping
        String selectNodesCountQuery = "SELECT COUNT(*) FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE EDGEPF_ID = " + edgeId;

        Cursor cursor = db.rawQuery(selectNodesCountQuery, null);

        int nodesOnEdgeCount = -1;
        if (cursor.moveToFirst()) {
            // Subtracting 2 leaves the inner nodes. They are chained when there are any; otherwise
            // n2 links straight to n1.
            nodesOnEdgeCount = cursor.getInt(0) - 2;
        }
        cursor.close();


        if (nodesOnEdgeCount > 0) {
            String selectNodesOnEdgeQuery = "";
            if (originalNodeId != n1.id) {
                selectNodesOnEdgeQuery = "SELECT NODE_ID FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE EDGEPF_ID = " + edgeId + " ORDER BY ID";
            } else {
                selectNodesOnEdgeQuery = "SELECT NODE_ID FROM NODES_ITERATED_OVER_BY_EDGEPF WHERE EDGEPF_ID = " + edgeId + " ORDER BY ID DESC";
            }

            cursor = db.rawQuery(selectNodesOnEdgeQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    int nodeKey = cursor.getInt(0);
                    PathNode node = loadNode(nodeKey, false, allowConjunctionPoints);
                    if (n1.id == node.id) // found the staring edge
                    {
                        break;
                    }
                    n2.parent = node;
                    n2 = node;
                } while (cursor.moveToNext());
            }
        }

        // Whether or not inner nodes were chained, the last tail is linked to n1.
        n2.parent = n1;

        cursor.close();

    }

    /**
     * Requires setStart first, because computePath reads startEdgeIds, startNode and
     * startEdgeType.
     */
    public LinkedList<PathNode> findPath(GAHGeoPoint position) {

        startPoint = position;
        computePath();
        return resultPath;
    }

    public PathNode setStart(GAHGeoPoint st) {

        startEdgeIds = new LinkedList<>();
        PathNode findStart = findNearestNode(st, startEdgeIds, false);

        if (allowConjunctions && startEdgeIds.size() == 0) {
            findStart = findNearestNode(st, startEdgeIds, true);
        }
        startNode = findStart;
        // Copied right after the last findNearestNode call, which set nodeEdgeType.
        startEdgeType = nodeEdgeType;
        return findStart;
    }

    /**
     * Returns the nodes reversed, with each node's predecessor in the new order as its parent and
     * none for the first. The input array keeps its order, but its node objects are relinked.
     */
    PathNode[] linkChain(PathNode[] nodes) {
        PathNode[] path = reverse(nodes);
        PathNode previous = null;
        for (PathNode node : path) {
            node.parent = previous;
            previous = node;
        }

        return path;
    }

    /**
     * Builds a new array; the input array is not changed.
     */
    PathNode[] reverse(PathNode[] nodes) {
        PathNode[] results = new PathNode[nodes.length];
        int k = 0;
        for (int i = nodes.length - 1; i >= 0; i--) {
            results[k] = nodes[i];
            k++;
        }

        return results;
    }
}
