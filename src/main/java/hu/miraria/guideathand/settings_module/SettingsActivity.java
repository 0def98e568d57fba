/*
 * Builds the settings screen with three localized entries: language selection, unlock, and an
 * update check. The language entry reopens SelectLanguageActivity with a change_language flag, and
 * the unlock entry opens UnlockActivity. The update entry asks ContentDownloader for the update
 * list with the current language and an update_screen event. It then shows an error dialog, a
 * no-updates dialog, or UpdateActivity with the returned lines and the same event.
 */
package hu.miraria.guideathand.settings_module;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.UnlockActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.ContentDownloader;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.infoathand_csit.R;

import java.util.HashMap;

import localization.LocalizedStrings;
import app.ui.HeaderButtons;

public class SettingsActivity extends GAHActivity {
	@Override
	protected void onCreatedDeferred() {
		setContentView(R.layout.settings);

		final GuideAtHandApplication application = (GuideAtHandApplication)getApplication();

		final LocalizedStrings localizer = application.getRegistrableSingleton(
				LocalizedStrings.class);

		final ContentDownloader downloader = application.getRegistrableSingleton(ContentDownloader.class);

		HeaderButtons.showBackHeader(this);

		TextView settingsText = (TextView) findViewById(R.id.settings_settings);
		settingsText.setText(localizer.getString("Settings"));

		TextView languageText = (TextView) findViewById(R.id.settings_change_language);
		languageText.setText(localizer.getString("SelectLanguage"));

		findViewById(R.id.settings_change_language).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, SelectLanguageActivity.class);
				intent.putExtra("change_language", true);
				// CLEAR_TOP finishes any activities above an existing SelectLanguageActivity in
				// the task and brings that instance forward instead of stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		});

		TextView unlockText = (TextView) findViewById(R.id.settings_unlock);
		unlockText.setText(localizer.getString("Unlock"));

		findViewById(R.id.settings_unlock).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingsActivity.this, UnlockActivity.class);
				startActivity(intent);
			}
		});

		TextView updateText = (TextView) findViewById(R.id.settings_update);
		updateText.setText(localizer.getString("UpdateManager"));

		findViewById(R.id.settings_update).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("event", "update_screen");
				// These params form the request sent to requestContent; the event value is also
				// forwarded to UpdateActivity below.
				params.put("lang", localizer.getLanguage());
				// This default result is replaced by requestContent; when that throws, an error
				// is shown and the check below is skipped.
				ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();
				try {
					result = downloader.requestContent(params);
				}
				catch (Exception ex) {
					Log.e(DownloadActivity.class.getName(), "Cannot download update list!", ex);
					new AlertDialog.Builder(SettingsActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(localizer.getString("ConnectionError2"))
							.setNeutralButton(localizer.getString("OK"), null)
							.show();
					return;
				}

				// An empty line array only shows a dialog. Any other count opens UpdateActivity,
				// whether the lines are well formed or not, and that screen filters malformed
				// lines itself.
				String[] lines = result.lines;
				if (lines.length == 0) {
					new AlertDialog.Builder(SettingsActivity.this)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setMessage(localizer.getString("NoUpdates"))
							.setNeutralButton(localizer.getString("OK"), null)
							.show();
				}
				else {
					Intent intent = new Intent(SettingsActivity.this, UpdateActivity.class);
					// UpdateActivity reads these two extras; because the event is not
					// "second_run", it shows a back header instead of the cancel button.
					intent.putExtra("lines", lines);
					intent.putExtra("event", "update_screen");
					startActivity(intent);
				}
			}
		});
	}
}
