/*
 * When started, removes the reminder of the POI given by the poiId extra (0 if absent) and shows
 * the message extra in a dialog with an OK button.
 */
package hu.miraria.guideathand.notify;

import android.app.Activity;
import android.app.AlertDialog;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;

public class NotifyActivity extends Activity {

	@Override
	protected void onStart() {
		super.onStart();
		// Runs in onStart, so every return to this activity removes the reminder again and shows a
		// new dialog.
		String message = (String) getIntent().getExtras().get("message");
		int poiId = getIntent().getIntExtra("poiId", 0);
		GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class)
			.removeReminder(poiId);
		new AlertDialog.Builder(this).setMessage(message)
			.setNeutralButton("OK", null).show();
	}
}
