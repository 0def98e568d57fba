package moment.pictures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.BitmapCache;
import app.ui.SliderHelper;
import app.ui.ViewUtils;
import localization.LocalizedStrings;
import track.TrackManager;

/**
 * Adapter for managing the list of made moments grouped by date
 * 
 */
public class MomentGroupAdapter extends BaseAdapter {

	/** The application */
	private GuideAtHandApplication app;

	/** The repository */
	private MomentDao repository;

	/** The activity */
	private Activity activity;

	/** The connected track, 0 for all moments */
	private int trackId;

	/** Should we show dates */
	private boolean showDates;

	/** Groups of the items by date */
	private Map<String, List<Moment>> dateGroups = new HashMap<String, List<Moment>>();

	/** The dates */
	private List<String> dates = new ArrayList<String>();

	/** Helper for reading and caching bitmaps */
	private BitmapCache imageLoader;

	/** Placeholder bitmap */
	private Bitmap placeholderBitmap;

	/** Indicates we are in delete mode */
	private boolean deleteMode = false;

	/**
	 * Initialize
	 * 
	 * @param repository
	 *            The repository
	 * @param trackId
	 *            The track whose moments are shown, 0 for all
	 * @param showDates
	 *            Should we show dates
	 * @param imageLoader
	 *            Helper for read and caching bitmaps
	 * @param activity
	 *            The activity
	 */
	public MomentGroupAdapter(MomentDao repository, int trackId,
			boolean showDates, BitmapCache imageLoader, Activity activity) {
		// Groups are built right away, so getCount is valid from the first call.
		this.activity = activity;
		this.imageLoader = imageLoader;
		this.app = (GuideAtHandApplication) activity.getApplication();
		this.repository = repository;
		this.showDates = showDates;
		this.trackId = trackId;
		// Decoded once and shared by every box that has no thumbnail.
		this.placeholderBitmap = BitmapFactory.decodeResource(
				activity.getResources(), R.drawable.create_poi_nopics);

		rebuildGroups();
	}

	/**
	 * Rebuilds the group for the current track
	 */
	private void rebuildGroups() {
		// Fresh collections are used, so lists handed out earlier by getItem are never altered.
		dateGroups = new HashMap<String, List<Moment>>();
		dates = new ArrayList<String>();

		Iterable<Moment> moments;
		// Track 0 means all moments.
		if (trackId == 0) {
			moments = repository.getAllMoments();
		} else {
			moments = repository.getMomentsByTrack(trackId);
		}
		for (Moment moment : moments) {
			// The key is the first 10 characters of the create date, so that string must be at
			// least 10 long. Moments keep repository order within a group.
			String group = moment.getCreateDate().substring(0, 10);
			if (!dates.contains(group)) {
				dates.add(group);
				dateGroups.put(group, new ArrayList<Moment>());
			}
			dateGroups.get(group).add(moment);
		}

		// Plain string comparison, reversed. This gives newest-first only when the prefix is
		// year-first and fixed width.
		Collections.sort(dates, new Comparator<String>() {
			public int compare(String o1, String o2) {
				return o2.compareTo(o1);
			}
		});
	}

	/**
	 * Create a truncated description (first line or first 16 characters)
	 * 
	 * @param description
	 *            The description
	 * @return The truncated description
	 */
	private String truncateDescription(String description) {
		// Example: "Lunch at the lake\nmore" is cut to its first line (17 chars), then to 16,
		// giving "Lunch at the lak...". Short single-line text is returned trimmed but otherwise
		// unchanged.
		if (description == null) {
			return "";
		}
		description = description.trim();
		int charLimit = 16;
		boolean cropped = false;
		int newLinePos = description.indexOf("\n");
		if (newLinePos >= 0) {
			description = description.substring(0, newLinePos);
			cropped = true;
		}
		if (description.length() > charLimit) {
			description = description.substring(0, charLimit);
			cropped = true;
		}
		if (cropped) {
			description = description + "...";
		}
		return description;
	}

