/*
 * Paints a point's picture as a centre-cropped fill, then layers the video play icon, an
 * extra-voices dot and a title strip over it, in that order, so later layers cover earlier ones.
 * Each setter stores its value and calls invalidate so the next onDraw repaints with it.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.settings.AppSettings;

/**
 * The picture box of the map: a POI's picture filling the box, its title along the bottom (unless
 * hidden), the play icon when the picture has a video, and a badge when the POI has extra voices.
 */
public class PictureBoxView extends View {

	private Bitmap image;
	private String description;
	private String video;
	private boolean titleHidden;
	private boolean extraVoicesVisible;

	private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint titleBackground = new Paint();
	private final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PictureBoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The title size is 14 dp: 14 px at density 1, 42 px at density 3.
		float density = context.getResources().getDisplayMetrics().density;
		titleBackground.setColor(Color.argb(160, 0, 0, 0));
		titlePaint.setColor(Color.WHITE);
		titlePaint.setTextSize(14 * density);
		badgePaint.setColor(Color.rgb(239, 108, 0));
	}

	public void setImage(Bitmap image) {
		this.image = image;
		invalidate();
	}

	public void setDescription(String description) {
		this.description = description;
		invalidate();
	}

	public void setVideo(String video) {
		this.video = video;
		invalidate();
	}

	public void setTitleHidden(boolean titleHidden) {
		this.titleHidden = titleHidden;
		invalidate();
	}

	public void setExtraVoicesVisible(boolean extraVoicesVisible) {
		this.extraVoicesVisible = extraVoicesVisible;
		invalidate();
	}

	public void setImageClickListener(OnClickListener listener) {
		setOnClickListener(listener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A recycled bitmap can't be drawn, so it is skipped and only the overlays appear.
		if (image != null && !image.isRecycled()) {
			// Centre crop: the picture fills the box and keeps its proportions.
			float scale = Math.max((float) width / image.getWidth(), (float) height / image.getHeight());
			// The source rectangle has the box's shape at image scale. For a 200x100 box and a
			// 400x400 image, scale is max(0.5, 0.25) = 0.5, so the source is 400x200 with top 100,
			// the image's middle band.
			int srcWidth = (int) (width / scale);
			int srcHeight = (int) (height / scale);
			int left = (image.getWidth() - srcWidth) / 2;
			int top = (image.getHeight() - srcHeight) / 2;
			canvas.drawBitmap(image, new Rect(left, top, left + srcWidth, top + srcHeight),
					new Rect(0, 0, width, height), imagePaint);
		}
		// Only whether a video string is set matters here, not its value.
		if (video != null && AppSettings.videoPlayIcon != null) {
			AppSettings.videoPlayIcon.draw(canvas, (width - AppSettings.videoPlayIcon.getWidth()) / 2f,
					(height - AppSettings.videoPlayIcon.getHeight()) / 2f, imagePaint);
		}
		if (extraVoicesVisible) {
			// The badge radius is half the text size, and its centre sits one diameter in from the
			// right edge and one down from the top.
			float radius = titlePaint.getTextSize() / 2;
			canvas.drawCircle(width - 2 * radius, 2 * radius, radius, badgePaint);
		}
		if (!titleHidden && description != null) {
			// The strip is 1.5 text heights tall. The baseline sits a third of the strip above the
			// bottom, and the text starts half a text height in from the left.
			float lineHeight = titlePaint.getTextSize() * 1.5f;
			canvas.drawRect(0, height - lineHeight, width, height, titleBackground);
			canvas.drawText(description, titlePaint.getTextSize() / 2, height - lineHeight / 3, titlePaint);
		}
	}
}
