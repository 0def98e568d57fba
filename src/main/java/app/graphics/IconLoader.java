/*
 * Decodes bitmaps from app resources or input streams with BitmapFactory and wraps each result in
 * a CachedBitmap.
 */
package app.graphics;

import android.content.res.Resources;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import images.CachedBitmap;

/**
 * Decodes icons into CachedBitmaps.
 */
public class IconLoader {

	public static CachedBitmap loadFromResource(Resources resources, int resId) {
		return new CachedBitmap(BitmapFactory.decodeResource(resources, resId));
	}

	/** Decodes the stream and closes it. */
	public static CachedBitmap loadFromStream(InputStream in) throws IOException {
		try {
			return new CachedBitmap(BitmapFactory.decodeStream(in));
		} finally {
			// In finally, so the stream is closed even when decoding throws.
			in.close();
		}
	}
}
