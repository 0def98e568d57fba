/*
 * Drives three panels that slide in on an activity: a POI picture box, a moment picture box and an
 * extra-POI info box. showPoi and showMomentPictures load a picture list, reset its index, show
 * the first picture and start a slideshow. The slideshow posts a Runnable on one shared Handler,
 * which moves the index forward modulo the list size and posts itself again every delay
 * milliseconds. The hide methods remove those pending callbacks so the slideshows stop. Each
 * decode replaces a held Bitmap and recycles the old one once the view shows the new one, and
 * click listeners open POI detail or editing screens.
 */
package app.calvevia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.KetoszActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.CreatePoiActivity;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.poi_module.model.POIPicture;
import hu.miraria.guideathand.views.ManagedImageView;
import hu.miraria.guideathand.views.PictureBoxView;
import hu.miraria.infoathand_csit.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.ui.AnimationHelper;
import app.ui.AppLogger;
import app.ui.BitmapUtil;
import app.ui.SliderHelper;

/**
 * The activity passed in must contain every view id looked up here, since the lookups are cast and
 * used without null checks, apart from one in showExtraPoi.
 */
public class CalveViaController {
	private Activity activity;
	private AppSettings storage;

	private AppLogger log = new AppLogger(CalveViaController.class.getName());

	/**
	 * Created with no arguments, the Handler binds to the Looper of the thread that builds this
	 * controller. Both slideshows share it, so each removeCallbacks call names its own Runnable.
	 */
	private Handler handler = new Handler();
	/**
	 * Pause in milliseconds between slides, used by both the POI and moment slideshows.
	 */
	private long delay = 5000L;

	private List<POIPicture> poiPictures;
	private List<MomentPicture> momentPictures;
	private int momentIndex;
	private int pictureIndex;

	/**
	 * The bitmaps on screen now are kept so the next decode can recycle them after the views have
	 * moved to the new image.
	 */
	private Bitmap pictureBitmap = null;
	private Bitmap momentBitmap = null;
	private POI poi;
	/**
	 * Starts true; it decides whether the extra-voices control is shown and is passed as
	 * "showExtraVoices" to POIViewActivity.
	 */
	private boolean extraVoicesEnabled = true;

	// Steps to the next POI picture and reschedules itself
	private Runnable pictureBoxUpdate = new Runnable() {
		public void run() {
			try {
				// With fewer than two pictures there is nothing to cycle, so the loop ends without
				// posting again.
				if (poiPictures.size() < 2) {
					return;
				}
				
                pictureIndex++;
                // Wraps around, for example with 3 pictures an index of 2 becomes 3 and then 0.
                pictureIndex %= poiPictures.size();
                
                showPicture();
				// The loop goes on only by reposting here. showPicture catches its own errors, so
				// a bad picture file does not stop the slideshow.
				handler.postDelayed(pictureBoxUpdate, delay);
			}
			catch (Exception ex) {
				log.error("Error in pictureBoxUpdate!", ex);
			}
		}
	};

	// Steps to the next moment picture and reschedules itself
	private Runnable momentBoxUpdate = new Runnable() {
		public void run() {
			try {
				// Only an empty list stops this loop, so with one moment the index stays 0 and the
				// same file is decoded again every delay.
				if (momentPictures.size() < 1) {
					return;
				}
				
                momentIndex++;
                momentIndex %= momentPictures.size();

                showMoment();
				// showMoment can throw IOException; that case lands in the catch without
				// reposting, which ends the moment slideshow.
				handler.postDelayed(momentBoxUpdate, delay);			
			}
			catch (Exception ex) {
				log.error("Error in momentBoxUpdate!", ex);
			}
		}
	};
	
	private void setPoi(POI poi) {
		this.poi = poi;
		
		poiPictures = poi.getPictures();
		// With no pictures a bundled placeholder is shown with the title and no video, and no
		// slideshow is posted.
		if (poiPictures.size() == 0) {
			PictureBoxView pictureBoxView = (PictureBoxView)activity.findViewById(R.id.picture_box_view);
			Bitmap noImage = BitmapFactory.decodeResource(activity.getResources(), R.drawable.create_poi_nopics);
			
			pictureBoxView.setImage(noImage);
			pictureBoxView.setDescription(poi.getTitle());
			pictureBoxView.setVideo(null);
		}
		else {
			pictureIndex = 0;
			
			showPicture();
            // Removing before posting keeps repeated showPoi calls from stacking two loops, which
            // would double the slide rate.
            handler.removeCallbacks(pictureBoxUpdate);
    		handler.postDelayed(pictureBoxUpdate, delay);
		}
	}
	
