/*
 * Combines an ordered list of tile sources behind one lookup. getTile first checks a TileCache
 * keyed by "x_y_z"; on a miss it asks each source in order and keeps the first non-null bitmap.
 * When no source has the tile, a Tile with a null bitmap is cached in its place, so later requests
 * for those coordinates do not query the sources again. Extents and zoom depth are the largest
 * value across all sources, and clear empties the tile cache and each source's byte cache.
 */
package map.tiles;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppLogger;

public class CompositeTileSource {

    private List<TileSource> sources;
    private TileCache cache;

    private AppLogger logger = new AppLogger(CompositeTileSource.class.getName());

    public CompositeTileSource(List<TileSource> sources) {
        this.sources = new ArrayList<TileSource>();
        cache = new TileCache();
        // The caller's list is kept by reference, and its order sets which source wins.
        this.sources = sources;
    }

    private Tile generateTile(long x, long y, int z) {
        long start = System.currentTimeMillis();
        Bitmap bitmap = null;
        // Earlier sources take priority: the loop stops at the first one that returns a bitmap.
        for (TileSource source : sources) {
            bitmap = source.getTile(x, y, z);
            if (bitmap != null) {
                break;
            }
        }
        if (bitmap == null) {
            return null;
        } else {
            Tile tile = new Tile(x, y, z, bitmap);
            long end = System.currentTimeMillis();
            logger.debug("Tile (col: " + x + ", row: " + y + ") generation time: " + (end-start) + " ms");
            return tile;
        }
    }

    public void clear() {
        cache.clear();
        for (TileSource source : sources) {
            source.clear();
        }
    }

    public int getMaxX(int z) {
        // Starting at 0 means an empty source list, or sources that report only negative values,
        // gives 0.
        int max = 0;
        for (TileSource source : sources) {
            if (source.getMaxX(z) > max) {
                max = source.getMaxX(z);
            }
        }
        return max;
    }

    public int getMaxY(int z) {
        int max = 0;
        for (TileSource source : sources) {
            if (source.getMaxY(z) > max) {
                max = source.getMaxY(z);
            }
        }
        return max;
    }

    public int getZoomDepth() {
        int max = 0;
        for (TileSource source : sources) {
            if (source.getZoomDepth() > max) {
                max = source.getZoomDepth();
            }
        }
        return max;
    }

    public Tile getTile(long x, long y, int z) {
        // For example, x=3, y=5, z=14 gives the key "3_5_14".
        String key = x + "_" + y + "_" + z;
        Tile tile = cache.get(key);

        if (tile != null) {
            return tile;
        } else {
            tile = generateTile(x, y, z);
            if (tile == null) {
                // A null-bitmap Tile draws the no-tile icon, and caching it avoids repeating the
                // failed lookups.
                tile = new Tile(x, y, z, null);
            }
            cache.put(key, tile);
            return tile;
        }
    }
}
