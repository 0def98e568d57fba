/*
 * Shows the "more" page in global mode only, since onSetup closes the screen otherwise. It loads
 * more_<lang>.html into a WebView, with query parameters for the stored map mode and for whether
 * only one language exists.
 */
package hu.miraria.guideathand;

import android.webkit.WebView;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.WebViewUrlHandler;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Map;

public class MoreActivity extends GAHActivity {

	/**
	 * Defaults to true (offline) when "map_offline" was never stored.
	 */
	private boolean offlineMap;

    @Override
    public void onSetup() {
        if (!AppSettings.isGlobal) {
            finish();
        }
    }

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.more);

        MenuHelper.setupMenu(this, 5);

        final GuideAtHandApplication appInstance = (GuideAtHandApplication) getApplication();
        final LocalizedStrings localizedStrings = appInstance.getRegistrableSingleton(LocalizedStrings.class);

        if (AppSettings.isGlobal) {
            HeaderButtons.showGlobalRegionsHeader(this);
        } else {
            HeaderButtons.showBackHeader(this);
        }

        final Map<String, String> customSettings = GuideAtHandApplication.getInstance().getSettings().values;

        final PersistentStore persistentStore = appInstance.getRegistrableSingleton(PersistentStore.class);

        final Boolean flag =  (Boolean) persistentStore.get("map_offline");

		if(flag==null){
			offlineMap=true;
		}
		else {
			offlineMap=flag;
		}


        // With a single available language the page is told to hide language choice.
        final boolean hideLanguages = localizedStrings.getLanguages().size() == 1;
        // For example, language "hu", no stored flag and two languages give
        // ".../more_hu.html?device=android&map=offline".
        final String url = "file://" + AppSettings.resolveScreenFile("more_" + localizedStrings.getLanguage() + ".html") + "?device=android" + "&map=" + (offlineMap ? "offline" : "online") + (hideLanguages ? "&hideLanguages=1" : "");

        final WebView webView = (WebView) findViewById(R.id.more_wv_panel);

        WebViewUrlHandler.setupWebView(webView, this);

        webView.loadUrl(url);

	}
}
