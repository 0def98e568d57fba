package stubs.server;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Directions web service on maps.googleapis.com (pathfinder.DirectionsFetcher):
 * GET /maps/api/directions/json?origin=lat,lon&amp;destination=lat,lon&amp;waypoints=[optimize:true|]lat,lon|…&amp;key=…
 * computes the walking route over the sample path graph, the offline map budapest's points (NODES) and
 * paths (NODES_ITERATED_OVER_BY_EDGEPF, each edge's points in order) in the update server's
 * maps/budapest.sql: from each point asked to the next, the shortest way (in metres) between the graph
 * points nearest to them; with optimize:true the waypoints go nearest first. It answers the Directions JSON:
 * status OK and one route (bounds, one leg per part, one step each whose polyline holds the encoded points,
 * by android-maps-utils' PolyUtil), ZERO_RESULTS when no path joins two of the points, REQUEST_DENIED for a
 * key not listed in data/maps.googleapis.com/keys.txt, INVALID_REQUEST without origin or destination.
 * Each request is recorded (StubServer.posted).
 */
public class DirectionsServer extends Host {

	private static final Pattern NODE = Pattern.compile("INSERT INTO NODES VALUES \\((\\d+), ([\\d.]+), ([\\d.]+),");
	private static final Pattern EDGE_POINT = Pattern.compile("INSERT INTO NODES_ITERATED_OVER_BY_EDGEPF VALUES \\((\\d+), (\\d+), (\\d+),");

	@Override
	public String[] names() {
		return new String[] { "maps.googleapis.com" };
	}

	@Override
	public void handle(Request request) throws Exception {
		if (!"/maps/api/directions/json".equals(request.path())) {
			request.reply(404, "no such page");
			return;
		}
		request.record();
		Map<String, String> query = request.query();
		Map<String, Object> answer = new HashMap<String, Object>();
		if (!Files.readAllLines(new File(request.data(), "keys.txt").toPath()).contains(query.get("key"))) {
			answer.put("status", "REQUEST_DENIED");
		} else if (query.get("origin") == null || query.get("destination") == null) {
			answer.put("status", "INVALID_REQUEST");
		} else {
			answer.put("status", "ZERO_RESULTS");
			List<Map<String, Object>> legs = route(query, new File(request.data().getParentFile(), "download.tourist-app.example/1/maps/budapest.sql"));
			if (legs != null) {
				answer.put("status", "OK");
				answer.put("routes", List.of(Map.of("bounds", Map.of(), "legs", legs)));
			}
		}
		request.reply(200, "application/json", new Gson().toJson(answer).getBytes("UTF-8"));
	}

	/** The legs from the origin through the waypoints to the destination, or null when a part has no path. */
	private static List<Map<String, Object>> route(Map<String, String> query, File graphSql) throws Exception {
		Map<Integer, LatLng> nodes = new HashMap<Integer, LatLng>();
		TreeMap<Integer, int[]> edgePoints = new TreeMap<Integer, int[]>();
		for (String line : Files.readAllLines(graphSql.toPath())) {
			Matcher node = NODE.matcher(line);
			Matcher edgePoint = EDGE_POINT.matcher(line);
			if (node.lookingAt()) {
				nodes.put(Integer.parseInt(node.group(1)), new LatLng(Double.parseDouble(node.group(2)), Double.parseDouble(node.group(3))));
			} else if (edgePoint.lookingAt()) {
				edgePoints.put(Integer.parseInt(edgePoint.group(1)), new int[] { Integer.parseInt(edgePoint.group(2)), Integer.parseInt(edgePoint.group(3)) });
			}
		}
		// The paths' segments: each point of an edge to the next one, both ways.
		Map<Integer, List<Integer>> next = new HashMap<Integer, List<Integer>>();
		int[] previous = null;
		for (int[] point : edgePoints.values()) {
			if (previous != null && previous[1] == point[1]) {
				next.computeIfAbsent(previous[0], k -> new ArrayList<Integer>()).add(point[0]);
				next.computeIfAbsent(point[0], k -> new ArrayList<Integer>()).add(previous[0]);
			}
			previous = point;
		}

		List<LatLng> waypoints = new ArrayList<LatLng>();
		String asked = query.getOrDefault("waypoints", "");
		for (String waypoint : asked.split("\\|")) {
			if (waypoint.matches("[-\\d.]+,[-\\d.]+")) {
				waypoints.add(latLng(waypoint));
			}
		}
		List<LatLng> stops = new ArrayList<LatLng>(List.of(latLng(query.get("origin"))));
		while (!waypoints.isEmpty()) {
			LatLng stop = waypoints.get(0);
			for (LatLng waypoint : waypoints) {
				if (asked.startsWith("optimize:true") && metres(stops.get(stops.size() - 1), waypoint) < metres(stops.get(stops.size() - 1), stop)) {
					stop = waypoint;
				}
			}
			waypoints.remove(stop);
			stops.add(stop);
		}
		stops.add(latLng(query.get("destination")));

		List<Map<String, Object>> legs = new ArrayList<Map<String, Object>>();
		for (int i = 0; i + 1 < stops.size(); i++) {
			List<Integer> path = shortestPath(nodes, next, nearest(nodes, stops.get(i)), nearest(nodes, stops.get(i + 1)));
			if (path == null) {
				return null;
			}
			List<LatLng> points = new ArrayList<LatLng>();
			for (int key : path) {
				points.add(nodes.get(key));
			}
			legs.add(Map.of("steps", List.of(Map.of("polyline", Map.of("points", PolyUtil.encode(points))))));
		}
		return legs;
	}

	/** Dijkstra over the segments: the graph points from one to the other, or null when none joins them. */
	private static List<Integer> shortestPath(Map<Integer, LatLng> nodes, Map<Integer, List<Integer>> next, int from, int to) {
		Map<Integer, Double> cost = new HashMap<Integer, Double>(Map.of(from, 0.0));
		Map<Integer, Integer> parent = new HashMap<Integer, Integer>();
		List<Integer> open = new ArrayList<Integer>(List.of(from));
		while (!open.isEmpty()) {
			int current = open.get(0);
			for (int node : open) {
				if (cost.get(node) < cost.get(current)) {
					current = node;
				}
			}
			open.remove((Integer) current);
			if (current == to) {
				LinkedList<Integer> path = new LinkedList<Integer>();
				for (Integer node = to; node != null; node = parent.get(node)) {
					path.addFirst(node);
				}
				return path;
			}
			for (int neighbour : next.getOrDefault(current, List.of())) {
				double through = cost.get(current) + metres(nodes.get(current), nodes.get(neighbour));
				if (!cost.containsKey(neighbour) || through < cost.get(neighbour)) {
					if (!cost.containsKey(neighbour)) {
						open.add(neighbour);
					}
					cost.put(neighbour, through);
					parent.put(neighbour, current);
				}
			}
		}
		return null;
	}

	private static int nearest(Map<Integer, LatLng> nodes, LatLng point) {
		int nearest = -1;
		for (Map.Entry<Integer, LatLng> node : nodes.entrySet()) {
			if (nearest < 0 || metres(node.getValue(), point) < metres(nodes.get(nearest), point)) {
				nearest = node.getKey();
			}
		}
		return nearest;
	}

	private static LatLng latLng(String latLon) {
		String[] parts = latLon.split(",");
		return new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
	}

	/** The distance in metres (flat near the points, as a city's streets are). */
	private static double metres(LatLng a, LatLng b) {
		double x = (b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2)) * 111320;
		return Math.hypot(x, (b.latitude - a.latitude) * 110540);
	}
}
