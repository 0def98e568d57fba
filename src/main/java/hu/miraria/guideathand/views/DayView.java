/*
 * Draws a scrollable day schedule: a fixed left column of places, a quarter-hour timeline header,
 * and each place's events as boxes on rows of fixed height, with x proportional to minute of day.
 * Callers register places with addPlace and events with addEvent, which packs each event into a
 * row and widens the horizontal scroll range. onDraw derives scroll limits from that state and
 * paints events, places and header in that order, so the fixed parts cover scrolled content. Drags
 * move scrollX and scrollY through scrollBy, and short taps reach place or event listeners through
 * the same row walk that drawing uses.
 */
package hu.miraria.guideathand.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.ViewUtils;

import events.MapPoiItem;

import images.CachedBitmap;

public class DayView extends View {

	/**
	 * Maps a place id to its rows; each row holds the events that addEvent put there because no
	 * item already in the row overlapped them.
	 */
	private Map<Integer, List<List<MapPoiItem>>> eventRows;
	/**
	 * Holds a primary and a secondary label for each place; only the primary one is drawn.
	 */
	private Map<Integer, String[]> placeLabels;
	private Map<Integer, OnClickListener> placeClickListeners;
	/**
	 * Sets the on-screen order of places; drawing and tap handling walk it in this order and skip
	 * ids that have no rows.
	 */
	private List<Integer> placeIds;

	/**
	 * Starts one past the last minute of the day until the first event lowers it; setScale checks
	 * it to tell whether any event exists.
	 */
	private int earliestStartMinute = 24 * 60;
	private int latestEndMinute = 0;

	private boolean showCurrentTime = false;

	/**
	 * Negative total content height: starts at minus the header height and drops by rowHeight for
	 * each row addEvent creates, so a 60 px header with five 100 px rows gives -560.
	 */
	private float totalRowsHeight;
	/**
	 * Captured once at construction and used for the current-time line and the first horizontal
	 * centring.
	 */
	private int currentMinute;
	private String currentTimeText;

	/**
	 * 200 dp per hour times the setScale factor, so at density 2 one minute is 400/60, about 6.67
	 * px.
	 */
	private float pixelsPerMinute;

	/**
	 * Upper bound of scrollX, set so the earliest event lands just right of the place column.
	 */
	private float maxScrollX;
	private final float density = getResources().getDisplayMetrics().density;
	private final int headerHeight = (int) (30 * density);
	private final int tickLength = (int) (5 * density);
	private final int rowHeight = (int) (50 * density);
	private final int placeColumnWidth = (int) (75 * density);

	private Paint timelineBackgroundPaint;
	private final Paint placesBackgroundPaint;
	private Paint hourTextPaint;
	private final Paint hourLinePaint;
	private Paint currentTimeTextPaint;
	private Paint minuteTextPaint;
	private final Paint minuteLinePaint;
	private Paint poiBackgroundPaint;
	private Paint poiBorderPaint;
	private final Paint timelineLinePaint;
	private final Paint placesSeparatorPaint;

	private Paint hourTextBorderPaint;

	private Paint minuteTextBorderPaint;

	private Paint poiPrimaryBoldPaint;
	private Paint poiSecondaryBoldPaint;
	private Paint poiPrimaryPaint;
	private Paint poiSecondaryPaint;
	private Paint placesTextPaint;

	private Paint separatorPaint;

	private Paint currentTimeLinePaint;

	/**
	 * Added to every timeline x: minute m is drawn at scrollX + m * pixelsPerMinute, so later
	 * times come into view as the value grows more negative.
	 */
	private float scrollX;

	/**
	 * Kept between minScrollY and 0, so rows can only move upward from their resting place.
	 */
	private float scrollY;

	private float minScrollX;

	private float minScrollY;

	/**
	 * Offset that would put 15 minutes past the latest event end at x 0; it stays 0 until an event
	 * is added, and onDraw reads 0 as no events.
	 */
	private float latestEndX;

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.pixelsPerMinute = (200 * this.density) / 60f;
		// marks that the initial horizontal position has not been chosen yet
		this.scrollX = Integer.MAX_VALUE;
		// Provisional bound covering the whole day; addEvent and onDraw replace it.
		this.maxScrollX = -24 * 60 * this.pixelsPerMinute;

