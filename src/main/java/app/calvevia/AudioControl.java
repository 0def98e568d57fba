/*
 * Drives an on-screen audio control bar in an Activity, with rewind, forward, play/pause and close
 * buttons and an up/down toggle for a seek panel. Each setter for an enabled state stores a flag
 * and swaps that button's background drawable. The click handlers installed by bindClickListeners
 * check those flags before calling the optional ActionCallback for the button. Play/pause acts on
 * the AudioPlayer directly and then notifies its listener. Views are looked up from the activity
 * on every call, so its layout must already hold these ids, and clicks do nothing until
 * showControls or bindClickListeners has run.
 */
package app.calvevia;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import app.ui.AnimationHelper;
import audioplayer.AudioPlayer;

import hu.miraria.infoathand_csit.R;

import java.util.Timer;
import java.util.TimerTask;

public class AudioControl {
    private Activity activity;

    private ActionCallback rewindListener = null;
    private ActionCallback fastForwardListener = null;
    private ActionCallback playPauseListener = null;
    private ActionCallback closeListener = null;
    private ActionCallback skipForwardListener = null;

    /**
     * When true, hideControls returns at once, so the bar and the seek panel stay as they are.
     */
    private boolean keepVisible = false;

    private boolean upDownEnabled = true;

    /**
     * Starts false, so play/pause clicks are ignored until setPlaying enables them;
     * disablePlayPause turns them off again.
     */
    private boolean playPauseEnabled = false;
    private AudioPlayer player;
    private boolean forwardEnabled = true;
    private boolean rewindEnabled = true;
    /**
     * Starts false, so close clicks are ignored until setCloseEnabled(true) is called.
     */
    private boolean closeEnabled = false;
    /**
     * Non-null exactly while the forward icon is flashing; the null check stops a second Timer
     * from being started.
     */
    private Timer flashTimer = null;
    /**
     * While true, the next forward click ends fast forwarding and fires the skip listener, even
     * when forwardEnabled is false.
     */
    private boolean fastForwarding = false;
    /**
     * Flips on every timer tick, which makes the forward image alternate.
     */
    private boolean flashOn = false;
    private boolean restorePending;

    public AudioControl(Activity activity, AudioPlayer player) {
        this.activity = activity;
        this.player = player;
    }

    public void setCloseListener(ActionCallback closeListener) {
        this.closeListener = closeListener; }

    public void setFastForwardListener(ActionCallback fastForwardListener) {
        this.fastForwardListener = fastForwardListener; }

    public void setPlayPauseListener(ActionCallback playPauseListener) {
        this.playPauseListener = playPauseListener; }


    public void setRewindListener(ActionCallback rewindListener) {
        this.rewindListener = rewindListener; }

    /**
     * The argument decides the icon: true shows the play drawable and false shows the pause
     * drawable. Either value also enables play/pause clicks.
     */
    public void setPlaying(boolean paused) {
        this.playPauseEnabled = true;
        if(!paused) {
            activity.findViewById(R.id.audio_control_play_pause_image).setBackgroundResource(R.drawable.audioplayer_pause);
        }else {
            activity.findViewById(R.id.audio_control_play_pause_image).setBackgroundResource(
                R.drawable.audioplayer_play);
        }
        activity.findViewById(R.id.audio_control_play_pause_image).invalidate();
    }

    public void setRewindEnabled(boolean rewindEnabled){
        this.rewindEnabled = rewindEnabled;
        if(!rewindEnabled) {
            activity.findViewById(R.id.audio_control_rewind_image).setBackgroundResource(R.drawable.audioplayer_rewind_inactive);
        }else {
            activity.findViewById(R.id.audio_control_rewind_image).setBackgroundResource(
                R.drawable.audioplayer_rewind);
        }
        activity.findViewById(R.id.audio_control_rewind_image).invalidate();
    }

