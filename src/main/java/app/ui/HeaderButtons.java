/*
 * Sets up an activity's shared header bar: a back button with a title, a context button and a
 * delete button. Each method looks these views up by id every time, so the current layout must
 * already contain them. The context and delete buttons are shown as alternatives. The
 * global-regions back button goes through a confirmation dialog instead of navigating directly.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.GlobalActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import localization.LocalizedStrings;
import navigation.NavigableActivity;

public class HeaderButtons {

    /**
     * Asks for confirmation with localized texts. On yes it opens GlobalActivity with
     * FLAG_ACTIVITY_CLEAR_TOP, so a running instance is reused and everything above it is cleared,
     * then finishes this activity. On no the dialog just closes.
     */
    public static void confirmBackToSelector(final Activity activity) {
        final LocalizedStrings s = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
        new AlertDialog.Builder(activity)
                .setMessage(s.getString("BackToDestinationSelectorConfirm"))
                .setPositiveButton(s.getString("MapAlertYes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent(activity, GlobalActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(i);
                        activity.finish();
                    }
                })
                .setNegativeButton(s.getString("MapAlertNo"), null)
                .show();
    }

    /**
     * Returns the delete button so the caller can still attach a listener while it is hidden.
     */
    public static View hideDeleteAndContextButtons(GAHActivity activity) {
        View buttonDelete = activity.findViewById(R.id.header_delete_button);
        buttonDelete.setVisibility(View.GONE);
        activity.findViewById(R.id.header_context_button).setVisibility(View.GONE);
        return buttonDelete;
    }

    public static void showBackHeader(final Activity activity) {
        LocalizedStrings s = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
        HeaderButtons.setupBackHeader(activity, s.getString("Back"));
    }

    /**
     * The click handler casts to NavigableActivity only when tapped, so an activity that lacks it
     * fails at click time, not during setup.
     */
    public static void setupBackHeader(final Activity activity, final String backTitle) {
        ((TextView) activity.findViewById(R.id.header_back_title)).setText(backTitle);
        activity.findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NavigableActivity) activity).goBack();
            }
        });
        activity.findViewById(R.id.header_back_button).setVisibility(View.VISIBLE);
    }

    /**
     * Uses the same header views as setupBackHeader, but a tap asks for confirmation instead of
     * going back directly.
     */
    public static void showGlobalRegionsHeader(final Activity activity) {
        LocalizedStrings s = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
        ((TextView) activity.findViewById(R.id.header_back_title)).setText(s.getString("GlobalRegions"));
        activity.findViewById(R.id.header_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBackToSelector(activity);
            }
        });
        activity.findViewById(R.id.header_back_button).setVisibility(View.VISIBLE);
    }

    /**
     * Showing the context button always hides the delete button, and showDeleteHeader does the
     * reverse. Each returns the visible button so the caller can attach a listener.
     */
    public static View showContextHeader(GAHActivity activity, String titleText) {
        ((TextView) activity.findViewById(R.id.header_context_title)).setText(titleText);
        View b = activity.findViewById(R.id.header_context_button);
        b.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.header_delete_button).setVisibility(View.GONE);
        return b;
    }

    public static View showDeleteHeader(GAHActivity activity) {
        View b = activity.findViewById(R.id.header_delete_button);
        b.setVisibility(View.VISIBLE);
        activity.findViewById(R.id.header_context_button).setVisibility(View.GONE);
        return b;
    }
}
