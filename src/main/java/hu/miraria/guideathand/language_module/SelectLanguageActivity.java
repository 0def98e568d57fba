/*
 * Lets the user pick the app language at startup or, when started with a "change_language" extra,
 * switch it later. Up to seven language slots get a background image from "lang_<code>.gh" and a
 * text label; with one language the choice is made automatically. In change mode a tap sets the
 * language, reloads POIs and either starts a download flow or returns to MainActivity. Otherwise
 * selectLanguage checks a persistent first-run key: on later runs it asks for an update list, and
 * on the first run it shows the EULA or starts the first-run download. The slots are disabled
 * while a tap is handled and re-enabled on failure or in onResume.
 */
package hu.miraria.guideathand.language_module;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.EulaActivity;
import hu.miraria.guideathand.FirstRunActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.ContentDownloader;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.download_module.InvalidVersionException;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.settings_module.UpdateActivity;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.http.HttpUtil;
import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.ui.ViewUtils;

import localization.LanguageEntry;
import localization.LocalizedStrings;

public class SelectLanguageActivity extends GAHActivity
{
    private GuideAtHandApplication app;
    /**
     * Chooses between the two tap flows and makes the cancel button visible.
     */
    private boolean changeLanguage = false;
    
    /**
     * Disables every slot so a second tap cannot start a parallel flow while one is handled.
     */
    private void setPlacesEnabled(boolean value)
    {
        setPlaceEnabled(R.id.select_language_place1, value);
        setPlaceEnabled(R.id.select_language_place2, value);
        setPlaceEnabled(R.id.select_language_place3, value);
        setPlaceEnabled(R.id.select_language_place4, value);
        setPlaceEnabled(R.id.select_language_place5, value);
        setPlaceEnabled(R.id.select_language_place6, value);
        setPlaceEnabled(R.id.select_language_place7, value);
    }
    
    private void setPlaceEnabled(int id, boolean value)
    {
        // Slots missing from the layout are skipped.
        if (findViewById(id) == null) return;
        findViewById(id).setEnabled(value);
        // Disabled slots are dimmed to 20% opacity.
        findViewById(id).setAlpha(value ? 1.0f : 0.2f);
    }
    
    /**
     * Returns true only when it started EulaActivity for an existing eula_<language>.txt, and the
     * caller then stops its first-run flow.
     */
    private static boolean showEulaIfNeeded(Activity currentActivity)
    {
        LocalizedStrings localizedStrings = ((GuideAtHandApplication)currentActivity.getApplication())
            .getRegistrableSingleton(LocalizedStrings.class);
        if (!new File(AppSettings.resolveFile("eula_" + localizedStrings.getLanguage() + ".txt")).exists())
            return false;
        
        currentActivity.startActivity(new Intent(currentActivity, EulaActivity.class));
        return true;
    }
    
    /**
     * True only when all four files exist; for "en" these are categories_en.gh, extra_pois_en.gh,
     * foretastes_en.gh and tourdata_en.gh. Callers check it when offline to decide whether the
     * language can be used without downloading.
     */
    private boolean isLanguageDataComplete(String language)
    {
        boolean result = true;
        
        File categoriesFile = new File(AppSettings.resolveFile("categories_" + language + ".gh"));
        if (!categoriesFile.exists()) return false;
        
        File extraPoisFile = new File(AppSettings.resolveFile("extra_pois_" + language + ".gh"));
        if (!extraPoisFile.exists()) return false;
        
        File foretastesFile = new File(AppSettings.resolveFile("foretastes_" + language + ".gh"));
        if (!foretastesFile.exists()) return false;
        
        File tourDataFile = new File(AppSettings.resolveFile("tourdata_" + language + ".gh"));
        if (!tourDataFile.exists()) return false;
        
        return result;
    }
    
    @Override
    public void goBack()
    {
        super.goBack();
        
        // if MainActivity exists, then don't destroy the application
        if (!MainActivity.initialized) ((GuideAtHandApplication)getApplication()).free();
    }
    
    @Override
	protected void onCreatedDeferred()
	{
		setContentView(R.layout.select_language);
		applyCustomColors();
        
        // Any value of the extra enables change mode; only its presence is checked.
        if (getIntent().hasExtra("change_language")) changeLanguage = true;
        
        app = (GuideAtHandApplication)getApplication();
        
		LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
        
        if (changeLanguage)
        {
            findViewById(R.id.select_language_cancel).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.select_language_cancel_button)).setText(localizedStrings.getString("Cancel"));
                
