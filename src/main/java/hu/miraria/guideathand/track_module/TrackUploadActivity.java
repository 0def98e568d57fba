/*
 * Screen where the user picks a visibility, background music and a comment for a recorded track,
 * then uploads the zip stored under the temp directory for the track's uuid. onCreatedDeferred
 * reads the track id and uuid from the intent extras, fills the labels and wires up the handlers,
 * and onStartedDeferred downloads the music list into a popup. The upload button either reuses the
 * current Facebook token or clicks the Facebook LoginButton, whose callback gets the login result
 * through onActivityResult. Both routes fetch the account id and email and call startUpload, which
 * shows a progress dialog and runs an UploadTask on a new thread. That task reads shareType,
 * musicKey and the comment label, and posts its outcome back through uiHandler.
 */
package hu.miraria.guideathand.track_module;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.ui.ShareHelper;
import app.ui.StringUtils;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.MomentDao;
import hu.miraria.guideathand.moments_module.model.Moment;
import hu.miraria.infoathand_csit.R;
import track.TrackManager;
import trackdata.PoiRecord;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackUploadActivity extends GAHActivity {

    /**
     * Visibility code sent as the visibility parameter: 0 for public, 1 for not listed, 2 for
     * private. The three toggle listeners set it, and it starts at 0 to match the public toggle
     * being checked at startup.
     */
    int shareType = 0;
    /**
     * Key of the chosen music, sent as the music parameter; it stays empty until a popup item is
     * picked, and the no-music item also sets it back to empty.
     */
    String musicKey = "";
    /**
     * UploadTask and UploadProgressListener post their runnables here from the upload thread so
     * that dialogs and views are touched on the UI thread.
     */
    Handler  uiHandler = new Handler(); // run on UI thread!
    /**
     * Created in onCreatedDeferred and fed by onActivityResult, so the LoginButton callback
     * registered there receives the login result.
     */
    CallbackManager callbackManager;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the comment panel is open, Back saves and closes the editor instead of leaving the
        // screen; in every other case the default handling runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (findViewById(R.id.track_upload_modal_panel).getVisibility() == View.VISIBLE) {
                hideCommentEditor();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.track_upload);
        int trackId;
        Intent intent = getIntent();
        // finish() only schedules closing, so setup stops here without a track.
        if (intent.getExtras() != null) {
            // getInt returns 0 when the extras exist but hold no track_id, so that track id is
            // then loaded.
            trackId = intent.getExtras().getInt("track_id");
        } else {
            Log.e(TrackUploadActivity.class.getName(), "Missing track ID!");
            finish();
            return;
        }

        // TrackManager, MomentDao and LocalizedStrings all come from the application's singleton
        // registry.
        final GuideAtHandApplication appContext = (GuideAtHandApplication) getApplication();
        final TrackManager         trackManager = appContext.getRegistrableSingleton(TrackManager.class);
        final MomentDao            momentDao = appContext.getRegistrableSingleton(MomentDao.class);
        final LocalizedStrings     strings = appContext.getRegistrableSingleton(LocalizedStrings.class);

        /// LOCALIZE WIDGETS
        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setText(strings.getString("ShareTypePublic"));
        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setTextOn(strings.getString("ShareTypePublic"));
        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setTextOff(strings.getString("ShareTypePublic"));
        ((ToggleButton) findViewById(R.id.track_upload_private_button)).setText(strings.getString("ShareTypePrivate"));
        ((ToggleButton) findViewById(R.id.track_upload_private_button)).setTextOn(strings.getString("ShareTypePrivate"));
        ((ToggleButton) findViewById(R.id.track_upload_private_button)).setTextOff(strings.getString("ShareTypePrivate"));
        ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setText(strings.getString("ShareTypeHidden"));
        ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setTextOn(strings.getString("ShareTypeHidden"));
        ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setTextOff(strings.getString("ShareTypeHidden"));

        /// POPULATE FIELDS
        final PoiRecord track = trackManager.loadTrack(trackId);
        final List<Moment> moments = momentDao.getMomentsByTrack(trackId);
        // The template's %1 is replaced with the moment count, so a template like "%1 moments"
        // with 3 moments becomes "3 moments".
        String trackStatsMoments = strings.getString("MomentsNum").replaceAll("%1", Integer.toString(moments.size()));
        String createDate = track.getCreateDate();
        // Keeps only the first ten characters of the stored create date; a date of ten characters
        // or fewer is shown whole.
        if (createDate.length() > 10)
            createDate = createDate.substring(0, 10);
        String trackStatsCreatedOn = strings.getString("CreatedOn").replaceAll("%1", createDate);
        ((TextView) findViewById(R.id.track_upload_moments)).setText(trackStatsMoments);
        ((TextView) findViewById(R.id.track_upload_createDate)).setText(trackStatsCreatedOn);
        ((TextView) findViewById(R.id.track_upload_title)).setText(track.getTitle());
        ((TextView) findViewById(R.id.track_upload_cancel)).setText(strings.getString("Cancel"));
        ((TextView) findViewById(R.id.track_upload_upload)).setText(strings.getString("Upload"));
        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setChecked(true);
        ((TextView) findViewById(R.id.track_upload_visibility_text)).setText(strings.getString("ShareTypePublicDesc"));
        ((Button) findViewById(R.id.track_upload_music_button)).setText(strings.getString("SelectMusic"));
        ((TextView) findViewById(R.id.track_upload_done_title)).setText(strings.getString("Done"));
        ((TextView) (findViewById(R.id.track_upload_comment))).setText(track.getOwnComment());

        /// SETUP EVENT HANDLERS
        findViewById(R.id.track_upload_comment).setOnClickListener(new View.OnClickListener() {
            // Tapping the comment label opens the modal editor pre-filled with the label text.
            @Override
            public void onClick(View v) {
                showCommentEditor();
            }
        });
        findViewById(R.id.track_upload_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideCommentEditor();
            }
        });
        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking a toggle selects its code and unchecks the other two. Tapping not
                // listed while public is selected sets shareType to 1 first, so the public
                // listener's unchecked event is accepted and not undone.
                if (isChecked) {
                    shareType = 0;
                    ((TextView) findViewById(R.id.track_upload_visibility_text)).setText(strings.getString("ShareTypePublicDesc"));
                    ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.track_upload_private_button)).setChecked(false);
                } else {
                    // An uncheck while this toggle is still the selected one can only come from
                    // the user tapping it, so it is re-checked and one visibility always stays on.
                    if (shareType == 0) {
                        ((ToggleButton) findViewById(R.id.track_upload_public_button)).setChecked(true);
                    }
                }
            }
        });
        ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the public toggle, using code 1 and the hidden description.
                if (isChecked) {
                    shareType = 1;
                    ((TextView) findViewById(R.id.track_upload_visibility_text)).setText(strings.getString("ShareTypeHiddenDesc"));
                    ((ToggleButton) findViewById(R.id.track_upload_public_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.track_upload_private_button)).setChecked(false);
                } else {
                    if (shareType == 1) {
                        ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setChecked(true);
                    }
                }
            }
        });
        ((ToggleButton) findViewById(R.id.track_upload_private_button)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same rule as the public toggle, using code 2 and the private description.
                if (isChecked) {
                    shareType = 2;
                    ((TextView) findViewById(R.id.track_upload_visibility_text)).setText(strings.getString("ShareTypePrivateDesc"));
                    ((ToggleButton) findViewById(R.id.track_upload_public_button)).setChecked(false);
                    ((ToggleButton) findViewById(R.id.track_upload_not_listed_button)).setChecked(false);
                } else {
                    if (shareType == 2) {
                        ((ToggleButton) findViewById(R.id.track_upload_private_button)).setChecked(true);
                    }
                }
            }
        });

        // The early return above means the extras exist here, but getString returns null if they
        // hold no uuid.
        final String uuid;
        if (getIntent().getExtras() != null) {
            uuid = getIntent().getExtras().getString("uuid");
        } else {
            uuid = "";
        }

        // Login goes through this LoginButton: the upload button clicks it when nobody is logged
        // in, and its registered callback then continues the upload.
        final LoginButton loginButton = findViewById(R.id.track_upload_upload_button_original);

        findViewById(R.id.track_upload_upload_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If already logged in, the current token is used right away; otherwise login
                // starts and onSuccess below continues with the new token.
                if (ShareHelper.isFacebookLoggedIn()) {
                    fetchAccountAndUpload(appContext, AccessToken.getCurrentAccessToken(), uuid, track);
                } else {
                    loginButton.performClick();
                }
            }
        });

        findViewById(R.id.track_upload_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls clearTemp before closing, as a successful upload also does.
                appContext.clearTemp();
                finish();
            }
        });

        // Same tempDir/uuid/uuid.zip path that UploadTask uploads. File.length() is 0 when the
        // file does not exist, which displays as 0 Kb.
        File zipFile = new File(appContext.getSettings().tempDir + "/" + uuid + "/" + uuid + ".zip");
        long zipBytes = zipFile.length();
        Log.i("zip length", "s: "+zipBytes );
        ((TextView) findViewById(R.id.track_upload_size)).setText(formatSize(zipBytes));

        // Facebook login
        callbackManager = CallbackManager.Factory.create();
        // Callback registration
        loginButton.setPermissions("email");
        // The email permission is requested just above so the me request can return an email.
        // onCancel and onError only log and leave the screen open, so the user can tap upload
        // again.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                fetchAccountAndUpload(appContext, loginResult.getAccessToken(), uuid, track);
            }

            @Override
            public void onCancel() {
                Log.e(TrackUploadActivity.class.getName(), "Facebook connection cancelled");
            }

            @Override
            public void onError(FacebookException exception) {
                Log.e(TrackUploadActivity.class.getName(), "Cannot login to Facebook!", exception);
            }
        });
    }

    @Override
    protected void onStartedDeferred() {
        final GuideAtHandApplication appContext = (GuideAtHandApplication) getApplication();
        final HttpUtil httpUtil = appContext.getRegistrableSingleton(HttpUtil.class);
        final LocalizedStrings strings = appContext.getRegistrableSingleton(LocalizedStrings.class);
        // The music button only reveals the popup; choosing an item hides it again.
        findViewById(R.id.track_upload_music_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.track_upload_music_popup_container).setVisibility(View.VISIBLE);
            }
        });
        try {
            String musicsUrl = "https://media.walkapp.example/musics_" + strings.getLanguageCode() + ".json";
            Map<String, String> params = new HashMap<>();
            // stripBeforeBrace is applied to the reply before parsing. The reply must hold an
            // available_musics array whose entries each have key and text, or the catch below logs
            // the failure.
            String musicsJson = StringUtils.stripBeforeBrace(httpUtil.postFormData(musicsUrl, params));
            JSONArray musics = new JSONObject(musicsJson).getJSONArray("available_musics");
            LinearLayout musicsPopup = (LinearLayout) findViewById(R.id.track_upload_music_popup);
            // Clearing happens only after the array has parsed, so a failed download leaves the
            // previous items in place.
            musicsPopup.removeAllViews();
            // The first entry always has an empty key, letting the user go back to no music.
            musicsPopup.addView(createMusicItem("", strings.getString("NoMusic")));
            for (int i = 0; i < musics.length(); ++i) {
                JSONObject music = musics.getJSONObject(i);
                String key = music.getString("key");
                String name = music.getString("text");
                // If an entry lacks key or text, the loop stops there with the earlier items
                // already added.
                musicsPopup.addView(createMusicItem(key, name));
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Cannot download musics!", e);
        }
    }

    /**
     * Sends an asynchronous Graph me request for id, email and name. Its callback passes id and
     * email to startUpload as uid and email, each replaced by an empty string when absent.
     */
    private void fetchAccountAndUpload(final GuideAtHandApplication appContext, AccessToken accessToken, final String uuid, final PoiRecord track) {
        // fetch the user email and id
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                try {
                    String email = "";
                    if (object.has("email")) {
                        email = object.getString("email");
                    }
                    String id = "";
                    if (object.has("id")) {
                        id = object.getString("id");
                    }

                    // The Facebook id is sent as the uid parameter; a rejected one comes back as a
                    // "UID not valid" reply.
                    startUpload(appContext, uuid, track, email, id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email,name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Shows the progress dialog at 0 % and hands it, with the services and the chosen inputs, to
     * an UploadTask on a new thread. Whichever handler that task posts back dismisses the dialog.
     */
    public void startUpload(GuideAtHandApplication appContext, String uuid, PoiRecord track, String email, String uid) {
        try {
            final LocalizedStrings strings = appContext.getRegistrableSingleton(LocalizedStrings.class);
            final String     progressMessage = strings.getString("ProcessingUploadMoments");
            final HttpUtil httpUtil = appContext.getRegistrableSingleton(HttpUtil.class);
            final TrackManager trackManager = appContext.getRegistrableSingleton(TrackManager.class);
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(progressMessage + " 0 % ...");
            progressDialog.show();
            new Thread(new UploadTask(this, track, uid, email, appContext, uuid, httpUtil, progressDialog, progressMessage, trackManager, strings)).start();
        } catch (Exception e) {
            Log.e(getClass().getName(), "Cannot upload track!", e);
        }
    }

    /**
     * Passes the result on to the Facebook login callbacks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callback registered on the LoginButton would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Uses integer division by 1024 and then by 1000. For example, 2,500,000 bytes is 2441 KB,
     * shown as "2 MB"; 1,024,000 bytes is exactly 1000 and stays "1000 Kb"; anything under 1024
     * bytes shows "0 Kb".
     */
    private static String formatSize(long size) {
        long kiloBytes = size/1024;
        if (kiloBytes > 1000 ) {
            return (kiloBytes/1000)+" MB";
        }
        return kiloBytes+" Kb";
    }

    /**
     * Builds one popup row. Its button hides the popup, shows the text as the chosen music title
     * and stores the key in musicKey for the upload.
     */
    private View createMusicItem(final String key, final String text) {
        View view = getLayoutInflater().inflate(R.layout.track_upload_music_item, null);
        ((Button) view.findViewById(R.id.music_item_title)).setText(text);
        view.findViewById(R.id.music_item_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.track_upload_music_popup_container).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.track_upload_music_title)).setText(text);
                musicKey = key;
            }
        });
        return view;
    }

    /**
     * Copies the label into the editor, focuses it and asks for the soft keyboard. The label
     * itself only changes when hideCommentEditor writes the text back.
     */
    private void showCommentEditor() {
        findViewById(R.id.track_upload_modal_panel).setVisibility(View.VISIBLE);
        TextView commentLabel = (TextView) findViewById(R.id.track_upload_comment);
        EditText editor = (EditText) findViewById(R.id.track_upload_modal_editor);
        editor.setText(commentLabel.getText().toString());
        editor.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imgr != null)
            imgr.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The done button and the Back key both end here, and each commits the editor text to the
     * label that UploadTask sends. The comment is saved to the track only after a successful
     * upload.
     */
    private void hideCommentEditor() {
        TextView commentLabel = (TextView) findViewById(R.id.track_upload_comment);
        EditText editor = (EditText) findViewById(R.id.track_upload_modal_editor);
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imgr != null)
            imgr.hideSoftInputFromWindow(editor.getWindowToken(), 0);
        findViewById(R.id.track_upload_modal_panel).setVisibility(View.GONE);
        commentLabel.setText(editor.getText().toString());
    }
}
