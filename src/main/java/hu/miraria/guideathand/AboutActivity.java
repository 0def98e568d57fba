/*
 * Builds the about screen when the deferred creation step runs. It inflates the layout, recolours
 * it from the application settings map, fills the localized labels and the version text, and wires
 * the website button to an external viewer. A provider image is shown only when a
 * language-specific PNG exists on disk; otherwise its label and image are hidden. onSetup closes
 * the screen instead of showing it.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.AppSettings;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.Map;

public class AboutActivity extends GAHActivity {

  /**
   * Returns "v" followed by the installed package's versionName, so versionName "2.1" becomes
   * "v2.1". If the package lookup fails, the stack trace is printed and an empty string is
   * returned, which leaves the version label blank.
   */
  private String readVersionName() {
    String result = "";
    try {
      PackageManager manager = this.getPackageManager();
      PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
      result = "v" + info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return result;
  }

  /**
   * Each of the four colour keys is applied only when parseColorOrZero gives a non-zero value. A
   * value of 0 therefore means not configured, and fully transparent black can never be set as an
   * override.
   */
  private void applyColors() {
    Map<String, String> colors = GuideAtHandApplication.getInstance().getSettings().values;

    int backgroundColor = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
    if (backgroundColor != 0) {
      findViewById(R.id.about_panel).setBackgroundColor(backgroundColor);
    }

    int titleColor = ViewUtils.parseColorOrZero(colors, "customTitleColor");
    if (titleColor != 0) {
      ViewUtils.tintBackground(findViewById(R.id.about_line), titleColor);
      ViewUtils.tintBackground(findViewById(R.id.about_miraria_logo), titleColor);

      ((TextView) findViewById(R.id.about_app_name)).setTextColor(titleColor);
      ((TextView) findViewById(R.id.about_version)).setTextColor(titleColor);
      ((TextView) findViewById(R.id.about_website)).setTextColor(titleColor);
      ((TextView) findViewById(R.id.about_developedByLabel)).setTextColor(titleColor);
      ((TextView) findViewById(R.id.about_poi_provider_label)).setTextColor(titleColor);
      ((TextView) findViewById(R.id.about_map_by)).setTextColor(titleColor);
    }

    // The website button reuses the POI list category colours, so it matches the category buttons.
    int buttonBg = ViewUtils.parseColorOrZero(colors, "assetsPoiListCategoryBackgroundColor");
    if (buttonBg != 0) {
      ViewUtils.tintBackground(findViewById(R.id.about_web_button), buttonBg);
    }

    int buttonText = ViewUtils.parseColorOrZero(colors, "assetsPoiListCategoryTextColor");
    if (buttonText != 0) {
      ((TextView) findViewById(R.id.about_web_button)).setTextColor(buttonText);
    }
  }

  @Override
  public void onSetup() {
    finish();
  }

  @Override
  protected void onCreatedDeferred() {
    // The layout has to be set before applyColors and the findViewById calls below, which would
    // otherwise find no views.
    setContentView(R.layout.about);
    applyColors();
    LocalizedStrings localizedStrings = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(LocalizedStrings.class);
    HeaderButtons.showBackHeader(this);

    TextView aboutVisitWebsite = findViewById(R.id.about_website);
    aboutVisitWebsite.setText(localizedStrings.getString("AboutVisitWebsite"));

    View aboutWebsiteButton = findViewById(R.id.about_web_button);
    aboutWebsiteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.cityapp.example/"));
        startActivity(viewIntent);
      }
    });

    TextView developedByLabel = findViewById(R.id.about_developedByLabel);
    developedByLabel.setText(localizedStrings.getString("DevelopedBy"));

    TextView version = findViewById(R.id.about_version);
    version.setText(readVersionName());

    // With language "en" this looks for "poiprovider_en.png" through resolveScreenFile.
    String path = AppSettings.resolveScreenFile("poiprovider_" + localizedStrings.getLanguage() + ".png");
    if (new File(path).exists()) {
      TextView label = findViewById(R.id.about_poi_provider_label);
      label.setText(localizedStrings.getString("PoiProvider"));
      label.setVisibility(View.VISIBLE);
      View view = findViewById(R.id.about_poi_provider_image);
      view.setVisibility(View.VISIBLE);
      Bitmap bitmap = BitmapFactory.decodeFile(path);
      ((ImageView) view).setImageBitmap(bitmap);
    } else {
      // INVISIBLE rather than GONE keeps the space for the label and image reserved in the layout.
      findViewById(R.id.about_poi_provider_label).setVisibility(View.INVISIBLE);
      findViewById(R.id.about_poi_provider_image).setVisibility(View.INVISIBLE);
    }
  }
}
