/*
 * Shows a language-specific local HTML page in a WebView under the shared menu. The screen is
 * meant for global mode, and onSetup closes it otherwise. In global mode, back asks for
 * confirmation before returning to the selector instead of just finishing.
 */
package hu.miraria.guideathand;

import android.webkit.WebView;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.WebViewUrlHandler;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

public class ExploreActivity extends GAHActivity {
  @Override
  public void goBack() {
    if (AppSettings.isGlobal) {
      HeaderButtons.confirmBackToSelector(this);
    } else {
      finish();
    }
  }

  @Override
  public void onSetup() {
    if (!AppSettings.isGlobal) {
      finish();
    }
  }

  @Override
  protected void onCreatedDeferred() {
    setContentView(R.layout.explore_activity);
    MenuHelper.setupMenu(this, 3);

    LocalizedStrings localizedStrings =
        ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(LocalizedStrings.class);

    if (AppSettings.isGlobal) {
      HeaderButtons.showGlobalRegionsHeader(this);
    }

    String path = AppSettings.resolveScreenFile("discover_" + localizedStrings.getLanguage() + ".html");
    WebView wv = (WebView) findViewById(R.id.explore_activity_wv_panel);
    WebViewUrlHandler.setupWebView(wv, this);
    wv.loadUrl("file://"+path);
  }
}