    /**
     * When enabled, the arrow follows the seek panel: GONE gives the up arrow, while VISIBLE or
     * INVISIBLE gives the down arrow.
     */
    public void setUpDownEnabled(boolean isEnabled) {
        this.upDownEnabled = isEnabled;
        Log.i("audio_control","UpDown enabled: " + isEnabled);
        if(!isEnabled) {
            activity.findViewById(R.id.audio_control_up_down_image).setBackgroundResource(R.drawable.audioplayer_up_inactive);
        }else {
            if (activity.findViewById(R.id.audio_control_seek_container).getVisibility() == View.GONE) {
                activity.findViewById(R.id.audio_control_up_down_image).setBackgroundResource(R.drawable.audioplayer_up);
            } else {
                activity.findViewById(R.id.audio_control_up_down_image).setBackgroundResource(R.drawable.audioplayer_down);
            }
        }
        activity.findViewById(R.id.audio_control_up_down_image).invalidate();
    }

    public void showControls() {
        View currentContent = activity.findViewById(R.id.audio_control_container);
        // Any running animation on the container is stopped before its visibility is read.
        currentContent.clearAnimation();
        // The slide-in runs only when the bar is not already VISIBLE, so repeated calls do not
        // replay it; the listeners are rebound on every call and replace the earlier ones.
        if(currentContent.getVisibility() != View.VISIBLE)
            AnimationHelper.slideBottomIn(activity, currentContent);
        bindClickListeners();
    }

    public void showSeekBar() {
        // This opens the panel and sets the down arrow without reading upDownEnabled.
        activity.findViewById(R.id.audio_control_seek_container).setVisibility(View.VISIBLE);
        ((ImageView) activity.findViewById(R.id.audio_control_up_down_image)).setBackgroundResource(R.drawable.audioplayer_down);
    }

    public void disablePlayPause() {
        this.playPauseEnabled=false;
        activity.findViewById(R.id.audio_control_play_pause_image).setBackgroundResource(R.drawable.audioplayer_play_inactive);
        activity.findViewById(R.id.audio_control_play_pause_image).invalidate();
    }

    public void hideControls() {
        if(keepVisible) return;
        View currentContent = activity.findViewById(R.id.audio_control_container);
        if(currentContent.getVisibility() != View.GONE)
            AnimationHelper.slideBottomOut(activity, currentContent);
        // The seek panel collapses even while the bar slides out, so the next showControls starts
        // with it closed; the up/down icon is left unchanged.
        activity.findViewById(R.id.audio_control_seek_container).setVisibility(View.GONE);
    }

    public void hideSeekBar() {
        activity.findViewById(R.id.audio_control_seek_container).setVisibility(View.GONE);
        // The arrow goes back to up, or to the inactive up drawable when the toggle is disabled.
        if(upDownEnabled) ((ImageView) activity.findViewById(R.id.audio_control_up_down_image)).setBackgroundResource(R.drawable.audioplayer_up);
        else ((ImageView) activity.findViewById(R.id.audio_control_up_down_image)).setBackgroundResource(R.drawable.audioplayer_up_inactive);
    }

