/*
 * Shows one recorded track, named by the int extra "track_id": its moments list, an editable
 * title, and buttons to upload it or view it on the map. onCreatedDeferred builds the layout and
 * wires the buttons, each listener capturing the trackId and the PoiRecord loaded there.
 * initContent reloads the track and rebuilds the moments list and share panel from it. Upload goes
 * through TrackPackActivity only when HttpUtil reports the network reachable, and title edits are
 * written back through TrackManager.saveTrackTitle.
 */
package hu.miraria.guideathand.track_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import moment.pictures.MomentGroupAdapter;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import trackdata.PoiRecord;
import app.ui.HeaderButtons;
import app.ui.ShareHelper;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.infoathand_csit.R;

import track.TrackManager;

public class TrackActivity extends GAHActivity {
	@Override
	protected void onCreatedDeferred() {
		setContentView(R.layout.track);
		final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		final TrackManager trackManager = app.getRegistrableSingleton(TrackManager.class);
		final LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		
		HeaderButtons.showBackHeader(this);
		
		((TextView) findViewById(R.id.track_upload_to_share)).setText(strings.getString("UploadToShare"));
	
		
		// Read once and captured by every listener below; the starting intent must carry
		// "track_id" in its extras.
		final int trackId = getIntent().getExtras().getInt("track_id");
		
		// bitmapCache is not declared in this class, so it is inherited; the adapter is bound to
		// this track's moments.
		MomentGroupAdapter adapter = new MomentGroupAdapter(momentDao, trackId, false, bitmapCache, this);
		((ListView) findViewById(R.id.track_moments_list)).setAdapter(adapter);
		
		findViewById(R.id.track_upload).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reachability is checked at each tap, not once at setup; when offline the
				// dialog's Close button has a null listener, so it only dismisses and nothing is
				// started.
				if (!app.getRegistrableSingleton(HttpUtil.class).isReachable()) {
					new AlertDialog.Builder(TrackActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(strings.getString("FailedConnectToInternet"))
					.setNeutralButton(strings.getString("Close"), null).show();					
				} else {
					Intent intent = new Intent(TrackActivity.this, TrackPackActivity.class);
					// With CLEAR_TOP, an instance already in the task has the activities above it
					// closed rather than a second copy being pushed on top.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("track_id", trackId);
					startActivity(intent);
				}
			}
		});
		
		// Loaded once and shared by the edit and save listeners; when it is null both return at
		// once, so the title cannot be edited.
		final PoiRecord track = trackManager.loadTrack(trackId);
		
		findViewById(R.id.track_modify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (track == null) {
					return;
				}
				findViewById(R.id.track_edit_title_container).setVisibility(View.VISIBLE);
				findViewById(R.id.track_fix_title_container).setVisibility(View.GONE);
				((TextView) findViewById(R.id.track_title)).setText(track.getTitle());
			}
		});
		
		findViewById(R.id.track_save_title).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (track == null) {
					return;
				}
				findViewById(R.id.track_edit_title_container).setVisibility(View.GONE);
				findViewById(R.id.track_fix_title_container).setVisibility(View.VISIBLE);
				// The in-memory record is updated first so the fixed label and saveTrackTitle both
				// use the typed text; typing "Lake walk" shows it at once and stores it for
				// trackId.
				track.setTitle(((TextView) findViewById(R.id.track_title)).getText().toString());
				((TextView) findViewById(R.id.track_title_fix)).setText(track.getTitle());
				trackManager.saveTrackTitle(trackId, track.getTitle());
				// Closes the soft keyboard that the title field opened, using that field's window
				// token.
				InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.track_title).getWindowToken(), 0);
			}
		});
		
		findViewById(R.id.track_show_track).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TrackActivity.this, GAHMapActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("mode", "track");
				intent.putExtra("track_id", trackId);
				startActivity(intent);
			}
		});
		
		((TextView) findViewById(R.id.track_upload_text)).setText(strings.getString("Upload"));
		((TextView) findViewById(R.id.track_view_text)).setText(strings.getString("View"));
	}
	
	@Override
	protected void initContent() {
		// Fetches the singletons and trackId anew instead of using the locals of
		// onCreatedDeferred, and sets a fresh adapter that replaces any earlier one, so the
		// moments list is rebuilt each time this runs.
		GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
		TrackManager trackManager = app.getRegistrableSingleton(TrackManager.class);
		LocalizedStrings strings = app.getRegistrableSingleton(LocalizedStrings.class);
		MomentDao momentDao = app.getRegistrableSingleton(MomentDao.class);
		
		int trackId = getIntent().getExtras().getInt("track_id");
		
		MomentGroupAdapter adapter = new MomentGroupAdapter(momentDao, trackId, false, bitmapCache, this);
		((ListView) findViewById(R.id.track_moments_list)).setAdapter(adapter);
		
		// A separate record from the one the title listeners captured, read fresh so the share
		// texts use the stored title and comment.
		PoiRecord track = trackManager.loadTrack(trackId);
		
		// Without a track, both share panels and the fixed title keep whatever state the layout or
		// an earlier call left them in.
		if (track == null) {
			return;
		}
		
		// Only a null comment turns sharing off; an empty string still shows the active panel.
		if (track.getOwnComment() != null) {
			((TextView) findViewById(R.id.share_panel_share_title)).setText(strings.getString("ShareIt"));
			
			findViewById(R.id.share_panel_panel).setVisibility(View.VISIBLE);
			findViewById(R.id.track_inactive_share_panel).setVisibility(View.GONE);

			ShareHelper.hideFavorite(this);
			ShareHelper.showSmsButton(this);
			// Each channel gets its own text. The title is suffixed for the panel, and email joins
			// the parts with blank lines.
			// A walk has no page of its own to link: its comment goes with the title, as the moments' link share does without a URL.
			ShareHelper.setupSharePanel(this, strings.getString("FacebookShareTrack"), track.getTitle() + " - GUIDE@HAND\n" + track.getOwnComment(), "", null);
			// The generic share text is title and comment joined by one space: title "Lake walk"
			// with comment "Nice" gives "Lake walk Nice".
			ShareHelper.bindShareButton(this, track.getTitle() + " " + track.getOwnComment());
			ShareHelper.bindEmailButton(this, track.getTitle(), strings.getString("FacebookShareTrack") + "\n\n" + track.getOwnComment() + "\n\n" + strings.getString("FacebookShareNeedLike"), null);
			ShareHelper.bindSmsButton(this, track.getTitle() + "\n" + strings.getString("FacebookShareTrack") + "\n" + track.getOwnComment() + strings.getString("FacebookShareNeedLike"));
		} else {
			findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
			findViewById(R.id.track_inactive_share_panel).setVisibility(View.VISIBLE);
		}
		
		((TextView) findViewById(R.id.track_title_fix)).setText(track.getTitle());
	}
	
}
