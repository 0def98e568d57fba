/*
 * Background half of map deletion. It pauses the item, which saves its progress and stops any
 * running task, then deletes the map and its files. Last it posts MapDeleteDoneTask to the
 * handler, so the dialog and listener are updated there.
 */
package app.maps;

import android.app.AlertDialog;
import android.os.Handler;

class MapDeleteWorker implements Runnable
{
	final MapDeleteConfirmListener confirmListener;
	final Handler handler;
	final AlertDialog dialog;

	MapDeleteWorker(MapDeleteConfirmListener confirmListener, Handler handler, AlertDialog dialog)
	{
		this.confirmListener = confirmListener;
		this.handler = handler;
		this.dialog = dialog;
	}

	public void run()
	{
		MapDeleteClickListener clickListener = confirmListener.clickListener;

		clickListener.manager.pauseDownload(clickListener.item);
		clickListener.manager.deleteMap(clickListener.item);

		this.handler.post(new MapDeleteDoneTask(this));
	}
}
