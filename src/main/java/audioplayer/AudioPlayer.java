/*
 * Plays audio files through one Android MediaPlayer at a time and keeps an optional seek bar and
 * time labels in step with it. playFile discards any previous player, prepares the new one
 * asynchronously, and onPrepared reports the duration, starts playback if asked and applies any
 * pending seek. When playback finishes or is stopped, the player is released and either the
 * override or the one-shot completion listener is told. A Runnable posted to the bound seek bar's
 * handler refreshes the bar once a second, and dragging the bar seeks, or replays the last guide
 * id when no player exists. Guide playback saves its position on pause so that resume can restart
 * the same id at that point.
 */
package audioplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import localization.LocalizedStrings;
import app.settings.CacheClearable;
import app.ui.AppLogger;

public class AudioPlayer implements CacheClearable, OnPreparedListener,
		OnCompletionListener {
	public static boolean active = false;
	public static interface PlaybackCompletionListener {
		public void onPlaybackComplete();
	}
	
	public static interface DurationListener {
		public void onDurationKnown(int duration);
	}
	
	public static interface PositionListener {
		public void onPositionChanged(int currentSecond);
	}
	private AppLogger logger = new AppLogger(AudioPlayer.class.getName());
	
	
	private GuideAtHandApplication application;
	private MediaPlayer player;
	
	private String currentId;

	private boolean paused = false;
	
	private PlaybackCompletionListener completionListener;
	private DurationListener preparedListener;
	private PositionListener positionListener;
	private boolean startOnPrepare;

	private SeekBar seekBar;
	private TextView positionView;
	private TextView durationView;
	
	/**
	 * Percent (0 to 100) of the duration to seek to once the next player is prepared; zero means
	 * no seek is pending.
	 */
	private int pendingSeekPercent = 0;
	/**
	 * Absolute position in milliseconds, applied in onPrepared after any percent seek; zero means
	 * none.
	 */
	private int pendingSeekPosition = 0;
	
	private boolean isGuidePlayback = false;
	
	/**
	 * When set, this receives every completion, and the one-shot completionListener is neither
	 * called nor cleared.
	 */
	private PlaybackCompletionListener completionOverride = null;
	
	/**
	 * Milliseconds reached when guide playback was last paused; resume uses and then resets it.
	 */
	private int savedPosition;

	public AudioPlayer(final GuideAtHandApplication application) {
		this.application = application;
	}

	private void releasePlayer() {
		if (player != null) {
			try {
				player.release();
			} catch (Exception ex) {
				logger.error("Cannot release mediaplayer!", ex);
			}
		}
		player = null;
	}

	private void notifyCompletion() {
		if(completionOverride !=null){
			completionOverride.onPlaybackComplete();
		}else{
		logger.info("Completion callback: " + completionListener);
		// The field is cleared before the call, so the listener fires at most once, and a listener
		// set from inside the callback survives.
		PlaybackCompletionListener tmp = completionListener;
		completionListener = null;
		if (tmp != null) {
			tmp.onPlaybackComplete();
		}
		}
	}

	public void setPendingSeekPosition(int pos){
		pendingSeekPosition = pos;
	}
	
	@Override
	public void onCompletion(final MediaPlayer mp) {
		logger.info("Media completed!");
		releasePlayer();
		notifyCompletion();
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		logger.info("Media prepared!");
		DurationListener tmp = preparedListener;
		preparedListener = null;
		if (tmp != null) {
			tmp.onDurationKnown(mp.getDuration());
		}
		
		if (startOnPrepare) {
			mp.start();
		}
		
		if(pendingSeekPercent > 0){					
			
			// Example: 40 percent of a 180000 ms track gives 40*180000/100 = 72000 ms.
			int pos = pendingSeekPercent*player.getDuration()/100;
			
			player.seekTo(pos);
			
			pendingSeekPercent = 0;
			
		}
		
		if(pendingSeekPosition > 0){					
			
			player.seekTo(pendingSeekPosition);
			
			pendingSeekPosition = 0;
			
		}	
		paused = false;
	}

	
	/**
	 * Milliseconds to m:ss, with seconds zero-padded: 65000 gives tmp 65, seconds 5 and "1:05".
	 */
	private String formatTime(final long time) {
		long tmp = time/1000;
		long seconds = tmp%60;
		return (tmp/60)+":"+((seconds < 10) ? "0" + seconds : seconds);
	}
	
	// Refreshes the seek bar and time labels, then reschedules itself every second.
	private Runnable seekUpdater = new Runnable() {
		
		@Override
		public void run() {
			try{
				// With no player the labels reset to 0:00 and the method returns without
				// reposting, which ends the one-second refresh loop.
				if(player == null){
					try{
						if(seekBar!=null){
							positionView.setText(formatTime(0));
							seekBar.setProgress(0);
							seekBar.invalidate();
							positionView.invalidate();
						}
					}catch(Exception ex){
						logger.error("Error in seeker reset!",ex);
					}
					return;
				}
				
				if(seekBar == null){
					return;
				}
				
				if(player == null){
					return;
				}
				
				try{
					
						int currentPosition = player.getCurrentPosition();
						// Clamps the position to the duration so the progress never goes past 100.
						if(currentPosition > player.getDuration()){
							currentPosition = player.getDuration();
						}
						// Example: 45000 ms of 180000 ms gives progress 25.
						long pos = currentPosition * 100 / player.getDuration() ;
						durationView.setText(formatTime(player.getDuration()));
						positionView.setText(formatTime(currentPosition));
						seekBar.setProgress((int) pos);
						
						seekBar.invalidate();
						durationView.invalidate();
						positionView.invalidate();
					
					
				}catch(Exception ex){
					logger.error("Cannot set seek bar!", ex);
				}
				
				try{
					if(positionListener != null){
						int currentSecondPosition = player.getCurrentPosition();
						currentSecondPosition = currentSecondPosition/1000;
						
						positionListener.onPositionChanged(currentSecondPosition);
					}
					
					// Reposted only while a player and a seek bar exist; releasing the player or
					// unbinding the bar stops the loop at its next run.
					seekBar.getHandler().postDelayed(seekUpdater, 1000);
				}catch(Exception ex){
					logger.error("Error in seeker handler post!",ex);
				}
				
			}catch(Exception ex){
				logger.error("Error in seeker thread", ex);
			}
		}
	};
	
	public PlaybackCompletionListener getCompletionListener(){
		return completionListener;
	}
	
	
	public int getCurrentPosition(){
		if(player==null){
			return 0;
		}
		return player.getCurrentPosition();
	}
	
	/**
	 * Expects a live player, because player is used here without a null check; listeners get the
	 * new position in whole seconds.
	 */
	public void seekTo(int pos){
		player.seekTo(pos);
		if(positionListener != null){
			int currentSecondPosition = player.getCurrentPosition();
			currentSecondPosition = currentSecondPosition/1000;
			
			positionListener.onPositionChanged(currentSecondPosition);
		}
	}
	
	public void setCompletionListener(PlaybackCompletionListener l) {
		completionListener = l;
	}
	
	public void setPreparedListener(DurationListener l) {
		preparedListener = l;
	}
	
	public void setPositionListener(PositionListener l) {
		positionListener = l;
	}
	
	public boolean hasCompletionListener(){
		return completionListener != null;
	}
	
	/**
	 * preparedListener and completionOverride are kept, and the time labels stay referenced.
	 */
	public void clearListeners(){
		completionListener = null;
		positionListener = null;
		seekBar = null;
	}
	
	public void bindSeekBar(final Activity owner){
		
		// Without an activity or its seek bar, position updates are turned off, since they are
		// only sent from the refresh loop.
		if(owner == null){
			seekBar = null;
			positionListener = null;
			return;
		}
		
		seekBar = (SeekBar) owner.findViewById(R.id.audio_control_seek_bar);
		if(seekBar == null){
			positionListener = null;
			return;
		}
		
		positionView = (TextView) owner.findViewById(R.id.audio_control_position);
		durationView = (TextView) owner.findViewById(R.id.audio_control_duration);
		
		//3. ha megy, jelenitsuk meg az idot
		try{
			if(player != null && player.isPlaying()){
					
					int currentPos = player.getCurrentPosition();
					if(currentPos > player.getDuration()){
						currentPos = player.getDuration();
					}
					long pos = currentPos * 100 / player.getDuration() ;
					
					durationView.setText(formatTime(player.getDuration()));
					positionView.setText(formatTime(currentPos));
					seekBar.setProgress((int) pos);
					
					seekBar.invalidate();
					durationView.invalidate();
					positionView.invalidate();
				
			}
		}catch(Exception ex){
			logger.error("Cannot set seek bar!", ex);
		}
		
		//2. Feliratkozni event listenerre
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
			
				try{
					int percentPosition = seekBar.getProgress();
					if(player == null){
						// No player exists here, so the last guide id is replayed and the percent
						// is kept for onPrepared, which runs after the asynchronous prepare.
						playGuideAudio(currentId);
						pendingSeekPercent = percentPosition;
						return;
					}
					// Example: progress 50 on a 240000 ms track seeks to 120000 ms.
					int position = (percentPosition*player.getDuration())/100;
					player.seekTo(position);
					
				}catch(Exception ex){
					logger.error("Cannot set seek position!", ex);
				}
				
			}
			
			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress,
					final boolean fromUser) {
				
				
			}
		});
		// Removing before posting keeps a single refresh chain running when the bar is bound
		// again.
		seekBar.getHandler().removeCallbacks(seekUpdater);
		seekBar.getHandler().postDelayed(seekUpdater, 1000);
	}
	
	public void unbindSeekBar(final Activity owner){
		
		try{
			SeekBar bar  = (SeekBar) owner.findViewById(R.id.audio_control_seek_bar);
			// Only the bar this player is bound to is dropped, so a bar bound later by another
			// activity stays.
			if(seekBar == bar){
				seekBar = null;
			}
		}catch(Exception ex){
			logger.error("Cannot remove seek bar!",ex);
		}
		
	}
	
	@Override
	public void clear() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
			releasePlayer();
		} catch (Exception e) {
			logger.error("Cannot kill mediaplayer!", e);
		}
	}

	
	/**
	 * A missing player stores 0, which makes the next resume do nothing.
	 */
	private void savePosition(){
		Log.i("mp","storepos");
		if(player != null){
			savedPosition = player.getCurrentPosition();
			Log.i("mp","pos: "+savedPosition);
		}else{
			savedPosition = 0;
		}
	}
	
	public void resume(){
		Log.i("mp","continue");
		// Restarts the remembered guide id with a new player and seeks to the saved spot once
		// prepared; the saved value is then zeroed, so a second call has no effect.
		if(savedPosition > 0){
			pendingSeekPosition = savedPosition;
			playGuideAudio(currentId);
			Log.i("mp","media: "+currentId+" pos: "+savedPosition);
		}
		savedPosition = 0;
	}
	
	public void stopPlayback() {
		if (player != null) {
		player.stop();
		releasePlayer();
		}
		// Listeners are notified even when no player existed.
		notifyCompletion();
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean hasPlayer(){
		return player!=null;
	}
	
	public void setCompletionOverride(PlaybackCompletionListener completionOverride) {
		this.completionOverride = completionOverride;
	}

	public void pause(){
		if(player != null){
			player.pause();
			paused = true;
			// Only guide playback remembers its position; plain files played through playFile do
			// not.
			if(isGuidePlayback){
				savePosition();
			}
		}
	}
	
	public void start(){
		if(player != null){
			player.start();
			paused = false;
		}
	}
	
	public void playFile(final String file, final boolean playOnPrepare) {
		
		isGuidePlayback = false;
		
		// clear releases the previous player without a completion callback, so only this one's
		// events reach the listeners.
		clear();
		player = new MediaPlayer();
		startOnPrepare = playOnPrepare;
		try {
			logger.info("play file:_" + file);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setDataSource(file);
			// Returns at once; duration, autostart and pending seeks are handled in onPrepared.
			player.prepareAsync();
			
			try{
				if(seekBar!=null){
					seekBar.getHandler().removeCallbacks(seekUpdater);
					seekBar.getHandler().postDelayed(seekUpdater, 1000);
				}else{
					logger.info("Seekbar is null!");
				}
			}catch(Exception ex){
				logger.error("Cannot set seekbar!",ex);
			}
			
		} catch (Exception e) {
			logger.error("Cannot play media: " + file, e);
			// A failed setup releases the new player and reports completion, so waiting callers
			// are not left hanging.
			releasePlayer();
			notifyCompletion();
		}
	}

	public void playGuideAudio(final String ghId) {
		
		// Stored before the lookup so the seek bar and resume can replay this id even if this
		// attempt fails.
		currentId = ghId;
		
		try {
			LocalizedStrings str = application
					.getRegistrableSingleton(LocalizedStrings.class);
			String fileName = str.getAudioFile(ghId);
			
			playFile(fileName, true);
			
			// Set after playFile, which always resets the flag to false.
			isGuidePlayback = true;
			
		} catch (Exception e) {
			logger.error("Cannot play gh with id: " + ghId, e);
			releasePlayer();
			notifyCompletion();
		}
	}
}
