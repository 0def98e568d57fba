/*
 * A POI extended with contact fields, a category, child events and an opening schedule. The
 * schedule is a list of OpenIntervall date ranges; each holds OpenDay weekday entries, and each of
 * those holds OpenDayIntervall hour and minute ranges. isOpenAt walks these three levels, and an
 * empty schedule counts as always open. getOpenPeriodText returns the explicit open text when set,
 * otherwise a span from the first interval's start to the last interval's end. Visibility is
 * overridden to skip the licence check in POI.
 */
package hu.miraria.guideathand.poi_module.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.LicenseManager;
import app.ui.StringUtils;

public class ExtraPOI extends POI {
	private static final long serialVersionUID = -7422330078265618176L;
	private String address;
	private String category;
	private String email;
	private String fax;
	private String phone1;
	private String phone2;
	private String mobile;
	private String html;
	private int parentEvent;
	
	private String skype;
	/**
	 * Kept in step with the title by the setTitle override, which stores
	 * StringUtils.normalizeForSearch of each new title.
	 */
	private String filterTitle;
	private float timelineScale;
	private List<Integer> mainCategories = new ArrayList<Integer>();
	
	/**
	 * Order matters: getOpenPeriodText uses the first element's start date and the last element's
	 * end date.
	 */
	private List<OpenIntervall> intervalls = new ArrayList<OpenIntervall>();
	private List<Integer> pois = new ArrayList<Integer>();
	private List<ExtraPOI> childEvents = new ArrayList<ExtraPOI>();
	private String openText;
	
	public ExtraPOI() {
		super();
		parentEvent = 0;
	}
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		filterTitle = StringUtils.normalizeForSearch(title);
	}
	
	public String getAddress() {
		return address;
	}

	public String getCategory() {
		return category;
	}

	public List<ExtraPOI> getChildEvents() {
		return childEvents;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getOpenPeriodText() {
		if (openText != null) {
			return openText;
		}
		if (intervalls.size() == 0) {
			return "";
		}
		// Calendar months are 0-based and go to getMonthName unchanged. A schedule from 3 May to
		// 30 September yields getMonthName(4) + " 3. - " + getMonthName(8) + " 30.".
		OpenIntervall firstInterval = intervalls.get(0);
		Calendar cal = Calendar.getInstance();
		cal.setTime(firstInterval.getFromDate());
		String period = StringUtils.getMonthName(cal.get(Calendar.MONTH)) + " ";
		period += cal.get(Calendar.DAY_OF_MONTH) + ". - ";
		cal.setTime(intervalls.get(intervalls.size() - 1).getToDate());
		period += StringUtils.getMonthName(cal.get(Calendar.MONTH)) + " ";
		period += cal.get(Calendar.DAY_OF_MONTH) + ".";
		return period;
	}
	
	public String getFax() {
		return fax;
	}

	public String getFilterTitle() {
		return filterTitle;
	}
	
	public List<OpenIntervall> getIntervalls() {
		return intervalls;
	}
	
	public List<Integer> getMainCategories() {
		return mainCategories;
	}
	
	public String getMobile() {
		return mobile;
	}
	
	public int getParentEvent() {
		return parentEvent;
	}


	public String getPhone1() {
		return phone1;
	}
	
	public String getPhone2() {
		return phone2;
	}
	
	public String getHtml() {
		return html;
	}

	public List<Integer> getPois() {
		return pois;
	}


	public String getSkype() {
		return skype;
	}

	public float getTimelineScale() {
		return timelineScale;
	}

	public boolean isOpenNow() {
		Date now = new Date();
		return isOpenAt(now);
	}
	
	public boolean isOpenAt(Date time) {
		Calendar tmpCal = Calendar.getInstance();
		tmpCal.setTime(time);
		// No intervals means no restriction, so any time counts as open.
		if (intervalls.size() == 0) {
			return true;
		}
		long nowTime = tmpCal.getTimeInMillis();
		// Quick rejection: the first interval covering the instant must list this weekday, or the
		// POI is closed.
		if (!isOpenOnDay(tmpCal.get(Calendar.DAY_OF_WEEK), nowTime))
			return false;
		
		int dayNum = tmpCal.get(Calendar.DAY_OF_WEEK);
		// time of day encoded as hour * 100 + minute
		int timeOfDay = tmpCal.get(Calendar.HOUR_OF_DAY) * 100 + tmpCal.get(Calendar.MINUTE);
		for (OpenIntervall interval : intervalls) {
			// Skips intervals whose date range does not contain the instant; the bounds are the
			// cached start and end of their dates.
			if (interval.getFromTime() > nowTime || interval.getToTime() < nowTime) {
				continue;
			}
			for (OpenDay day : interval.getOpenDays()) {
				if (day.getDayNum() != dayNum) {
					continue;
				}
				for (OpenDayIntervall dayInt : day.getDayIntervalls()) {
					// Both ends are inclusive. For a range 8:30 to 17:00, 830 through 1700 match,
					// so 17:00 is open and 17:01 (1701) is not.
					if (dayInt.getFromHour() * 100 + dayInt.getFromMinute() <= timeOfDay && dayInt.getToHour() * 100 + dayInt.getToMinute() >= timeOfDay) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only the first interval whose range covers the time is consulted, even if a later one also
	 * covers it; if none covers it, the result is false.
	 */
	public boolean isOpenOnDay(int dayNum, long time) {
		if (intervalls.size() == 0) {
			return true;
		}
		for (OpenIntervall interval : intervalls) {
			if (interval.getFromTime() <= time && interval.getToTime() >= time)
				return interval.getDowMap().containsKey(dayNum);
		}
		return false;
	}
	
	@Override
	public boolean isVisible(LicenseManager licenseManager) {
		// Always true, so an ExtraPOI never checks a licence, unlike the base POI.isVisible.
		return true;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public void setCategory(String category) {
		this.category = category;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}
	
	public void setFax(String fax) {
		this.fax = fax;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}

	
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	
	public void setOpenText(String openPeriod) {
		this.openText = openPeriod;
	}
	
	public void setParentEvent(int parentEvent) {
		this.parentEvent = parentEvent;
	}
	
	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}
	
	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}
	
	public void setSkype(String skype) {
		this.skype = skype;
	}
	
	public void setTimelineScale(float timelineScale) {
		this.timelineScale = timelineScale;
	}

}
