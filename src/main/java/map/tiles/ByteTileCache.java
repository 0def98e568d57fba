/*
 * Keeps raw tile bytes in a map keyed by string, stamping each entry with the time it was last
 * read or stored. get refreshes that stamp, and put evicts the entry with the oldest stamp once
 * the map holds more than 32 entries, so it peaks at 33 after an insert.
 */
package map.tiles;

import java.util.HashMap;
import java.util.Map;

public class ByteTileCache {

    private Map<String,ByteCacheEntry> entries;

    public ByteTileCache() {
        entries = new HashMap<>();
    }

    public void clear() {
        entries.clear();
    }

    public byte[] get(String key) {
        ByteCacheEntry entry = entries.get(key);
        if (entry == null)
            return null;
        else {
            // Refreshing the stamp on every hit is what makes eviction least-recently-used rather
            // than oldest-inserted.
            entry.lastAccess = System.currentTimeMillis();
            return entry.bytes;
        }
    }

    public void put(String key, byte[] bytes) {
        // Eviction runs before the insert and only above 32 entries; putting a key that is already
        // present just replaces its entry.
        if (entries.size() > 32) {

            String oldest = null;

            // LRU
            long smallestAccessTime = Long.MAX_VALUE;
            for (Map.Entry<String, ByteCacheEntry> entry : entries.entrySet()) {
                // Strict less-than keeps the first entry met on equal stamps, so ties fall to
                // HashMap iteration order.
                if (entry.getValue().lastAccess < smallestAccessTime) {
                    smallestAccessTime = entry.getValue().lastAccess;
                    oldest = entry.getKey();
                }
            }

            entries.remove(oldest);
        }

        entries.put(key, new ByteCacheEntry(bytes));

    }

    private class ByteCacheEntry {
        public byte[] bytes;
        public long lastAccess;

        public ByteCacheEntry(byte[] bytes) {
            this.bytes = bytes;
            this.lastAccess = System.currentTimeMillis();
        }
    }
}
