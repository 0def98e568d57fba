/*
 * Draws an ImageView's bitmap clipped to a rounded rectangle. It paints a black rounded mask into
 * an offscreen layer, then draws the bitmap with SRC_IN so only pixels inside the mask remain.
 * Drawables that are not bitmaps are drawn unchanged.
 */
package hu.miraria.guideathand.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
   Image view with rounded corners.
 */
public class RoundedImageView extends ImageView{
	/**
	 * Fixed at 5 pixels; the constructor does not read it from attrs, and no code shown changes
	 * it.
	 */
	private float cornerRadius = 5;
	public RoundedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	@Override
	protected void onDraw(Canvas canvas)
	{
		Drawable drawable = getDrawable();

		// The mask works through the BitmapDrawable's own Paint, so any other drawable, or a
		// radius of 0 or less, falls back to plain drawing.
		if (drawable instanceof BitmapDrawable && cornerRadius > 0)
		{
			Paint paint = ((BitmapDrawable) drawable).getPaint();
			Rect bounds = drawable.getBounds();
			RectF rect = new RectF(bounds);

			// An offscreen layer is needed so SRC_IN composites only against the mask drawn in
			// this layer, not against what is already on the canvas.
			canvas.saveLayer(rect, null, Canvas.MATRIX_SAVE_FLAG |
				Canvas.CLIP_SAVE_FLAG |
				Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
				Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
				Canvas.CLIP_TO_LAYER_SAVE_FLAG);

			// Maps the drawable bounds through the image matrix, so the mask matches where scaling
			// places the bitmap on screen.
			getImageMatrix().mapRect(rect);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

			Xfermode oldMode = paint.getXfermode();
			// super.onDraw draws the drawable with this same paint, so SRC_IN keeps bitmap pixels
			// only where the black mask is opaque.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			super.onDraw(canvas);

			// The paint belongs to the drawable, so its old mode is restored; otherwise later
			// draws would still use SRC_IN.
			paint.setXfermode(oldMode);
			canvas.restore();
		}
		else
		{
			super.onDraw(canvas);
		}
	}
}