		this.eventRows = new HashMap<Integer, List<List<MapPoiItem>>>();
		this.placeLabels = new HashMap<Integer, String[]>();
		this.placeClickListeners = new HashMap<Integer, OnClickListener>();
		this.placeIds = new ArrayList<Integer>();

		this.totalRowsHeight = -this.headerHeight;

		final Calendar calendar = Calendar.getInstance();
		this.currentMinute = 60 * calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE);

		final int hour = calendar.get(Calendar.HOUR_OF_DAY);
		final int minute = calendar.get(Calendar.MINUTE);

		this.currentTimeText = twoDigits(hour) + ":" + twoDigits(minute);

		// Each color is read from the application settings by key, with the second argument as the
		// fallback.
		final Map<String, String> s = GuideAtHandApplication.getInstance().getSettings().values;

		timelineBackgroundPaint = new Paint();
		timelineBackgroundPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineGeneralBackgroundColor", getResources().getColor(R.color.listViewBG)));
		timelineBackgroundPaint.setAntiAlias(true);
		timelineBackgroundPaint.setFilterBitmap(true);
		timelineBackgroundPaint.setDither(true);

		// Copies the timeline paint so the places column shares its flags but takes its own color.
		placesBackgroundPaint = new Paint(timelineBackgroundPaint);

		placesBackgroundPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixPlacesGeneralBackgroundColor", getResources().getColor(R.color.listViewBG)));

		this.hourTextPaint = new Paint();
		hourTextPaint.setTextSize(20 * density);
		hourTextPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineHoursTextColor", Color.WHITE));
		hourTextPaint.setAntiAlias(true);
		hourTextPaint.setFilterBitmap(true);
		hourTextPaint.setDither(true);

		hourLinePaint = new Paint();
		this.hourLinePaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineHoursLineColor", Color.WHITE));
		this.hourLinePaint.setAntiAlias(true);
		this.hourLinePaint.setFilterBitmap(true);
		this.hourLinePaint.setDither(true);

		currentTimeTextPaint = new Paint();
		currentTimeTextPaint.setTextSize(20 * density);
		currentTimeTextPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixActualTimeTextColor", Color.BLACK));
		currentTimeTextPaint.setAntiAlias(true);
		currentTimeTextPaint.setFilterBitmap(true);
		currentTimeTextPaint.setDither(true);

		minuteTextPaint = new Paint();
		minuteTextPaint.setTextSize(10 * density);
		minuteTextPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineMinutesTextColor", Color.GRAY));
		minuteTextPaint.setAntiAlias(true);
		minuteTextPaint.setFilterBitmap(true);
		minuteTextPaint.setDither(true);

		minuteLinePaint = new Paint();
		this.minuteLinePaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineMinutesLineColor", Color.GRAY));
		this.minuteLinePaint.setAntiAlias(true);
		this.minuteLinePaint.setFilterBitmap(true);
		this.minuteLinePaint.setDither(true);

		poiBackgroundPaint = new Paint();
		poiBackgroundPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaBackgroundColor", Color.WHITE));
		poiBackgroundPaint.setAntiAlias(true);
		poiBackgroundPaint.setFilterBitmap(true);
		poiBackgroundPaint.setDither(true);

		poiBorderPaint = new Paint();
		this.poiBorderPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaBorderColor", Color.BLACK));
		this.poiBorderPaint.setStyle(Paint.Style.STROKE);
		this.poiBorderPaint.setAntiAlias(true);
		this.poiBorderPaint.setFilterBitmap(true);
		this.poiBorderPaint.setDither(true);

		// Line paints copy the border paint to inherit its STROKE style and smoothing flags, then
		// take their own colors.
		this.timelineLinePaint = new Paint(this.poiBorderPaint);
		this.timelineLinePaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineHorizontalLineColor", Color.BLACK));

		this.placesSeparatorPaint = new Paint(this.poiBorderPaint);
		this.placesSeparatorPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixPlacesSeparatorLineColor", Color.BLACK));

		this.hourTextBorderPaint = new Paint(this.poiBorderPaint);
		this.hourTextBorderPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineHoursTextColor", Color.BLACK));

		this.minuteTextBorderPaint = new Paint(this.poiBorderPaint);
		this.minuteTextBorderPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixTimelineMinutesTextColor", Color.BLACK));

		poiPrimaryBoldPaint = new Paint();
		poiPrimaryBoldPaint.setTextSize(14 * density);
		poiPrimaryBoldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		this.poiPrimaryBoldPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaPrimaryTextColor", Color.BLACK));
		this.poiPrimaryBoldPaint.setAntiAlias(true);
		this.poiPrimaryBoldPaint.setFilterBitmap(true);
		this.poiPrimaryBoldPaint.setDither(true);

		poiSecondaryBoldPaint = new Paint();
		poiSecondaryBoldPaint.setTextSize(14 * density);
		poiSecondaryBoldPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		this.poiSecondaryBoldPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaSecondaryTextColor", Color.GRAY));
		this.poiSecondaryBoldPaint.setAntiAlias(true);
		this.poiSecondaryBoldPaint.setFilterBitmap(true);
		this.poiSecondaryBoldPaint.setDither(true);

		poiPrimaryPaint = new Paint();
		poiPrimaryPaint.setTextSize(14 * density);
		this.poiPrimaryPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaPrimaryTextColor", Color.BLACK));
		this.poiPrimaryPaint.setAntiAlias(true);
		this.poiPrimaryPaint.setFilterBitmap(true);
		this.poiPrimaryPaint.setDither(true);

		poiSecondaryPaint = new Paint();
		poiSecondaryPaint.setTextSize(14 * density);
		this.poiSecondaryPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixCalveViaSecondaryTextColor", Color.GRAY));
		this.poiSecondaryPaint.setAntiAlias(true);
		this.poiSecondaryPaint.setFilterBitmap(true);
		this.poiSecondaryPaint.setDither(true);

		placesTextPaint = new Paint();
		placesTextPaint.setTextSize(10 * density);
		this.placesTextPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixPlacesTextColor", Color.WHITE));
		placesTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		placesTextPaint.setAntiAlias(true);
		placesTextPaint.setFilterBitmap(true);
		placesTextPaint.setDither(true);

		separatorPaint = new Paint();
		separatorPaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixSeparatorLine", Color.RED));
		separatorPaint.setStrokeWidth(2);

		currentTimeLinePaint = new Paint();
		this.currentTimeLinePaint.setColor(ViewUtils.parseColorOrDefault(s, "eventMatrixActualTimeBackgroundColor", Color.YELLOW));
		this.currentTimeLinePaint.setStrokeWidth(2);

	}

	/**
	 * Paints one row of events with its top at y: each item gets a filled and outlined box from
	 * its start minute to its end minute, then an optional icon and its name and time text,
	 * clipped to the box.
	 */
	private void drawEvents(final Canvas c, final int y, final List<MapPoiItem> row) {
		for (final MapPoiItem item : row) {
			final int startMinute = item.getStartHour() * 60 + item.getStartMinute();
			final int endMinute = item.getEndHour() * 60 + item.getEndMinute();

			c.drawRect(this.scrollX + startMinute * this.pixelsPerMinute, this.scrollY + y, this.scrollX + endMinute * this.pixelsPerMinute, this.scrollY + y
					+ this.rowHeight, this.poiBackgroundPaint);
			c.drawRect(this.scrollX + startMinute * this.pixelsPerMinute, this.scrollY + y, this.scrollX + endMinute * this.pixelsPerMinute, this.scrollY + y
					+ this.rowHeight, this.poiBorderPaint);

			// The save and restore pair keeps this item's clip from affecting the items drawn
			// after it.
			c.save();

			// The clip is inset 4 px on each side so text stays off the border.
			c.clipRect(this.scrollX + startMinute * this.pixelsPerMinute + 4, this.scrollY + y, this.scrollX + endMinute * this.pixelsPerMinute - 4, this.scrollY + y
					+ this.rowHeight);

			final Rect primaryBoldBounds = new Rect();
			this.poiPrimaryBoldPaint.getTextBounds(item.getName(), 0, item.getName().length(), primaryBoldBounds);

			float x = this.scrollX + startMinute * this.pixelsPerMinute + 20;

			// Only events lasting at least 15 minutes get an icon; content starts 20 px inside the
			// box either way.
			if (endMinute - startMinute >= 15) {
				final CachedBitmap bitmap = item.getIcon();

				float scale = 1;
				float height = bitmap.getHeight();

				// Icons taller than the row minus 4 px are scaled to fit; a 120 px icon in a 100
				// px row gets scale 96/120 = 0.8. Smaller icons keep scale 1, and both are centred
				// vertically.
				if (bitmap.getHeight() > this.rowHeight - 4) {
					scale = (float) (this.rowHeight - 4) * 1f / (float) bitmap.getHeight();
					height = bitmap.getHeight() * scale;
				}

				bitmap.draw(c, x, this.scrollY + y + (this.rowHeight - height) / 2, scale, this.poiBackgroundPaint);

				x += bitmap.getWidth() * scale + 10;
			}

			final String startTime = twoDigits(item.getStartHour()) + ":" + twoDigits(item.getStartMinute()) + " - " + twoDigits(item.getEndHour()) + ":" + twoDigits(item.getEndMinute());

			final Rect secondaryBounds = new Rect();
			this.poiPrimaryPaint.getTextBounds(startTime, 0, startTime.length(), secondaryBounds);

			// Each text block is as wide as the wider of the name and the time range.
			final float boxWidth = primaryBoldBounds.width() > secondaryBounds.width() ? primaryBoldBounds.width() : secondaryBounds.width();
			final float eventEndX = this.scrollX + endMinute * this.pixelsPerMinute;

			Paint nameP = this.poiPrimaryBoldPaint;
			Paint timeP = this.poiPrimaryPaint;

			boolean first = true;
			// Repeats the name-and-time block every boxWidth + 20 px while a whole block still
			// ends before the box edge. The first copy uses the primary paints and later copies
			// the secondary ones, so a long event shows its label several times.
			while (x + boxWidth + 20 < eventEndX) {
				if (!first) {
					nameP = this.poiSecondaryBoldPaint;
					timeP = this.poiSecondaryPaint;
				}

				c.drawText(item.getName(), x, this.scrollY + y + 5.0f + primaryBoldBounds.height(), nameP);
				c.drawText(startTime, x, this.scrollY + y + 10.0f + primaryBoldBounds.height() * 2, timeP);

				x += boxWidth + 20;

				first = false;
			}

			// When no block fitted, the name is cut one character at a time and given a " ..."
			// suffix. count grows while the first count+1 characters plus the suffix end left of
			// eventEndX - 10, and the first count characters are drawn. If the whole name fits, it
			// is drawn in full with the suffix; if not even one character fits, only the suffix is
			// drawn.
			if (first) {
				final String eventName = item.getName();

				final String suffix = " ...";

				int count = 0;

				float endX = x;

				while (count < eventName.length()) {
					final String s = eventName.substring(0, count + 1) + suffix;

					// Reuses primaryBoldBounds, so the text baselines below use the height of the
					// last string measured here.
					this.poiPrimaryBoldPaint.getTextBounds(s, 0, s.length(), primaryBoldBounds);

					endX = x + primaryBoldBounds.width();

					if (endX >= eventEndX - 10) {
						break;
					}

					count++;
				}

				c.drawText(eventName.substring(0, count) + suffix, x, this.scrollY + y + 5.0f + primaryBoldBounds.height(), this.poiPrimaryBoldPaint);
				c.drawText(startTime, x, this.scrollY + y + 10.0f + primaryBoldBounds.height() * 2, this.poiPrimaryPaint);
			}

			c.restore();
		}
	}

	/**
	 * Centres the text on centerX and sets its baseline half the text height above centerY, so
	 * passing the header bottom puts a label just above it.
	 */
	private void drawCenteredText(final Canvas c, final String text, final float centerX, final float centerY, final Paint paint) {
		final Rect r = new Rect();

		paint.getTextBounds(text, 0, text.length(), r);

		final float x = centerX - r.width() / 2;

		c.drawText(text, x, centerY - r.height() / 2, paint);
	}

	/**
	 * Paints the header at y 0 regardless of scrollY; it spans the full day and moves with
	 * scrollX.
	 */
	private void drawTimeline(final Canvas c) {
		c.drawRect(this.scrollX, 0, this.scrollX + 24 * 60 * this.pixelsPerMinute, this.headerHeight, this.timelineBackgroundPaint);

		// Draws 96 ticks, one per quarter hour, and every fourth one marks an hour: i = 36 is
		// labelled 09:00 and i = 37 is labelled 15.
		for (int i = 0; i < 24 * 4; i++) {
			final float x = i * 15 * this.pixelsPerMinute;
			final float base = this.headerHeight;

			if (i % 4 == 0) {
				this.drawCenteredText(c, twoDigits(i / 4) + ":00", this.scrollX + x, base, this.hourTextPaint);
				c.drawLine(this.scrollX + x, base - this.tickLength, this.scrollX + x, base, this.hourLinePaint);
			} else {
				this.drawCenteredText(c, String.valueOf(15 * (i % 4)), this.scrollX + x, this.headerHeight, this.minuteTextPaint);
				c.drawLine(this.scrollX + x, base - this.tickLength, this.scrollX + x, base, this.minuteLinePaint);
			}
		}

		c.drawLine(this.scrollX, this.headerHeight, this.scrollX + 24 * 60 * this.pixelsPerMinute, this.headerHeight, this.timelineLinePaint);
	}

	/**
	 * Paints the place column at x 0 regardless of scrollX, giving each place that has rows a
	 * block rowHeight tall per row.
	 */
	private void drawPlaces(final Canvas c) {
		int y = this.headerHeight;

		for (final int id : this.placeIds) {
			final List<List<MapPoiItem>> rows = this.eventRows.get(id);

			if (rows == null) {
				continue;
			}

			final String[] label = this.placeLabels.get(id);

			int bottom = y;

			for (final List<MapPoiItem> row : rows) {
				bottom += this.rowHeight;
			}

			c.drawRect(0, this.scrollY + y, this.placeColumnWidth, this.scrollY + bottom, this.placesBackgroundPaint);

			// The outline starts at -1 so its left edge falls outside the view.
			c.drawRect(-1, this.scrollY + y, this.placeColumnWidth, this.scrollY + bottom, this.placesSeparatorPaint);

			c.save();

			String text = label[0];

			StaticLayout layout = new StaticLayout(text, new TextPaint(this.placesTextPaint), this.placeColumnWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);

			// Drops the last word until the wrapped label fits the block height or no space is
			// left; a single word that is too tall is drawn as it is.
			while (layout.getHeight() > bottom - y) {
				final int index = text.lastIndexOf(" ");

				if (index < 0) {
					break;
				}

				text = text.substring(0, index);

				layout = new StaticLayout(text, new TextPaint(this.placesTextPaint), this.placeColumnWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, false);
			}

			// Centres the layout vertically in the block, shifted by scrollY.
			c.translate(0, this.scrollY + (y + bottom - layout.getHeight()) / 2);

			layout.draw(c);

			c.restore();

			y = bottom;
		}
	}

	/**
	 * Applies a drag delta, then clamps it. The max clamp runs before the min clamp, so when
	 * minScrollX exceeds maxScrollX, scrollX ends at minScrollX.
	 */
	private void scrollBy(final float dx, final float dy) {
		this.scrollX += dx;
		this.scrollY += dy;

		if (this.scrollX > this.maxScrollX) {
			this.scrollX = this.maxScrollX;
		}

		if (this.scrollX < this.minScrollX) {
			this.scrollX = this.minScrollX;
		}

		if (this.scrollY > 0) {
			this.scrollY = 0;
		}

		if (this.scrollY < this.minScrollY) {
			this.scrollY = this.minScrollY;
		}

		invalidate();
	}

	/**
	 * Pads one-character numbers with a leading zero: 7 gives 07 and 12 stays 12.
	 */
	private String twoDigits(final int x) {
		String number = String.valueOf(x);

		if (number.length() == 1) {
			number = "0" + number;
		}

		return number;
	}

	/**
	 * Puts the event in its place's first row that has no overlapping item; if no row qualifies,
	 * adds a new row and lowers totalRowsHeight. Then widens the horizontal limits. Rows keep
	 * their creation order, so earlier events take the upper rows.
	 */
	public void addEvent(final int placeId, final MapPoiItem item) {
		if (!this.eventRows.containsKey(placeId)) {
			this.eventRows.put(placeId, new ArrayList<List<MapPoiItem>>());
		}

		final List<List<MapPoiItem>> rows = this.eventRows.get(placeId);

		List<MapPoiItem> chosenRow = null;

		for (final List<MapPoiItem> row : rows) {
			boolean passed = false;

			// Every item in the row is checked, and any overlap rules the row out.
			for (final MapPoiItem p : row) {
				if (p.overlaps(item)) {
					passed = true;
				}
			}

			if (!passed) {
				chosenRow = row;

				break;
			}
		}

		if (chosenRow == null) {
			chosenRow = new ArrayList<MapPoiItem>();

			rows.add(chosenRow);

			this.totalRowsHeight -= this.rowHeight;
		}

		chosenRow.add(item);

		final int startMinute = item.getStartHour() * 60 + item.getStartMinute();

		if (startMinute < this.earliestStartMinute) {
			this.earliestStartMinute = startMinute;

			// At 6.67 px per minute with a 150 px column, a first event at 08:00 gives -3200 + 150
			// = -3050, which puts 08:00 exactly at the column edge.
			this.maxScrollX = -1 * startMinute * this.pixelsPerMinute + this.placeColumnWidth;
		}

		final int endMinute = item.getEndHour() * 60 + item.getEndMinute();

		if (endMinute > this.latestEndMinute) {
			this.latestEndMinute = endMinute;

			// The extra 15 minutes leaves space after the latest event at the right edge.
			this.latestEndX = -1 * (endMinute + 15) * this.pixelsPerMinute;
		}
	}

	/**
	 * Registers a place and its listener; the place is drawn only once addEvent gives it a row,
	 * and adding the same id twice lists it twice in placeIds.
	 */
	public void addPlace(final int placeId, final String primary, final String secondary, final OnClickListener listener) {
		placeIds.add(placeId);
		this.placeLabels.put(placeId, new String[] { primary, secondary });

		this.placeClickListeners.put(placeId, listener);
	}

	/**
	 * Turns the current-time line and its header label on or off and redraws right away.
	 */
	public void setShowCurrentTime(final boolean showCurrentTime) {
		this.showCurrentTime = showCurrentTime;

		invalidate();
	}

	/**
	 * Recomputes the scroll limits from the view size on every frame and picks the starting
	 * scrollX on the first frame. It then paints events, the time line, places, the timeline, the
	 * time label and a separator; later layers cover events scrolled under the column and header.
	 */
	@Override
	protected void onDraw(final Canvas c) {
		// With no events the whole day is scrollable, until 24:00 sits 15 px left of the view.
		if (this.latestEndX == 0) {
			this.minScrollX = -24 * 60 * this.pixelsPerMinute - 15;
			this.maxScrollX = this.placeColumnWidth;
		} else {
			// Lets the latest end plus 15 minutes reach the right edge: latestEndX + width +
			// minute * pixelsPerMinute equals the view width at that minute.
			this.minScrollX = this.latestEndX + getWidth();
		}

		// This lower bound brings the last row to the bottom edge; when all rows fit, it is
		// clamped to 0 and the rows cannot scroll.
		this.minScrollY = this.totalRowsHeight + getHeight();

		if (this.minScrollY > 0) {
			this.minScrollY = 0;
		}

		// On the first frame only, centres the current minute and clamps it: 12:00 at 6.67 px per
		// minute in a 1080 px view gives -4800 + 540 = -4260.
		if (this.scrollX == Integer.MAX_VALUE) {
			this.scrollX = -this.currentMinute * this.pixelsPerMinute + getWidth() / 2;

			if (this.scrollX > this.maxScrollX) {
				this.scrollX = this.maxScrollX;
			}

			if (this.scrollX < this.minScrollX) {
				this.scrollX = this.minScrollX;
			}
		}

		// Row tops advance rowHeight per row across places in placeIds order, matching drawPlaces
		// and onTouchEvent.
		int y = this.headerHeight;

		for (final int id : this.placeIds) {
			final List<List<MapPoiItem>> rows = this.eventRows.get(id);

			if (rows == null) {
				continue;
			}

			for (final List<MapPoiItem> row : rows) {
				drawEvents(c, y, row);

				y += this.rowHeight;
			}
		}

		final float currentTimeX = this.scrollX + this.currentMinute * this.pixelsPerMinute;

		if (this.showCurrentTime) {
			c.drawLine(currentTimeX, 2, currentTimeX, getHeight(), this.currentTimeLinePaint);
		}

		drawPlaces(c);
		drawTimeline(c);

		if (this.showCurrentTime) {
			final RectF timeLabel = new RectF(currentTimeX - 30 * density, 2, currentTimeX + 30 * density, this.headerHeight - 2);

			c.drawRoundRect(timeLabel, 2, 2, this.currentTimeLinePaint);

			drawCenteredText(c, this.currentTimeText, currentTimeX, this.headerHeight - 2, this.currentTimeTextPaint);
		}

		// Draws a line halfway across the area right of the place column; the halving uses integer
		// division.
		final float x = this.placeColumnWidth + (getWidth() - this.placeColumnWidth) / 2;

		c.drawLine(x, 0, x, getHeight(), separatorPaint);
	}

	/**
	 * Down position is used for tap detection, last position for drag deltas.
	 */
	private float downX;
	private float downY;

	private float lastX;
	private float lastY;

	private boolean dragging;

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			dragging = true;

			downX = event.getX();
			downY = event.getY();

			lastX = event.getX();
			lastY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragging) {
				final float dx = event.getX() - lastX;
				final float dy = event.getY() - lastY;

				// Scrolls only once either axis has moved more than 5 px since the last applied
				// step; lastX and lastY are not updated otherwise, so slow movement adds up until
				// it passes the threshold.
				if (Math.abs(dx) > 5 || Math.abs(dy) > 5) {
					scrollBy(dx, dy);

					lastX = event.getX();
					lastY = event.getY();
				}
			}

			return true;
		case MotionEvent.ACTION_UP:
			dragging = false;

			final float dx = event.getX() - downX;
			final float dy = event.getY() - downY;

			// An up event within 10 px of the down point on both axes counts as a tap; anything
			// farther was a drag and calls no listener.
			if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
				// Taps left of the column edge go to the place whose row contains downY. Because
				// the comparisons are strict, a tap exactly on a row edge hits nothing.
				if (event.getX() < this.placeColumnWidth) {
					int y = this.headerHeight;

					for (final int id : this.placeIds) {
						final List<List<MapPoiItem>> rows = this.eventRows.get(id);

						if (rows == null) {
							continue;
						}

						for (final List<MapPoiItem> row : rows) {
							if (this.downY > this.scrollY + y && this.downY < this.scrollY + y + this.rowHeight) {
								final OnClickListener l = this.placeClickListeners.get(id);

								if (l != null) {
									l.onClick(this);
								}

								return true;
							}

							y += this.rowHeight;
						}
					}
				} else {
					// Elsewhere, every event in the row under downY whose box spans downX has its
					// listener called; the loop does not stop at the first match.
					int y = this.headerHeight;

					for (final int id : this.placeIds) {
						final List<List<MapPoiItem>> rows = this.eventRows.get(id);

						if (rows == null) {
							continue;
						}

						for (final List<MapPoiItem> row : rows) {
							if (this.downY > this.scrollY + y && this.downY < this.scrollY + y + this.rowHeight) {
								for (final MapPoiItem p : row) {
									final int startMinute = p.getStartHour() * 60 + p.getStartMinute();
									final int endMinute = p.getEndHour() * 60 + p.getEndMinute();

									if (this.downX > this.scrollX + startMinute * this.pixelsPerMinute && this.downX < this.scrollX + endMinute * this.pixelsPerMinute) {
										if (p.getOnClickListener() != null) {
											p.getOnClickListener().onClick(this);
										}
									}
								}
							}

							y += this.rowHeight;
						}
					}
				}
			}

			return true;
		}

		// Any other action is passed to View's own handling.
		return super.onTouchEvent(event);
	}

	/**
	 * Rescales relative to 200 dp per hour. The scroll limits that addEvent set from the earliest
	 * start and the latest end are recomputed at the new scale; with no events, maxScrollX is the
	 * full-day value.
	 */
	public void setScale(float scale) {
		this.pixelsPerMinute = ((200 * density) / 60f) * scale;

		if (this.earliestStartMinute < 24 * 60) {
			this.maxScrollX = -1 * this.earliestStartMinute * this.pixelsPerMinute + this.placeColumnWidth;
		} else {
			this.maxScrollX = -24 * 60 * this.pixelsPerMinute;
		}

		// latestEndX stays 0 when there are no events, so onDraw keeps treating the view as empty.
		if (this.latestEndMinute > 0) {
			this.latestEndX = -1 * (this.latestEndMinute + 15) * this.pixelsPerMinute;
		}
	}
}
