/*
 * Asks for confirmation before a map is deleted. The message is the localized confirm text with %1
 * replaced by the item name. Yes passes this listener to a MapDeleteConfirmListener, which reads
 * the manager, activity, strings and item from it. No only closes the dialog.
 */
package app.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import localization.LocalizedStrings;

class MapDeleteClickListener implements View.OnClickListener
{
	final MapManager manager;
	final Activity activity;
	final LocalizedStrings strings;
	final DownloadItem item;

	MapDeleteClickListener(MapManager manager, Activity activity, LocalizedStrings strings, DownloadItem item)
	{
		this.manager = manager;
		this.activity = activity;
		this.strings = strings;
		this.item = item;
	}

	public void onClick(View v)
	{
		(new AlertDialog.Builder(activity))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(this.strings.getString("MapListDeleteConfirm").replace("%1", this.item.getName()))
				.setPositiveButton(this.strings.getString("MapAlertYes"), new MapDeleteConfirmListener(this))
				.setNegativeButton(this.strings.getString("MapAlertNo"), null).show();
	}
}