            findViewById(R.id.select_language_cancel).setOnClickListener(new android.view.View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
		
		// Configure language buttons
		
		List<LanguageEntry> languages = localizedStrings.getLanguages();
		
		// With one language there is nothing to choose, so it is set at once and, outside change
		// mode, the start flow continues without a tap.
		if (languages.size() == 1)
		{
		    setupLanguageButton(R.id.select_language_place1, languages.get(0));
            localizedStrings.setLanguage(languages.get(0).getCode());
            
            if (!changeLanguage)
            {
                HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
		        // Offline and without local data the app cannot work, so the dialog's Close button
		        // ends the process.
		        if (!httpUtil.isReachable() && !isLanguageDataComplete(languages.get(0).getCode()))
		        {
                    new AlertDialog.Builder(SelectLanguageActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(localizedStrings.getString("LanguageChangeWarning"))
                        .setNeutralButton(localizedStrings.getString("Close"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface di, int id)
                            {
                                System.exit(0);
                            }
                        }).show();
			        return;
                }
		    
                // Same first-run key that selectLanguage uses. When it is absent and the network
                // is down, selectLanguage only shows an alert and returns true.
                boolean firstRunOffline = !httpUtil.isReachable() && !app.getRegistrableSingleton(PersistentStore.class).contains(
                    AppSettings.isGlobal ? "was_first_run_" + AppSettings.setId + "_" + languages.get(0).getCode() : "was_first_run");
                // The activity stays open when firstRunOffline is set, so the alert remains
                // visible and the slot can be tapped again.
                if (selectLanguage(this, languages.get(0).getCode(), null) && !firstRunOffline) finish();
			}
		}
		else if (languages.size() == 2)
		{
		    setupLanguageButton(R.id.select_language_place1, languages.get(0));
		    setupLanguageButton(R.id.select_language_place2, languages.get(1));
		}
		else if (languages.size() == 3)
		{
			setupLanguageButton(R.id.select_language_place1, languages.get(0));
			setupLanguageButton(R.id.select_language_place2, languages.get(1));
			setupLanguageButton(R.id.select_language_place3, languages.get(2));
		}
		else if (languages.size() == 4)
		{
			setupLanguageButton(R.id.select_language_place1, languages.get(0));
			setupLanguageButton(R.id.select_language_place2, languages.get(1));
			setupLanguageButton(R.id.select_language_place3, languages.get(2));
			setupLanguageButton(R.id.select_language_place4, languages.get(3));
		}
		else if (languages.size() == 5)
		{
			// With five languages the fourth slot is skipped, using slots 1, 2, 3, 5 and 6.
			setupLanguageButton(R.id.select_language_place1, languages.get(0));
            setupLanguageButton(R.id.select_language_place2, languages.get(1));
            setupLanguageButton(R.id.select_language_place3, languages.get(2));
			setupLanguageButton(R.id.select_language_place5, languages.get(3));
			setupLanguageButton(R.id.select_language_place6, languages.get(4));
		}
		else if (languages.size() == 6)
		{
			setupLanguageButton(R.id.select_language_place1, languages.get(0));
			setupLanguageButton(R.id.select_language_place2, languages.get(1));
			setupLanguageButton(R.id.select_language_place3, languages.get(2));
			setupLanguageButton(R.id.select_language_place4, languages.get(3));
			setupLanguageButton(R.id.select_language_place5, languages.get(4));
			setupLanguageButton(R.id.select_language_place6, languages.get(5));
		}
		else if (languages.size() == 7)
		{
			setupLanguageButton(R.id.select_language_place1, languages.get(0));
			setupLanguageButton(R.id.select_language_place2, languages.get(1));
			setupLanguageButton(R.id.select_language_place3, languages.get(2));
			setupLanguageButton(R.id.select_language_place4, languages.get(3));
			setupLanguageButton(R.id.select_language_place5, languages.get(4));
			setupLanguageButton(R.id.select_language_place6, languages.get(5));
			setupLanguageButton(R.id.select_language_place7, languages.get(6));
		}
		
		// Add language names
		
		for (LanguageEntry language : languages)
		{
		    // One centred label per language, added under the buttons in list order.
		    TextView text = new TextView(this);
		    text.setLayoutParams(new LinearLayout.LayoutParams(
		        LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT
		    ));
		    setTitleTextColor(text, Color.GRAY);
		    text.setText(language.getLabel());
		    text.setGravity(Gravity.CENTER_HORIZONTAL);
		    // The size is 12 × 0.8 = 9.6 units times the density scale, so a scale of 2 gives 19.2
		    // px.
		    text.setTextSize(TypedValue.COMPLEX_UNIT_PX, ViewUtils.getDensityScale(this) * 0.8f * 12.0f);
		    ((LinearLayout)findViewById(R.id.select_language_texts)).addView(text);
		}
	}
	
