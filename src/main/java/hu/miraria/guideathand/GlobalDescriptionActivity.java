/*
 * Shows one region's description screen from a JSON "item" passed as an intent extra, lets the
 * user choose among the region's languages, and switches the app into that region.
 * onCreatedDeferred picks the current language if the region lists it, or else the first listed
 * one, and writes it into the shared LocalizedStrings. It then fills in the title, map image,
 * description and a Start/Download label, and adds one flag image per language. Tapping a flag
 * changes the shared language and redraws the texts. The download button hands the language
 * current at click time to startDownload, which repoints the global AppSettings region and content
 * directory before opening language selection.
 */
package hu.miraria.guideathand;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import localization.LocalizedStrings;
import app.ui.HeaderButtons;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.infoathand_csit.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalDescriptionActivity extends GAHActivity {

    /**
     * Switches to the given region and language, then opens the language selection.
     */
    public static void startDownload(final Activity activity, final String regionId, final String lang) {
        final PersistentStore persistentStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
        final LocalizedStrings localizedStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);

        final PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);
        // The POI cache is cleared before the region id and content directory change below.
        poiManager.clearCache();

        localizedStrings.setLanguage(lang);

        // AppSettings.setId is static and global, so every later reader sees the new region.
        AppSettings.setId = regionId;
        // The content directory is storageRoot + "/content/os" + regionId + "/". For example, region
        // "12" gives <root>/content/os12/.
        AppSettings.setContentDir(AppSettings.storageRoot + "/content/os" + regionId + "/");
        // Only the screens subfolder is explicitly created here; the content directory itself is
        // just set as a path.
        AppSettings.ensureDir(AppSettings.storageRoot + "/content/os" + regionId + "/screens/");

        GuideAtHandApplication.getInstance().copyMapsDB();
        // The key is read back after setLanguage, so it combines the region with the language
        // actually in effect; region "12" with "en" gives "12_en".
        persistentStore.put("last_region", regionId + "_" + localizedStrings.getLanguage());

        SelectLanguageActivity.selectLanguage(activity, lang, null);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.DONUT)
    protected void onCreatedDeferred() {
        setContentView(R.layout.global_description);

        HeaderButtons.showBackHeader(this);

        try {
            final Intent intent = getIntent();

            // A missing or malformed "item", "id" or "languages" throws into the outer catch,
            // which only logs, so the screen may be left partly filled.
            final JSONObject item = new JSONObject(intent.getStringExtra("item"));
            final String regionId = item.getString("id");
            final LocalizedStrings localizedStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
            String lang = localizedStrings.getLanguage();

            final JSONArray languages = item.getJSONArray("languages");

            // The listener reads the language when clicked, not the captured lang, so a flag
            // tapped earlier decides which language is downloaded.
            findViewById(R.id.global_description_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startDownload(GlobalDescriptionActivity.this, regionId, localizedStrings.getLanguage());
                }
            });

            boolean containsLanguage = false;
            for (int i = 0; i < languages.length(); i++) {
                final String currentLang = languages.getString(i);

                if (currentLang.equals(lang)) {
                    containsLanguage = true;
                }
            }

            // Falls back to the region's first language; for example, current "de" with languages
            // ["hu","en"] gives "hu". An empty array makes getString(0) throw into the outer
            // catch.
            if (!containsLanguage) {
                lang = languages.getString(0);
            }

            final PersistentStore persistentStore = GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);

            // This changes the app-wide language, not just this screen's.
            localizedStrings.setLanguage(lang);

            final String name = GlobalActivity.getTranslation(item, "name");
            ((TextView) findViewById(R.id.global_description_title)).setText(name);
            try {
                // The image has its own try, so a missing or undecodable map only logs and the
                // rest of the screen still loads.
                String bodyMapName = item.optString("image_map") + ".gh";
                ((ImageView) findViewById(R.id.global_description_map)).setImageBitmap(BitmapFactory.decodeFile(AppSettings.resolveFile(bodyMapName)));
            } catch (Exception e) { Log.e("GlobalDescription", "Cannot set image!", e); }

            String description = GlobalActivity.getTranslation(item, "description");
            ((TextView) findViewById(R.id.global_description_description)).setText(description);

            // A stored "was_first_run_<region>_<lang>" key means the content was opened before, so
            // the button says Start instead of Download.
            if (persistentStore.contains("was_first_run_" + regionId + "_" + localizedStrings.getLanguage())) {
                ((TextView) findViewById(R.id.global_description_download_text)).setText(localizedStrings.translate("Start"));
            } else {
                ((TextView) findViewById(R.id.global_description_download_text)).setText(localizedStrings.translate("Download"));
            }

            // Flags are 40 dp square; at density 2.0 that is 80 px.
            final float density = getResources().getDisplayMetrics().density;

            final Map<String, BitmapDrawable> drawables = new HashMap<String, BitmapDrawable>();

            // With fewer than two languages the panel is hidden, but the loop below still builds
            // its flag views.
            if (languages.length() < 2) {
                findViewById(R.id.global_description_langs_panel).setVisibility(View.GONE);
            }

            for (int i = 0; i < languages.length(); i++ ) {
                final String language = languages.getString(i);

                final ImageView img = new ImageView(this);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(AppSettings.resolveFile("/lang_" + language + ".gh")));

                // The selected language's flag is drawn opaque (255) and the others half
                // transparent (128).
                if (language.equals(localizedStrings.getLanguage())) {
                    bitmapDrawable.setAlpha(255);
                } else {
                    bitmapDrawable.setAlpha(128);
                }
                img.setImageDrawable(bitmapDrawable);
                ((ViewGroup) findViewById(R.id.global_description_langs)).addView(img, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));

                // Keyed by language code, so a duplicate code replaces the earlier drawable and
                // that earlier flag is no longer dimmed on later taps.
                drawables.put(language, bitmapDrawable);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Restyles every flag so that only the tapped language stays opaque.
                        for (Map.Entry<String, BitmapDrawable> entry : drawables.entrySet()) {
                            final boolean current = entry.getKey().equals(language);
                            entry.getValue().setAlpha(current ? 255 : 128);
                        }
                        // The parent is invalidated so the changed alphas are redrawn.
                        findViewById(R.id.global_description_langs).invalidate();

                        LocalizedStrings localizedStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
                        localizedStrings.setLanguage(language);

                        // Same Start/Download rule as at setup, evaluated for the newly chosen
                        // language.
                        if (GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class).contains("was_first_run_" + regionId + "_" + localizedStrings.getLanguage())) {
                            ((TextView) findViewById(R.id.global_description_download_text)).setText(localizedStrings.translate("Start"));
                        } else {
                            ((TextView) findViewById(R.id.global_description_download_text)).setText(localizedStrings.translate("Download"));
                        }

                        // Title and description are read again after the language change so that
                        // they follow the new selection.
                        final String name = GlobalActivity.getTranslation(item, "name");
                        ((TextView) findViewById(R.id.global_description_title)).setText(name);

                        final String description = GlobalActivity.getTranslation(item, "description");
                        ((TextView) findViewById(R.id.global_description_description)).setText(description);
                    }
                });
            }
        } catch (Exception e) {
            Log.e("GlobalDescription", "Cannot setup activity!", e);
        }
    }
}
