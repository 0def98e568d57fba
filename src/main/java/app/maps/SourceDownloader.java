/*
 * Runs one blocking transfer and reports its progress on a 0 to 100 bar. During the download the
 * bar fills to 100 for a db file or to 50 for an archive, and unzipping then moves it from 50 to
 * 100. UI updates and listener callbacks are posted through a Handler created in the constructor.
 * stop() aborts the shared HTTP helper and raises a volatile flag, which the unzip callback and
 * the posted callbacks check. A failure is reported only when the task was not stopped. On success
 * the temporary download is deleted.
 */
package app.maps;

import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import app.http.HttpUtil;
import app.settings.AppSettings;
import app.ui.FileUtil;
import app.ui.ZipUtil;

/**
 * Fetches one map source: a URL ending in "db" is copied into the map directory as <id>.db,
 * anything else is unzipped there.
 */
public class SourceDownloader implements OfflineTask {	

	private DownloadItem item;
	private int progress;
	private GuideAtHandApplication app;
	/**
	 * Written by stop() and read by the worker thread and by the runnables on the handler thread,
	 * so it must stay volatile.
	 */
	private volatile boolean stopped;
	private HttpUtil downloadService;
	private Map<String, View> views;
	private TileDownloader.TileDownloadListener listener;
	private Handler handler;
	
	public SourceDownloader(DownloadItem item, GuideAtHandApplication app, Map<String, View> views, TileDownloader.TileDownloadListener listener) {
		super();
		this.item = item;
		this.app = app;
		// The same helper instance is aborted by stop(), which is how a running transfer is
		// interrupted.
		downloadService = app.getRegistrableSingleton(HttpUtil.class);
		this.views = views;
		this.listener = listener;
		// The Handler binds to the Looper of the constructing thread, and every progress bar
		// update and listener call runs there.
		this.handler = new Handler();
	}

	
	@Override
	public int getProgress() {
		return progress;
	}

	@Override
	public void stop() {
		downloadService.abort();
		stopped = true;
	}

	@Override
	public void run() {	
		// The temporary name is the decimal hash code of the URL, which may be negative. The same
		// URL always maps to the same file in the download directory.
		String fn = item.getUrl().hashCode() + "";
		final File f = new File(app.getSettings().downloadDir + "/" + fn);

				try {
					// a db file fills the whole bar while downloading, an archive only the first half
					float mx = item.getUrl().endsWith("db") ? 100.f : 50.f;
					// Scale applied to the running byte total, e.g. 50 / size 4 = 12.5, so
					// the bar reaches 50 at a total of 4; size 0 gives an infinite scale.
					final double mx2 = mx / item.getSize();					
					// Blocks until the transfer ends, while DownloadProgressListener receives the
					// byte counts.
					downloadService.downloadResumable(item.getUrl(), f, new DownloadProgressListener(mx2), true);
					String vp = AppSettings.mapsDir;					
					if (item.getSubFolder() != null) {
						vp = vp + "/" + item.getSubFolder();
						(new File(vp)).mkdirs();
					}
					// A db file gets no further bar updates here, because the download phase
					// already carried the bar to 100.
					if(item.getUrl().endsWith("db")) {
						FileUtil.copyFile(f.getAbsolutePath(), vp + "/" + item.getId() + ".db");
					} else {
						ZipUtil.unzip(f, vp, new ZipUtil.ZipProgressListener() {
							@Override
							public void onProgress(int max, final int current)
									throws IOException {
								// Throwing here ends the unzip and lands in the catch below, where
								// the stopped flag suppresses the failure callback.
								if(stopped) throw new IOException("Manual stop!");
								final View view = views.get(item.getId());
								// unzipping fills the second half of the bar
								final double mx = 50d / max;
								if(view != null) {
									handler.post(new Runnable() {
										public void run() {
											ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.maps_panel_list_item_progressbar);
											progressBar.setMax(100);
											progressBar.setProgress((int) (mx * current) + 50);
											progress = (int)(mx * current) + 50;
										}
									});
								}
							}
						}, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Posted, so onFailure runs on the handler thread, and only if stop() was not
					// called.
					handler.post(new Runnable() {
						public void run() {
							if(!stopped && listener != null) {
								listener.onFailure();
							}
						}
					});
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						if(!stopped) {
							if(listener != null) {
								listener.onComplete();
							}
							try {
								// Only the temporary download is removed. The copied db or the
								// unzipped files in the maps directory stay.
								f.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
	}
	
	/**
	 * Each call reports only the size of the latest chunk, so the running total is kept here and
	 * multiplied by the scale computed in run().
	 */
	private class DownloadProgressListener implements HttpUtil.ProgressListener {
		private long bytesDone;
		final double scale;
		
		
		DownloadProgressListener(double scale) {
			this.scale = scale;
			this.bytesDone = 0;
		}

		@Override
		public void onProgress(long bytesRead) {
			// The posted runnable reads bytesDone when it runs, so it may show a newer total than
			// this call's. For example, with size 1000 and scale 0.1, the bar shows 50 after 500
			// bytes.
			bytesDone += bytesRead;
			final View view = views.get(item.getId());
			if(view != null) {
				handler.post(new Runnable() {
					public void run() {
						ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.maps_panel_list_item_progressbar);
						progressBar.setMax(100);
						progressBar.setProgress((int)(scale*bytesDone));
						progress = (int)(scale*bytesDone);
					}
				});
			}
		}
		
	}

}
