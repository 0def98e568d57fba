package images;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A decoded image kept in memory, for icons and thumbnails that are drawn many times.
 */
public class CachedBitmap {

	private final Bitmap bitmap;

	public CachedBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	/** The ARGB pixels, row by row. */
	public int[] getPixels() {
		int[] pixels = new int[getWidth() * getHeight()];
		bitmap.getPixels(pixels, 0, getWidth(), 0, 0, getWidth(), getHeight());
		return pixels;
	}

	/** Draws the image with its top-left corner at (x, y). */
	public void draw(Canvas canvas, float x, float y, Paint paint) {
		canvas.drawBitmap(bitmap, x, y, paint);
	}

	/** Draws the image at (x, y), enlarged by scale. */
	public void draw(Canvas canvas, float x, float y, float scale, Paint paint) {
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate(x, y);
		canvas.drawBitmap(bitmap, matrix, paint);
	}

	/** A copy enlarged by factor (at least 1x1 pixel). */
	public CachedBitmap scale(float factor) {
		int width = Math.max(1, Math.round(getWidth() * factor));
		int height = Math.max(1, Math.round(getHeight() * factor));
		return new CachedBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));
	}

	public CachedBitmap scaled(float factor) {
		return scale(factor);
	}
}
