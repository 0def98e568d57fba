/*
 * Completes a Twitter sign-in callback: a worker thread exchanges the verifier from the callback
 * URI for an access token and saves it in the persistent store. It then starts the stored return
 * intent and closes.
 */
package hu.miraria.guideathand;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import hu.miraria.guideathand.application.GuideAtHandApplication;

import app.settings.PersistentStore;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

public class TwitterCallbackActivity extends Activity {

	/**
	 * Both are static and read by the worker thread: twitter performs the token exchange, and
	 * returnIntent is started whether the exchange worked or not.
	 */
	public static Twitter twitter;
	public static Intent returnIntent;
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// The token exchange is network I/O, which the platform refuses on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PersistentStore store = ((GuideAtHandApplication)getApplication()).getRegistrableSingleton(PersistentStore.class);
			
					 Uri uri = getIntent().getData();
			         // With no data URI nothing is stored, but the return intent still starts.
			         if (uri != null) {
			             String token    = uri.getQueryParameter("oauth_verifier");
			             AccessToken acc = twitter.getOAuthAccessToken(token);
			             store.put("twitter_access_token", acc);
			         }
				} catch (Exception e) {
					Log.e(TwitterCallbackActivity.class.getName(), "Cannot retrieve Twitter access token!", e);
				}
		
				startActivity(returnIntent);
				finish();
			}
		}).start();
	}
}
