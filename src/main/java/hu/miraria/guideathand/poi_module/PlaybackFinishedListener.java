/*
 * When a replay started by VoicePlaybackCallback ends, reaches the activity through the callback's
 * owner and calls setPlaying(true) on its audio control.
 */
package hu.miraria.guideathand.poi_module;

import audioplayer.AudioPlayer;

class PlaybackFinishedListener implements AudioPlayer.PlaybackCompletionListener {
	
	final VoicePlaybackCallback callback;
	
	PlaybackFinishedListener(VoicePlaybackCallback callback) {
		this.callback = callback;
	}
	
	public void onPlaybackComplete() {
		callback.owner.activity.audioPlayer.setPlaying(true);
	}
}
