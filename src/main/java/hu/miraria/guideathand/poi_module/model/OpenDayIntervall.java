/*
 * One open range within a day, stored as separate hours and minutes. ExtraPOI.isOpenAt turns each
 * end into hour * 100 + minute and includes both ends, so 9:15 to 12:00 covers 915 through 1200. A
 * range whose end value is lower than its start matches no time.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;

public class OpenDayIntervall implements Serializable {
	private static final long serialVersionUID = 4498826545830060637L;
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	
	public int getFromHour() {
		return fromHour;
	}
	public int getFromMinute() {
		return fromMinute;
	}
	public int getToHour() {
		return toHour;
	}
	public int getToMinute() {
		return toMinute;
	}
	public void setFromHour(int fromHour) {
		this.fromHour = fromHour;
	}
	public void setFromMinute(int fromMinute) {
		this.fromMinute = fromMinute;
	}
	public void setToHour(int toHour) {
		this.toHour = toHour;
	}
	public void setToMinute(int toMinute) {
		this.toMinute = toMinute;
	}
}
