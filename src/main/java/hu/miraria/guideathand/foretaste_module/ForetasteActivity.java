/*
 * Shows a list of foretaste entries and opens the matching POI page when one is tapped.
 * onCreatedDeferred sets the layout and background, then onStartedDeferred stops audio playback
 * and loads the foretastes file twice: once into PoiManager and once into Foretaste objects for
 * the adapter. A tapped row's id is looked up in PoiManager and passed to POIViewActivity with
 * flags that turn off navigation and POI data and ask for the POI's sound to play.
 */
package hu.miraria.guideathand.foretaste_module;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import v4.Foretaste;
import v4.ForetasteAdapter;

import app.ui.AppLogger;
import app.ui.HeaderButtons;
import app.ui.ResourceDecryptor;
import app.ui.ViewUtils;

import audioplayer.AudioPlayer;

import localization.LocalizedStrings;

public class ForetasteActivity extends GAHActivity {
    private AppLogger logger = new AppLogger(this.getClass().getName());

    /**
     * Filled by loadForetastes; it stays null if loading fails before the list is created.
     */
    private List<Foretaste> foretastes;


    private void loadForetastes() {
        try {
            LocalizedStrings localStr = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class);
            File foretasteFile = new File(localStr.getFilePath("foretastes"));
            // The file is decrypted into a string through ResourceDecryptor, then parsed, and the
            // entries are read from its "foretastes" array.
            JSONArray array = new JSONObject(ResourceDecryptor.decryptToString(new FileInputStream(foretasteFile)))
                    .getJSONArray("foretastes");

            // The list is created before the loop, so a failure on a later entry keeps the entries
            // read before it.
            foretastes = new ArrayList<>();
            for (int i = 0; i < array.length(); ++i) {
                JSONObject object = array.getJSONObject(i);
                Foretaste foretaste = new Foretaste();
                // id, title and description are required; if one is missing, the exception ends
                // loading at that entry.
                foretaste.setId(object.getLong("id"));
                String imageName = null;
                // The picture is optional: if "first picture" is missing or unreadable, the image
                // name stays null.
                try {
                    imageName = object.getString("first picture");
                } catch (Exception e) {
                    // suppress error
                }
                foretaste.setImageName(imageName);
                foretaste.setTitle(object.getString("title"));
                foretaste.setDescription(object.getString("description"));
                foretastes.add(foretaste);
            }
        } catch (Exception e) {
            logger.error("Cannot load foretastes!", e);
        }
    }

    private void applyBackgroundColor() {
        Map<String, String> customColors = GuideAtHandApplication.getInstance().getSettings().values;
        // A color of 0 means not set, and the list keeps its layout background.
        int backgroundColor = ViewUtils.parseColorOrZero(customColors, "customBackgroundColor");
        if (backgroundColor != 0)
            findViewById(R.id.foretaste_foretaste_list).setBackgroundColor(backgroundColor);
    }

    @Override
    protected void onCreatedDeferred() {
        // Set content view
        setContentView(R.layout.foretaste);
        // The layout must be set here, since onStartedDeferred looks up the list view in it.
        applyBackgroundColor();
    }

    @Override
    protected void onStartedDeferred() {
        try {
            final GuideAtHandApplication app = (GuideAtHandApplication) getApplication();

            final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class);

            AudioPlayer audioPlayer = app.getRegistrableSingleton(AudioPlayer.class);
            // Stops any sound still playing when the list opens.
            audioPlayer.stopPlayback();

            LocalizedStrings localStr = app.getRegistrableSingleton(LocalizedStrings.class);

            // The same file is loaded into PoiManager first so getPoi can resolve the tapped item.
            // The foretastes are added beside the normal POIs, which stay loaded.
            poiManager.loadPoisFromFile(new File(localStr.getFilePath("foretastes")), false, "foretastes");

            loadForetastes();

            ((ListView) findViewById(R.id.foretaste_foretaste_list)).setAdapter(new ForetasteAdapter(this, foretastes, bitmapCache));

            ((ListView)findViewById(R.id.foretaste_foretaste_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row id from the adapter is cast to int and resolved against the POIs
                    // loaded above.
                    POI poi = poiManager.getPoi((int) id);
                    Intent intent = new Intent(ForetasteActivity.this, POIViewActivity.class);
                    intent.putExtra("poi", poi);
                    intent.putExtra("without_navigation", true);
                    intent.putExtra("disable_poidata", true);
                    // The POI's sound file id is passed as a string.
                    intent.putExtra("play_voice", Integer.toString(poi.getSoundFileId()));
                    intent.putExtra("foretaste", true);
                    // The third argument says whether the POI has an HTML file.
                    POIViewActivity.startPoiActivity(ForetasteActivity.this, intent, poi.getHtmlFile() != null, false);
                }
            });

            HeaderButtons.showBackHeader(this);
        } catch (Exception e) {
            // Any failure is logged, and the list may be left without an adapter or click handler.
            logger.error("Cannot load foretaste POIs!", e);
        }
    }
}
