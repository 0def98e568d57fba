/*
 * Edits the reminder for one POI passed in the launching intent, together with its start and end
 * dates. The user picks in-app or calendar delivery, a lead time, and whether these settings
 * become the default. onCreate resolves the POI manager and localizer, loads the POI's stored
 * reminder or a new one seeded from the default, and binds the views to it. Every handler then
 * changes that one shared reminder field. Saving schedules the reminder through the POI manager,
 * records it in the persistent store and closes the screen; calendar delivery may first wait for
 * onRequestPermissionsResult.
 */
package hu.miraria.guideathand.reminder_module;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.poi_module.PoiManager;
import hu.miraria.guideathand.poi_module.model.ExtraPOI;
import hu.miraria.guideathand.poi_module.model.POI;
import hu.miraria.guideathand.reminder_module.model.Reminder;
import hu.miraria.infoathand_csit.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localization.LocalizedStrings;

import app.settings.PersistentStore;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;
import widgets.OptionPanel;

public class ReminderActivity extends GAHActivity implements AdapterView.OnItemSelectedListener {

	private ExtraPOI poi;
	private Date startDate;
	private Date endDate;
	private Reminder reminder;
	private Reminder defaultReminder;
	/**
	 * Whether saving also stores the reminder as the default; it starts as whether the loaded
	 * reminder already matches the default, then follows the switch.
	 */
	boolean makeDefault;

	private GuideAtHandApplication application;
	private PoiManager poiService;
	private LocalizedStrings localizer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = ((GuideAtHandApplication) getApplication());
		poiService = application.getRegistrableSingleton(PoiManager.class);
		localizer = application.getRegistrableSingleton(LocalizedStrings.class);

		setContentView(R.layout.activity_reminder);

		HeaderButtons.showBackHeader(this);
		applyCustomColors();

		TextView textView = (TextView) findViewById(R.id.alarm_event_storage_text);
		textView.setText(localizer.getString("select_between_local_and_calendar_notif_saving"));

		TextView timeBeforeText = (TextView) findViewById(R.id.alarm_time_before_text);
		timeBeforeText.setText(localizer.getString("local_and_calendar_notif_time_before_local_alarm"));

		TextView makeDefaultText = (TextView) findViewById(R.id.alarm_default_text);
		makeDefaultText.setText(localizer.getString("local_and_calendar_notif_make_this_default"));

		TextView localSwitchText = (TextView) findViewById(R.id.switch_jobb_text);
		localSwitchText.setText(localizer.getString("select_between_local_and_calendar_notif_saving_locnot_target"));

		TextView calendarSwitchText = (TextView) findViewById(R.id.switch_bal_text);
		calendarSwitchText.setText(localizer.getString("select_between_local_and_calendar_notif_saving_cal_target"));

		TextView okText = (TextView) findViewById(R.id.alarm_ok);
		okText.setText(localizer.getString("OK"));

		Intent intent = getIntent();

		// The intent must carry extras holding "poi", "actDate" and "actDateEnd"; these casts
		// throw if a value has another type.
		poi = (ExtraPOI) intent.getExtras().get("poi");

		startDate = (Date) intent.getExtras().get("actDate");

		endDate = (Date) intent.getExtras().get("actDateEnd");

		// The default is read before loadReminder because loadReminder seeds a new reminder from
		// it.
		defaultReminder = poiService.getDefaultReminder();
		reminder = loadReminder(poi);
		makeDefault = matchesDefault();

		OptionPanel optionPanel = new OptionPanel(findViewById(android.R.id.content));
		if (reminder.getInApp()) {
			optionPanel.selectInApp();
		} else {
			optionPanel.selectCalendar();
		}

		List<String> list = new ArrayList<String>();
		// Each array entry is a localization key, so the spinner shows translated labels while its
		// positions still match the array indices saved as timeIndex.
		String[] times = getResources().getStringArray(R.array.time_before_array);
		for (String time : times) {
			list.add(localizer.getString(time));
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.reminder_time_before_item, list);
		dataAdapter.setDropDownViewResource(R.layout.reminder_time_before_item);