	private void applyCustomColors()
	{
	    Map<String, String> config = GuideAtHandApplication.getInstance().getSettings().values;
	    
	    int bkgColor = ViewUtils.parseColorOrZero(config, "customBackgroundColor");
	    // A zero result leaves the layout's own colours in place.
	    if (bkgColor != 0)
	    {
	        findViewById(R.id.select_language).setBackgroundColor(bkgColor);
	    }
	    
	    int color = ViewUtils.parseColorOrZero(config, "customTitleColor");
	    if (color != 0)
	    {
	        ViewUtils.tintBackground(findViewById(R.id.select_language_cancel_button_image), color);
	        ((TextView)findViewById(R.id.select_language_cancel_button)).setTextColor(color);
	    }
	}
	
	private void setTitleTextColor(TextView text, int defaultColor)
	{
        int color = ViewUtils.parseColorOrZero(GuideAtHandApplication.getInstance().getSettings().values, "customTitleColor");
        // The custom title colour overrides the given default when non-zero.
        text.setTextColor(color != 0 ? color : defaultColor);
	}
	
	private void setupLanguageButton(int id, final LanguageEntry entry)
	{
        final HttpUtil httpUtil = app.getRegistrableSingleton(HttpUtil.class);
        final PoiManager poiManager = app.getRegistrableSingleton(PoiManager.class); 
        final LocalizedStrings localizedStrings = app.getRegistrableSingleton(LocalizedStrings.class);
        
        // The slot's background is the language's own image file.
        Bitmap background = BitmapFactory.decodeFile(AppSettings.resolveFile("lang_" + entry.getCode() + ".gh"));
		findViewById(id).setBackgroundDrawable(new BitmapDrawable(background));
		findViewById(id).setVisibility(View.VISIBLE);
		findViewById(id).setContentDescription(entry.getDescription());
		findViewById(id).invalidate();
		findViewById(id).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    setPlacesEnabled(false);
			    
                if (changeLanguage)
                {
                    // Offline switching needs complete local data; otherwise a warning shows and
                    // the slots come back so another language can be picked.
                    if (!httpUtil.isReachable() && !isLanguageDataComplete(entry.getCode()))
                    {
                        new AlertDialog.Builder(SelectLanguageActivity.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setMessage(localizedStrings.getString("LanguageChangeWarning"))
                            .setNeutralButton(localizedStrings.getString("Close"), null)
                            .show();
                        
                        setPlacesEnabled(true);
                        return;
                    }
                    
                    // The language is set first so that the cleared and reloaded POI data comes in
                    // the new language.
                    app.getRegistrableSingleton(LocalizedStrings.class).setLanguage(entry.getCode());
                    poiManager.clearCache();
                    poiManager.reload();
                    
                    if (httpUtil.isReachable())
                    {
                        HashMap<String, String> post = new HashMap<String, String>();
                        post.put("lang", entry.getCode());
                        post.put("event", "language_change");
                        // When online, content for the new language is fetched through the
                        // download flow with MainActivity as the target; if the flow cannot start,
                        // an alert shows and the slots are re-enabled.
                        if (!DownloadActivity.startDownloadFlow(SelectLanguageActivity.this, MainActivity.class, post, null, false, 2, true, true))
                        {
                            new AlertDialog.Builder(SelectLanguageActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("Cannot download updates!")
                                .setPositiveButton("OK", null).show();
                            
                            setPlacesEnabled(true);
                            return;
                        }
                    }
                    else
                    {
                        // Offline with complete data, MainActivity is brought back with CLEAR_TOP
                        // instead of downloading.
                        Intent mainActivityIntent = new Intent(
                                SelectLanguageActivity.this, MainActivity.class);
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mainActivityIntent);
                    }
                }
                else
                {
                    // This activity is passed so selectLanguage can re-enable the slots after its
                    // offline alert.
                    selectLanguage(SelectLanguageActivity.this, entry.getCode(), SelectLanguageActivity.this);
                }
			}
		});
	}
	
    /**
     * Returns false only after showing a dialog for an invalid version or a first-run download
     * that could not start. Every other path returns true, including the offline alert and the
     * EULA redirect, and the caller may finish on true.
     */
    public static boolean selectLanguage(final Activity context, final String language, final SelectLanguageActivity selectLanguageActivity)
    {
        GuideAtHandApplication application = (GuideAtHandApplication)context.getApplication();
        PersistentStore store = application.getRegistrableSingleton(PersistentStore.class);
        LocalizedStrings localizedStrings = application.getRegistrableSingleton(LocalizedStrings.class);
        ContentDownloader downloader = application.getRegistrableSingleton(ContentDownloader.class);
        HttpUtil httpUtil = application.getRegistrableSingleton(HttpUtil.class);
        
        // The store key is per region (set id) and language in global mode, and global
        // otherwise. Its presence means the first run has already happened.
        boolean wasFirstRun = store.contains(
            AppSettings.isGlobal ? "was_first_run_" + AppSettings.setId + "_" + language : "was_first_run");
    
        // Set before either branch so the requests and the dialog strings below use the chosen
        // language.
        localizedStrings.setLanguage(language);
        
        if (wasFirstRun)
        {
            DownloadActivity.current = context;
            HashMap<String, String> post = new HashMap<String, String>();
            post.put("event", "second_run");
            post.put("lang", localizedStrings.getLanguage());
            post.put("version_check2", "1");
        
            ContentDownloader.DownloadResult result = new ContentDownloader.DownloadResult();
        
            try
            {
                // On any exception other than InvalidVersionException, result keeps its
                // default-constructed value and the code below reads its lines.
                result = downloader.requestContent(post);
            }
            catch (InvalidVersionException e)
            {
                new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(localizedStrings.getString("InvalidVersion"))
                    .setNeutralButton(localizedStrings.getString("OK"), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent newActivity = new Intent(context, MainActivity.class);
                            context.startActivity(newActivity);
                        }
                    }).show();
                return false;
            }
            catch (Exception exception)
            {
                Log.e(DownloadActivity.class.getName(), "Cannot download update list!", exception);
            }
        
            Intent newActivity;
            // A non-empty update list opens UpdateActivity with the lines; otherwise MainActivity
            // starts with the reported androidVersion.
            if (result.lines.length != 0)
            {
                newActivity = new Intent(context, UpdateActivity.class);
                newActivity.putExtra("lines", result.lines);
                newActivity.putExtra("event", "second_run");
            }
            else
            {
                newActivity = new Intent(context, MainActivity.class);
                newActivity.putExtra("android_version", result.androidVersion);
            }
            context.startActivity(newActivity);
        }
        else
        {
            // The first run needs the network, so offline it only warns and re-enables the
            // caller's slots.
            if (!httpUtil.isReachable())
            {
                new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(localizedStrings.getString("StartupUpdateError"))
                    .setNeutralButton(localizedStrings.getString("Close"), null)
                    .show();
                
                if (selectLanguageActivity != null) selectLanguageActivity.setPlacesEnabled(true);
                
                return true;
            }
            
            // When the EULA is shown, the first-run download is not started here.
            if (showEulaIfNeeded(context)) return true;
        
            HashMap<String, String> post = new HashMap<String, String>();
            post.put("lang", language);
            post.put("event", "first_run");
            
            DownloadActivity.current = context;
            // The first-run download leads on to FirstRunActivity; if it cannot start, the alert's
            // OK button ends the process.
            if (!DownloadActivity.startDownloadFlow(context, FirstRunActivity.class, post, null, false, 1, true, true))
            {
                new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Nem lehet tartalmat let\u00f6lteni!")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            System.exit(0);
                        }
                    }).show();
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Slots disabled by an earlier tap become usable again when the user returns, for example
        // from the EULA or a download screen.
        setPlacesEnabled(true);
    }
}
