package hu.miraria.guideathand.map_module;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.settings.PersistentStore;
import app.ui.StringUtils;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.Serializable;

public class ToolTipUtil {	
	
	/**
	 * Hides the tooltip overlay with the given activity
	 */
	public static void hideTooltip(Activity activity) {
		// This only hides the overlay. It runs no callbacks and writes no stored flags.
		activity.findViewById(R.id.tooltip_layout).setVisibility(View.GONE);
	}
	
	/**
	 * Checks whether the given tooltip name should be shown at the moment
	 */
	private static boolean shouldShowTooltip(String name, PersistentStore persistentStore) {
		// A missing entry shows the tooltip, and so does a stored true. A stored false or any
		// non-Boolean value hides it.
		Serializable isShown = persistentStore.get(name);
		return (isShown == null || (isShown instanceof Boolean && (Boolean) isShown));
	}
	
	/**
	 * Configures the visibility and label of the 'don't show again' button
	 * @param visible pass {@code false} to hide the button
	 */
	private static void setupDontShowAgain(Activity activity, LocalizedStrings l10n, boolean visible) {
		View button = activity.findViewById(R.id.tooltip_dont_show_again_button);
		button.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (visible) {
			TextView label = (TextView)activity.findViewById(R.id.tooltip_dont_show_again_label);
			label.setText(l10n.getString("TrackTipViewDontShowAgain"));
		}
	}
	
	/**
	 * Configures the UI container and labels for the 'enable tool tips' checkbox
	 * @param visible {@code false} hides the 'enable tool tips' container
	 */
	private static void setupEnableToolTips(Activity activity, LocalizedStrings l10n, boolean visible) {
		View container = activity.findViewById(R.id.tooltip_enable_tool_tips_layout);
		container.setVisibility(visible ? View.VISIBLE : View.GONE);
		
		if (visible) {
			TextView label = (TextView)activity.findViewById(R.id.tooltip_enable_tool_tips_label);
			label.setText(l10n.getString("TrackTipOnOff"));
		}
	}
	
	/**
	 * Show the tool tip of a certain type
	 */
	public static void showToolTip(Activity activity, ToolTipType which, final ToolTipDismissCallback onDismiss) {
		// No callback for other dismissed tooltips is registered.
		showToolTipWithCallbacks(activity, which, onDismiss, null);
	}//showToolTip()
	
