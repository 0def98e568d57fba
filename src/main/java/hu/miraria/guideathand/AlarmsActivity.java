/*
 * Lists the POIs that have a reminder, one row each, with a delete action and a tap that opens the
 * POI's detail screen. onCreatedDeferred sets the layout and colours, and initContent then fills
 * the list through loadAlarms. A delete removes the reminder through PoiManager and calls
 * loadAlarms again. That call reloads the stored data and installs a new adapter, so the list
 * redraws from the manager's current reminders.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.PersistentStore;
import app.ui.HeaderButtons;
import app.ui.MultiTypeAdapter;
import app.ui.ViewUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.POIViewActivity;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.infoathand_csit.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlarmsActivity extends GAHActivity {

  private void applyListColors() {
    Map<String, String> colors = GuideAtHandApplication.getInstance().getSettings().values;
    int background = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
    if (background != 0) {
      findViewById(R.id.alarms_alarm_list).setBackgroundColor(background);
      findViewById(R.id.alarms_empty).setBackgroundColor(background);
    }
    int title = ViewUtils.parseColorOrZero(colors, "customTitleColor");
    if (title != 0) {
      ((TextView) findViewById(R.id.alarms_empty)).setTextColor(title);
    }
  }

  /**
   * Uses the settings the other way round from applyListColors: the background colour key tints
   * the row title text, and the title colour key fills the row.
   */
  private void applyItemColors(View item) {
    Map<String, String> colors = GuideAtHandApplication.getInstance().getSettings().values;
    int textColor = ViewUtils.parseColorOrZero(colors, "customBackgroundColor");
    if (textColor != 0) {
      ((TextView) item.findViewById(R.id.alarm_item_title)).setTextColor(textColor);
    }
    int bg = ViewUtils.parseColorOrZero(colors, "customTitleColor");
    if (bg != 0) {
      item.findViewById(R.id.alarm_list_item).setBackgroundColor(bg);
    }
  }

  @Override
  protected void onCreatedDeferred() {
    setContentView(R.layout.alarms);
    applyListColors();
    HeaderButtons.showBackHeader(this);
  }

  @Override
  protected void initContent() {
    loadAlarms();
  }

  private void loadAlarms() {
    PoiManager poiManager = GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class);

    List<AlarmItem> alarms = new ArrayList<>();

    PersistentStore persistentStore =
        GuideAtHandApplication.getInstance().getRegistrableSingleton(PersistentStore.class);
    // The store is reloaded and favorites and reminders are re-read on each call, including the
    // call made after a delete.
    persistentStore.load();

    poiManager.loadFavoritesAndReminders();
    List<POI> reminderPois = poiManager.getReminderPois();
    // Null entries from getReminderPois are skipped, so they never produce a row.
    for (POI poi : reminderPois) {
      if (poi != null) {
        alarms.add(new AlarmItem(poi));
      }
    }

    // A non-empty list gets a fresh adapter. With no reminders the list is hidden and a localized
    // empty message is shown instead.
    if (alarms.size() > 0) {
      ((ListView) findViewById(R.id.alarms_alarm_list)).setAdapter(new MultiTypeAdapter(alarms));
      findViewById(R.id.alarms_alarm_list).setVisibility(View.VISIBLE);
      findViewById(R.id.alarms_empty).setVisibility(View.GONE);
    } else {
      findViewById(R.id.alarms_alarm_list).setVisibility(View.GONE);
      findViewById(R.id.alarms_empty).setVisibility(View.VISIBLE);
      LocalizedStrings ls =
          ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(LocalizedStrings.class);
      ((TextView) findViewById(R.id.alarms_empty))
          .setText(ls.getString("NoLocalNotifications"));
    }
  }

    /**
     * Adapter row for one reminder POI. getItem returns null, so the row's data lives only in the
     * poi field.
     */
    private class AlarmItem implements MultiTypeAdapter.ListItem {
    private POI poi;

    public AlarmItem(POI poi) {
      this.poi = poi;
    }

    @Override
    public Object getItem() {
      return null;
    }

      @Override
      public View bindView(View view, ViewGroup parent) {
        // A recycled view is reused; otherwise a new one is inflated without a parent.
        if (view == null) {
          view = getLayoutInflater().inflate(R.layout.alarm_item, null);
        }
        // Colours, text and both click listeners are set on every bind, because a recycled view
        // may still carry the values of another POI.
        applyItemColors(view);
        ((TextView) view.findViewById(R.id.alarm_item_title)).setText(poi.getTitle());
        view.findViewById(R.id.alarm_item_delete_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            GuideAtHandApplication.getInstance().getRegistrableSingleton(PoiManager.class).removeReminderForPoi(poi);
            loadAlarms();
          }
        });
        view.findViewById(R.id.alarm_item_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(AlarmsActivity.this, POIViewActivity.class);
                // The POI itself travels as an extra. Flags go with it telling POIViewActivity it
                // was opened from a list, as an event, without navigation and with extra voices.
                intent.putExtra("poi", poi);
                intent.putExtra("from_poi_list", true);
                intent.putExtra("event", true);
                intent.putExtra("without_navigation", true);
                intent.putExtra("showExtraVoices", true);
                startActivity(intent);
            }
        });
        LocalizedStrings localizedStrings = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(LocalizedStrings.class);
        ((TextView) view.findViewById(R.id.alarm_item_delete_title)).setText(localizedStrings.getString("Delete"));

        return view;
      }
    }
}
