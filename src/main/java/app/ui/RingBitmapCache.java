/*
 * Holds a fixed number of bitmaps in a ring. Each put overwrites the oldest slot and recycles the
 * bitmap that slot held. get scans every slot for an equal key.
 */
package app.ui;

import android.graphics.Bitmap;

public class RingBitmapCache {
	
	private class CacheEntry {
		public String key;
		public Bitmap bitmap;
	}
	
	/**
	 * The slot the next put overwrites; it wraps to 0 after capacity - 1 and is not reset by
	 * clear.
	 */
	private int nextIndex = 0;
	
	private int capacity;
	
	private CacheEntry[] entries;
	
	public RingBitmapCache(int capacity) {
		this.capacity = capacity;
		this.entries = new CacheEntry[capacity];
	}
	
	public void clear() {
		for (CacheEntry e : entries) {
			if (e != null) {
				BitmapUtil.recycleBitmap(e.bitmap);
			}
		}
		this.entries = new CacheEntry[capacity];
	}

	/**
	 * put never checks for an existing key, so a key may sit in two slots. Then the lower slot
	 * index wins.
	 */
	public Bitmap get(String key) {
		for (CacheEntry entry : entries) {
			if (entry != null && key.equals(entry.key)) {
				return entry.bitmap;
			}
		}
		return null;
	}

	/**
	 * With capacity 3, the fourth put lands in slot 0 and recycles its bitmap. A capacity of 0
	 * makes every put fail on the empty array.
	 */
	public void put(String key, Bitmap value) {
		if  (entries[nextIndex] != null) {
			BitmapUtil.recycleBitmap(entries[nextIndex].bitmap);
		}
		entries[nextIndex] = new CacheEntry();
		entries[nextIndex].key = key;
		entries[nextIndex].bitmap = value;
		nextIndex = (nextIndex + 1) % capacity;
	}

}
