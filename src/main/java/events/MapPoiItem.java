package events;

import android.view.View;

import images.CachedBitmap;

/**
 * One event box of the day timetable (DayView): a name, a start and end time of day, an icon and
 * the listener fired when the box is tapped.
 */
public class MapPoiItem {

	private final String name;
	private final int startHour;
	private final int startMinute;
	private final int endHour;
	private final int endMinute;
	private final CachedBitmap icon;
	private final View.OnClickListener onClickListener;

	public MapPoiItem(String name, int startHour, int startMinute, int endHour, int endMinute, CachedBitmap icon, View.OnClickListener onClickListener) {
		this.name = name;
		this.startHour = startHour;
		this.startMinute = startMinute;
		this.endHour = endHour;
		this.endMinute = endMinute;
		this.icon = icon;
		this.onClickListener = onClickListener;
	}

	public String getName() {
		return name;
	}

	public int getStartHour() {
		return startHour;
	}

	public int getStartMinute() {
		return startMinute;
	}

	public int getEndHour() {
		return endHour;
	}

	public int getEndMinute() {
		return endMinute;
	}

	public CachedBitmap getIcon() {
		return icon;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	/**
	 * Two items overlap when their spans share more than a moment: one ending exactly when the
	 * other starts can share a row.
	 */
	public boolean overlaps(MapPoiItem other) {
		int start = startHour * 60 + startMinute;
		int end = endHour * 60 + endMinute;
		int otherStart = other.startHour * 60 + other.startMinute;
		int otherEnd = other.endHour * 60 + other.endMinute;

		return start < otherEnd && otherStart < end;
	}
}
