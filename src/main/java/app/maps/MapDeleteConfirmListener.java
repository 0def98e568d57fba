/*
 * On confirmation, shows a progress dialog and starts a thread running MapDeleteWorker. The
 * Handler is created here, on the calling thread, so the worker can post its completion back to
 * that thread.
 */
package app.maps;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

class MapDeleteConfirmListener implements DialogInterface.OnClickListener
{
	final MapDeleteClickListener clickListener;

	MapDeleteConfirmListener(MapDeleteClickListener clickListener)
	{
		this.clickListener = clickListener;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		AlertDialog message = (new AlertDialog.Builder(clickListener.activity))
				.setMessage(clickListener.strings.getString("Deleting") + "...").show();
		Handler handler = new Handler();
		(new Thread(new MapDeleteWorker(this, handler, message))).start();
	}
}
