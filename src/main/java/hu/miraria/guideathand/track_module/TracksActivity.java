/*
 * Lists the recorded tracks and lets the user open one or delete it. onCreatedDeferred builds the
 * layout and header, and its header buttons flip a selection mode. onStartedDeferred loads the
 * tracks, creates a new adapter and wires every click listener. A normal item click opens
 * TrackActivity. In selection mode, an item click stores selectedTrackId and shows a confirmation
 * popup. The popup's two delete buttons start background tasks that read that id and later refresh
 * the adapter obtained through getAdapter.
 */
package hu.miraria.guideathand.track_module;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.MomentsActivity;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.infoathand_csit.R;

import java.util.List;
import java.util.Map;

import localization.LocalizedStrings;
import widgets.OptionPanel;
import trackdata.PoiRecord;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import track.TrackListAdapter;
import track.TrackManager;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.ViewUtils;

public class TracksActivity extends GAHActivity {
	/**
	 * Currently selected track id.
	 */
	protected int selectedTrackId;
	/**
	 * Replaced with a new instance on every start, and null before the first one;
	 * toggleSelectionMode and the delete UI updates depend on it being set.
	 */
	private TrackListAdapter adapter;
	/**
	 * Reset to false on creation and copied onto each new adapter, so the mode survives a stop and
	 * start.
	 */
	private boolean selectionMode;
	
	/**
	 * Gives the delete listeners access to the track list adapter.
	 */
	static TrackListAdapter getAdapter(TracksActivity activity) {
		return activity.adapter;
	}
	
	/**
	 * parseColorOrZero results of 0 are treated as unset, so the layout's default colors stay in
	 * that case. The background color goes to both the intro text and the list.
	 */
	private void applyCustomColors() {
		Map<String, String> options = GuideAtHandApplication.getInstance().
				getSettings().values;
		int color = ViewUtils.parseColorOrZero(options, "customBackgroundColor");
		if (color != 0) {
			View sec1 = findViewById(R.id.tracks_track_intro_text);
			sec1.setBackgroundColor(color);
			View tli = findViewById(R.id.tracks_track_list);
			tli.setBackgroundColor(color);
		}
		color = ViewUtils.parseColorOrZero(options, "customTitleColor");
		if (color != 0) {
			((TextView)findViewById(R.id.tracks_track_intro_text))
			.setTextColor(color);
		}
		
		new OptionPanel(findViewById(android.R.id.content)).show();
	}				
	
