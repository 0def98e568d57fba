/*
 * Runs through the worker's Handler after the deletion: notifies the manager's listener, if one is
 * set, then dismisses the progress dialog.
 */
package app.maps;

class MapDeleteDoneTask implements Runnable
{
	final MapDeleteWorker worker;

	MapDeleteDoneTask(MapDeleteWorker worker)
	{
		this.worker = worker;
	}

	public void run()
	{
		MapManager manager = worker.confirmListener.clickListener.manager;
		if (MapManager.getListener(manager) != null)
			MapManager.getListener(manager).onFinish();

		worker.dialog.dismiss();
	}
}
