package hu.miraria.guideathand.poi_module;

import app.calvevia.AudioControl;

class VoicePlaybackCallback implements AudioControl.ActionCallback
{
	final VoiceClickListener owner;
	
	VoicePlaybackCallback(VoiceClickListener owner) {
		this.owner = owner;
	}
	
	public void onAction()
	{
		// Does nothing while a player already exists; otherwise replays the clip whose id is in
		// guideAudioId.
		if (owner.player.hasPlayer())
			return;
		
		owner.activity.audioPlayer.setPlaying(false);
		owner.player.setCompletionListener(new PlaybackFinishedListener(this));
		owner.player.playGuideAudio(
				owner.activity.guideAudioId
			);
	}
}
