/*
 * Shows a partner-specific HTML page: it picks a local screen file named after the partner code
 * from the localized strings, sets up the web view's link handling and loads the file through a
 * file URL.
 */
package hu.miraria.guideathand;

import android.webkit.WebView;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.WebViewUrlHandler;

public class VodafoneAjanlatokActivity extends GAHActivity
{
	@Override
	protected void onCreatedDeferred()
	{
		setContentView(R.layout.vodafone_ajanlatok);

		HeaderButtons.showBackHeader(this);

		GuideAtHandApplication app  = (GuideAtHandApplication)getApplication();
		LocalizedStrings lstrings   = app.getRegistrableSingleton(LocalizedStrings.class);
		// E.g. partner code abc looks up partner_abc.html.
		String         html_content = AppSettings.resolveScreenFile("partner_" + lstrings.getPartnerCode() + ".html");

		WebView wv = (WebView)findViewById(R.id.more_wv_panel);
		// Setup runs before loading, so link handling applies from the first page.
		WebViewUrlHandler.setupWebView(wv, VodafoneAjanlatokActivity.this);
		wv.loadUrl("file://" + html_content);
	}
}