	@Override
	protected void onCreatedDeferred() {
		setContentView(R.layout.tracks);
		applyCustomColors();
		GuideAtHandApplication application = (GuideAtHandApplication)getApplication();
		final LocalizedStrings strings = application.getRegistrableSingleton(
				LocalizedStrings.class);
		((TextView)findViewById(R.id.tracks_track_intro_text)).setText(
				strings.get("MomentsListViewAlert"));
		if (AppSettings.isGlobal) {
			HeaderButtons.showGlobalRegionsHeader(this);
		} else {
			HeaderButtons.showBackHeader(this);
		}
		// Sets up the menu, then replaces the back/regions header with the delete header, which is
		// the state selectionMode false expects.
		MenuHelper.setupMenu(this, 4);
		HeaderButtons.showDeleteHeader(this);
		selectionMode = false;
		// Both header buttons call the same toggle; toggleSelectionMode swaps between the delete
		// header and the "Done" context header, so whichever button is visible flips the mode.
		findViewById(R.id.header_delete_button)
		.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				toggleSelectionMode();
			}
		});
		findViewById(R.id.header_context_button)
		.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				toggleSelectionMode();
			}
		});
		
		MomentDao momentDao = application.
				getRegistrableSingleton(MomentDao.class);				
				// Runs on the UI thread every time the activity is created.
				momentDao.deleteEmptyMoments();
	}
	
	/**
	 * Needs the adapter created in onStartedDeferred, because the new mode is pushed to it on the
	 * last line.
	 */
	private void toggleSelectionMode() {
		selectionMode = !selectionMode;
		if (selectionMode) {
			GuideAtHandApplication application = (GuideAtHandApplication)getApplication();
			LocalizedStrings strings = application.getRegistrableSingleton(
												LocalizedStrings.class);						
			HeaderButtons.showContextHeader(this, strings.get("Done"));
		} else {
			HeaderButtons.showDeleteHeader(this);
		}			
		adapter.setSelectionMode(selectionMode);
	}
	
	@Override
	public void goBack() {
		// In the global build, leaving goes through a confirmation back to the selector; otherwise
		// the activity just finishes.
		if (AppSettings.isGlobal) {
			HeaderButtons.confirmBackToSelector(this);
		} else {
			finish();
		}
	}
	
	@Override
	public void onSetup() {
		if (!AppSettings.isGlobal) {
			finish();
		}
	}
	
	@Override
	protected void onStartedDeferred() {
		GuideAtHandApplication application = (GuideAtHandApplication)getApplication();
		final LocalizedStrings strings = application.getRegistrableSingleton(LocalizedStrings.class);
		final TrackManager trackManager = application.getRegistrableSingleton(TrackManager.class);
		final MomentDao momentDao = application.
				getRegistrableSingleton(MomentDao.class);
		final PersistentStore store = application.getRegistrableSingleton(PersistentStore.class);
		ListView trackListView = (ListView)findViewById(R.id.tracks_track_list);
		List<PoiRecord> tracks = trackManager.loadAllTracks();
		// With no tracks, the list and the delete/context header buttons are hidden, and the tip
		// popup is never shown.
		if (tracks.size() == 0) {
			trackListView.setVisibility(View.GONE);
			HeaderButtons.hideDeleteAndContextButtons(this);
		} else if (!store.contains("traks_tip_popup_shown")) {
			((TextView)findViewById(R.id.tracks_tip_intro_text)).setText(
					strings.get("MomentsListViewAlert"));
			((Button)findViewById(R.id.tracks_tip_intro_close)).setText(
					strings.get("OK"));
			// The tip shows on each start until OK is pressed; then the "traks_tip_popup_shown"
			// key is stored, and the popup stays hidden from then on. The key must keep this exact
			// spelling to match stored data.
			findViewById(R.id.tracks_tip_intro_close).setOnClickListener(
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							findViewById(R.id.tracks_tip_popup).setVisibility(View.GONE);
							store.put("traks_tip_popup_shown", true);
						}
					});
			findViewById(R.id.tracks_tip_popup).setVisibility(View.VISIBLE);
		}
		// Passes the current selectionMode to the new adapter; without this, a restart would show
		// normal rows while the header still says "Done".
		trackListView.setAdapter(adapter = new TrackListAdapter(
				this, tracks, bitmapCache));		
		adapter.setSelectionMode(selectionMode);
		// Switches to the moments list and finishes this activity rather than keeping it below.
		findViewById(R.id.switch_jobb_text).setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(TracksActivity.this, MomentsActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				        startActivity(intent);
						finish();
					}
				});
		trackListView.setOnItemClickListener(
				new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The row id is cast to int and used as the track id.
						if (!selectionMode) {
							Intent intent = new Intent(TracksActivity.this, TrackActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					        intent.putExtra("track_id", (int)id);
					        startActivity(intent);
						} else {
							// Stores the id for the delete tasks and counts the track's moments
							// for the message. For example, with 3 moments, every "%1" in the
							// localized text becomes "3".
							int currentTrackId = selectedTrackId = (int)id;
							List<Moment> moments = 
									momentDao.getMomentsByTrack(currentTrackId);
							findViewById(R.id.tracks_popup).setVisibility(View.VISIBLE);
							String longMessage = strings.get(
									"DeleteTrackWithPoisConfirm").
									replaceAll("%1", Integer.toString(moments.size()));
							((TextView)findViewById(R.id.tracks_popup_message)).
								setText(longMessage);
						}
					}
				});
		// Cancel only hides the popup; selectedTrackId keeps the last value until another item is
		// clicked.
		findViewById(R.id.tracks_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.tracks_popup).setVisibility(View.GONE);
			}
		});
		findViewById(R.id.tracks_delete).setOnClickListener(new DeleteTrackClickListener(this, strings, trackManager));
		findViewById(R.id.tracks_delete_wo_moments).setOnClickListener(new DeleteTrackWithoutMomentsClickListener(this, strings, trackManager));
		((TextView)findViewById(R.id.switch_bal_text)).setText(
				strings.get("Tracks"));
		((TextView)findViewById(R.id.switch_jobb_text)).setText(
				strings.get("AllMoments"));		
		((TextView)findViewById(R.id.tracks_popup_title)).setText(
				strings.get("DeleteTrackWithPois"));
		((TextView)findViewById(R.id.tracks_delete)).setText(
				strings.get("DeleteTrackWithPoisAll"));
		((TextView)findViewById(R.id.tracks_delete_wo_moments)).setText(
				strings.get("DeleteTrackWithPoisJustTrack"));
		((TextView)findViewById(R.id.tracks_cancel)).setText(
				strings.get("Cancel"));
	}
}
