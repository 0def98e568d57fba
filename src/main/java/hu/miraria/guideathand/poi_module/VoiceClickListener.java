/*
 * Starts a POI voice clip when its button is tapped. It clears the player and resets map layers
 * when the current controller is a PoiMapPresenter. It then plays the clip with a
 * VoiceFinishedListener attached and records the clip id in the activity, so that
 * VoicePlaybackCallback can replay it from the play/pause control.
 */
package hu.miraria.guideathand.poi_module;

import android.view.View;

import app.map.presenter.PoiMapPresenter;
import app.calvevia.LocationHost;
import app.calvevia.ModeManager;

import audioplayer.AudioPlayer;

import hu.miraria.guideathand.poi_module.model.POIVoice;

class VoiceClickListener implements View.OnClickListener {

	final POIViewActivity activity;
	final AudioPlayer player;
	final POIVoice voice;
	final ModeManager modeManager;

	VoiceClickListener(POIViewActivity activity, AudioPlayer player, ModeManager modeManager, POIVoice voice) {
		this.activity = activity;
		this.player = player;
		this.modeManager = modeManager;
		this.voice = voice;
	}

	public void onClick(View view) {
	
		player.clear();
		activity.scrollDown = true;
	
		LocationHost controller = modeManager.getController();
		
		if (controller instanceof PoiMapPresenter) {
			((PoiMapPresenter) (controller)).resetLayers();
		}
	
		player.setCompletionListener(new VoiceFinishedListener(this));
		player.playGuideAudio(Integer.toString(voice.getId()));
		activity.audioPlayer.setPlaying(false);
		activity.audioPlayer.setUpDownEnabled(true);
		activity.voiceLocked = true;

		// The id is kept as a string because VoicePlaybackCallback passes it straight to
		// playGuideAudio when it replays the clip.
		activity.guideAudioId = Integer.toString(voice.getId());
		activity.audioPlayer.setPlayPauseListener(new VoicePlaybackCallback(this));
	}
}