    public void bindClickListeners() {

        activity.findViewById(R.id.audio_control_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(!closeEnabled) return;
                if(closeListener != null) closeListener.onAction();
            }
        });

        activity.findViewById(R.id.audio_control_rewind).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(!rewindEnabled) return;
                if(rewindListener != null)rewindListener.onAction();
            }
        });

        activity.findViewById(R.id.audio_control_forward).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // This check comes before the forwardEnabled check, so a flashing forward button
                // can always be stopped.
                if(fastForwarding) {
                    // Stop fast forwarding and notify the skip listener.
                    setFastForwarding(false);
                    if( skipForwardListener != null) skipForwardListener.onAction();
                    return;
                }
                if(!forwardEnabled) return;
                if(fastForwardListener != null) fastForwardListener.onAction();
            }
        });

        activity.findViewById(R.id.audio_control_play_pause).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(!playPauseEnabled) return;
                // The player's own paused state decides the branch, so the icon follows the real
                // player and not a local flag.
                if(player.isPaused()) {
                    player.start();
                    restorePending = true;
                    activity.findViewById(R.id.audio_control_play_pause_image).setBackgroundResource(R.drawable.audioplayer_pause);
                } else {
                    player.pause();
                    restorePending = false;
                    activity.findViewById(R.id.audio_control_play_pause_image).setBackgroundResource(R.drawable.audioplayer_play);
                }
                // The listener runs after the player and the icon have changed, so it sees the new
                // state.
                if(playPauseListener!=null)playPauseListener.onAction();
            }
        });

        activity.findViewById(R.id.audio_control_up_down).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!upDownEnabled) return;
                // A panel that is INVISIBLE counts as hidden and gets opened.
                if (activity.findViewById(R.id.audio_control_seek_container).getVisibility()!=View.VISIBLE) {
                    showSeekBar();
                } else {
                    hideSeekBar();
                }
            }
        });
    }

    /**
     * new Handler() binds to the calling thread's Looper, so call this on a thread that has one,
     * normally the UI thread. The Timer ticks on its own thread and posts each view change back to
     * that thread.
     */
    public void setFastForwarding(boolean fastForwarding) {
        this.fastForwarding = fastForwarding;
        final Handler handler = new Handler();
        // Calling with true while a timer already runs only sets the flag.
        if(fastForwarding && flashTimer==null) {
            flashTimer = new Timer();
            flashTimer.schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // Ticks run every 500 ms from 0 and flashOn starts false, so tick 0
                            // shows the normal image, tick 500 the flash image, tick 1000 normal
                            // again. The fastForwarding check makes a tick that is still queued
                            // after a stop show the normal image.
                            if(flashOn && AudioControl.this.fastForwarding) {
                                ((ImageView) activity.findViewById(R.id.audio_control_forward_image)).setImageResource(R.drawable.audioplayer_forward_flash);
                                flashOn = false;
                            } else {
                                ((ImageView) activity.findViewById(R.id.audio_control_forward_image)).setImageResource(R.drawable.audioplayer_forward);
                                flashOn = true;
                            }
                        }
                    });
                }
            }, 0, 500);
        }
        // The timer is cancelled, purged and set to null so that a later true starts a fresh
        // Timer, and the normal forward image is restored.
        if(!fastForwarding &&flashTimer != null) {
            flashTimer.cancel();
            flashTimer.purge();
            flashTimer = null;
            ((ImageView) activity.findViewById(R.id.audio_control_forward_image)).setImageResource(R.drawable.audioplayer_forward);
        }
    }

    public boolean isPlayPauseEnabled() { return playPauseEnabled; }

    public void setCloseEnabled(boolean closeEnabled){
        // Same pattern as the other enable setters: flag first, then the drawable, then a redraw.
        this.closeEnabled = closeEnabled;
        if(!closeEnabled) {
            activity.findViewById(R.id.audio_control_close_image).setBackgroundResource(R.drawable.audioplayer_close_inactive);
        }else {
            activity.findViewById(R.id.audio_control_close_image).setBackgroundResource(
                R.drawable.audioplayer_close);
        }
        activity.findViewById(R.id.audio_control_close_image).invalidate();
    }

    public void setForwardEnabled(boolean forwardEnabled){
        // This changes the background, while flashing changes the image source of the same
        // ImageView, so the two do not overwrite each other.
        this.forwardEnabled = forwardEnabled;
        if(!forwardEnabled) {
            activity.findViewById(R.id.audio_control_forward_image).setBackgroundResource(R.drawable.audioplayer_forward_inactive);
        }else {
            activity.findViewById(R.id.audio_control_forward_image).setBackgroundResource(
                R.drawable.audioplayer_forward);
        }
        activity.findViewById(R.id.audio_control_forward_image).invalidate();
    }

    public void setKeepVisible(boolean keepVisible) {
        this.keepVisible = keepVisible;
    }

    public void setSkipForwardListener(ActionCallback skipForwardListener) {
        this.skipForwardListener = skipForwardListener;
    }

    /**
     * Takes no arguments, so a listener reads any state it needs from elsewhere.
     */
    public interface ActionCallback {
        public void onAction();
    }

    /**
     * Whether a paused position is to be restored (the tour clears it before it plays the next item).
     */
    public void setPendingSeekPosition(boolean pending) {
        this.restorePending = pending;
    }
}