	public CalveViaController(Activity activity, AppSettings storage) {
		this.activity = activity;
		this.storage = storage;
	}
	
	private void showPicture()
	{
		try {
			POIPicture poiPicture = poiPictures.get(pictureIndex);

			// The old reference is held until the view shows the new bitmap and only then
			// recycled, so the view never draws a recycled bitmap.
			final Bitmap oldPictureBitmap = pictureBitmap;
			// The picture file is resolved from the picture name plus ".gh".
			pictureBitmap = BitmapUtil.decodeScaledFile(AppSettings.resolveFile(poiPicture.getName() + ".gh"), 0, 0, 0);
			
			PictureBoxView pictureBoxView = (PictureBoxView)activity.findViewById(R.id.picture_box_view);
			pictureBoxView.setImage(pictureBitmap);
			pictureBoxView.setDescription(poi.getTitle());
			pictureBoxView.setVideo(poiPicture.getVideo());
			pictureBoxView.setTitleHidden(poi.isHiddenTitle());
			
			pictureBoxView.invalidate();
			
			if (oldPictureBitmap != null && !oldPictureBitmap.isRecycled()) {
				BitmapUtil.recycleBitmap(oldPictureBitmap);
			}

			System.gc();
		}
		catch (Exception ex) {
			log.error("Error in change image!", ex);
		}
	}

	/**
	 * Decode failures are passed to the callers, which then show the placeholder or end the loop.
	 */
	private void showMoment() throws IOException
	{
		MomentPicture momentPicture = momentPictures.get(momentIndex);

		final Bitmap oldMomentBitmap = momentBitmap;
		momentBitmap = BitmapUtil.decodeScaledFile(storage.momentsDir + "/" + momentPicture.getFileName(), 2, 211, 0);
		
		ImageView pictureZoomView = null;
		// Only a strictly wider image counts as landscape: 800x600 uses the landscape container,
		// while 600x600 or 600x800 uses the portrait one.
		if (momentBitmap.getWidth() > momentBitmap.getHeight()) {
			activity.findViewById(R.id.moment_picture_box_landscape_container).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.moment_picture_box_portrait_container).setVisibility(View.GONE);

			ImageView landscapeImageView = (ImageView)activity.findViewById(R.id.moment_picture_box_image_landscape);
			landscapeImageView.setImageBitmap(momentBitmap);

			pictureZoomView = (ImageView)activity.findViewById(R.id.moment_picture_box_image_portrait);
		}
		else {
			activity.findViewById(R.id.moment_picture_box_landscape_container).setVisibility(View.GONE);
			activity.findViewById(R.id.moment_picture_box_portrait_container).setVisibility(View.VISIBLE);

			ImageView portraitImageView = (ImageView)activity.findViewById(R.id.moment_picture_box_image_portrait);
			portraitImageView.setImageBitmap(momentBitmap);

			pictureZoomView = (ImageView)activity.findViewById(R.id.moment_picture_box_image_landscape);
		}

		// Clears the hidden image view so it no longer holds a bitmap that is recycled just below.
		pictureZoomView.setImageBitmap(null);

		if (oldMomentBitmap != null && !oldMomentBitmap.isRecycled()) {
			BitmapUtil.recycleBitmap(oldMomentBitmap);
		}
		