		Spinner spinner = (Spinner) findViewById(R.id.alarm_time_before);
		spinner.setAdapter(dataAdapter);

		spinner.setOnItemSelectedListener(this);

		// This is set after the listener is attached, so onItemSelected may report this same index
		// back, writing the value the reminder already holds.
		spinner.setSelection(reminder.getTimeIndex());

		Switch defaultSwitch = (Switch) findViewById(R.id.alarm_default);
		// The switch is checked before its listener is attached, so this initial state does not go
		// through onDefaultToggled; makeDefault was already set from the same call above.
		defaultSwitch.setChecked(matchesDefault());

		findViewById(R.id.switch_bal_text).setOnClickListener(view -> selectCalendarTarget(optionPanel, view));

		findViewById(R.id.switch_jobb_text).setOnClickListener(view -> selectLocalTarget(optionPanel, view));

		defaultSwitch.setOnCheckedChangeListener((compoundButton, isChecked) ->
				onDefaultToggled(compoundButton, isChecked));

		findViewById(R.id.alarm_ok).setOnClickListener(view -> onSaveClicked(view));
	}

	/**
	 * Calendar delivery on API 23 or later needs both calendar permissions granted at runtime. If
	 * either is missing, a request is made and saving waits for onRequestPermissionsResult. In-app
	 * delivery, older platforms and already granted permissions save at once.
	 */
	private void onSaveClicked(View ignored) {
		if (!reminder.getInApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(getPackageManager().checkPermission(android.Manifest.permission.READ_CALENDAR,
						getPackageName()) != PackageManager.PERMISSION_GRANTED ||
						getPackageManager().checkPermission(android.Manifest.permission.WRITE_CALENDAR,
								getPackageName()) != PackageManager.PERMISSION_GRANTED)) {

			int PERMISSION_REQUEST_CODE = 1;
			// requestPermissions is looked up reflectively so the call also links on older platforms
			try {
				Method method = getClass().getMethod("requestPermissions",
						String[].class, int.class);

				method.invoke(this, new String[] {
						android.Manifest.permission.READ_CALENDAR,
						android.Manifest.permission.WRITE_CALENDAR }, PERMISSION_REQUEST_CODE);
			}
			catch (Exception ex) {
				// A failed reflective lookup or call only prints the trace, and the screen stays
				// open without saving.
				ex.printStackTrace();
			}
		}
		else {
			saveReminder();
		}
	}

	/**
	 * Positive-button handler of the denial dialog; closing the screen here drops the unsaved
	 * reminder edits.
	 */
	private void onPermissionDialogOk(DialogInterface ignored1, int ignored2) {
		finish();
	}

	/**
	 * Reads colour strings from the application settings. A zero from parseColorOrZero counts as
	 * no colour set, so the layout's own colours stay. The title colour is also reused as the OK
	 * button background.
	 */
	private void applyCustomColors() {
		Map<String, String> t = GuideAtHandApplication.getInstance().getSettings().values;

		int bgColor = ViewUtils.parseColorOrZero(t, "customBackgroundColor");
		if (bgColor != 0) {
			findViewById(R.id.alarm_panel).setBackgroundColor(bgColor);
			findViewById(R.id.switch_panel).setBackgroundColor(bgColor);
		}

		int textColor = ViewUtils.parseColorOrZero(t,"customTitleColor");
		if (textColor != 0) {
			((TextView) findViewById(R.id.alarm_event_storage_text)).setTextColor(textColor);
			((TextView) findViewById(R.id.alarm_time_before_text)).setTextColor(textColor);
			((TextView) findViewById(R.id.alarm_default_text)).setTextColor(textColor);

			findViewById(R.id.alarm_ok).setBackgroundColor(textColor);
		}
	}

	/**
	 * A null alarm time from scheduleReminder skips every persistence step except the default.
	 * Otherwise the POI id is appended to the "Reminders" list only if absent, and the
	 * "ReminderMap" entry for that id is replaced. Example: with the list [5], saving POI 5 again
	 * leaves the list unwritten, but map key 5 gets the new reminder.
	 */
	private void saveReminder() {
		Date alarmDate = this.poiService.scheduleReminder(poi, startDate, endDate, reminder);
		PersistentStore persistentStore = application.getRegistrableSingleton(PersistentStore.class);
		Integer poiId = poi.getId();
		if (alarmDate != null) {
			reminder.setAlertTime(alarmDate);

			ArrayList<Integer> reminderIds = new ArrayList<Integer>();

			if (persistentStore.contains("Reminders")) {
				reminderIds = (ArrayList<Integer>) persistentStore.get("Reminders");
			}

			if (!reminderIds.contains(poiId)) {
				reminderIds.add(poiId);
				persistentStore.put("Reminders", reminderIds);
			}

			HashMap<Integer, Reminder> reminders = new HashMap<Integer, Reminder>();
			if (persistentStore.contains("ReminderMap")) {
				reminders = (HashMap<Integer, Reminder>) persistentStore.get("ReminderMap");
			}

			reminders.put(poi.getId(), reminder);
			persistentStore.put("ReminderMap", reminders);
		}

		// The default is stored even when scheduling returned null, since this step sits outside
		// that check.
		if (makeDefault) {
			persistentStore.put("defaultReminder", reminder);
		}

		// The manager's cached reminders are read again, so the POI screen sees this one.
		poiService.loadFavoritesAndReminders();

		finish();
	}

	/**
	 * Returns null for a null POI; otherwise it also assigns the reminder field as a side effect.
	 * A stored reminder is reused as is. Without one, the POI gets a fresh Reminder (in-app, index
	 * 0) when isReminder reports it or no default exists; any other POI gets the default's
	 * delivery target and lead time.
	 */
	private Reminder loadReminder(POI poi) {
		if (poi == null) {
			return null;
		}

		reminder = poiService.getReminder(poi.getId());

		if (reminder == null) {
			Reminder newReminder = null;
			if (poiService.isReminder(poi) || defaultReminder == null) {
				newReminder = new Reminder();
			}
			else {
				// A copy of the default's settings, so edits made on this screen change the
				// default only when it is saved as the default.
				newReminder = new Reminder();
				newReminder.setInApp(defaultReminder.getInApp());
				newReminder.setTimeIndex(defaultReminder.getTimeIndex());
			}
			reminder = newReminder;
		}

		return reminder;
	}

	/**
	 * Both target handlers change the reminder and the panel together, so the shown choice and the
	 * saved value agree.
	 */
	private void selectCalendarTarget(OptionPanel op, View ignored) {
		reminder.setInApp(false);
		op.selectCalendar();
	}

	private void selectLocalTarget(OptionPanel op, View ignored) {
		reminder.setInApp(true);
		op.selectInApp();
	}

	private void onDefaultToggled(CompoundButton ignored, boolean makeDefault) {
		this.makeDefault = makeDefault;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		// The spinner position is stored as the index into time_before_array.
		reminder.setTimeIndex(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}

	/**
	 * Compares only the delivery target and the lead-time index through Reminder.matchesSettings,
	 * and returns false when there is no default.
	 */
	public boolean matchesDefault() {
		if (defaultReminder == null) {
			return false;
		}

		return defaultReminder.matchesSettings(reminder);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is read, which is READ_CALENDAR in the request order. On denial,
		// or when the request was cancelled (no results), the dialog's OK closes the screen
		// without saving.
		if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			new AlertDialog.Builder(this)
					.setTitle("Gondolja át a választását.")
					.setMessage("Így nem tudja a naptár alkalmazásba menteni az eseményt. Ha azt választotta, hogy 'Ne kérdezze többet', akkor az alkalmazásból ezt már nem lehet megváltoztani, csak az alkalmazáshoz tartozó 'Alkalmazásinfó' 'Engedélyek' menüjéből, vagy a rendszer 'Beállítások' alkalmazásban.")
					.setPositiveButton(android.R.string.ok, this::onPermissionDialogOk)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}
		else {
			saveReminder();
		}
	}
}
