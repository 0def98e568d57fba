/*
 * One weekday in an opening schedule. ExtraPOI.isOpenAt compares dayNum with Calendar.DAY_OF_WEEK,
 * and the hour and minute ranges are filled through the list that the getter returns.
 */
package hu.miraria.guideathand.poi_module.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OpenDay implements Serializable {
	private static final long serialVersionUID = 3492486008178144086L;
	private List<OpenDayIntervall> dayIntervalls = new ArrayList<OpenDayIntervall>();
	private int dayNum;

	public List<OpenDayIntervall> getDayIntervalls() {
		return dayIntervalls;
	}

	public int getDayNum() {
		return dayNum;
	}

	public void setDayNum(int dayNum) {
		this.dayNum = dayNum;
	}
	

}