		System.gc();		
	}
	
	/**
	 * Holds the poiId passed to showMomentPictures while the moment box is shown, and is set back
	 * to 0 by hideMomentBox.
	 */
	private int momentPosition = 0;
	public int getMomentPosition() {
		return momentPosition;
	}
	
	public void hideExtraCalveVia()
	{
		View extraCalveViaContainer = activity.findViewById(R.id.extra_poi_box_container);
		// The slide-out animation runs only when the box is visible.
		if (extraCalveViaContainer.getVisibility() == View.VISIBLE) {
			AnimationHelper.slideLeftOut(activity, extraCalveViaContainer);
		}
	}

	public void hideMomentBox()
	{
		momentPosition = 0;
		
		// Stops the moment slideshow before the box slides out, so no further decodes run for a
		// hidden box.
		handler.removeCallbacks(momentBoxUpdate);				

		View momentPictureBoxContainer = activity.findViewById(R.id.moment_picture_box_container);
		if (momentPictureBoxContainer.getVisibility() == View.VISIBLE) {
			AnimationHelper.slideLeftOut(activity, momentPictureBoxContainer);
		}
	}

	public void hidePictureBox()
	{
		handler.removeCallbacks(pictureBoxUpdate);
		
		View pictureBoxContainer = activity.findViewById(R.id.picture_box_container);
		if (pictureBoxContainer.getVisibility() == View.VISIBLE) {
			AnimationHelper.slideLeftOut(activity, pictureBoxContainer);
		}
	}
	
	public boolean isPictureBoxVisible()
	{
		View pictureBoxContainer = activity.findViewById(R.id.picture_box_container);
		return pictureBoxContainer.getVisibility() == View.VISIBLE;
	}
	
	public void setExtraVoicesEnabled(boolean extraVoicesEnabled) {
		this.extraVoicesEnabled = extraVoicesEnabled;
	}
	
	public void showExtraPoi(final ExtraPOI extraPoi, boolean withClickAction)
	{
		LocalizedStrings ls = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
		
		View pictureBoxContainer = activity.findViewById(R.id.picture_box_container);
		// While the POI picture box is visible the extra box is not shown at all, so it never
		// covers that box.
		if (pictureBoxContainer != null && pictureBoxContainer.getVisibility() == View.VISIBLE)
			return;
		
		View extraCalveViaContainer = activity.findViewById(R.id.extra_poi_box_container);

		// Set icon
		ManagedImageView img = (ManagedImageView)extraCalveViaContainer.findViewById(R.id.extra_poi_box_image);
		img.setImageBitmap(storage.getCategoryIcon(extraPoi.getMainCategory()));

		// Set title
		TextView title = (TextView)extraCalveViaContainer.findViewById(R.id.extra_poi_box_title);
		title.setText(extraPoi.getTitle());

		// Set description
		TextView description = (TextView)extraCalveViaContainer.findViewById(R.id.extra_poi_box_description);
		description.setText(Html.fromHtml(extraPoi.getDescription()));

		// Set open/close
		try {
			if (extraPoi.isOpenNow()) {
				extraCalveViaContainer.findViewById(R.id.extra_poi_box_open_close).setVisibility(View.GONE);
			}
			else {
				TextView openClose = (TextView)extraCalveViaContainer.findViewById(R.id.extra_poi_box_open_close);
				openClose.setText(ls.translate("Closed"));
				
				extraCalveViaContainer.findViewById(R.id.extra_poi_box_open_close).setVisibility(View.VISIBLE);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// Show box animated
		AnimationHelper.slideLeftIn(activity, extraCalveViaContainer);

		// The tap listener is set only on request.
		if (withClickAction) {

			// Add onclick listener
			extraCalveViaContainer.findViewById(R.id.extra_poi_box_bg).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sets finishRequested on the map activity before the detail screen is
					// started.
					if (activity instanceof GAHMapActivity)
						((GAHMapActivity)activity).finishRequested = true;

					Intent i = new Intent(activity, POIViewActivity.class);
					i.putExtra("poi", extraPoi);
					i.putExtra("showExtraVoices", extraVoicesEnabled);
					activity.startActivity(i);
				}
			});
		}
	}
	
	public void showMomentPictures(final int poiId, List<MomentPicture> momentPictures)
	{
		// Kept so hideMomentBox can reset it and callers can read which POI the box belongs to.
		momentPosition = poiId;
		
		ImageView momentPictureImageLandscape = (ImageView)activity.findViewById(R.id.moment_picture_box_image_landscape);
		ImageView momentPictureImagePortrait = (ImageView)activity.findViewById(R.id.moment_picture_box_image_portrait);

		// In the empty case the momentPictures field is not replaced, and the placeholder is shown
		// in the landscape container.
		if (momentPictures.size() == 0) {
			momentPictureImageLandscape.setImageResource(R.drawable.create_poi_nopics);
			momentPictureImagePortrait.setImageResource(R.drawable.create_poi_nopics);
			
			handler.removeCallbacks(momentBoxUpdate);

			activity.findViewById(R.id.moment_picture_box_landscape_container).setVisibility(View.VISIBLE);
			activity.findViewById(R.id.moment_picture_box_portrait_container).setVisibility(View.GONE);
		}
		else {
			try {
				this.momentPictures = momentPictures;
				momentIndex = 0;
				
				showMoment();
	            handler.removeCallbacks(momentBoxUpdate);
				handler.postDelayed(momentBoxUpdate, delay);
			}
			catch (Exception ex) {
				Log.e(CalveViaController.class.getName(), "Cannot open moment picture!", ex);
				
				momentPictureImageLandscape.setImageResource(R.drawable.create_poi_nopics);
				momentPictureImagePortrait.setImageResource(R.drawable.create_poi_nopics);
				
				handler.removeCallbacks(momentBoxUpdate);				
			}
		}
		
		// The listener captures poiId, so a tap opens the POI the box was shown for even if other
		// state changes later.
		View.OnClickListener clickListener = new View.OnClickListener() {
			public void onClick(View v) {
				PersistentStore settings = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
				LocalizedStrings ls = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
				
				int ketoszModeEnabled = 0;
				HashMap<String, String> wvInitMap = (HashMap<String, String>)settings.getOrDefault("wvInitMap", new HashMap<String, String>());
				
				try {
					// A missing or non-numeric "ketoszModeEnabled" entry leaves the mode at 0,
					// which leads to the CreatePoiActivity branch.
					if (wvInitMap.containsKey("ketoszModeEnabled"))
						ketoszModeEnabled = Integer.parseInt(wvInitMap.get("ketoszModeEnabled"));
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				
				if (ketoszModeEnabled == 1) {
					Intent i = new Intent(activity, KetoszActivity.class);
					// The page path is built from the current language code, for example
					// "ketosz/index_" + code + ".html", and the id is passed as a string.
					i.putExtra("url", "file://" + AppSettings.resolveScreenFile("ketosz/index_" + ls.getLanguageCode() + ".html"));
					i.putExtra("id", Integer.toString(poiId));
					activity.startActivity(i);					
				}
				else {
					Intent i = new Intent(activity, CreatePoiActivity.class);
					// CLEAR_TOP reuses an existing CreatePoiActivity in the task and clears the
					// activities above it. The slider selection is reset before the activity
					// starts.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					i.putExtra("modifyPoiData", true);
					i.putExtra("poi_id", poiId);
					i.putExtra("from_map", true);
					SliderHelper.resetSelectedIndex();
					activity.startActivity(i);
				}
			}
		};
		
		momentPictureImageLandscape.setOnClickListener(clickListener);
		momentPictureImagePortrait.setOnClickListener(clickListener);

		View momentPictureBoxContainer = activity.findViewById(R.id.moment_picture_box_container);
		AnimationHelper.slideLeftIn(activity, momentPictureBoxContainer);
	}

	public void showPoi(final POI poi) {
		PoiManager pm = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
		// Each call counts as one quick view of the POI.
		pm.incrementQuickView(poi.getId());

		PictureBoxView pictureBoxView = (PictureBoxView)activity.findViewById(R.id.picture_box_view);
		// Shown only when the POI has more than one extra voice and extra voices are on, so a POI
		// with exactly one stays hidden.
		pictureBoxView.setExtraVoicesVisible(poi.getExtraVoices().size() > 1 && extraVoicesEnabled);

        View extraCalveViaContainer = activity.findViewById(R.id.extra_poi_box_container);
        if (extraCalveViaContainer.getVisibility() == View.VISIBLE) {
            // Setting GONE hides the box at once; hideExtraCalveVia then finds it not visible and
            // plays no animation.
            extraCalveViaContainer.setVisibility(View.GONE);
            hideExtraCalveVia();
        }
        
        View momentPictureBoxContainer = activity.findViewById(R.id.moment_picture_box_container);
        if (momentPictureBoxContainer.getVisibility() == View.VISIBLE) {
            // The box vanishes at once, and hideMomentBox is still needed to stop the moment
            // slideshow and reset momentPosition.
            momentPictureBoxContainer.setVisibility(View.GONE);
            hideMomentBox();
        }

		View pictureBoxContainer = activity.findViewById(R.id.picture_box_container);
		AnimationHelper.slideLeftIn(activity, pictureBoxContainer);

		// setPoi runs after the slide-in starts, so the first picture or placeholder is set while
		// the box animates in.
		setPoi(poi);

		pictureBoxView.setImageClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (activity instanceof GAHMapActivity)
					((GAHMapActivity)activity).finishRequested = true;

				Intent i = new Intent(activity, POIViewActivity.class);
				i.putExtra("poi", poi);
				i.putExtra("showExtraVoices", extraVoicesEnabled);
				// pictureIndex is read when the tap happens, so the detail screen opens on the
				// slide being shown.
				i.putExtra("picture_index", pictureIndex);				
				// The launcher is told whether the POI has an HTML file and a panorama, which the
				// start method can use to pick how to open it.
				POIViewActivity.startPoiActivity(activity, i, poi.getHtmlFile() != null, poi.hasPanorama());
			}
		});
	}
}
