/*
 * Starts the app from a splash screen. It finds an old app folder on shared external storage, asks
 * for runtime permissions, moves that folder into the app's own external files directory,
 * initializes the application and then opens a download, language-selection or main screen.
 * Control runs onCreate → showLegacyDirectoryDialog → checkLocationPermission →
 * requestRuntimePermissions, and each path ends in initializeApp, either directly or through
 * onRequestPermissionsResult. initializeApp does the copy, deletion and routing on a background
 * thread, and hops to the UI thread for dialogs, progress text and application.init(). The
 * legacyStorageFound flag decides whether migration happens, and "don't show again" choices are
 * kept as booleans in one private SharedPreferences file.
 */
package hu.miraria.guideathand;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.download_module.DownloadActivity;
import hu.miraria.guideathand.language_module.SelectLanguageActivity;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import app.settings.AppSettings;
import app.settings.PersistentStore;
import app.http.HttpUtil;
import app.ui.EmptyInitializer;
import app.ui.FileUtil;
import app.ui.KioskModePrefs;
import app.ui.ViewUtils;
import localization.LocalizedStrings;

public class SplashActivity extends Activity 
{
	/**
	 * Running total of bytes reported by copyDirectory. It is static and only ever added to here,
	 * so it keeps growing across calls within the process.
	 */
	private static long copiedBytes;
	/**
	 * Size of the legacy folder, measured before migration; the progress text is
	 * copiedBytes*100/totalBytes.
	 */
	private static long totalBytes;
	private ProgressDialog progressDialog;
	private GuideAtHandApplication application;
	private File appFolder;
	/**
	 * True when the old folder exists, and on Android 10+ only while legacy external storage is in
	 * effect. It gates the legacy dialog, the storage-write request and the migration.
	 */
	private boolean legacyStorageFound;
	private Handler mHandler = new Handler();
	
	/**
	 * When the location permission text resource is empty, checkLocationPermission skips every
	 * rationale and permission request and initializes straight away.
	 */
	private boolean isPermissionTextMissing()
	{
		return getResources().getString(R.string.location_permission_required).isEmpty();
	}

	/**
	 * Walks the source tree depth-first, recreating directories and copying each file in 1024-byte
	 * chunks. The listener gets the new running total before a file's bytes are copied, counting
	 * the file's whole length at once; for files of 300 and 700 bytes it reports 300, then 1000. A
	 * directory that cannot be created ends the copy with an IOException and leaves the copied
	 * part in place.
	 */
	public static void copyDirectory(File sourceLocation , File targetLocation, ProgressListener progressListener)
	        throws IOException 
	{
		if (sourceLocation.isDirectory()) 
		{
			if (!targetLocation.exists() && !targetLocation.mkdirs()) 
			{
				throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
	    	}

			String[] children = sourceLocation.list();
	    	// sourceLocation must be a listable directory here, since the result of list() is
	    	// iterated directly.
	    	for (int i = 0; i< children.length; i++) 
	    	{
	    		copyDirectory(new File(sourceLocation, children[i]),
	    				new File(targetLocation, children[i]), progressListener);
	    	}
		} 
	    else 
	    {
	    	// make sure the destination file's parent folder exists
	    	File destParent = targetLocation.getParentFile();
	    	if (destParent != null && !destParent.exists()) 
	    	{
	    		if (!destParent.mkdirs()) 
	    		{
					throw new IOException("Cannot create dir " + destParent.getAbsolutePath());
				}
			} 

	    	// The nested try/finally pairs close the output stream before the input stream, even
	    	// when a read or write throws.
	    	InputStream in = new FileInputStream(sourceLocation);
	    	try
	    	{
	    	OutputStream out = new FileOutputStream(targetLocation);
	    	try
	    	{
			copiedBytes += sourceLocation.length();
			if (progressListener != null) 
			{
				progressListener.onProgress(copiedBytes);
			}

	    	// Copy the bits from input stream to output stream
			byte[] buf = new byte[1024];
	    	int len;
		    while ((len = in.read(buf)) > 0) 
		    {
		    	out.write(buf, 0, len);
		    }
	    	}
	    	finally
	    	{
		    out.close();
	    	}
	    	}
	    	finally
	    	{
		    in.close();
	    	}
		}
    }
	
