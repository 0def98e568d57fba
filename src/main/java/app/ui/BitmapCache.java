/*
 * Keeps downloaded bitmaps in memory, keyed by the URL string they were fetched from. A lookup
 * that misses downloads the bytes, decodes them, and optionally passes the result through a
 * caller-supplied processor before storing it. The map has no size limit, so entries stay until
 * clear replaces it.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache {
	
	/**
	 * Unbounded; clear is the only way to release entries.
	 */
	private Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
	
	public BitmapCache() {
		
	}
	
	/**
	 * Reads the whole response into memory and decodes it in one go. An inSampleSize of 4 decodes
	 * at a quarter of the width and height; 0 or less decodes at full size.
	 */
	private Bitmap downloadBitmap(String url, int inSampleSize) throws IOException {
		URL imageUrl = new URL(url);
		InputStream in = imageUrl.openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		// Read bytes to the Buffer until there is nothing more to read(-1).
		int len;
		try {
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		byte[] imageBytes = out.toByteArray();
		if (inSampleSize > 0) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = inSampleSize;
			return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, opts);
		} else {
			return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
		}
	}
	
	/**
	 * Recycling goes through BitmapUtil, so it only frees pixels on the API levels it covers. The
	 * map is always replaced, whatever the recycle flag.
	 */
	public void clear(boolean recycle) {
		Log.i(BitmapCache.class.getSimpleName(), "Clear bitmap cache!");
		if (recycle) {
			for (Bitmap bitmap : bitmaps.values()) {
				BitmapUtil.recycleBitmap(bitmap);
			}
		}
		bitmaps = new HashMap<String, Bitmap>();
		System.gc();
	}
	
	public boolean contains(String url) {
		return bitmaps.containsKey(url);
	}

	public Bitmap get(String url) {
		return bitmaps.get(url);
	}

	/**
	 * BitmapFactory returns null for bytes it cannot decode; that null is stored, and because get
	 * yields null for it too, the next call downloads again.
	 */
	public Bitmap getOrDownload(String uri) throws IOException {
		Bitmap bm = bitmaps.get(uri);
		if (null == bm) {
			bm = downloadBitmap(uri, 0);
			bitmaps.put(uri, bm);
		}
		return bm;
	}

	/**
	 * The cache key is only the URI. A later call with another processor or sample size returns
	 * whatever was stored first.
	 */
	public Bitmap getProcessed(String uri, BitmapProcessor processor, int inSampleSize) throws IOException {
		Bitmap bm = bitmaps.get(uri);
		if (null == bm) {
			Bitmap orig = downloadBitmap(uri, inSampleSize);
			bm = processor.process(orig);
			// The original is recycled unless the processor already did so.
			if (!orig.isRecycled()) {
                BitmapUtil.recycleBitmap(orig);
                System.gc();
            }
			bitmaps.put(uri, bm);
		}
		return bm;
	}
	
	public void put(String uri, Bitmap bm) {
		bitmaps.put(uri, bm);
	}

    public interface BitmapProcessor {
        Bitmap process(Bitmap input);
    }

}
