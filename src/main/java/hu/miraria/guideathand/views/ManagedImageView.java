/*
 * Shows a CachedBitmap stretched to fill the view. Each draw builds an ARGB_8888 Bitmap from the
 * image's pixel array, draws it and recycles it; nothing is drawn until setImageBitmap supplies an
 * image.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.ui.BitmapUtil;

import images.CachedBitmap;

public class ManagedImageView extends View {
	private CachedBitmap image;

	private Paint paint;

	public ManagedImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		if (this.image == null) {
			return;
		}

		// If building or drawing fails, the stack trace is printed and the frame stays blank.
		try {
			final Bitmap bitmap = Bitmap.createBitmap(this.image.getPixels(), this.image.getWidth(), this.image.getHeight(), Bitmap.Config.ARGB_8888);

			canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, getWidth(), getHeight()), this.paint);

			BitmapUtil.recycleBitmap(bitmap);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void setImageBitmap(final CachedBitmap bitmap) {
		this.image = bitmap;
	}
}
