/*
 * Shows the license text for the current language. On accept, it starts the first-run download
 * flow with lang and event=first_run parameters. If the flow cannot start, an alert is shown whose
 * OK button ends the process.
 */
package hu.miraria.guideathand;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.ResourceDecryptor;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public class EulaActivity extends GAHActivity {

  @Override
  protected void onCreatedDeferred() {
    setContentView(R.layout.eula);

    GuideAtHandApplication app = (GuideAtHandApplication) getApplication();
    final LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);

    HeaderButtons.showBackHeader(this);

    try {
      // With language "de" the text is read from "eula_de.txt" through AppSettings.resolveFile.
      File file = new File(AppSettings.resolveFile("eula_" + localizedStrings.getLanguage() + ".txt"));

      InputStream is = new FileInputStream(file);
      // The bytes are decoded with the platform default charset.
      String eula = new String(ResourceDecryptor.readAllBytes(is));

      TextView eulaText = (TextView) findViewById(R.id.eula_text);
      eulaText.setText(eula);
    } catch (Exception ex) {
      Log.e(getClass().getName(), "Cannot read eula!", ex);
    }

    findViewById(R.id.eula_accept_button).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        HashMap<String, String> params = new HashMap<>();
        params.put("lang", localizedStrings.getLanguage());
        params.put("event", "first_run");

        // DownloadActivity.current is set to this activity before the flow starts; a false return
        // means the flow could not start.
        if (!DownloadActivity.startDownloadFlow(DownloadActivity.current = EulaActivity.this, FirstRunActivity.class,
                                                params, null, false, 1, true, true)) {
          new AlertDialog.Builder(EulaActivity.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage("Nem lehet tartalmat let\u00f6lteni!")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                // System.exit ends the whole process, not just this activity.
                System.exit(0);
              }
            })
            .show();
        }
      }
    });
  }
}
