/*
 * Base activity that puts off building the screen until after resume. onCreate shows a placeholder
 * layout and onResume shows a localized "Loading ..." dialog. About 100 ms later, a posted task
 * runs onCreatedDeferred once after each create and onStartedDeferred once after each start. On
 * every resume it then runs initContent and closes the dialog. onPause cancels a pending task and
 * closes the dialog. Layout IDs passed to setContentView are inflated through
 * ViewUtils.inflateScaled, and the back key is routed to goBack.
 */
package hu.miraria.guideathand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import app.ui.BitmapCache;
import app.ui.ViewUtils;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;
import navigation.NavigableActivity;
import localization.LocalizedStrings;

public class GAHActivity extends Activity implements NavigableActivity {
	
	private boolean created = false;
	
	private boolean started = false;
	
	private AlertDialog progressDialog;
	
	private final Handler deferredHandler = new Handler();
	
	protected BitmapCache bitmapCache = new BitmapCache();
	
	/**
	 * A subclass may set this during the deferred hooks to keep the loading dialog open for one
	 * round; dismissDialog resets it each time.
	 */
	protected boolean keepDialog = false;
	
	@Override
	public void goBack() {
		finish();
	}
	
	public void onSetup() {
	}
	
	/**
	 * Any exception raised while dismissing is logged, not thrown, so the deferred task still
	 * completes.
	 */
	protected void dismissDialog() {
		try {
			if (!keepDialog) {
				progressDialog.dismiss();
			}
			keepDialog = false; // Reset
		} catch (final Exception e) {
			Log.e("GAHActivity", "Cannot dismiss dialog!", e);			
		}
	}
	
	protected void onCreatedDeferred() {}
	
	protected void initContent() {
		// Do nothing
	}
	
	protected void onStartedDeferred() {}
	
	protected View createLayoutView(int layoutResID) {
		return ViewUtils.inflateScaled(this, layoutResID);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.transient_layout);
		bitmapCache = new BitmapCache();
		created = true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			bitmapCache.clear(true);
		} catch (final Exception e) {
			Log.e(getClass().getName(), "Cannot clear bitmap cache!", e);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			return true;
		} 
		return super.onKeyDown(keyCode, event);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		String loadingString = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(LocalizedStrings.class).getString("loading");
		// A missing or empty localized string falls back to the literal "Loading".
		if (loadingString == null || "".equals(loadingString)) {
			loadingString = "Loading";
		}
		progressDialog = new AlertDialog.Builder(this).setMessage(loadingString + " ...").show();
		// The 100 ms delay lets the dialog appear before the heavy setup starts. The created and
		// started flags are cleared before their hooks run, so each hook fires once per lifecycle
		// event, while initContent runs on every resume.
		deferredHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (created) {
					created = false;
					onCreatedDeferred();
				}
				if (started) {
					started = false;
					onStartedDeferred();
				}
				initContent();
				dismissDialog();
			}
		}, 100);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Removes the pending deferred task, so setup never runs on a paused activity.
		deferredHandler.removeCallbacksAndMessages(null);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		started = true;
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// All integer-layout calls from subclasses go through the scaled inflation.
		setContentView(createLayoutView(layoutResID));
	}	
}
