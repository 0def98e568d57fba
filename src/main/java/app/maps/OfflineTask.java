/*
 * Contract shared by the downloaders: run the job, stop it, and read its progress.
 */
package app.maps;

public interface OfflineTask {

	void stop();
	void run();
	public int getProgress();
	
}
