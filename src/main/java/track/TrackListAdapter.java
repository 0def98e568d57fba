/*
 * Supplies a list view with one row per recorded track, keeping the caller's PoiRecord list by
 * reference. getView reuses a recycled row when given and refills its title, trimmed date,
 * localized moment count, delete mark and thumbnail. setTracks and setSelectionMode call
 * notifyDataSetChanged so visible rows are rebuilt.
 */
package track;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.List;

import app.ui.BitmapCache;
import app.ui.ViewUtils;
import localization.LocalizedStrings;
import trackdata.PoiRecord;

/**
 * Rows of the track list: picture, title, start date and moment count. The item id is the track
 * id. In selection mode each row shows the delete mark.
 */
public class TrackListAdapter extends BaseAdapter {

	private Activity activity;
	private List<PoiRecord> tracks;
	private BitmapCache imageLoader;
	/**
	 * When true every row shows its delete mark; otherwise the mark is GONE and takes no space.
	 */
	private boolean selectionMode;

	public TrackListAdapter(Activity activity, List<PoiRecord> tracks, BitmapCache imageLoader) {
		this.activity = activity;
		this.tracks = tracks;
		this.imageLoader = imageLoader;
	}

	public void setTracks(List<PoiRecord> tracks) {
		this.tracks = tracks;
		notifyDataSetChanged();
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
		notifyDataSetChanged();
	}

	public int getCount() {
		return tracks.size();
	}

	public Object getItem(int position) {
		return tracks.get(position);
	}

	/**
	 * List callbacks that receive an item id get the track's database id directly.
	 */
	public long getItemId(int position) {
		return tracks.get(position).getId();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still holds the previous track's contents, so every field below is set on
		// each call.
		if (convertView == null) {
			convertView = ViewUtils.inflateScaled(activity, R.layout.track_list_item);
		}
		GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();
		LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		PoiRecord track = tracks.get(position);

		((TextView) convertView.findViewById(R.id.track_list_item_title)).setText(track.getTitle());
		// Keeps the first 16 characters, so yyyy-MM-dd HH:mm:ss shows as yyyy-MM-dd HH:mm; null or
		// shorter values pass unchanged.
		String date = track.getCreateDate();
		((TextView) convertView.findViewById(R.id.track_list_item_date)).setText(
				date != null && date.length() > 16 ? date.substring(0, 16) : date);
		((TextView) convertView.findViewById(R.id.track_list_item_moments)).setText(
				strings.getString("MomentsNum").replaceAll("%1", Integer.toString(track.getPoiCount())));
		convertView.findViewById(R.id.track_list_item_delete).setVisibility(selectionMode ? View.VISIBLE : View.GONE);

		ImageView image = (ImageView) convertView.findViewById(R.id.track_list_item_image);
		// A null picture name fails the check below before exists is tested; a missing file, a
		// null name or any loading failure shows the placeholder image.
		File thumbnail = new File(app.getSettings().momentsDir + "/" + track.getFirstPoiPicture());
		try {
			if (track.getFirstPoiPicture() != null && thumbnail.exists()) {
				image.setImageBitmap(imageLoader.getOrDownload(Uri.fromFile(thumbnail).toString()));
			} else {
				image.setImageResource(R.drawable.create_poi_nopics);
			}
		} catch (Exception ex) {
			Log.e(TrackListAdapter.class.getName(), "Cannot set up thumbnail!", ex);
			image.setImageResource(R.drawable.create_poi_nopics);
		}
		return convertView;
	}
}
