/*
 * Wires the app's bottom menu for whichever activity shows it. setupMenu labels the six buttons
 * from localized strings or settings. It gives every button except the current one a click handler
 * that starts its target activity with FLAG_ACTIVITY_CLEAR_TOP, and marks the current one with its
 * image and background. When AppSettings.setId is "102", the tours and moments buttons open
 * different screens, and a "tracking_disabled" setting hides the moments button. Each handler
 * calls afterMenuNavigate on the source activity once the new screen has been started.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hu.miraria.guideathand.ExploreActivity;
import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.MainActivity;
import hu.miraria.guideathand.MoreActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.cards.CardsActivity;
import hu.miraria.guideathand.map_module.GAHMapActivity;
import hu.miraria.guideathand.poi_module.EventCalendarActivity;
import hu.miraria.guideathand.poi_module.POICategoryListActivity;
import hu.miraria.guideathand.tour_module.TourListActivity;
import hu.miraria.guideathand.track_module.TracksActivity;
import hu.miraria.infoathand_csit.R;

import localization.LocalizedStrings;
import app.settings.AppSettings;

import java.util.Map;

/**
 *
 * Sets up menu buttons
 *
 */

public class MenuHelper {

    // selected: 1 foretaste, 2 tours, 3 explore, 4 moments, 5 more, 6 cards
    public static void setupMenu(final Activity activity, int selected) {
        // The strings singleton comes from the activity's own application object, cast to
        // GuideAtHandApplication, while the settings below come from the static application
        // instance.
        LocalizedStrings strings = ((GuideAtHandApplication)activity.getApplication()).getRegistrableSingleton(LocalizedStrings.class);

        ((TextView) activity.findViewById(R.id.menu_foretaste_text)).setText(strings.getString("Foretaste"));

        // Settings values can override the tours label: when the key "walks_title" is present its
        // value is shown, otherwise the localized "Walks".
        Map<String, String> custom = GuideAtHandApplication.getInstance().getSettings().values;
        View panel = activity.findViewById(R.id.menu_panel);
        // The menu panel is hidden every time the menu is set up.
        panel.setVisibility(View.GONE);

        if (custom.containsKey("walks_title")) {
            ((TextView) activity.findViewById(R.id.menu_tours_text)).setText(custom.get("walks_title"));
        } else {
            ((TextView) activity.findViewById(R.id.menu_tours_text)).setText(strings.getString("Walks"));
        }

        ((TextView) activity.findViewById(R.id.menu_explore_text)).setText(strings.getString("Explore"));
        ((TextView) activity.findViewById(R.id.menu_moments_text)).setText(strings.getString("Moments"));
        ((TextView) activity.findViewById(R.id.menu_more_text)).setText(strings.getString("more"));
        ((TextView) activity.findViewById(R.id.menu_cards_text)).setText(strings.getString("Cards"));
        // A button gets a click handler only when it is not the current screen, so tapping the
        // current screen's button starts nothing. With selected 0 or 7, outside the 1 to 6 range,
        // all six buttons get handlers and none is highlighted below.
        if (selected != 1) {
            activity.findViewById(R.id.menu_foretaste_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // CLEAR_TOP makes Android finish any activities above an existing MainActivity
                    // in the task and reuse it, instead of stacking another copy on each menu tap.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    // Runs after startActivity, so the new screen has already been requested when
                    // the current activity reruns its setup.
                    MenuHelper.afterMenuNavigate(activity);
                }
            });
        }
        if (selected != 2) {
            // The setId comparison is made when setupMenu runs, not on click, so the handler bound
            // reflects the set active at setup time.
            if ("102".equals(AppSettings.setId)) {
                activity.findViewById(R.id.menu_tours_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In set "102" the tours button opens a POI category list instead of the
                        // tour list.
                        Intent intent = new Intent(activity, POICategoryListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Tells POICategoryListActivity which parent category to list; the number
                        // is interpreted there.
                        intent.putExtra("parent_category", 2850);
                        activity.startActivity(intent);
                        MenuHelper.afterMenuNavigate(activity);
                    }
                });
            } else {
                activity.findViewById(R.id.menu_tours_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, TourListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        MenuHelper.afterMenuNavigate(activity);
                    }
                });
            }
        }
        // Moments is code 4 and explore code 3, so these blocks run out of numeric order; the
        // order does not matter because each one touches a different button.
        if (selected != 4) {
            if ("102".equals(AppSettings.setId)) {
                activity.findViewById(R.id.menu_moments_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // events, not moments
                        Intent intent = new Intent(activity, EventCalendarActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        MenuHelper.afterMenuNavigate(activity);
                    }
                });
            } else {
                activity.findViewById(R.id.menu_moments_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Outside set "102" the moments button leads to TracksActivity.
                        Intent intent = new Intent(activity, TracksActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                        MenuHelper.afterMenuNavigate(activity);
                    }
                });
            }
        }
        if (selected != 3) {
            activity.findViewById(R.id.menu_explore_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, ExploreActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    MenuHelper.afterMenuNavigate(activity);
                }
            });
        }
        if (selected != 5) {
            activity.findViewById(R.id.menu_more_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, MoreActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    MenuHelper.afterMenuNavigate(activity);
                }
            });
        }
        if (selected != 6) {
            activity.findViewById(R.id.menu_cards_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, CardsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                    MenuHelper.afterMenuNavigate(activity);
                }
            });
        }

        // setting selected menu layout
        if (selected == 1) {
            ((ImageView) activity.findViewById(R.id.menu_foretaste_image)).setImageResource(R.drawable.menu_foretaste);
            // For the foretaste case the listener is cleared on the image view; the button itself
            // received none in this call because the selected != 1 block was skipped.
            activity.findViewById(R.id.menu_foretaste_image).setOnClickListener(null);
            // menu_bg marks the selected button; the other buttons keep whatever background the
            // layout gives them.
            activity.findViewById(R.id.menu_foretaste_button).setBackgroundResource(R.drawable.menu_bg);
        }
        if (selected == 2) {
            ((ImageView) activity.findViewById(R.id.menu_tours_image)).setImageResource(R.drawable.menu_tours);
            // Drops any handler left on the button from an earlier setupMenu call on the same
            // views, since this call skipped binding one.
            activity.findViewById(R.id.menu_tours_button).setOnClickListener(null);
            activity.findViewById(R.id.menu_tours_button).setBackgroundResource(R.drawable.menu_bg);
        }
        if (selected == 4) {
            ((ImageView) activity.findViewById(R.id.menu_moments_image)).setImageResource(R.drawable.menu_moments);
            activity.findViewById(R.id.menu_moments_button).setOnClickListener(null);
            activity.findViewById(R.id.menu_moments_button).setBackgroundResource(R.drawable.menu_bg);
        }
        if (selected == 3) {
            ((ImageView) activity.findViewById(R.id.menu_explore_image)).setImageResource(R.drawable.menu_explore);
            activity.findViewById(R.id.menu_explore_button).setOnClickListener(null);
            activity.findViewById(R.id.menu_explore_button).setBackgroundResource(R.drawable.menu_bg);
        }
        if (selected == 5) {
            ((ImageView) activity.findViewById(R.id.menu_more_image)).setImageResource(R.drawable.menu_more);
            activity.findViewById(R.id.menu_more_button).setOnClickListener(null);
            activity.findViewById(R.id.menu_more_button).setBackgroundResource(R.drawable.menu_bg);
        }
        if (selected == 6) {
            ((ImageView) activity.findViewById(R.id.menu_cards_image)).setImageResource(R.drawable.menu_cards);
            activity.findViewById(R.id.menu_cards_button).setOnClickListener(null);
            activity.findViewById(R.id.menu_cards_button).setBackgroundResource(R.drawable.menu_bg);
        }

        // hide moments
        GuideAtHandApplication app = GuideAtHandApplication.getInstance();
        // Same settings map as custom above. Only the presence of "tracking_disabled" counts, so
        // any value, even "false", hides the moments button. This runs last, after the moments
        // handler was bound, so the hidden button still holds one.
        Map<String, String> extras = app.getSettings().values;
        if (extras.containsKey("tracking_disabled")) {
            activity.findViewById(R.id.menu_moments_button).setVisibility(View.GONE);
        }

    }

    /**
     * Lets the activity that hosted the menu rerun its onSetup after a menu tap has started
     * another screen, when it is a GAHActivity; other activities are left alone.
     */
    protected static void afterMenuNavigate(Activity activity) {
        if (activity instanceof GAHActivity) {
            ((GAHActivity)activity).onSetup();
        } else if (activity instanceof GAHMapActivity) {
            ((GAHActivity)activity).onSetup();
        }
    }
}
