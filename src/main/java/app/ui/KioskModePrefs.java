/*
 * Stores a single kiosk-mode flag in the default shared preferences; it reads false until set.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class KioskModePrefs {

    private static final String PREF_KIOSK_MODE = "pref_kiosk_mode";

    public static boolean isKioskModeEnabled(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.getBoolean(PREF_KIOSK_MODE, false);
    }


    public static void setKioskModeEnabled(Context ctx, boolean kiosk) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(PREF_KIOSK_MODE, kiosk);
        // commit writes synchronously, so the new value is stored before this returns.
        edit.commit();
    }
}
