/*
 * Lets the user choose between kilometres and miles, stored in PersistentStore under
 * "distance_unit" as "km" or "mile". The two checkboxes behave like a radio pair: checking one
 * unchecks the other and saves its value, and tapping either text label does the same. Setup runs
 * in onStartedDeferred, so the checkboxes are read back from the store each time the screen
 * starts.
 */
package hu.miraria.guideathand;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.PersistentStore;
import app.ui.HeaderButtons;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

public class DistanceUnitActivity extends GAHActivity {

  @Override
  protected void onCreatedDeferred() {
    setContentView(R.layout.distance_unit);
  }

  @Override
  protected void onStartedDeferred() {
    GuideAtHandApplication app = ((GuideAtHandApplication) getApplication());
    final PersistentStore persistentStore =
        app.getRegistrableSingleton(PersistentStore.class);

    // Without a stored value the default is "km". Any stored value other than "km" shows miles as
    // checked.
    String distanceUnit = "km";
    if (persistentStore.contains("distance_unit")) {
      distanceUnit = (String) persistentStore.get("distance_unit");
    }
    // The initial state is applied before this method attaches the listeners.
    if ("km".equals(distanceUnit)) {
      ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_km)).setChecked(true);
      ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_mile)).setChecked(false);
    } else {
      ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_km)).setChecked(false);
      ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_mile)).setChecked(true);
    }
    ((CheckBox) findViewById(R.id.distance_unit_km))
               .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   boolean isChecked) {
        // Only checking has an effect. Unchecking a box changes nothing in the store, so both
        // boxes can end up unchecked while the last saved unit stays.
        if (isChecked) {
          ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_mile)).setChecked(false);
          persistentStore.put("distance_unit", "km");
        }
      }
    });
    ((CheckBox) findViewById(R.id.distance_unit_mile))
      .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
                                   boolean isChecked) {
        if (isChecked) {
          ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_km)).setChecked(false);
          persistentStore.put("distance_unit", "mile");
        }
      }
    });

    // If the kilometre box was unchecked, setChecked(true) also fires its listener above, so "km"
    // is written twice with the same value.
    findViewById(R.id.distance_unit_km_text).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_km)).setChecked(true);
        ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_mile)).setChecked(false);
        persistentStore.put("distance_unit", "km");
      }
    });
    // Same as the kilometre label, for miles.
    findViewById(R.id.distance_unit_mile_text).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_km)).setChecked(false);
        ((CheckBox) DistanceUnitActivity.this.findViewById(R.id.distance_unit_mile)).setChecked(true);
        persistentStore.put("distance_unit", "mile");
      }
    });

    LocalizedStrings localizedStrings =
        app.getRegistrableSingleton(LocalizedStrings.class);

    HeaderButtons.showBackHeader(this);

    ((TextView) findViewById(R.id.distance_unit_km_text))
               .setText(localizedStrings.getString("KilometersMeters"));

    ((TextView) findViewById(R.id.distance_unit_mile_text)).setText(
      localizedStrings.getString("MilesFeet")
    );
  }
}
