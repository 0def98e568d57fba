/*
 * Serializable reminder settings for one POI: a delivery target (in-app by default), a lead-time
 * index starting at 0, plus an event id and an alert time.
 */
package hu.miraria.guideathand.reminder_module.model;

import java.io.Serializable;
import java.util.Date;

public class Reminder implements Serializable {
	private static final long serialVersionUID = 1193596208937815469L;

	private long eventID;
	private Date alertTime;
	private boolean inApp = true;
	private int timeIndex = 0;

	/**
	 * Compares settings only: event id and alert time are ignored, and null never matches.
	 */
	public boolean matchesSettings(Reminder b) {
		if (b == null) {
			return false;
		}

		return inApp == b.getInApp() && timeIndex == b.getTimeIndex();
	}

	public Date getAlertTime() {
		return alertTime;
	}

	public long getEventID() {
		return eventID;
	}

	public int getTimeIndex() {
		return timeIndex;
	}

	public boolean getInApp() {
		return inApp;
	}

	public void setAlertTime(Date alertDate) {
		this.alertTime = alertDate;
	}

	public void setEventID(long eventID) {
		this.eventID = eventID;
	}

	public void setInApp(boolean inApp) {
		this.inApp = inApp;
	}

	public void setTimeIndex(int timeIndex) {
		this.timeIndex = timeIndex;
	}
}
