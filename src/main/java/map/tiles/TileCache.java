/*
 * Least-recently-used cache of Tile objects keyed by string; its size limit and eviction match
 * ByteTileCache, peaking at 33 entries. Unlike the byte cache, it recycles a tile's bitmap when
 * the tile is evicted or cleared. A Tile returned earlier and evicted since then draws the no-tile
 * icon, because recycle nulls its bitmap.
 */
package map.tiles;

import java.util.HashMap;
import java.util.Map;

public class TileCache {

    private Map<String,CacheEntry> entries;

    public TileCache() {
        entries = new HashMap<>();
    }

    public void clear() {
        for (CacheEntry entry : entries.values()) {
            // Bitmaps are recycled before the map drops its references to the tiles.
            entry.tile.recycle();
        }
        entries.clear();
    }

    public Tile get(String key) {
        CacheEntry entry = entries.get(key);
        if (entry == null)
            return null;
        else {
            entry.lastAccess = System.currentTimeMillis();
            return entry.tile;
        }
    }

    public void put(String key, Tile tile) {
        // Eviction runs before the insert and only above 32 entries; replacing an existing key
        // does not recycle the tile it replaces.
        if (entries.size() > 32) {

            String oldest = null;

            // LRU
            long smallestAccessTime = Long.MAX_VALUE;
            for (Map.Entry<String, CacheEntry> entry : entries.entrySet()) {
                // On equal stamps, the first entry in HashMap iteration order is evicted.
                if (entry.getValue().lastAccess < smallestAccessTime) {
                    smallestAccessTime = entry.getValue().lastAccess;
                    oldest = entry.getKey();
                }
            }

            // The evicted tile's bitmap is recycled here rather than left to its finalizer.
            entries.get(oldest).tile.recycle();
            entries.remove(oldest);
        }

        entries.put(key, new CacheEntry(tile));

    }

    private class CacheEntry {
        public Tile tile;
        public long lastAccess;

        public CacheEntry(Tile tile) {
            this.tile = tile;
            this.lastAccess = System.currentTimeMillis();
        }
    }
}
