/*
 * When the clip started by VoiceClickListener ends, calls setPlaying(true) on the activity's audio
 * control.
 */
package hu.miraria.guideathand.poi_module;

import audioplayer.AudioPlayer;

class VoiceFinishedListener implements AudioPlayer.PlaybackCompletionListener {
	
	final VoiceClickListener owner;
	
	VoiceFinishedListener(VoiceClickListener owner) {
		this.owner = owner;
	}
	
	public void onPlaybackComplete() {
		owner.activity.audioPlayer.setPlaying(true);
	}
}
