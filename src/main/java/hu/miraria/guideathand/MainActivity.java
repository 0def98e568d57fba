/*
 * Hosts the home screen. initContent loads the localized index_<lang>.html from the screen files
 * into a WebView with the shared URL handling. onCreatedDeferred records the default language,
 * loads POIs and, on KitKat or later, subscribes to push topics. onStartedDeferred compares an
 * optional "android_version" intent extra with the installed versionCode and can offer a store
 * update. In global mode, onSetup finishes this screen and back asks for confirmation. Otherwise
 * back finishes the screen and frees the application. Kiosk mode blocks both back paths.
 */
package hu.miraria.guideathand;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import localization.LocalizedStrings;
import app.ui.EmptyInitializer;
import app.ui.HeaderButtons;
import app.ui.KioskModePrefs;
import app.ui.MenuHelper;
import app.ui.WebViewUrlHandler;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.infoathand_csit.R;

import java.io.File;

import push.PushRegistration;

/**
 * The main activity of the application.
 */
public class MainActivity extends GAHActivity {
    /** If the application is initialized. */
    public static boolean initialized;

    @Override
    public void goBack() {
        /* Ignored while kiosk mode is enabled. */
        if (KioskModePrefs.isKioskModeEnabled(this)) {
            return;
        }

        // In global mode, leaving goes through a confirmation back to the region selector.
        // Otherwise this screen closes and the application frees its resources.
        if (AppSettings.isGlobal) {
            HeaderButtons.confirmBackToSelector(this);
        } else {
            finish();
            ((GuideAtHandApplication) getApplication()).free();
        }
    }

    @Override
    public void onSetup() {
        // In global mode this screen closes itself at setup.
        if (AppSettings.isGlobal) {
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreatedDeferred() {
        // This static flag is set on every creation, and nothing in this class clears it.
        initialized = true;

        final GuideAtHandApplication appInstance = (GuideAtHandApplication) getApplication();

        final LocalizedStrings localizedStrings = appInstance.getRegistrableSingleton(LocalizedStrings.class);
        final PersistentStore persistentStore = appInstance.getRegistrableSingleton(PersistentStore.class);

        // Only a non-null language is stored, so an earlier default is not overwritten with null.
        if (localizedStrings.getLanguage() != null) {
            persistentStore.put("default_language2", localizedStrings.getLanguage());
        }

        final PoiManager poiManager = appInstance.getRegistrableSingleton(PoiManager.class);
        // loadAllPois runs before loadPoiFiles.
        poiManager.loadAllPois();
        poiManager.loadPoiFiles();

        // Push topic subscription runs only on API 19 (KitKat) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            final PushRegistration pushRegistration = appInstance.getRegistrableSingleton(PushRegistration.class);
            pushRegistration.subscribeToTopics();
        }
    }

    @Override
    protected void initContent() {
        super.initContent();

        setContentView(createLayoutView(R.layout.main));

        final GuideAtHandApplication appInstance = (GuideAtHandApplication) getApplication();

        final LocalizedStrings localizedStrings = appInstance.getRegistrableSingleton(LocalizedStrings.class);

        if (AppSettings.isGlobal) {
            HeaderButtons.showGlobalRegionsHeader(this);
        }

        MenuHelper.setupMenu(this, 1);

        // The header is hidden only when the setting is exactly "1"; a missing or different value
        // keeps it.
        if ("1".equals(appInstance.getSettings().values.get("fullScreenMainMenu"))) {
            findViewById(R.id.header).setVisibility(View.GONE);
        }

        final String indexFilePath = AppSettings.resolveScreenFile("index_" + localizedStrings.getLanguage() + ".html");

        // A missing index file is only logged, and the WebView below still loads that path.
        if (!new File(indexFilePath).exists()) {
            Log.e("MainActivity", "index_" + localizedStrings.getLanguage() + ".html does not exist");
        }

        final WebView webView = (WebView) findViewById(R.id.main_wv_panel);

        WebViewUrlHandler.setupWebView(webView, this);

        webView.loadUrl("file://" + indexFilePath + "?device=android");
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    protected void onStartedDeferred() {
        final GuideAtHandApplication appInstance = GuideAtHandApplication.getInstance();
        final LocalizedStrings localizedStrings = appInstance.getRegistrableSingleton(LocalizedStrings.class);

        EmptyInitializer.initialize(this);

        final Intent intent = getIntent();

        // The update check runs only when the launching intent carries the extra.
        if (intent.hasExtra("android_version")) {
            final int vers = intent.getExtras().getInt("android_version");

            try {
                final int currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

                // A dialog appears only if the offered version is newer; for example, extra 42
                // against installed 40 shows it, while 40 against 40 does not.
                if (vers > currentVersion) {
                    new AlertDialog.Builder(this)
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(localizedStrings.translate("AppUpdateAvailable"))
                            .setPositiveButton(localizedStrings.translate("AppUpdateYes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // "Yes" opens the store page and then ends the process. The
                                    // dialog cannot be cancelled, and "No" just dismisses it.
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse("market://details?id=hu.miraria.guideathand"));
                                    MainActivity.this.startActivity(intent);
                                    System.exit(0);
                                }
                            })
                            .setNegativeButton(localizedStrings.translate("AppUpdateNo"), null)
                    .show();
                }
            } catch (Exception e) { Log.e("android version", "Cannot get android version!", e); }
        }
    }

    @Override
    public void onBackPressed() {
        // In kiosk mode the system back button does nothing.
        if (KioskModePrefs.isKioskModeEnabled(this)) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // The layout is swapped to a transient one before the superclass pause runs.
        setContentView(R.layout.transient_layout);
        super.onPause();
    }
}
