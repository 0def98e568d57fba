/*
 * Shows one moment (its pictures, written description and recorded sound) and lets the user edit,
 * share, save or delete it. Edits to the description, the sound and the picture list are written
 * to the moment's storage as soon as they are made, while the files they replace are only queued.
 * saveOrDiscard deletes the queued files, discardAndSave writes back the momentDraft snapshot
 * taken when the screen opened, and deleteAllFiles removes the whole moment. The buttonsVisible
 * flag records whether a change is pending and decides which of these paths confirmExit takes. A
 * non-null recorder marks a recording in progress and makes these exit paths return early until
 * stopRecording's duration callback clears it; each exit path ends in finish, which regenerates
 * the moment's thumbnail.
 */
package hu.miraria.guideathand.moments_module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.SocialConnectionsActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.track_module.TrackUploadActivity;
import hu.miraria.guideathand.views.GAHGallery;
import hu.miraria.infoathand_csit.R;

import audioplayer.AudioPlayer;
import app.http.HttpUtil;
import localization.LocalizedStrings;
import moment.pictures.PoiPhotoGallery;
import app.calvevia.AudioControl;
import track.TrackManager;
import trackdata.PoiRecord;
import app.ui.BitmapUtils;
import app.ui.StringUtils;
import app.ui.HeaderButtons;
import app.ui.ShareHelper;
import app.ui.SliderHelper;
import app.ui.ViewUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The portrait or landscape layout is built in onCreatedDeferred and the picture slider in
 * initContent, both hooks of GAHActivity; bitmapCache, which every PoiPhotoGallery here is given,
 * comes from that base class.
 */
public class CreatePoiActivity extends GAHActivity
{
    /**
     * Read from the "from_map" extra; when true, the share panel's map button is hidden.
     */
    private boolean fromMap = false;
    /**
     * Loaded by poiId in onCreatedDeferred; it is also the key for all DAO calls and is handed to
     * the map screen as an extra.
     */
    private Moment moment;
    private MomentDao momentDao;
    /**
     * Read from the required "poi_id" extra and sent back in the result intent when the moment is
     * saved.
     */
    private int poiId;

    /**
     * True while the save/delete panel is shown because something changed. toggleSoundEditMode
     * shows the panel but resets this flag, so the flag keeps meaning "a real change is pending",
     * which confirmExit and onKeyDown rely on.
     */
    private boolean buttonsVisible;
    /**
     * From the "modifyPoiData" extra, false when absent. True means an existing moment is being
     * modified; false means a newly created one, which confirmExit deletes rather than restores
     * and whose share panel starts hidden.
     */
    private boolean modifyMode;
    /**
     * Description, sound name (without ".3gp") and sound length as stored when the screen opened.
     * discardAndSave writes them back, and the file of that original sound is spared when a
     * discard deletes recordings.
     */
    private MomentDao.MomentContext momentDraft;

    // The reference to the embedded description editor
    private TextView noteView;
    /**
     * Modal editor whose text is copied into noteView only when finishNoteEdit runs.
     */
    private EditText noteEditor;
    /**
     * True while the modal editor is open; it guards finishNoteEdit and lets the back key close
     * the editor instead of the screen.
     */
    boolean noteEditing;
    /**
     * Text of noteView when the editor was opened, compared with the edited text to decide whether
     * the edit counts as a change.
     */
    private String originalNote;

    // Gallery internals
    private boolean landscape = false;
    /**
     * Rebuilt with a new PoiPhotoGallery whenever the picture list or the edit mode changes.
     */
    private SliderHelper galleryHelper = new SliderHelper();

    // References to the deleted/newly added pictures
    private List<MomentPicture> removedPictures = new ArrayList<>();
    /**
     * removedPictures holds pictures removed in this session. This list holds pictures returned by the
     * camera screen, which a discard deletes again.
     */
    private List<MomentPicture> addedPictures = new ArrayList<>();

    // Recorded audio files
    private boolean audioSaved = false;
    /**
     * Non-null from a successful start in startRecording until stopRecording's duration callback
     * clears it, so it also covers the moment between stopping and learning the length. The exit
     * paths and onKeyDown check it.
     */
    private MediaRecorder recorder;
    /**
     * Created only in the portrait branch of onCreatedDeferred; the landscape layout has no audio
     * controls.
     */
    private AudioControl audioPlayer;
    /**
     * Name of the current sound file, including the ".3gp" suffix, relative to momentsDir; null
     * when the moment has no sound.
     */
    private String audioFileName;
    /**
     * File names of takes replaced or deleted during this session. Saving or deleting the moment
     * removes all of them from disk; a discard removes all except the original recording.
     */
    private List<String> audioToDelete = new ArrayList<>();
    /**
     * Start time used by the timer to compute the elapsed recording time.
     */
    private Date recordingStart;
    /**
     * Fires every 200 ms while recording to blink the record icon; cancelled in stopRecording and
     * again in onDestroy.
     */
    private Timer recordingTimer;
    /**
     * Flipped on each timer tick; on ticks where it is true the red icon and elapsed time are
     * shown.
     */
    private boolean blinkOn;

    /**
     * Request codes of the Facebook SDK's share and login dialogs, used to
     * route their results to the callback manager.
     */
    private static final int SHARE_REQUEST_CODE =
            CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();
    private static final int LOGIN_REQUEST_CODE =
            CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    /**
     * Facebook SDK callback manager for the share and login dialogs.
     */
    CallbackManager callbackManager;

    /**
     * Provides Facebook SDK functions for handling Share dialogs.
     */
    ShareDialog shareDialog;

    /**
     * Provides Facebook SDK functions for handling Login dialogs.
     */
    LoginButton loginButton;

    /**
     * Static, so it can be set before an instance exists; onCreatedDeferred clears it and opens
     * the camera once, in portrait only.
     */
    public static boolean pendingGalleryAdd = false;

    /**
     * True while pictures, the sound and the description may be deleted. Toggled by
     * toggleSoundEditMode and reset in onCreatedDeferred, because a static value outlives earlier
     * instances of this screen.
     */
    public static boolean editMode = false;