	/**
	 * Show tool tip of a certain type. Set callbacks that will be invoked if the user hides
	 * the top layer of the tool tip.
	 * @param onDismiss callback invoked when the tool tip is dismissed (for the track tool tip: right away)
	 * @param others callback invoked for all dismissed tooltips
	 */
	public static void showToolTipWithCallbacks(Activity activity, ToolTipType which, 
			final ToolTipDismissCallback onDismiss,
			final ToolTipDismissCallback others) {
		
		GuideAtHandApplication app = (GuideAtHandApplication)activity.getApplication();
        final PersistentStore store = app.getRegistrableSingleton(PersistentStore.class);
        // A suppressed tooltip still runs both callbacks at once, so callers that continue after
        // dismissal are not left waiting.
        if (!shouldShowTooltip(which.toString(), store)) {
        	if (onDismiss != null) onDismiss.onDismiss();
        	if (others != null) others.onDismiss();
        	return;
        }
        // The track tooltip fires onDismiss before it is shown. The close and don't-show-again
        // handlers skip onDismiss for that type, so it runs once.
        if (onDismiss != null && which == ToolTipType.TOOL_TIP_TRACK) {
        	onDismiss.onDismiss();
        }
		
		final LocalizedStrings l10n = app.getRegistrableSingleton(LocalizedStrings.class);

        final ToolTipType type = which;
		
		activity.findViewById(R.id.tooltip_layout).setVisibility(View.VISIBLE);
		
		TextView close = (TextView)activity.findViewById(R.id.tooltip_close_label);
		close.setText(l10n.getString("TrackTipViewHide"));
		
		//initialize toolTip text
		TextView text = (TextView)activity.findViewById(R.id.tooltip_text_important);
		text.setText(l10n.getString("ImportantSight"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_recommended);
		text.setText(l10n.getString("RecommendedSight"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_interesting);
		text.setText(l10n.getString("InterestingSight"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_look_around);
		text.setText(l10n.getString("LookAround"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_walk_starts_here);
		text.setText(l10n.getString("TourStartsFromHere"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_walk_ends_here);
		text.setText(l10n.getString("TourEndsHere"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_services);
		text.setText(l10n.getString("InfoPanelServices"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_recommended_service);
		text.setText(l10n.getString("InfoPanelRecomendedServices"));

		text = (TextView)activity.findViewById(R.id.tooltip_text_events_at_place);
		text.setText(l10n.getString("InfoPanelEvents"));
		
		text = (TextView)activity.findViewById(R.id.tooltip_text_more_story);
		text.setText(l10n.getString("MoreStory"));
		
		View close_button = activity.findViewById(R.id.tooltip_close_button);
		close_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideTooltip(activity);
				if (onDismiss != null && (type != ToolTipType.TOOL_TIP_TRACK)) {
					onDismiss.onDismiss();
				}
				// others runs on every dismissal, whatever the tooltip type.
				if (others != null) others.onDismiss();
			}
		});
		
		// The 'enable tool tips' container is shown only for the help tool tip,
		// the 'don't show again' button for all others.
		setupEnableToolTips(activity, l10n, type == ToolTipType.TOOL_TIP_HELP);
		setupDontShowAgain(activity, l10n, type != ToolTipType.TOOL_TIP_HELP);
		
		if (type == ToolTipType.TOOL_TIP_HELP) {
			final CheckBox enableToolTips = (CheckBox)activity.findViewById(R.id.tooltip_enable_tool_tips_checkbox);
			// The checkbox is ticked only when the follow, camera and track tooltips are all
			// enabled. The help tooltip's own flag is not consulted.
			enableToolTips.setChecked(	shouldShowTooltip(ToolTipType.TOOL_TIP_FOLLOW.toString(), store) && 
										shouldShowTooltip(ToolTipType.TOOL_TIP_CAMERA.toString(), store) &&
										shouldShowTooltip(ToolTipType.TOOL_TIP_TRACK.toString(), store));
			
			// When ticking or unticking the 'Enable Tool Tips' checkbox:
			// Persistently store flags to store if certain tool tips should be visible at all.
			enableToolTips.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// All three flags get the same value. The help tooltip's flag is not written
					// here.
					store.put(ToolTipType.TOOL_TIP_FOLLOW.toString(), enableToolTips.isChecked());
					store.put(ToolTipType.TOOL_TIP_CAMERA.toString(), enableToolTips.isChecked());
					store.put(ToolTipType.TOOL_TIP_TRACK.toString(), enableToolTips.isChecked());
				}
			});
			
			final TextView enableToolTipsLabel = (TextView)activity.findViewById(R.id.tooltip_enable_tool_tips_label);
			enableToolTipsLabel.setText(l10n.getString("TrackTipOnOff"));
		}
		
		//tooltip main
		text = (TextView)activity.findViewById(R.id.tooltip_text);
		// Camera and help tooltips get CameraWarning after a blank line. For example, help shows
		// the text keyed TrackHelp, two newlines, then the warning.
		text.setText(type != ToolTipType.TOOL_TIP_CAMERA && type != ToolTipType.TOOL_TIP_HELP ? 
				l10n.getString(which.toString()) : 
				StringUtils.concat(l10n.getString(which.toString()), "\n\n", l10n.getString("CameraWarning")));
		
		
		// When the user taps 'don't show again', enter a persistent flag so we don't
		// show this particular tool tip again later on.
		View button = activity.findViewById(R.id.tooltip_dont_show_again_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// false is stored under this type's key, which shouldShowTooltip reads, so later
				// calls skip this tooltip and run the callbacks at once.
				store.put(type.toString(), false);
				hideTooltip(activity);
				if (onDismiss != null && (type != ToolTipType.TOOL_TIP_TRACK)) {
					onDismiss.onDismiss();
				}
				if (others != null) others.onDismiss();
			}
		});		
	}
	
	
	
	/**
	 * Each toString value is both the persistent-store key and the localization key. Changing one
	 * changes which stored flag and which text are used.
	 */
	public enum ToolTipType {
		
		TOOL_TIP_FOLLOW { 
			@Override public String toString() { return "TrackTipFollow"; } 
		},
		
		TOOL_TIP_CAMERA { 
			@Override public String toString() { return "TrackTipCreatepoi"; } 
		},
		
		TOOL_TIP_TRACK { 
			@Override public String toString() { return "TrackTipTrack"; } 
		},
		
		TOOL_TIP_HELP {
			@Override public String toString() { return "TrackHelp"; }
		};
		
	};	
	
	/**
	 * This runs once per dismissal. It also runs immediately when the tooltip is suppressed.
	 */
	public interface ToolTipDismissCallback {
		void onDismiss();
	}
	
}
