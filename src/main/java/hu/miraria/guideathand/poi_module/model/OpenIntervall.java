/*
 * A date range within which the POI opens on the weekdays listed in openDays. Day, month and year
 * fields are turned into Dates on first request and cached along with their millisecond values. A
 * year of 0 means the current year at that first request. The start is set to 00:00 and the end to
 * 23:59, so both boundary days are included. getDowMap indexes the days by dayNum for
 * ExtraPOI.isOpenOnDay.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OpenIntervall implements Serializable {
	private static final long serialVersionUID = -4488262445950269359L;
	private int fromDay;
	private int fromMonth;
	private int fromYear = 0;
	
	private int toDay;
	private int toMonth;
	private int toYear = 0;
	
	private List<OpenDay> openDays = new ArrayList<OpenDay>();
	/**
	 * Built on the first getDowMap call and never rebuilt, so days added to openDays later are not
	 * in it; with duplicate dayNums the last one wins.
	 */
	private Map<Integer, OpenDay> dowMap;
	private Date fromDate = null;
	private Date toDate = null;
	private long fromTime;
	private long toTime;
	
	public Map<Integer, OpenDay> getDowMap() {
		if (dowMap == null) {
			dowMap = new HashMap<Integer, OpenDay>();
			for (OpenDay day : getOpenDays()) {
				dowMap.put(day.getDayNum(), day);
			}
		}
		return dowMap;
	}
	
	public Date getFromDate() {
		if (fromDate != null) {
			return fromDate;
		}
		// Starts from the current time, so only the fields set below change; seconds and
		// milliseconds keep the current time's values.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, getFromYear() == 0 ? cal.get(Calendar.YEAR) : getFromYear());
		// The stored month goes straight into Calendar.MONTH, so 0 means January.
		cal.set(Calendar.MONTH, getFromMonth());
		cal.set(Calendar.DAY_OF_MONTH, getFromDay());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		// Once cached, later calls to setFromDay, setFromMonth or setFromYear no longer change the
		// returned date.
		fromDate = cal.getTime();
		return fromDate;
	}
	
	public int getFromDay() {
		return fromDay;
	}
	public int getFromMonth() {
		return fromMonth;
	}
	
	public long getFromTime() {
		// 0 marks "not yet computed", so the value is derived from getFromDate once and then
		// reused.
		if (fromTime == 0) {
			fromTime = getFromDate().getTime();
		}
		return fromTime;
	}
	
	
	public int getFromYear() {
		return fromYear;
	}
	public List<OpenDay> getOpenDays() {
		return openDays;
	}
	public Date getToDate() {
		if (toDate != null) {
			return toDate;
		}
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, getToYear() == 0 ? cal.get(Calendar.YEAR) : getToYear());
		cal.set(Calendar.MONTH, getToMonth());
		cal.set(Calendar.DAY_OF_MONTH, getToDay());
		// Set to 23:59 so the whole final day falls inside the range.
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		toDate = cal.getTime();
		return toDate;
	}

	public int getToDay() {
		return toDay;
	}

	public int getToMonth() {
		return toMonth;
	}
	
	public long getToTime() {
		if (toTime == 0) {
			toTime = getToDate().getTime();
		}
		return toTime;
	}
	
	public int getToYear() {
		return toYear;
	}
	
	public void setFromDay(int fromDay) {
		this.fromDay = fromDay;
	}
	
	public void setFromMonth(int fromMonth) {
		this.fromMonth = fromMonth;
	}

	public void setFromYear(int fromYear) {
		this.fromYear = fromYear;
	}

	public void setToDay(int toDay) {
		this.toDay = toDay;
	}

	public void setToMonth(int toMonth) {
		this.toMonth = toMonth;
	}

	public void setToYear(int toYear) {
		this.toYear = toYear;
	}
}
