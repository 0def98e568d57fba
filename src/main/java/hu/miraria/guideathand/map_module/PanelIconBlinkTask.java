/*
 * Timer task that posts a PanelIconBlinkRunnable to the activity's main handler on each run. The
 * view work happens on the main thread, and the runnable keeps its blink state here through the
 * static accessors.
 */
package hu.miraria.guideathand.map_module;

import java.util.TimerTask;

class PanelIconBlinkTask extends TimerTask {

	final GAHMapActivity activity;
	
	private boolean blinkOn = false;
	
	
	
	PanelIconBlinkTask(GAHMapActivity activity) {
		super();
		this.activity = activity;
	}
	
	
	@Override
	public void run() {
		// run task in main thread
		GAHMapActivity.getMainHandler(activity).post(new PanelIconBlinkRunnable(this));
	}
	
	
	static boolean isBlinkOn(PanelIconBlinkTask task) {
		return task.blinkOn;
	}
	
	static void setBlinkOn(PanelIconBlinkTask task, boolean blinkOn) {
		task.blinkOn = blinkOn;
	}
	
}
