/*
 * Runs a tour purchase in a full-screen WebView. startBuy opens the screen with a tourId, and the
 * page is loaded from the server with the phone id, tour, language, set id and global flag. When
 * the page navigates to a URL starting with the app's custom scheme, the license for that tour is
 * downloaded and the screen closes. If the download throws, an alert is shown and its OK button
 * closes the screen.
 */
package hu.miraria.guideathand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.AppLogger;
import app.ui.LicenseManager;
import app.ui.WebViewUrlHandler;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import java.io.File;

public class BuyActivity extends GAHActivity {

  private AppLogger logger = new AppLogger(getClass().getName());

  public static void startBuy(Activity sender, String tourId) {
    Intent intent = new Intent(sender, BuyActivity.class);
    intent.putExtra("tourId", tourId);
    sender.startActivity(intent);
  }

  @Override
  protected void onCreatedDeferred() {
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();

    // tourId must be present in the extras, because it names both the requested license and the
    // saved file.
    final String tourId = extras.getString("tourId");

    final LicenseManager licenseManager =
        GuideAtHandApplication.getInstance().getRegistrableSingleton(LicenseManager.class);
    final GuideAtHandApplication app = ((GuideAtHandApplication) getApplication());
    final HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
    final LocalizedStrings localizedStrings =
        app.getRegistrableSingleton(LocalizedStrings.class);

    WebView webView = new WebView(this);

    WebViewUrlHandler.setupWebView(webView, this);
    setContentView(webView);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("myapp://")) {
          try {
            String baseUrl = "https://by.cityapp.example/";
            String serverUrl = String.format(baseUrl + "get.php?phone_id=%s&walk_id=%s", licenseManager.getPhoneId(), tourId);
            // With tourId "12" the license is saved as "license_12.gh" via
            // AppSettings.resolveFile.
            httpUtil.download(serverUrl, new File(AppSettings.resolveFile("license_" + tourId + ".gh")), null);
            finish();
          } catch (Exception ex) {
            logger.error("Cannot downloadlicense file!", ex);

            new AlertDialog.Builder(BuyActivity.this)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setMessage("Buy error!")
              .setNeutralButton(localizedStrings.getString("OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                }
              })
              .show();
          }

          // Returning true stops the WebView from trying to load the custom-scheme URL itself, on
          // success and on failure alike.
          return true;
        } else {
          return super.shouldOverrideUrlLoading(view, url);
        }
      }
    });

    String baseUrl = "https://by.cityapp.example/";
    // AppSettings.isGlobal is sent as "1" or "0".
    String serverUrl = String.format(
      baseUrl + "gen.php?phone_id=%s&walk_id=%s&lang=%s&set=%s&device_type=android&global=%s",
      licenseManager.getPhoneId(),
      tourId,
      localizedStrings.getLanguage(),
      AppSettings.setId,
      AppSettings.isGlobal ? "1" : "0"
    );
    webView.loadUrl(serverUrl);

    // Focus is requested so the page can receive keyboard input.
    webView.requestFocus(View.FOCUS_DOWN);

  }
}
