/*
 * A point of interest extended with the track and track point it belongs to, a picture count, a
 * sound file name and a creation date kept as a string. Plain get/set properties: the ids and
 * count start at 0, the file name and date stay null until set.
 */
package hu.miraria.guideathand.moments_module.model;

import hu.miraria.guideathand.poi_module.model.POI;

public class Moment extends POI {
	
	private static final long serialVersionUID = 747519814813143464L;
	private int trackPointId = 0;
	private int trackId = 0;
	private int pictureNum = 0;
	private String soundFileName;
	private String createDate;

	public String getCreateDate() {
		return createDate;
	}

	public int getPictureNum() {
		return pictureNum;
	}

	public String getSoundFileName() {
		return soundFileName;
	}
	
	public int getTrackId() {
		return trackId;
	}

	public int getTrackPointId() {
		return trackPointId;
	}	
	
	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setPictureNum(int pictureNum) {
		this.pictureNum = pictureNum;
	}

	public void setSoundFileName(String soundFileName) {
		this.soundFileName = soundFileName;
	}

	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public void setTrackPointId(int trackPointId) {
		this.trackPointId = trackPointId;
	}

}