	 /**
	  * Deletes every entry under directory, emptying subdirectories first so their delete() can
	  * succeed. It leaves directory itself in place for the caller to delete, and it ignores
	  * per-file delete() results.
	  */
	 public static void deleteRecursively(File directory)
	   {
	       String list[]=directory.list();
	       for(int i=0;i<list.length;i++)
	       {
	           System.out.println(" "+ directory.getAbsolutePath());
	           File newfile=new File(directory.getAbsolutePath()+"/"+list[i]);
	           if (newfile.isDirectory())
	               deleteRecursively(newfile);
	          newfile.delete();
	       }

	    }
	
	/**
	 * Shows a rationale before requesting permissions unless location is already granted or the
	 * user opted out of the rationale. Both buttons go on to requestRuntimePermissions; the
	 * negative one also stores the rationale opt-out flag.
	 */
	private void checkLocationPermission()
	{
		if (isPermissionTextMissing()) 
		{
			initializeApp();
		}
		else
		{
			if (getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION",
					getPackageName()) != PackageManager.PERMISSION_GRANTED &&
				!getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE).getBoolean("ACCESS_FINE_LOCATIONRationaleDialogDontShowAgainBool",false))
			{
				new AlertDialog.Builder(this)
					.setMessage(getString(R.string.splash_location_perm_rationale_msg_body) + getString(R.string.splash_location_perm_concatenated_body))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i) 
						{
							requestRuntimePermissions();
						}
					})
					.setNegativeButton(R.string.splash_dont_show_again, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i) 
						{
							SharedPreferences settings = getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE);
				    	    SharedPreferences.Editor editor = settings.edit();
				    	    editor.putBoolean("ACCESS_FINE_LOCATIONRationaleDialogDontShowAgainBool",
				    	    		true);
				    	    editor.apply();
							requestRuntimePermissions();
						}
					})
					.show();
			}
			else
			{
				requestRuntimePermissions();
			}
		}
	}
	
	
	
	/**
	 * With a legacy folder and no opt-out, a dialog explains the folder, adding permission text
	 * when storage write is not yet granted. OK continues to checkLocationPermission. "Don't show
	 * again" stores its flag and calls initializeApp directly, which skips the location rationale
	 * and permission requests.
	 */
	private void showLegacyDirectoryDialog()
	{
		if (legacyStorageFound && !getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE).getBoolean("WRITE_EXTERNAL_STORAGERationaleDialogDontShowAgainBool",false))
		{
			String msgBody = getString(R.string.splash_legacy_dir_found_msgbody);
			if (getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
					getPackageName()) != PackageManager.PERMISSION_GRANTED)
			{
				msgBody += getString(R.string.splash_legacy_dir_found_msgbody_concatenated_body);
			}
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(msgBody).setCancelable(false)
			.setNegativeButton(R.string.splash_dont_show_again, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int i) 
					{
						SharedPreferences settings = getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE);
			    	    SharedPreferences.Editor editor = settings.edit();
			    	    editor.putBoolean("WRITE_EXTERNAL_STORAGERationaleDialogDontShowAgainBool",
			    	    		true);
			    	    editor.apply();
						initializeApp();
					}
				})
			.setNeutralButton("OK", new DialogInterface.OnClickListener()
			{
				
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
					checkLocationPermission();
				}
			})
			.show();
		}
		else
		{
			checkLocationPermission();
		}
		
	} 

	/**
	 * On Android 6+ this collects the permissions still missing: storage write only when a legacy
	 * folder needs migrating, plus fine location and notifications. Any missing ones are requested
	 * with request code 1, and initialization then waits for onRequestPermissionsResult.
	 * Otherwise, or below Android 6, initializeApp runs now.
	 */
	private void requestRuntimePermissions()
	{
		boolean initApplication = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> params = new ArrayList<String>();
			
			if (legacyStorageFound &&
				getPackageManager().checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
							getPackageName()) != PackageManager.PERMISSION_GRANTED)
			{
				params.add("android.permission.WRITE_EXTERNAL_STORAGE");
			}
			
			if (getPackageManager().checkPermission("android.permission.ACCESS_FINE_LOCATION",
					getPackageName()) != PackageManager.PERMISSION_GRANTED)
			{
				params.add("android.permission.ACCESS_FINE_LOCATION");
			}

			if (getPackageManager().checkPermission("android.permission.POST_NOTIFICATIONS",
					getPackageName()) != PackageManager.PERMISSION_GRANTED)
			{
				params.add("android.permission.POST_NOTIFICATIONS");
			}  
			
			if (params.size() > 0)
			{
				String[] paramsArray = new String[params.size()];
	    	for (int i=0;i<paramsArray.length;i++)
	    	{
	    		paramsArray[i] = params.get(i);
	    	}
	    	// initialization continues from onRequestPermissionsResult
	    	initApplication = false;
	    	Method m;
				try {
					// The request goes through reflection, so an exception is only printed.
					// initApplication is already false by then, so initializeApp is not reached
					// from this method.
					m = this.getClass().getMethod("requestPermissions", String[].class, int.class);
		    	m.invoke(this, paramsArray, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		if (initApplication)
		{
			initializeApp();
		}
	}
	
	
	/**
	 * Shows a non-cancelable progress dialog when migrating, then does the rest on a new thread so
	 * the copy and shell deletion do not block the UI thread.
	 */
	private void initializeApp()
	{
		EmptyInitializer.initialize(this);
		if (legacyStorageFound)
		{
			// Measured before the copy so the progress callback can turn running totals into
			// percentages.
			totalBytes = FileUtil.directorySize(appFolder);
			
			progressDialog = new ProgressDialog(SplashActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					
					if( legacyStorageFound )
					{
						try
						{
							File appfilesFolder = application.getApplicationContext().getExternalFilesDir(null);
							copyDirectory( appFolder, appfilesFolder, new ProgressListener() {
									
								@Override
								public void onProgress(final long updateBytes) 
								{
									SplashActivity.this.runOnUiThread(new Runnable() {

										@Override
										public void run() 
										{
											// With a zero total, the raw byte count is shown
											// instead of dividing by zero. Otherwise, for example,
											// 500 of 2000 bytes displays "25%".
											if (totalBytes == 0)
											{
												progressDialog.setMessage(String.valueOf(updateBytes));
											}
											else
											{
												progressDialog.setMessage(String.valueOf((updateBytes*100)/totalBytes) + "%");
											}
										}
									});
								}
							});
							
							
							SplashActivity.this.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									progressDialog.dismiss();
								}
							});
							
							// now delete the old folder
							String command = "rm -rf " + appFolder.getAbsolutePath();
							// waitFor blocks this background thread until the shell command ends.
							// Its exit code is not checked, so the existence test below decides
							// whether the fallback runs.
							Runtime.getRuntime().exec(command).waitFor();
						    
							// if this doesn't work, let's try it old-school
							if (appFolder.exists())
							{
								// deleteRecursively empties the folder, and the following delete
								// removes the now-empty folder itself.
								deleteRecursively(appFolder);
								appFolder.delete();
							}
						}
						catch( Exception e )
						{
							// On failure the progress dialog is still dismissed and startup
							// carries on to init, so a failed migration does not stop the app.
							Log.e( SplashActivity.class.toString(), "Migration of the old folder failed", e );
							SplashActivity.this.runOnUiThread(new Runnable() 
							{
								@Override
								public void run() 
								{
									progressDialog.dismiss();
								}
							});
						}
					}
					
					// init runs on the UI thread; wait for it to finish
					final Semaphore semaphore = new Semaphore(0);
					SplashActivity.this.runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							application.init();
							semaphore.release();
						}
					} );
					
					try
					{
						semaphore.acquire();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					
					// Fetched only after init has completed on the UI thread.
					PersistentStore persistentStore = application.getRegistrableSingleton( PersistentStore.class );
					
					// Without the storage root the only way forward is this dialog, whose OK ends
					// the process.
					if( !( new File( AppSettings.storageRoot ) ).exists() )
					{
						SplashActivity.this.runOnUiThread(new Runnable() {
							
							@Override
								public void run()
							{
								new AlertDialog.Builder( SplashActivity.this ).setIcon( android.R.drawable.ic_dialog_alert )
								.setMessage( "SD card is required to use this program!" )
								.setPositiveButton( "OK", new DialogInterface.OnClickListener()
								{
									@Override
										public void onClick(DialogInterface dialog, int which)
									{
										System.exit(0);
									}
								}).show();
							}
						});
					}
					else
					{
					HttpUtil httpUtil = GuideAtHandApplication.getInstance().getRegistrableSingleton(
							HttpUtil.class );

					LocalizedStrings localizedStrings = GuideAtHandApplication.getInstance().getRegistrableSingleton(
							LocalizedStrings.class );
					// English is set first so both branches start from a known language; the
					// global branch then replaces it with a stored choice if there is one.
					localizedStrings.setLanguage("en");
					
					// Online work runs when the server is reachable or the app is not in global
					// mode. Only a global app that is offline drops to the cached-data branch
					// below.
					if( httpUtil.isReachable() || !AppSettings.isGlobal )
					{
						if( AppSettings.isGlobal )
						{
							String lng = (String) persistentStore.get( "default_language2" );
							if(lng != null)
								localizedStrings.setLanguage(lng);
							else
								localizedStrings.setLanguage("en");
							
							String event = "objectset";
							String setName = "0";
	
							// Asks the download screen for object set "0" in global mode, then to
							// continue to GlobalActivity with its cancel button hidden.
							Map<String, String> params = new HashMap<String, String>();
							params.put( "set", setName );
							params.put( "event", event );
							params.put( "global", "1");
							
							Intent intent2 = new Intent( SplashActivity.this, hu.miraria.guideathand.download_module.DownloadActivity.class );
							intent2.putExtra( "nextActivity", GlobalActivity.class);
							intent2.putExtra( "params", (Serializable) params );
							intent2.putExtra( "hide_cancel",  true );
							startActivity( intent2 );
						}
						else
						{
							String lng = (String)persistentStore.get("default_language2");
							if(lng != null)
							{
								// If selectLanguage returns false, the splash is left open without
								// calling finish(). It may show a dialog, so it runs on the UI
								// thread, as init does.
								final boolean[] selected = new boolean[1];
								SplashActivity.this.runOnUiThread( new Runnable()
								{
									@Override
									public void run()
									{
										// The result goes into a one-element array because the
										// runnable cannot assign a local of the enclosing method.
										// The release and acquireUninterruptibly make the value
										// visible to this waiting thread.
										selected[0] = SelectLanguageActivity.selectLanguage(SplashActivity.this, lng, null);
										semaphore.release();
									}
								} );
								semaphore.acquireUninterruptibly();
								// Returning here skips finish(), so the splash stays open under
								// whatever selectLanguage shows.
								if(!selected[0])
									return;
							}
							else
							{
								// With no stored language, the language list for AppSettings.setId
								// is downloaded first, and the flow continues to
								// SelectLanguageActivity.
								String event = "languages";
								String setName = AppSettings.setId;
								HashMap<String, String> params = new HashMap<String, String>();
								params.put( "event", event );
								params.put( "set", setName );
								DownloadActivity.startDownloadFlow(SplashActivity.this, SelectLanguageActivity.class, params, null, true, 0, false, true);
							}
						}
						
						// Reached once a download or language screen has been started; the splash
						// then removes itself.
						Log.i( SplashActivity.class.toString(), "Splash finished!" );
						finish();
						System.gc();
					}
					else
					{
						// When a global app is offline, the locally cached object sets decide the
						// route. Without them the user can only close the app; with them
						// GlobalActivity opens, and on this path the splash is not finished.
						if( ! ( new File( AppSettings.resolveFile( "objectsets.gh" ) ) ).exists() )
						{
							SplashActivity.this.runOnUiThread(new Runnable() 
							{	
								@Override
								public void run() {
														
									new AlertDialog.Builder( SplashActivity.this ).setIcon( android.R.drawable.ic_dialog_alert )
										.setMessage( localizedStrings.getString( "LanguageChangeWarning" ) )
										.setNeutralButton( localizedStrings.getString( "Close" ), new DialogInterface.OnClickListener()
										{
											public void onClick( DialogInterface dialog, int which )
											{
												SplashActivity.this.finish(); 
												System.exit(0);
											}
										} ).show();
								}
							});
						}
						else
						{
							
							Intent intent = new Intent(SplashActivity.this, GlobalActivity.class );
					    	startActivity( intent );
						}
					}
					}
				}
			}).start();
	}

	/**
	 * Releases application resources unless kiosk mode is on, in which case nothing is freed.
	 */
	public void freeApplication()
	{
		if (KioskModePrefs.isKioskModeEnabled(SplashActivity.this)) 
		{
			return;
		}
		( (GuideAtHandApplication) getApplication() ).free();
	}
	
	/**
	 * Kiosk mode swallows the back button so the splash cannot be left that way.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed()
	{
		if (KioskModePrefs.isKioskModeEnabled(SplashActivity.this)) 
		{
			return;
		}
		
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView( ViewUtils.inflateScaled( this, R.layout.splash ) );
		
		application = (GuideAtHandApplication) getApplication();

		// The legacy folder sits directly under the shared external storage root, named by the
		// sdFolder resource.
		appFolder = new File( Environment.getExternalStorageDirectory(), application.getResources().getString(R.string.sdFolder) );
	    if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
	    {
	    	// On Android 10+ the old folder counts only while the app still has legacy external
	    	// storage in effect.
	    	legacyStorageFound = appFolder.exists() && Environment.isExternalStorageLegacy();
	    }
	    else
	    {
	    	legacyStorageFound = appFolder.exists();
	    }
	    
	    showLegacyDirectoryDialog();
	}	
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		// A back key-down frees the application (unless in kiosk mode) and returns true to mark
		// the event as consumed.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			freeApplication();
						
			return true;
		}
		else
			return super.onKeyDown( keyCode, event );
	}

	/**
	 * Scans the results in order and stops at the first denied permission. A denied fine-location
	 * request shows a follow-up dialog unless its own opt-out flag is set; that flag is separate
	 * from the rationale's, and both buttons call initializeApp. A denied storage write clears
	 * legacyStorageFound so the migration is skipped. When no dialog was shown, including for an
	 * empty result, initializeApp runs at once, so initialization happens once either way.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		boolean showedSettingsDialog = false;
		for (int i=0;i<permissions.length;i++)
		{
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
			{
				if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION") &&
					!getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE).getBoolean("ACCESS_FINE_LOCATIONDialogDontShowAgainBool",false))
				{
					new AlertDialog.Builder(this)
					.setMessage(getString(R.string.splash_denied_location_msg_body) + getString(R.string.splash_location_perm_concatenated_body))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							initializeApp();
						}
					})
					.setNegativeButton(R.string.splash_dont_show_again, new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i) 
						{
							SharedPreferences settings = getSharedPreferences( "ACCESS_FINE_LOCATIONDialogDontShowAgainPrefs", MODE_PRIVATE);
				    	    SharedPreferences.Editor editor = settings.edit();
				    	    editor.putBoolean("ACCESS_FINE_LOCATIONDialogDontShowAgainBool",
				    	    		true);
				    	    editor.apply();
							initializeApp();
						}
					})
					.show();
					
					showedSettingsDialog = true;
				}
				if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE"))
				{
					legacyStorageFound = false;
				}
				
				break;
			}
		}
		
		if (!showedSettingsDialog)
		{
			initializeApp();
		}
	}
}