	/**
	 * Applies custom coloring to the views
	 *
	 * @param parent The parent
	 */
	private void applyCustomColors(View parent) {
		Map<String, String> configuration = GuideAtHandApplication
				.getInstance().getSettings().values;
		// Zero means "not configured", so a configured value of 0 cannot be applied. When a color
		// is missing the view keeps its current color, including one left on a recycled view.
		int backgroundColor = ViewUtils.parseColorOrZero(configuration,
				"customBackgroundColor");

		if (backgroundColor != 0) {
			((TextView) parent.findViewById(R.id.moment_group_item_date)).setTextColor(backgroundColor);
		}

		int titleColor = ViewUtils.parseColorOrZero(configuration,
				"customTitleColor");
		if (titleColor != 0) {
			parent.findViewById(R.id.moment_group_item_date_container).setBackgroundColor(titleColor);
		}

	}

	/**
	 * Return the number of items
	 * 
	 * @return the number of items
	 */
	public int getCount() {
		// One row per date group, not per moment.
		return dates.size();
	}

	/**
	 * Returns the list of the items in the given group
	 * 
	 * @param position
	 *            The position of the group
	 * @return the Collection of the items
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	public Object getItem(int position) {
		return dateGroups.get(dates.get(position));
	}

	/**
	 * Returns the position as item id
	 * 
	 * @param position
	 *            The position
	 * @return returns the position
	 * @see android.widget.BaseAdapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns a view with boxes in lines
	 * 
	 * @param position
	 *            The position
	 * @param convertView
	 *            The convert view
	 * @param parent
	 *            The parent
	 * @return The view
	 * @see android.widget.BaseAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Create view if it is needed
		if (convertView == null) {
			convertView = ViewUtils.inflateScaled(activity,
					R.layout.moment_group_item);
		}

		// Apply custom colors
		applyCustomColors(convertView);

		// Set the date text
		((TextView) convertView.findViewById(R.id.moment_group_item_date))
				.setText(dates.get(position));

		// Hide date if dates are not shown
		if (!showDates) {
			// Never set back to visible. This is consistent only because showDates is assigned
			// solely in the constructor.
			convertView.findViewById(R.id.moment_group_item_date_container)
					.setVisibility(View.GONE);
		}

		// Place boxes into the container
		List<Moment> moments = (List<Moment>) getItem(position);
		LinearLayout boxContainer;
		LinearLayout currentBoxRow = null;

		boxContainer = (LinearLayout) convertView
				.findViewById(R.id.moment_group_item_boxes);
		// A recycled view still holds the boxes of another group.
		boxContainer.removeAllViews();

		// Two square boxes per row, each half the display width; a 720 px display gives 360x360
		// boxes.
		int boxSize = activity.getWindowManager().getDefaultDisplay().getWidth() / 2;

		for (int i = 0; i < moments.size(); i++) {
			final Moment moment = moments.get(i);
			// A new row starts at every even index, so an odd count leaves one box in the last
			// row.
			if (i % 2 == 0) {
				currentBoxRow = new LinearLayout(activity);
				currentBoxRow.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, boxSize));
				currentBoxRow.setOrientation(LinearLayout.HORIZONTAL);
				boxContainer.addView(currentBoxRow);
			}

			View box = ViewUtils.inflateScaled(activity, R.layout.moment_box);
			box.findViewById(R.id.moment_box_delete_layer).setVisibility(
					deleteMode ? View.VISIBLE : View.GONE);
			box.setLayoutParams(new LinearLayout.LayoutParams(boxSize, boxSize));
			// The thumbnail file is named "mt_" plus the moment id; if it is missing, the
			// placeholder is used.
			File thumbnail = new File(app.getSettings().momentsDir + "/mt_"
					+ moment.getId());
			((TextView) box.findViewById(R.id.moment_box_pic_num)).setText(Integer.toString(moment.getPictureNum()));
			try {
				if (thumbnail.exists()) {
					((ImageView) box.findViewById(R.id.moment_box_image))
							.setImageBitmap(imageLoader.getOrDownload(Uri.fromFile(thumbnail).toString()));
				} else {
					((ImageView) box.findViewById(R.id.moment_box_image))
							.setImageBitmap(placeholderBitmap);
				}
			} catch (Exception ex) {
				// Any load error falls back to the placeholder rather than leaving the previous
				// image.
				Log.e(MomentGroupAdapter.class.getName(),
						"Cannot set up thumbnail!", ex);
				((ImageView) box.findViewById(R.id.moment_box_image))
						.setImageBitmap(placeholderBitmap);
			}
			box.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The mode is read at click time, so a toggle affects clicks even before views
					// are rebound.
					if (!deleteMode) {
						Intent intent = new Intent(activity,
								CreatePoiActivity.class);
						List<MomentPicture> pics = repository.getPictures(moment);
						// The remaining slot count mirrors the limit of 10 pictures; 4 stored
						// pictures leave 6. This is set in the static field before the activity
						// starts, so the activity can read it.
						TrackManager.currentMoment = repository
								.createPictureStore(moment.getId(),
										10 - pics.size());
						// If CreatePoiActivity is already in the task, the activities above it are
						// cleared.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("modifyPoiData", true);
						intent.putExtra("poi_id", moment.getId());

						SliderHelper.resetSelectedIndex();
						activity.startActivity(intent);
					} else {
						LocalizedStrings ls = app
								.getRegistrableSingleton(LocalizedStrings.class);

						// Ask for confirmation
						String message = moment.getTrackPointId() > 0 ? ls
								.getString("DeleteCreatedPoiInTrackAlert")
								+ "\n"
								+ ls.getString("DeleteCreatedPoiConfirm") : ls
								.getString("DeleteCreatedPoiConfirm");
						AlertDialog.Builder builder = new AlertDialog.Builder(
								activity);
						builder.setIcon(android.R.drawable.ic_dialog_alert)
								.setMessage(message)
								.setPositiveButton(ls.getString("MapAlertYes"),
										new DialogInterface.OnClickListener() {
											// The rebuild must come before notifyDataSetChanged so
											// the new counts and lists are used. Deleting the last
											// moment of a date removes that whole group.
											public void onClick(
													DialogInterface dialog, int id) {
												// Send delete to repository
												repository.deleteMoment(moment);

												// Rebuild groups
												rebuildGroups();

												// Reload the manager
												notifyDataSetChanged();
											}
										})
								.setNegativeButton(ls.getString("MapAlertNo"), null)
								.show();
					}
				}
			});
			currentBoxRow.addView(box);

			// Disable buttons depending on existing data
			box.findViewById(R.id.moment_box_track).setVisibility(
					moment.getTrackId() != 0 ? View.VISIBLE : View.INVISIBLE);
			// Only an exactly empty string hides the note icon. INVISIBLE rather than GONE keeps
			// the icons in fixed positions.
			box.findViewById(R.id.moment_box_note).setVisibility(
					"".equals(moment.getDescription()) ? View.INVISIBLE
							: View.VISIBLE);
			box.findViewById(R.id.moment_box_sound).setVisibility(
					moment.getSoundFileName() == null ? View.INVISIBLE
							: View.VISIBLE);

			((TextView) box.findViewById(R.id.moment_box_caption))
					.setText(truncateDescription(moment.getDescription()));
		}
		return convertView;
	}

	/**
	 * Turn on or turn off delete mode
	 * 
	 * @param deleteMode
	 *            Turn on / off
	 */
	public void setDeleteMode(boolean deleteMode) {
		// Rebinding is needed so every box picks up the new delete-layer visibility.
		this.deleteMode = deleteMode;
		notifyDataSetChanged();
	}
}
