package moment.pictures;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.infoathand_csit.R;

import java.util.List;

import app.ui.AppLogger;
import app.ui.BitmapCache;
import app.ui.BitmapCache.BitmapProcessor;
import app.ui.BitmapUtils;
import app.ui.ViewUtils;
import localization.LocalizedStrings;

/**
 * Adapter for the gallery
 *
 */
public class PoiPhotoGallery extends BaseAdapter {

	/** Logger for the class */
	private AppLogger logger = new AppLogger(PoiPhotoGallery.class.getName());

	/** The containing activity */
	private Activity activity;

	/** The image loader */
	private BitmapCache imageLoader;

	/** Placeholder bitmap for empty slider items */
	private Bitmap placeholderBitmap;

	/** The pictures od the gallery */
	private List<MomentPicture> pictures;

	/** Is it need to show all images (without placeholder) */
	private boolean unlimited;

	/** Are item sizes computed from the screen size (no placeholder item) */
	private boolean scaled;

	/**
	 * Creates an adapter for photo gallery
	 * 
	 * @param activity
	 *            the parent activity
	 * @param pictures
	 *            The pictures (MomentPicture)
	 * @param imageLoader
	 *            Helper for reading and caching bitmaps
	 * @param unlimited
	 *            Is it need to show all images
	 * @param scaled
	 *            Compute item sizes from the screen size
	 */
	public PoiPhotoGallery(Activity activity, List<MomentPicture> pictures,
			BitmapCache imageLoader, boolean unlimited, boolean scaled) {
		this.pictures = pictures;
		this.imageLoader = imageLoader;
		this.activity = activity;
		this.unlimited = unlimited;
		this.scaled = scaled;
		placeholderBitmap = ((GuideAtHandApplication) activity
				.getApplication()).getSettings().createPoiPhoto;
	}

	/**
	 * Returns the number of items
	 * 
	 * @return The number of items
	 */
	public int getCount() {
		// Limited mode caps at 10 items. With 3 pictures and no scaling this gives 4 items, the
		// last being the placeholder. With 12 pictures only the first 10 are shown.
		if (!unlimited) {
			if (pictures.size() < 10) {
				// Show one extra item for placeholder
				// (max. count is 10)
				return pictures.size() + (scaled ? 0 : 1);
			} else {
				// If we have 10 items show only 10 items (no placeholder)
				return 10;
			}
		} else {
			// Unlimited mode never adds a placeholder slot.
			return pictures.size();
		}
	}

	/**
	 * Returns the object that represents the element on the given position
	 * 
	 * @param position
	 *            The position
	 * @return the object
	 */
	public Object getItem(int position) {
		// Valid only below pictures.size(); the placeholder slot has no backing picture.
		return pictures.get(position);
	}

	/**
	 * Returns the id of the object of the given position
	 * 
	 * @param position
	 *            The position
	 * @return The id of the object
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns an item view
	 * 
	 * @param position
	 *            The position
	 * @param convertView
	 *            Convert view to use
	 * @param parent
	 *            The parent view
	 * @return The view
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		// Retrieve view
		if (convertView == null
				|| (convertView.findViewById(R.id.slider_item_label) == null) != (position < pictures
						.size())) {

			LayoutInflater inflater = activity.getLayoutInflater();
			// A new view is inflated when none is given or the given one has the other layout.
			// The labelled layout is meant for the placeholder slot at or past pictures.size().
			convertView = inflater.inflate(
					position < pictures.size() ? R.layout.moment_slider_item
							: R.layout.moment_slider_item_with_label, null);
		}

		// Do layout setup
		int w, h;
		// Layout params are reset on every bind, whether or not the view was recycled.
		LayoutParams params = new Gallery.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		convertView.setLayoutParams(params);
		if (!scaled) {
			// Fixed 282x211 dp box. With density 2.0 and a scale of 1.0 this is 564x422 px; the
			// int cast truncates.
			w = (int) (282f
					* activity.getResources().getDisplayMetrics().density * ViewUtils
						.getDensityScale(activity));
			h = (int) (211f
					* activity.getResources().getDisplayMetrics().density * ViewUtils
						.getDensityScale(activity));
		} else {
			// Scaled mode takes 80% of the screen width and 90% of its height. On a 1080x1920
			// screen with a scale of 1.0 this is 864x1728 px.
			w = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.8 * ViewUtils
					.getDensityScale(activity));
			h = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.9 * ViewUtils
					.getDensityScale(activity));
		}

		// Retrieve application and localized strings
		GuideAtHandApplication application = (GuideAtHandApplication) activity
				.getApplication();
		// These copies are final so the anonymous processor below can capture them.
		final int a = w;
		final int b = h;
		final int index = position;
		LocalizedStrings ls = application
				.getRegistrableSingleton(LocalizedStrings.class);

		// Show images or placeholder
		if (index < pictures.size()) {
			MomentPicture picture = pictures.get(index);
			try {
				String uri = "file://" + application.getSettings().momentsDir
						+ "/" + picture.getFileName();
				// Landscape bitmaps are given the target width, the others the target height.
				Bitmap bitmap = imageLoader.getProcessed(uri,
						new BitmapProcessor() {
							public Bitmap process(Bitmap bitmap) {
								// A failed decode passes through as null without processing.
								if (bitmap == null) {
									return null;
								}
								int width = bitmap.getWidth();
								int height = bitmap.getHeight();
								if (width > height) {
									bitmap = BitmapUtils.scaleAndRotate(bitmap,
											a, true, 0);
								} else {
									bitmap = BitmapUtils.scaleAndRotate(bitmap,
											b, true, 0);
								}
								return BitmapUtils.makeRoundedBitmap(bitmap,
										true);
							}
						}, 4);
				((ImageView) convertView
						.findViewById(R.id.slider_item_image))
						.setImageBitmap(bitmap);

				// Enable delete layer if needed
				View deleteLayer = convertView
						.findViewById(R.id.slider_item_delete_layer);
				// The flag is read at bind time, so the delete layer only changes when views are
				// rebound. The layer is sized to the processed bitmap so it covers exactly the
				// image.
				if (CreatePoiActivity.editMode) {
					deleteLayer.getLayoutParams().width = bitmap.getWidth();
					deleteLayer.getLayoutParams().height = bitmap.getHeight();
					deleteLayer.setVisibility(View.VISIBLE);
				} else {
					deleteLayer.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// On failure the image and the delete layer are cleared.
				((ImageView) convertView
						.findViewById(R.id.slider_item_image))
						.setImageBitmap(null);
				convertView.findViewById(R.id.slider_item_delete_layer)
						.setVisibility(View.GONE);
				logger.error("Cannot open bitmap: "
						+ application.getSettings().momentsDir + "/"
						+ picture.getFileName(), ex);
			}
		} else {
			try {
				((ImageView) convertView
						.findViewById(R.id.slider_item_image))
						.setImageBitmap(placeholderBitmap);
				convertView.findViewById(R.id.slider_item_delete_layer)
						.setVisibility(View.GONE);
				// The number of remaining slots is 10 minus the stored pictures; 3 pictures put
				// "7" in place of %1. With no pictures at all, a different prompt key is used.
				String str = String
						.valueOf(10
								- pictures.size());
				((TextView) convertView.findViewById(R.id.slider_item_label))
						.setText(ls.getString(pictures.size() == 0 ? "ClickHereToTakePhotos"
								: "MorePhotoShots").replace(
								"%1", str));
			} catch (Exception ex) {
				logger.error("Cannot poi photo!", ex);
			}
		}

		return convertView;
	}
}
