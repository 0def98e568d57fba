/*
 * Before each test, writes the sample Budapest map's content into a temporary database and opens
 * SqlitePathfinder on it. Each test calls setStart before findPath, and keys turns a path into the
 * list of its node ids from start to end.
 */
package pathfinder;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import stubs.server.ContentEncoder;

/** The pathfinder over the sample map's graph (budapest.sql: crossings 1-11, points between them 12-21). */
@RunWith(RobolectricTestRunner.class)
public class SqlitePathfinderTest {

	private SqlitePathfinder pathfinder;

	@Before
	public void openSampleMap() throws Exception {
		File db = File.createTempFile("budapest", ".db");
		db.deleteOnExit();
		// ContentEncoder.content turns the stub server's stored map file into the database bytes
		// written here.
		Files.write(db.toPath(), ContentEncoder.content(new File("stubs/server/data/download.tourist-app.example/1/maps/budapest.sql")));
		pathfinder = new SqlitePathfinder(db.getPath());
	}

	@Test
	public void startAndEndAreTheNodesNearestToThePointsAsked() {
		// a point just off the Chain Bridge's middle (14) and one near the Fisherman's Bastion (3)
		assertEquals(14, pathfinder.setStart(new GAHGeoPoint(47.4987, 19.0437)).id);
		// The path reaches node 3 through crossings 1 and 2 and through points 12 and 13 between
		// them.
		assertEquals(List.of(14, 1, 12, 2, 13, 3), keys(pathfinder.findPath(new GAHGeoPoint(47.5021, 19.0349))));
	}

	@Test
	public void thePathRunsFromTheStartAlongTheEdgeTheyShare() {
		pathfinder.setStart(new GAHGeoPoint(47.4962, 19.0396));
		// Here the start resolves to node 2, so the path begins there.
		assertEquals(List.of(2, 13, 3), keys(pathfinder.findPath(new GAHGeoPoint(47.5020, 19.0348))));
	}

	@Test
	public void aNodeThatNoPathReachesGivesNoPath() {
		pathfinder.setStart(new GAHGeoPoint(47.4979, 19.0402));
		// No path links the target's nearest node to the start's, so findPath returns an empty
		// list, not null.
		assertEquals(List.of(), keys(pathfinder.findPath(new GAHGeoPoint(47.4866, 19.0478))));
	}

	private static List<Integer> keys(List<PathNode> path) {
		List<Integer> keys = new ArrayList<Integer>();
		for (PathNode node : path) {
			keys.add(node.id);
		}
		return keys;
	}
}
