package hu.miraria.guideathand.cards;

import android.webkit.WebView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.infoathand_csit.R;

import app.settings.AppSettings;

import app.ui.HeaderButtons;
import app.ui.MenuHelper;
import app.ui.WebViewUrlHandler;

public class CardsWebActivity extends GAHActivity {

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.more);
        // Uses the same menu index as CardsActivity.
        MenuHelper.setupMenu(this, 6);

        if (AppSettings.isGlobal)
            HeaderButtons.showGlobalRegionsHeader(this);
        else
            HeaderButtons.showBackHeader(this);

        final WebView wv = (WebView) findViewById(R.id.more_wv_panel);
        WebViewUrlHandler.setupWebView(wv, this);
        wv.loadUrl("file://" + AppSettings.resolveScreenFile("cards/index.html"));
    }
}