    // Facebook support
    final HttpUtil httpUtil =
            GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);

    /**
     * Starts a new take in a fresh file under momentsDir. The previous take is queued for deletion
     * only once the recorder has actually started, so a failed start leaves audioFileName and the
     * queue as they were. It pauses the shared AudioPlayer, sets AudioPlayer.active and
     * TrackManager.momentPending, and starts the timer that animates the record icon and the
     * elapsed time. It is reached from requestRecordAudioPermission or onRequestPermissionsResult
     * once RECORD_AUDIO is available.
     */
    public void startRecording()
    {
        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();
        final AudioPlayer player =
                application.getRegistrableSingleton(AudioPlayer.class);

        // A guide sound that is playing is paused before the microphone opens.
        if(player.hasPlayer() && !player.isPaused())
        {
            player.pause();
        }

        AudioPlayer.active = false;
        TrackManager.momentPending = true;

        // Produces a 3GP container with AMR narrowband audio. This matches the ".3gp" suffix added
        // to the file name below and stripped off again before the name is stored in the moment.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Recordings are limited to 120 seconds
        recorder.setMaxDuration(120000);

        // The previous name is kept so that a failed start can restore it and a successful one can
        // queue it for deletion.
        final String previousAudioFileName = audioFileName;
        // A random upper-case UUID gives each take its own file, so the earlier take stays on disk
        // until a save or discard deletes it.
        audioFileName = UUID.randomUUID().toString().toUpperCase() + ".3gp";

        recorder.setOutputFile(application.getSettings().momentsDir
                               + "/" + audioFileName);

        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mediaRecorder,
                               int what,
                               int extra)
            {
                // Recording stops by itself when the 120 s limit set above is reached.
                if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                   || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED)
                {
                    stopRecording();
                }
            }
        });

        try
        {
            // prepare must come before start. On any failure the recorder is released and cleared,
            // the old name is restored and no timer starts, so the screen stays in its idle state.
            recorder.prepare();
            recorder.start();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            audioFileName = previousAudioFileName;
            return;
        }

        if(previousAudioFileName != null)
        {
            // The replaced take is only queued here. discardAndSave filters the draft's original
            // file back out of this queue so the stored sound survives a discard.
            audioToDelete.add(previousAudioFileName);
        }

        System.out.println("RECORDING STARTED");

        final SeekBar seekBar =
                ((SeekBar)findViewById(R.id.audio_control_seek_bar));
        // Seeking is disabled and the player controls are hidden while the microphone records.
        seekBar.setEnabled(false);
        audioPlayer.hideControls();
        blinkOn = false;
        recordingStart = new java.util.Date();
        recordingTimer = new Timer();
        // The timer runs on its own thread from now on, every 200 ms. Each tick flips blinkOn and
        // posts one of two runnables to the UI thread, because views can only be changed there.
        // The elapsed label is refreshed only on the red ticks, so it updates every 400 ms.
        recordingTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                blinkOn = !blinkOn;
                final Activity recordAudioActivity = CreatePoiActivity.this;
                recordAudioActivity.runOnUiThread(blinkOn
                    ? new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              final Date recordingEnd = new Date();
                              final long elapsedTime =
                                      (recordingEnd.getTime() - recordingStart.getTime());
                              final float elapsedTimeSec =
                                      elapsedTime / 1000f;
                              findViewById(R.id.audio_control_play_pause_image)
                                      .setBackgroundResource(R.drawable.audioplayer_record_red);
                              TextView view =
                                      (TextView)findViewById(R.id.audio_control_position);
                              view.setText(StringUtils.formatDuration(elapsedTimeSec));
                              SeekBar seekBar =
                                      (SeekBar)findViewById(R.id.audio_control_seek_bar);
                              // Progress is the elapsed share of the 120 s limit as a percentage:
                              // at 30 s this is 30 / 120 * 100 = 25.
                              seekBar.setProgress((int)(elapsedTimeSec / 120.0 * 100.0));
                          }
                      }
                    : new Runnable()
                      {
                          @Override
                          public void run()
                          {
                              findViewById(R.id.audio_control_play_pause_image)
                                      .setBackgroundResource(R.drawable.audioplayer_record);
                          }
                      });
            }
        }, 0, 200);
    }

    /**
     * Stops the recorder, then loads the new file into the shared AudioPlayer only to learn its
     * duration. The prepared listener stores the sound in the moment, shows the save buttons and
     * ends the recording state by clearing recorder. recorder must be non-null and started; this
     * is called from the record button, the recorder's max-duration info listener and onDestroy.
     */
    public void stopRecording()
    {
        // stop, reset and release free the microphone in that order. The reference itself stays
        // set until the duration callback below, so the exit paths stay blocked until the sound
        // has been stored.
        recorder.stop();
        recorder.reset();
        recorder.release();

        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();
        final AudioPlayer player =
                application.getRegistrableSingleton(AudioPlayer.class);

        // The listener is set before playFile so that it is in place when the file is prepared.
        player.setPreparedListener(new AudioPlayer.DurationListener()
        {
            @Override
            public void onDurationKnown(int ms)
            {
                // Milliseconds become seconds for the label and the DAO; for example, 45300 ms
                // gives 45.3 s.
                final float sec = ms / 1000f;
                System.out.println("Hang hossza: " + sec + " s.");
                player.clear();

                findViewById(R.id.audio_control_play_pause_image)
                        .setBackgroundResource(R.drawable.audioplayer_play);
                TextView view =
                        (TextView)findViewById(R.id.audio_control_duration);
                view.setText(StringUtils.formatDuration(sec));
                // The controls go back to the idle state, so the next tap on the play/pause
                // control starts another take, which replaces this one.
                setupAudioControlsIdle();

                // The stored name has no suffix ("X.3gp" becomes "X"), the same form as
                // momentDraft.sound, which discardAndSave compares against.
                momentDao.updateSound(
                        moment,
                        stripFileSuffix(audioFileName, ".3gp"),
                        sec);
                setButtonsState(true);
                // The recording counts as in progress until its duration is known
                recorder = null;
                if(editMode)
                {
                    findViewById(R.id.audio_control_close_image)
                            .setBackgroundResource(R.drawable.delete_white);
                }
            }
        });
        // Makes finish clear the shared player when the screen closes.
        audioSaved = true;
        player.playFile(
                application.getSettings().momentsDir
                + "/" + audioFileName,
                false);

        // Cancelling stops the blinking, and the icon reset below undoes a red tick that may have
        // been the last one shown.
        recordingTimer.cancel();
        recordingTimer.purge();
        recordingTimer = null;
        findViewById(R.id.audio_control_play_pause_image)
                .setBackgroundResource(R.drawable.audioplayer_play);
    }


    /**
     * Regenerates the moment's thumbnail and the thumbnail of its track.
     */
    private void updateMomentThumbnail()
    {
        // The thumbnail is written as "mt_" plus the moment id in momentsDir (for example "mt_7"
        // for id 7) from the first stored picture. Any failure is only logged, so finish, which
        // calls this, goes on closing the screen.
        try
        {
            GuideAtHandApplication application =
                    (GuideAtHandApplication)getApplication();

            List<MomentPicture> pictures = momentDao.getPictures(moment);
            if(pictures.size() > 0)
            {
                MomentPicture pic = pictures.get(0);
                BitmapUtils.compressToJpeg(
                        application.getSettings().momentsDir
                        + "/" + pic.getFileName(),
                        application.getSettings().momentsDir
                        + "/mt_" + moment.getId(),
                        140,
                        false,
                        false);
            }
            else
            {
                // No pictures: make sure there's no thumbnail either
                File f = new File(application.getSettings().momentsDir
                                  + "/mt_" + moment.getId());
                if(f.exists()) f.delete();
            }

            final TrackManager trackManager =
                    application.getRegistrableSingleton(TrackManager.class);
            final PoiRecord trackPoiRecord = trackManager.loadTrack(moment.getTrackId());
            // When the moment's track can be loaded, the track's thumbnail is regenerated too; a
            // null record skips this step.
            if(trackPoiRecord != null) trackManager.generateTrackThumb(trackPoiRecord.getId());
        }
        catch(Exception e)
        {
            Log.e(getClass().getName(), "Cannot generate moment thumbnail!", e);
        }
    }

    /**
     * Local time at minute resolution, used in the title of a Facebook share.
     */
    private String currentTimestamp()
    {
        java.text.SimpleDateFormat dfm =
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm");
        return dfm.format(new java.util.Date());
    }

    /**
     * True only when there is no text, no sound file name and no stored picture. The pictures are
     * read from the DAO, so pictures already deleted in edit mode no longer count.
     */
    private boolean isNoteEmpty()
    {
        return (noteView.getText().toString().equals("")
                && audioFileName == null
                && momentDao.getPictures(moment).size() == 0);
    }

    /**
     * Performs exit logic, by removing all files if they're not needed anymore.
     */
    private void confirmExit()
    {
        // Prevent exiting while recording is in progress
        if (recorder != null) return;

        // With no pending change, discardAndSave still runs; for an unchanged moment it writes
        // back what is already stored, cleans up any camera leftovers and finishes.
        if(!buttonsVisible)
        {
            discardAndSave();
        }
        else
        {
            LocalizedStrings loc =
                    ((GuideAtHandApplication)getApplication())
                            .getRegistrableSingleton(LocalizedStrings.class);
            // A new moment with nothing in it is removed without asking.
            if(!modifyMode && isNoteEmpty())
            {
                // delete empty moment on exit
                deleteAllFiles();
            }
            else
            {
                new AlertDialog.Builder(CreatePoiActivity.this)
                        .setTitle(loc.getString("CreatePoiExitTitle"))
                        .setMessage(loc.getString("CreatePoiExitText"))
                        .setCancelable(false)
                        .setPositiveButton(
                                loc.getString("MapAlertYes"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        // Confirming the exit throws the session away: a modified
                                        // moment is restored from the draft, a new one is deleted
                                        // entirely.
                                        if(modifyMode)
                                        {
                                            discardAndSave();
                                        }
                                        else
                                        {
                                            deleteAllFiles();
                                        }
                                        dialog.cancel();
                                    }
                                })
                        .setNegativeButton(
                                loc.getString("MapAlertNo"),
                                new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.cancel();
                                    }
                                }).create().show();
            }
        }
    }

    /**
     * Discards the changes of the editing session: deletes the newly added
     * pictures and sound recordings, and restores the original description,
     * sound and removed pictures of the moment.
     */
    private void discardAndSave()
    {
        // Prevent exiting while recording is in progress
        if (recorder != null) return;

        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();

        final String storageDir =
                application.getSettings().momentsDir;

        // Delete newly-added pictures. Camera pictures carry no row id, so their rows are found by
        // file name.
        for(MomentPicture pic : addedPictures)
        {
            // Rows are matched by moment id and by file name without ".jpg"; for example,
            // "abc.jpg" matches the row with filename "abc".
            application.getRegistrableSingleton(TrackManager.class).getDatabase().delete("PoiPictures",
                    "poi_id = ? AND filename = ?", new String[] { Integer.toString(moment.getId()), stripFileSuffix(pic.getFileName(), ".jpg") });
            File pic_file = new File(storageDir + "/" + pic.getFileName());
            if(pic_file.exists()) pic_file.delete();
        }

        // Delete "to-be-audio-deleted" recordings
        for(String file : audioToDelete)
        {
            // With draft sound "X", the file "X.3gp" is skipped here and below, because the
            // restored moment still points to it.
            if(momentDraft.sound != null
               && (momentDraft.sound + ".3gp").equals(file))
            {
                // Don't delete original recording, as it's still referenced.
                continue;
            }
            File pic_file = new File(storageDir + "/" + file);
            if(pic_file.exists()) pic_file.delete();
        }
        // The current take is not in audioToDelete yet, so it is checked separately and deleted
        // unless it is the original recording.
        if(momentDraft.sound != null
           && (momentDraft.sound + ".3gp").equals(audioFileName))
        {
            // Don't delete original recording, as it's still referenced.
        }
        else
        {
            File pic_file = new File(storageDir + "/" + audioFileName);
            if(pic_file.exists()) pic_file.delete();
        }

        TrackManager tm =
                application.getRegistrableSingleton(TrackManager.class);

        // Restore the original description and sound
        momentDao.updateDescription(moment, momentDraft.description);
        // momentDraft.sound has no extension. updateSound is always given names without the
        // ".3gp" suffix.
        momentDao.updateSound(moment, momentDraft.sound, momentDraft.soundLength);

        // Re-insert the pictures removed during editing
        for(MomentPicture pic : removedPictures)
        {
            // Each removed picture's row is inserted again with its original id. Its file is still
            // on disk, because deletion was deferred to the save.
            ContentValues row = new ContentValues();
            row.put("id", pic.getId());
            row.put("poi_id", moment.getId());
            row.put("filename", stripFileSuffix(pic.getFileName(), ".jpg"));
            row.put("caption", pic.getDescription() == null ? "" : pic.getDescription());
            row.put("landscape", pic.isLandscape() ? 1 : 0);
            tm.getDatabase().insert("PoiPictures", null, row);
        }

        // No setResult is called, so the caller receives the default RESULT_CANCELED.
        finish();
    }

    /**
     * Closes the description editor and writes its text to the moment at once; it does nothing
     * when the editor is not open.
     */
    private void finishNoteEdit()
    {
        if(noteEditing)
        {
            noteEditing = false;
            noteView.setText(noteEditor.getText().toString());
            findViewById(R.id.createpoi_modal_panel)
                    .setVisibility(View.GONE);
            momentDao.updateDescription(moment, noteView.getText().toString());
            // Buttons already pending were hidden by showNoteEditor and are shown again. Otherwise
            // a text that differs from originalNote turns them on; for example, "Bridge" edited to
            // "Bridge at dusk" shows them, while an unchanged text does not.
            if(buttonsVisible)
                findViewById(R.id.createpoi_buttonsview)
                        .setVisibility(View.VISIBLE);
            else if(originalNote != null
                    && !originalNote.equals(noteView.getText().toString()))
                setButtonsState(true);
            findViewById(R.id.audio_control_layout).setVisibility(View.VISIBLE);
            // Reset scroll position
            ((ScrollView)findViewById(R.id.createpoi_scrollview)).scrollTo(0, 0);
            // Header context button toggles the edit mode again
            setupDeleteHeader();
            // Outside edit mode the header goes back to the delete button. In edit mode the
            // context header stays, and the listener set just above makes it end edit mode.
            if(!editMode)
            {
                HeaderButtons.showDeleteHeader(this);
            }
            if(!buttonsVisible)
                findViewById(R.id.share_panel_panel)
                        .setVisibility(View.VISIBLE);
        }
    }

    private void confirmDeleteMomentDialog()
    {
        // Prevent exiting while recording is in progress
        if (recorder != null) return;

        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();
        final LocalizedStrings loc =
                application.getRegistrableSingleton(LocalizedStrings.class);

        String message;
        // A trackPointId other than 0 puts the track warning on its own line before the
        // confirmation text.
        if(moment.getTrackPointId() != 0)
        {
            message = loc.getString("DeleteCreatedPoiInTrackAlert") + "\n";
        }
        else
        {
            message = "";
        }
        message += loc.getString("DeleteCreatedPoiConfirm");
        new AlertDialog.Builder(CreatePoiActivity.this)
                .setTitle(loc.getString("DeleteCreatedPoi"))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(
                        loc.getString("MapAlertYes"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                deleteAllFiles();
                                dialog.cancel();
                            }
                        })
                .setNegativeButton(
                        loc.getString("MapAlertNo"),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        }).create().show();
    }
    
    /**
     * Deletes the moment through the DAO, then the files of pictures removed and takes replaced
     * during this session, whose references were already dropped while editing, and finishes
     * without a result.
     */
    private void deleteAllFiles()
    {
        // Prevent exiting while recording is in progress
        if (recorder != null) return;

        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();

        momentDao.deleteMoment(moment);

        final String storageDir =
                application.getSettings().momentsDir;

        for(MomentPicture pic : removedPictures)
        {
            File pic_file = new File(storageDir + "/" + pic.getFileName());
            if(pic_file.exists()) pic_file.delete();
        }

        for(String file : audioToDelete)
        {
            File pic_file = new File(storageDir + "/" + file);
            if(pic_file.exists()) pic_file.delete();
        }

        finish();
    }

    private void showNoteEditor()
    {
        findViewById(R.id.createpoi_modal_panel)
                .setVisibility(View.VISIBLE);
        // Remembered so that finishNoteEdit can tell whether the text changed.
        originalNote = noteView.getText().toString();
        noteEditor.setText(originalNote);
        noteEditor.requestFocus();
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(noteEditor, InputMethodManager.SHOW_IMPLICIT);
        findViewById(R.id.share_panel_panel)
                .setVisibility(View.GONE);
        findViewById(R.id.createpoi_buttonsview)
                .setVisibility(View.GONE);
        // The share panel, the buttons and the audio bar are hidden while editing; finishNoteEdit
        // shows them again according to buttonsVisible and scrolls back to the top.
        findViewById(R.id.audio_control_layout).setVisibility(View.GONE);
        ((ScrollView)findViewById(R.id.createpoi_scrollview)).scrollTo(0, 1000);

        // Replace "Delete" with "Done"
        setupDoneHeader();
        // The same header button that toggles edit mode now reads "Done" and, through
        // setupDoneHeader, closes the editor.
        HeaderButtons.showContextHeader(
                this,
                ((GuideAtHandApplication)getApplication())
                        .getRegistrableSingleton(LocalizedStrings.class)
                        .getString("Done"));
        noteEditing = true;
    }

    /**
     * When the moment has content, the database already holds every edit, so saving only deletes
     * the files queued during this session and returns RESULT_OK with "poi_id".
     */
    private void saveOrDiscard()
    {
        // Prevent exiting while recording is in progress
        if (recorder != null) return;

        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();
        final LocalizedStrings loc =
                application.getRegistrableSingleton(LocalizedStrings.class);

        if(isNoteEmpty())
        {
            // For an empty moment in modify mode the dialog offers Back or Delete. A new empty
            // moment only gets OK, so it cannot be saved from here.
            AlertDialog.Builder b = modifyMode
                    ? new AlertDialog.Builder(CreatePoiActivity.this)
                    .setTitle(loc.getString("SaveCreatedPoi"))
                    .setMessage(loc.getString("SaveCreatedPoiEmpty"))
                    .setCancelable(false)
                    .setPositiveButton(
                            loc.getString("Back"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    dialog.cancel();
                                }
                            })
                    .setNegativeButton(
                            loc.getString("DeleteCreatedPoi"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    deleteAllFiles();
                                    dialog.cancel();
                                }
                            })
                    : new AlertDialog.Builder(CreatePoiActivity.this)
                    .setTitle(loc.getString("SaveCreatedPoi"))
                    .setMessage(loc.getString("SaveCreatedPoiEmpty"))
                    .setCancelable(false)
                    .setPositiveButton(
                            loc.getString("OK"),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog,
                                                    int id)
                                {
                                    dialog.cancel();
                                }
                            });

            AlertDialog dialog = b.create();
            dialog.show();
        }
        else
        {
            final String storageDir =
                    application.getSettings().momentsDir;

            // Delete removed pictures from the storage
            for(MomentPicture pic : removedPictures)
            {
                File pic_file = new File(storageDir + "/" + pic.getFileName());
                if(pic_file.exists()) pic_file.delete();
            }

            // Delete removed sound messages from the storage
            for(String file : audioToDelete)
            {
                File pic_file = new File(storageDir + "/" + file);
                if(pic_file.exists()) pic_file.delete();
            }

            // The caller receives the moment id back under the same "poi_id" key it was opened
            // with.
            Intent result = new Intent();
            result.putExtra("poi_id", poiId);
            setResult(RESULT_OK, result);

            finish();
        }
    }

    /**
     * value must not be null. Only value is lower-cased, so suffix must be lower case: "A1.3GP"
     * with ".3gp" gives "A1", while "A1.mp3" is returned unchanged.
     */
    private String stripFileSuffix(String value, String suffix)
    {
        return (!value.toLowerCase().endsWith(suffix))
                ? value
                : value.substring(0, value.length() - suffix.length());
    }

    /**
     * Shows or hides the save/delete panel, with the share panel taking the opposite state, and
     * records the flag. The views change only when the state actually changes, so repeated calls
     * with the same value only rewrite the flag.
     */
    private void setButtonsState(boolean value)
    {
        // When shown, the save label reads "Modify" or "Save" by mode, and the screen is locked to
        // portrait; hiding does not change the requested orientation.
        if(value && !buttonsVisible)
        {
            findViewById(R.id.createpoi_buttonsview)
                    .setVisibility(View.VISIBLE);
            LocalizedStrings loc =
                    ((GuideAtHandApplication)getApplication())
                            .getRegistrableSingleton(LocalizedStrings.class);
            ((TextView)findViewById(R.id.createpoi_deletebuttonlabel)).setText(loc.getString("Delete"));
            ((TextView)findViewById(R.id.createpoi_savebuttonlabel)).setText(loc.getString(modifyMode ? "Modify" : "Save"));
            findViewById(R.id.share_panel_panel)
                    .setVisibility(View.GONE);
            // Lock to portrait while the save/delete buttons are shown
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(!value && buttonsVisible)
        {
            findViewById(R.id.createpoi_buttonsview)
                    .setVisibility(View.GONE);
            findViewById(R.id.share_panel_panel)
                    .setVisibility(View.VISIBLE);
        }
        buttonsVisible = value;
    }

    private void setupDoneHeader()
    {
        // The keyboard is hidden before the edit is finished, so it does not stay open over the
        // restored panels.
        findViewById(R.id.header_context_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteEditor.getWindowToken(), 0);
                finishNoteEdit();
            }
        });
    }

    private void setupDeleteHeader()
    {
        // setupDoneHeader and this method swap the listener of the same header button between
        // closing the editor and toggling edit mode.
        findViewById(R.id.header_context_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                toggleSoundEditMode();
            }
        });
    }

    private void applyCustomBackground()
    {
        // Used only by the landscape picture layout; a color of 0 keeps the layout's own
        // background.
        int color = ViewUtils.parseColorOrZero(
                GuideAtHandApplication.getInstance().getSettings().values,
                "customBackgroundColor");
        if(color != 0)
        {
            findViewById(R.id.poiview_landscape).setBackgroundColor(color);
        }
    }

    /**
     * Builds the screen from the intent: it loads the moment and its draft snapshot, then either
     * switches to the fullscreen landscape picture view and returns, or in portrait wires the
     * share panel, description editor, gallery, audio bar and header buttons. Only the portrait
     * path goes on to handle a pending camera request and to set up Facebook sharing and login.
     */
    @Override
    protected void onCreatedDeferred()
    {
        super.onCreatedDeferred();

        setContentView(R.layout.createpoi);

        GAHMapActivity.needsReload = true;

        // Reset because the static value may still hold the state of an earlier instance.
        editMode = false;

        Intent poiIntent = getIntent();
        // The "poi_id" extra is required; getExtras must not be null here.
        poiId = poiIntent.getExtras().getInt("poi_id");

        if(poiIntent.hasExtra("modifyPoiData"))
            modifyMode = poiIntent.getExtras().getBoolean("modifyPoiData");
        else
            modifyMode = false;

        if(poiIntent.hasExtra("from_map"))
            fromMap = poiIntent.getExtras().getBoolean("from_map");

        // Only the presence of "changed" matters, not its value. The call only touches views of
        // the layout set above, so it can run before the moment is loaded.
        if(poiIntent.hasExtra("changed"))
        {
            setButtonsState(true);
        }

        GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();

        momentDao = application.getRegistrableSingleton(MomentDao.class);

        moment = momentDao.getMoment(poiId);

        // Taken before any edit is written, so discardAndSave has the original values to restore.
        momentDraft = momentDao.getMomentContext(moment);

        final LocalizedStrings loc =
                application.getRegistrableSingleton(LocalizedStrings.class);

        final PoiManager poiManager =
                ((GuideAtHandApplication)getApplication())
                        .getRegistrableSingleton(PoiManager.class);

        final boolean hasPictures = (moment.getPictureNum() > 0);

        landscape = false;
        // Without pictures the screen is kept in portrait; with pictures, a landscape
        // configuration takes the fullscreen branch below.
        if(!hasPictures)
        {
            // Without pictures there is nothing to show in landscape
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(getResources().getConfiguration().orientation
           == Configuration.ORIENTATION_LANDSCAPE
           && hasPictures)
        {
            // Landscape with pictures shows only the fullscreen picture layout. The return skips
            // everything below, so noteView, noteEditor, audioPlayer and the Facebook callbacks
            // stay unset in this configuration.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.poiview_landscape);
            applyCustomBackground();
            landscape = true;
            return;
        }
        else
        {

            ((TextView)findViewById(R.id.share_panel_share_title)).setText(loc.getString("ShareIt"));
            // A new moment starts with the share panel hidden; it appears when
            // setButtonsState(false) hides the buttons.
            if (!modifyMode) {
                findViewById(R.id.share_panel_panel).setVisibility(View.GONE);
            }
            ShareHelper.hideShareHeader(this);

            TrackManager trackManager =
                    application.getRegistrableSingleton(TrackManager.class);

            PoiRecord recording = trackManager.loadTrack(moment.getTrackId());

            // The track button is shown only when the moment's track loads and is not hidden.
            if (recording == null)
            {
                ShareHelper.setTrackButtonVisible(this, false);
            }
            else
            {
                ShareHelper.setTrackButtonVisible(this, !recording.isHidden());
            }

            ShareHelper.setMapButtonVisible(this, !fromMap);
            ShareHelper.showLongSeparator(this);

            if(poiManager.isMomentFavorite(moment.getId()))
                ((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
            else
                ((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
            // Each click reads the stored favourite state again, so the icon follows what
            // PoiManager holds rather than a local copy.
            findViewById(R.id.share_panel_favorite_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(poiManager.isMomentFavorite(moment.getId()))
                    {
                        poiManager.removeMomentFavorite(moment);
                        ((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_off);
                    }
                    else
                    {
                        poiManager.addMomentFavorite(moment);
                        ((ImageView)findViewById(R.id.share_panel_favorite_button)).setImageResource(R.drawable.favorite_on);
                    }
                }
            });

            findViewById(R.id.share_panel_map_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the map in "one_poi" mode for this moment, with CLEAR_TOP so an
                    // existing map screen in the task is reused.
                    Intent mapIntent = new Intent(CreatePoiActivity.this, GAHMapActivity.class);
                    mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mapIntent.putExtra("mode", "one_poi");
                    mapIntent.putExtra("moment", moment);
                    startActivity(mapIntent);
                }
            });

            // File Uris of all stored pictures, used as email attachments. A missing file is
            // logged but still added.
            final ArrayList<Uri> uris = new ArrayList();

            List<MomentPicture> prevPictures = momentDao.getPictures(moment);

            for(MomentPicture mp : prevPictures)
            {
                java.io.File file = new java.io.File(application.getSettings().momentsDir + "/" + mp.getFileName());
                Log.i("file", file.toString() + " -> " + file.exists());
                uris.add(Uri.fromFile(file));
            }

            // The email body is the share heading, the description (empty when null) and
            // "Guide@Hand".
            ShareHelper.bindEmailButton(this, loc.getString("FacebookShareMoment"), "" + (moment.getDescription() == null ? "" : moment.getDescription()) + "\n\nGuide@Hand", uris);

            int trackId = moment.getTrackId();
            // A track id above 0 binds the track button; 0 or below hides it.
            if (trackId > 0) {
                ShareHelper.bindTrackButton(this, trackId);
            } else {
                ShareHelper.hideTrackButton(this);
            }
            ShareHelper.bindShareButton(this, loc.getString("FacebookShareMoment") + "\n\n" + (moment.getDescription() == null ? "" : moment.getDescription()) + "\n\nGuide@Hand");

            // Without pictures a generic share panel is set up with the description; with
            // pictures, the Facebook button shares the description together with the pictures.
            if(prevPictures.size() == 0)
                ShareHelper.setupSharePanel(this, moment.getDescription(), "", "", null);
            else
            {
                setupShareButton();
            }

            // the description part
            noteView = (TextView)findViewById(R.id.createpoi_noteview);
            // A null draft description leaves the layout's own text in place.
            if(momentDraft.description != null)
                noteView.setText(momentDraft.description);

            // Both gaining focus and a click open the modal editor.
            noteView.setOnFocusChangeListener(new View.OnFocusChangeListener()
            {
                @Override
                public void onFocusChange(View view, boolean focused)
                {
                    if(focused)
                    {
                        InputMethodManager imm = (InputMethodManager)
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(noteView, InputMethodManager.SHOW_IMPLICIT);

                        showNoteEditor();
                    }
                }
            });
            noteView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showNoteEditor();
                }
            });

            noteEditor = (EditText)findViewById(R.id.createpoi_modal_editor);

            findViewById(R.id.createpoi_deletebutton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    confirmDeleteMomentDialog();
                }
            });

            findViewById(R.id.createpoi_savebutton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    saveOrDiscard();
                }
            });

            final float scale = getResources().getDisplayMetrics().density;

            View gallery = findViewById(R.id.slider_gallery);
            ViewGroup.LayoutParams galleryLayout = gallery.getLayoutParams();
            // 211 dp are converted to pixels; at density 2.0 the gallery is 422 px tall.
            galleryLayout.height = (int)(211 * scale);
            gallery.setLayoutParams(galleryLayout);

            final AudioPlayer player =
                    application.getRegistrableSingleton(AudioPlayer.class);

            // The control works on the shared AudioPlayer, has no forward or rewind, and uses its
            // close button to delete the sound in edit mode.
            audioPlayer = new AudioControl(
                    CreatePoiActivity.this,
                    player);
            audioPlayer.setForwardEnabled(false);
            audioPlayer.setRewindEnabled(false);
            audioPlayer.bindClickListeners();
            audioPlayer.setCloseEnabled(true);
            // The record icon is the default; it is replaced by the play icon below when the
            // moment already has a sound.
            findViewById(R.id.audio_control_play_pause_image)
                    .setBackgroundResource(R.drawable.audioplayer_record);

            findViewById(R.id.audio_control_close_image)
                    .setBackgroundResource(R.drawable.delete_white_inactive);

            // currentMoment is static, so it is replaced by this moment's store, with room for the
            // pictures up to 10.
            TrackManager.currentMoment = momentDao.createPictureStore(moment.getId(), 10 - momentDao.getPictures(moment).size());

            ((GAHGallery)findViewById(R.id.slider_gallery)).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, final int position, long id)
                {
                    final List<MomentPicture> curPictures = momentDao.getPictures(moment);
                    // A tap on the last item opens the camera while fewer than 10 pictures are
                    // stored. With 10 pictures the last item is handled like any other.
                    if(position == parent.getCount() - 1 && curPictures.size() < 10)
                    {
                        TrackManager.currentMoment.openCamera(CreatePoiActivity.this);
                    }
                    else
                    {

                        // Outside edit mode a tap on a picture does nothing.
                        if(editMode)
                        {
                            new AlertDialog.Builder(CreatePoiActivity.this)
                                    .setTitle(loc.getString("DeleteCreatedPoiPicture"))
                                    .setMessage(loc.getString("DeleteCreatedPoiPictureConfirm"))
                                    .setCancelable(false)
                                    .setPositiveButton(
                                            loc.getString("MapAlertYes"),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    setButtonsState(true);
                                                    MomentPicture pic = curPictures.get(position);
                                                    // Defer removal of the picture to the final "save" operation
                                                    removedPictures.add(pic);
                                                    // The row is removed now, by picture name;
                                                    // discardAndSave inserts it again from
                                                    // removedPictures if the session is discarded.
                                                    momentDao.deletePicture(pic.getName());
                                                    curPictures.remove(position);
                                                    // The slider is rebuilt from the trimmed list so the
                                                    // removed picture disappears at once.
                                                    galleryHelper.setupSlider(
                                                            CreatePoiActivity.this,
                                                            new PoiPhotoGallery(
                                                                        CreatePoiActivity.this,
                                                                        curPictures,
                                                                        bitmapCache,
                                                                        false, false));
                                                    dialog.cancel();
                                                }
                                            })
                                    .setNegativeButton(
                                            loc.getString("MapAlertNo"),
                                            new DialogInterface.OnClickListener()
                                            {
                                                public void onClick(DialogInterface dialog, int id)
                                                {
                                                    dialog.cancel();
                                                }
                                            }).create().show();
                        }

                    }
                }
            });

            // back button
            HeaderButtons.showBackHeader(this);
            // The back header button goes through confirmExit, the same as the hardware back key
            // when changes are pending.
            findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    confirmExit();
                }
            });
            // The delete header button and the context button both toggle edit mode.
            findViewById(R.id.header_delete_button).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    toggleSoundEditMode();
                }
            });
            // initially, "edit" (trash) button is visible
            setupDeleteHeader();

            // initialising controls
            if(momentDraft.sound != null && !momentDraft.sound.trim().equals(""))
            {
                // A sound that is blank after trimming counts as none. Otherwise the play icon,
                // the player controls and the stored duration are shown, and the file name gets
                // its ".3gp" suffix back.
                findViewById(R.id.audio_control_play_pause_image)
                        .setBackgroundResource(R.drawable.audioplayer_play);
                initAudioControls();
                TextView view =
                        (TextView)findViewById(R.id.audio_control_duration);
                view.setText(StringUtils.formatDuration(momentDraft.soundLength));
                audioFileName = momentDraft.sound + ".3gp";
            }
            else
            {
                setupAudioControlsIdle();
            }

            audioPlayer.setCloseListener(new AudioControl.ActionCallback()
            {
                @Override
                public void onAction()
                {
                    // Deleting the sound needs a sound, edit mode and no recording in progress;
                    // otherwise the close button does nothing.
                    if(audioFileName != null
                       && editMode
                       && recorder == null)
                    {
                        new AlertDialog.Builder(CreatePoiActivity.this)
                                .setTitle(loc.getString("DeleteCreatedPoiSound"))
                                .setMessage(loc.getString("DeleteCreatedPoiSoundConfirm"))
                                .setCancelable(false)
                                .setPositiveButton(
                                        loc.getString("MapAlertYes"),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                application.getRegistrableSingleton(
                                                        AudioPlayer.class).clear();
                                                // Defer removal of the sound message to the final "save" operation
                                                audioToDelete.add(audioFileName);
                                                findViewById(R.id.audio_control_play_pause_image)
                                                        .setBackgroundResource(R.drawable.audioplayer_record);
                                                setupAudioControlsIdle();
                                                setButtonsState(true);
                                                findViewById(R.id.audio_control_close_image)
                                                        .setBackgroundResource(R.drawable.delete_white_inactive);
                                                // The name and the stored sound are cleared at once;
                                                // a discard can restore the original through
                                                // momentDraft, because its file was only queued for
                                                // deletion.
                                                audioFileName = null;
                                                momentDao.updateSound(
                                                        moment,
                                                        null,
                                                        0f);
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton(
                                        loc.getString("MapAlertNo"),
                                        new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface dialog, int id)
                                            {
                                                dialog.cancel();
                                            }
                                        }).create().show();
                    }
                }
            });

            // The header starts with the delete button that toggles edit mode.
            HeaderButtons.showDeleteHeader(this);

            findViewById(R.id.createpoi_deletedescbutton).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    new AlertDialog.Builder(CreatePoiActivity.this)
                            .setTitle(loc.getString("DeleteCreatedPoiDescription"))
                            .setMessage(loc.getString("DeleteCreatedPoiDescriptionConfirm"))
                            .setCancelable(false)
                            .setPositiveButton(
                                    loc.getString("MapAlertYes"),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // noteEditing is set so that finishNoteEdit's guard
                                            // passes; it then stores the empty description and
                                            // restores the panels as after a normal edit.
                                            noteView.setText("");
                                            noteEditor.setText("");
                                            noteEditing = true;
                                            finishNoteEdit();
                                            dialog.cancel();
                                        }
                                    })
                            .setNegativeButton(
                                    loc.getString("MapAlertNo"),
                                    new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            dialog.cancel();
                                        }
                                    }).create().show();
                }
            });
        }

        if(!modifyMode && TrackManager.currentMoment != null)
        {
            TrackManager.currentMoment.getPhotosLeft();
        }
        // A camera request made before this screen existed is served once and cleared.
        if(pendingGalleryAdd)
        {
            pendingGalleryAdd = false;
            TrackManager.currentMoment.openCamera(CreatePoiActivity.this);
        }

        // The manager receives the share and login results that onActivityResult forwards to it.
        callbackManager = CallbackManager.Factory.create();

        // Facebook share dialog
        shareDialog = new ShareDialog(this);
        // A successful or cancelled share is only logged; a failed share triggers the login
        // button, whose success shares again.
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>()
                {
                    @Override
                    public void onSuccess(Sharer.Result result)
                    {
                        Log.i(TrackUploadActivity.class.getName(),
                              "Facebook share completed");
                    }

                    @Override
                    public void onCancel()
                    {
                        Log.e(TrackUploadActivity.class.getName(),
                              "Facebook share cancelled");
                    }

                    @Override
                    public void onError(FacebookException e)
                    {
                        // show login button dialog
                        loginButton.performClick();
                        Log.e(TrackUploadActivity.class.getName(),
                              "Facebook share failed!", e);
                    }
                });

        // Login button, used as a fallback when sharing fails
        loginButton = (LoginButton)findViewById(R.id.login_button_original);
        // The login asks for the "email" and "publish_actions" permissions.
        loginButton.setPermissions(Arrays.asList("email", "publish_actions"));
        loginButton.registerCallback(callbackManager,
                                     new FacebookCallback<LoginResult>()
                                     {

                                         @Override
                                         public void onSuccess(LoginResult loginResult)
                                         {
                                             // Retry sharing once logged in
                                             shareMomentOnFacebook();
                                         }

                                         @Override
                                         public void onCancel() {
                                             Log.e(SocialConnectionsActivity.class.getName(),
                                                   "Facebook connection cancelled");
                                         }

                                         @Override
                                         public void onError(FacebookException e) {
                                             Log.e(SocialConnectionsActivity.class.getName(),
                                                   "Cannot get user Facebook information!", e);
                                         }
                                     });
    }

    /**
     * Builds the picture slider from the pictures currently stored, in the landscape layout when
     * onCreatedDeferred chose it.
     */
    @Override
    protected void initContent() {
        galleryHelper.setupSlider(CreatePoiActivity.this,
                                  new PoiPhotoGallery(
                                                    CreatePoiActivity.this,
                                                    momentDao.getPictures(moment),
                                                    bitmapCache,
                                                    false, landscape));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The Facebook share and login codes go to the base class and to the callback manager. Any
        // other result that is not cancelled is taken to be the camera screen returning an
        // "addedPictures" list.
        if(requestCode == SHARE_REQUEST_CODE
           || requestCode == LOGIN_REQUEST_CODE)
        {
            super.onActivityResult(requestCode, resultCode, data);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        else if(resultCode != RESULT_CANCELED)
        {
            ArrayList<MomentPicture> result =
                    (ArrayList<MomentPicture>)data.getExtras().get("addedPictures");
            // Remembered so that discardAndSave can delete these pictures' rows and files again.
            addedPictures.addAll(result);
            // Leaving the camera without a shot changes nothing.
            if(!result.isEmpty())
                setButtonsState(true);
        }
    }

    @Override
    protected void onDestroy()
    {
        // A take still running is stopped so the recorder is released, and a timer left running is
        // cancelled as well.
        if(recorder != null)
        {
            stopRecording();
        }
        if(recordingTimer != null)
        {
            recordingTimer.cancel();
            recordingTimer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A first back press with pending changes goes through confirmExit and is consumed. During
        // a recording every other key is swallowed, and a back press that reaches confirmExit
        // returns at its own recorder check.
        if((keyCode == KeyEvent.KEYCODE_BACK)
            && event.getRepeatCount() == 0
            && buttonsVisible)
        {
            confirmExit();
            return true;
        }
        else if(recorder != null)
        {
            // Prohibit any keys if recording is in progress
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Switches the audio bar to playback of the file named by audioFileName. It enables seeking,
     * binds play/pause to the shared AudioPlayer through the paused flag, shows the controls and
     * binds the seek bar to this screen.
     */
    private void initAudioControls()
    {
        final GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();
        final AudioPlayer player =
                application.getRegistrableSingleton(AudioPlayer.class);

        final SeekBar seekBar =
                ((SeekBar)findViewById(R.id.audio_control_seek_bar));
        seekBar.setEnabled(true);

        audioPlayer.setPlayPauseListener(
                new AudioControl.ActionCallback()
                {
                    @Override
                    public void onAction()
                    {
                        // paused is true after a pause, so the next tap resumes with start().
                        // With no loaded player the file is loaded and played. Otherwise the
                        // playing sound is paused.
                        if(paused)
                        {
                            paused = false;
                            player.start();
                            audioPlayer.setPlaying(false);
                        }
                        else
                        {
                            if(!player.hasPlayer())
                            {
                                paused = false;
                                audioSaved = true;
                                // The first tap loads and plays the file; the completion listener
                                // clears paused when playback ends, so the next tap loads the file
                                // again.
                                player.playFile(application.getSettings().momentsDir
                                                + "/" + audioFileName,
                                                true);
                                audioPlayer.setPlaying(false);
                                player.setCompletionListener(new AudioPlayer.PlaybackCompletionListener()
                                {
                                    @Override
                                    public void onPlaybackComplete()
                                    {
                                        paused = false;
                                        audioPlayer.setPlaying(true);
                                    }
                                });
                            }
                            else
                            {
                                paused = true;
                                player.pause();
                                audioPlayer.setPlaying(true);
                            }

                        }
                    }
                });

        audioPlayer.bindClickListeners();

        audioPlayer.showControls();
        audioPlayer.setPlaying(true);
        player.bindSeekBar(this);
        // The playback starts out not paused, so the first tap takes the load-and-play path.
        paused = false;
    }

    /**
     * Shared by the play/pause callback and the completion listener; it is true only between a
     * pause and the next tap.
     */
    private boolean paused = false;

    private void requestRecordAudioPermission() {
        // Runtime permissions only exist from API 23 on; earlier versions record right away
        final int apiVersion = android.os.Build.VERSION.SDK_INT;
        if (apiVersion > 22) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 0; the answer arrives in onRequestPermissionsResult, which starts
                // the recording when permission is granted.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            } else {
                startRecording();
            }
        } else {
            startRecording();
        }
    }

    /**
     * Shows the 120 s limit as the duration, disables seeking and binds play/pause to recording. A
     * tap when not recording asks for permission and starts a take; a tap during a recording stops
     * it.
     */
    private void setupAudioControlsIdle()
    {
        TextView view =
                (TextView)findViewById(R.id.audio_control_duration);
        // Maximum recording length in seconds
        view.setText(StringUtils.formatDuration(120f));
        
        final SeekBar seekBar =
                ((SeekBar)findViewById(R.id.audio_control_seek_bar));
        seekBar.setEnabled(false);

        findViewById(R.id.audio_control_play_pause).setOnClickListener(new View.OnClickListener()
                                              {
                                                  @Override
                                                  public void onClick(View view)
                                                  {
                                                      if(recorder == null)
                                                      {
                                                          requestRecordAudioPermission();
                                                      }
                                                      else
                                                      {
                                                          // After stopping, seeking is enabled again and the
                                                          // seek bar is shown, while the duration callback
                                                          // finishes storing the take.
                                                          stopRecording();

                                                          System.out.println("RECORDING ENDED");
                                                          final SeekBar seekBar =
                                                                  ((SeekBar)findViewById(R.id.audio_control_seek_bar));
                                                          seekBar.setEnabled(true);
                                                          audioPlayer.showSeekBar();
                                                      }
                                                  }
                                              });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request code is not checked. Empty results, as with an interrupted request, count as
        // a denial.
        if(grantResults.length == 0 || grantResults[0]!= PackageManager.PERMISSION_GRANTED)
        {
            new AlertDialog.Builder(CreatePoiActivity.this)
                    .setTitle("Please reconsider your choice")
                    .setMessage(
                            "This will render the microphone unable to operate. " +
                                    "If you've also selected 'Don't ask again', " +
                                    "as it's impossible to programmatically ask " +
                                    "the user for a 'Don't ask again' permission, " +
                                    "your only choice is either deleting and, then, " +
                                    "reinstalling the app (resulting in all your previous " +
                                    "downloads and recorded moments being lost) " +
                                    "or allowing the Microphone permission in the system\u2019s " +
                                    "Settings menu, typically under Apps > appname > Permissions.")
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else {
            startRecording();
        }
    }

    /**
     * Binds the Facebook button of the share panel; used only when the moment has pictures.
     */
    private void setupShareButton()
    {
        final LocalizedStrings loc =
                GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

        ((TextView)findViewById(R.id.share_panel_share_title)).setText(loc.getString("ShareIt"));

        findViewById(R.id.share_panel_facebook_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareMomentOnFacebook();
            }
        });
    }

    /**
     * Shares the moment on Facebook. If sharing fails, the login button is
     * triggered, and a successful login shares the moment again.
     */
    private void shareMomentOnFacebook()
    {
        // Does nothing if the network is not reachable.
        if(!httpUtil.isReachable()) return;

        // The title is "GUIDE@HAND - " followed by the current local time, and all stored pictures
        // are attached.
        ShareContent shareContent = ShareHelper.buildShareContent(
                this,
                moment.getDescription(),
                "GUIDE@HAND" + " - " + currentTimestamp(),
                "",
                momentDao.getPictures(moment));
        shareDialog.show(shareContent);
    }
    
    /**
     * Toggles edit mode. On entry, save/delete buttons that are not yet pending are shown but the
     * flag is reset, so it still means no change. On exit, the flag is set briefly so that
     * setButtonsState(false) hides them again. If a real change happened in between,
     * setButtonsState(true) had set the flag, and the buttons stay.
     */
    private void toggleSoundEditMode()
    {
        editMode = !editMode;

        GuideAtHandApplication application =
                (GuideAtHandApplication)getApplication();

        if(editMode)
        {
            HeaderButtons.showContextHeader(
                    this,
                    application.getRegistrableSingleton(LocalizedStrings.class)
                            .getString("Done"));
            // The sound's delete icon is active only when there is a sound and no recording is
            // running.
            if(audioFileName != null && recorder == null)
            {
                findViewById(R.id.audio_control_close_image)
                        .setBackgroundResource(R.drawable.delete_white);
            }
            findViewById(R.id.createpoi_deletedescbutton).setVisibility(View.VISIBLE);
            // Force showing save buttons (to be able to discard the changes)
            if(!buttonsVisible)
            {
                setButtonsState(true);
                buttonsVisible = false;
            }
        }
        else
        {
            HeaderButtons.showDeleteHeader(this);
            findViewById(R.id.audio_control_close_image)
                    .setBackgroundResource(R.drawable.delete_white_inactive);
            findViewById(R.id.createpoi_deletedescbutton).setVisibility(View.GONE);
            if(!buttonsVisible)
            {
                // Set to true first because setButtonsState only hides the panel when the flag
                // says it is shown.
                buttonsVisible = true;
                setButtonsState(false);
            }
        }

        // The slider is rebuilt from the stored pictures, without the landscape layout.
        galleryHelper.setupSlider(CreatePoiActivity.this,
                                  new PoiPhotoGallery(
                                                CreatePoiActivity.this,
                                                momentDao.getPictures(moment),
                                                bitmapCache,
                                                false, false));
    }

    /**
     * Subscribes to events dispatched upon pressing the navigation keys, so as
     * to allow hiding the editor popup.
     * 
     * @param event event to handle
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // dispatchKeyEvent sees both the down and the up event of one back press. While the
        // editor is open, the first closes it and is consumed, so the screen is not left too.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && noteEditing)
        {
            finishNoteEdit();
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * The exit paths end here. If a sound was recorded or played on this screen, the shared player
     * is cleared, and the moment's thumbnail is regenerated before the activity finishes.
     */
    @Override
    public void finish()
    {
        if(audioSaved)
        {
            final AudioPlayer player =
                    ((GuideAtHandApplication)getApplication())
                            .getRegistrableSingleton(AudioPlayer.class);
            player.clear();
        }
        updateMomentThumbnail();
        super.finish();
    }
}
