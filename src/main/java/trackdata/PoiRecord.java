package trackdata;

/**
 * One recorded track: a row of Track in tracks.db with its title (TrackContext), the number of its
 * moments, its length in metres and its duration in seconds. TrackManager fills it.
 */
public class PoiRecord {
	private int id;
	private String walkId;
	private String createDate;
	private String sentAt;
	private String type;
	private String zipFileName;
	private String ownComment;
	private String title;
	private String firstPoiPicture;
	private int poiCount;
	private boolean hidden;
	private long distance;
	private long duration;

	public int getId() {
		return id;
	}

	/** The server's walk id (Track.tour_id) that an upload sends and its reply sets. */
	public String getWalkId() {
		return walkId;
	}

	/** Track.startDate, "yyyy-MM-dd HH:mm:ss". */
	public String getCreateDate() {
		return createDate;
	}

	/** Track.lastUploadDate, null until the track is uploaded. */
	public String getSentAt() {
		return sentAt;
	}

	/** Track.type: the kind of map the track was recorded on (goto_explore's mode), or null. */
	public String getType() {
		return type;
	}

	public String getZipFileName() {
		return zipFileName;
	}

	public String getOwnComment() {
		return ownComment;
	}

	public String getTitle() {
		return title;
	}

	/** Name of the moment thumbnail in the moments dir that stands for the track, or null. */
	public String getFirstPoiPicture() {
		return firstPoiPicture;
	}

	public int getPoiCount() {
		return poiCount;
	}

	/** A track deleted without its moments stays hidden until its last moment is deleted. */
	public boolean isHidden() {
		return hidden;
	}

	public long getDistance() {
		return distance;
	}

	public long getDuration() {
		return duration;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setWalkId(String walkId) {
		this.walkId = walkId;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setSentAt(String sentAt) {
		this.sentAt = sentAt;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setZipFileName(String zipFileName) {
		this.zipFileName = zipFileName;
	}

	public void setOwnComment(String ownComment) {
		this.ownComment = ownComment;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFirstPoiPicture(String firstPoiPicture) {
		this.firstPoiPicture = firstPoiPicture;
	}

	public void setPoiCount(int poiCount) {
		this.poiCount = poiCount;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}
}
