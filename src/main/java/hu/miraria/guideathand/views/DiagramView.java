/*
 * Plots an altitude profile of a tour path. setTourPath turns the placemarks into points of
 * cumulative distance and altitude and records the altitude range; onDraw scales the points onto a
 * fixed 5 by 5 grid. Sizes follow the view width, and until a path is set the plot has no points
 * and a 5000 m distance span.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.AttributeSet;
import android.view.View;

import hu.miraria.guideathand.tour_module.model.GAHGeoPoint;
import hu.miraria.guideathand.tour_module.model.TourPath;
import hu.miraria.guideathand.tour_module.model.TourPlacemark;

import java.util.ArrayList;
import java.util.List;

public class DiagramView extends View {
	/**
	 * minAltitude starts high and maxAltitude at 0 so the first point sets both; setTourPath never
	 * resets them, so a later path extends the earlier range.
	 */
	private float totalDistance = 5000;
	private float maxAltitude = 0;
	private float minAltitude = 10000;

	private List<DistanceAltitudePoint> points;
	private Paint axisPaint;
	private Paint pathPaint;

	public DiagramView(Context context, AttributeSet attrs) {
		super(context, attrs);

		points = new ArrayList<DistanceAltitudePoint>();

		axisPaint = new Paint();
		axisPaint.setColor(Color.WHITE);

		pathPaint = new Paint();
		pathPaint.setColor(Color.YELLOW);
		pathPaint.setStrokeWidth(3);
	}

	@Override
	protected void onDraw(Canvas c) {
		// Scale factor is 1.5 for a 300 px wide view and grows linearly with width.
		float f = ((float) getWidth() / 300f) * 1.5f;

		final float marginBottom = 30 * f;
		final float marginLeft = 60 * f;

		axisPaint.setTextSize(8 * f);

		// Each grid cell is a tenth of the width, so the grid covers half the width starting at
		// marginLeft.
		float start = getWidth() / 10;

		for (int i = 0; i < 6; i++) {
			c.drawLine(marginLeft, getHeight() - marginBottom - i * start, marginLeft + start * 5, getHeight() - marginBottom - i * start, axisPaint);

			c.drawLine(marginLeft + i * start, getHeight() - marginBottom, marginLeft + i * start, getHeight() - marginBottom - start * 5, axisPaint);
		}

		final float spacing = (maxAltitude - minAltitude) / 5f;
		final float distanceSpacing = totalDistance / 5f;

		for (int i = 0; i < 6; i++) {
			// Puts one altitude label, rounded to two decimals, beside each horizontal grid line.
			c.drawText(Math.round((minAltitude + i * spacing) * 100f) / 100f + " m", 10 * f, getHeight() - marginBottom - i * start + 5 * f, axisPaint);
		}

		for (int i = 1; i < 6; i++) {
			// Shows metres as km with two decimals: 1234 m gives round(123.4) = 123, then 1.23 km.
			// Odd-numbered labels sit 15f above the even ones.
			c.drawText(Math.round((i * distanceSpacing) / 10f) / 100f + " km", marginLeft + (float) (i) * start - (10 * f), getHeight() - ((i % 2) * 15 * f), axisPaint);
		}

		final float horizontalRatio = start * 5f / totalDistance;
		// A flat profile gets ratio 0 and is drawn along the bottom line.
		final float verticalRatio = maxAltitude > minAltitude ? start * 5f / (maxAltitude - minAltitude) : 0;

		// A segment is drawn only when the previous altitude is positive, so the first point and
		// any point at or below 0 m start no line.
		float previousAltitude = -1;
		float previousDistance = 0;

		for (final DistanceAltitudePoint p : points) {
			if (previousAltitude > 0) {
				c.drawLine(marginLeft + previousDistance * horizontalRatio, getHeight() - marginBottom - (previousAltitude - minAltitude) * verticalRatio, marginLeft + p.distance * horizontalRatio, getHeight()
						- marginBottom - (p.altitude - minAltitude) * verticalRatio, pathPaint);
			}

			previousAltitude = p.altitude;
			previousDistance = p.distance;
		}
	}

	public void setTourPath(final TourPath path) {
		points = new ArrayList<DiagramView.DistanceAltitudePoint>();

		float distance = 0;
		GAHGeoPoint previous = null;

		for (final TourPlacemark placemark : path.getPlacemarks()) {
			final GAHGeoPoint point = placemark.getCoordinate();

			if (previous != null) {
				final float[] results = new float[1];

				// Adds the distance in metres between consecutive placemarks.
				Location.distanceBetween(previous.getLatitude(), previous.getLongitude(), point.getLatitude(), point.getLongitude(), results);

				distance += results[0];
			}

			this.points.add(new DistanceAltitudePoint(distance, (float) point.getAltitude()));

			if (point.getAltitude() > maxAltitude) {
				maxAltitude = (float) point.getAltitude();
			}

			if (point.getAltitude() < minAltitude) {
				minAltitude = (float) point.getAltitude();
			}

			previous = point;
		}

		totalDistance = distance;
	}

	private class DistanceAltitudePoint {
		public float distance;
		public float altitude;

		public DistanceAltitudePoint(float distance, float altitude) {
			this.distance = distance;
			this.altitude = altitude;
		}
	}
}
