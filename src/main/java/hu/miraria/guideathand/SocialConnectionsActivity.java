/*
 * Runs the Facebook connection screen. A hidden SDK LoginButton performs the login, and a visible
 * button either triggers it or logs out. onCreatedDeferred sets up theming, the email permission
 * and the login callback. initContent then resolves the user's name for the current token.
 * fetchUserName asks the Graph "/me" endpoint asynchronously and stores the name, and
 * refreshLoginButtons redraws the state text and rewires the visible button from it.
 * onActivityResult forwards results to callbackManager so that the login callback fires.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import localization.LocalizedStrings;
import app.ui.HeaderButtons;
import app.ui.ViewUtils;
import app.ui.ShareHelper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * An activity which displays the currently logged in user details
 */
public class SocialConnectionsActivity extends GAHActivity {

	/**
	 * Created in onCreatedDeferred; onActivityResult relies on it being set.
	 */
	CallbackManager callbackManager;
	/**
	 * This is the SDK button; the visible themed button only forwards clicks to it.
	 */
	LoginButton loginButton;
	/**
	 * null shows the logged-out state, and any non-null value shows it as the signed-in name.
	 */
	String userName=null;


	private void fetchUserName(AccessToken accessToken) {
		// When ShareHelper reports no login, the name is cleared and the buttons are redrawn at
		// once, without a request.
		if ( ShareHelper.isFacebookLoggedIn()) {
			Bundle parameters=new Bundle();
			parameters.putString("fields", "id,email,name");

			GraphRequest graphRequest=new GraphRequest(accessToken, "/me", parameters, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					try {
						// Any exception here is only printed, so userName keeps its previous value
						// and the buttons are not redrawn.
						final JSONObject json = response.getJSONObject();

                        // A response without "name" is shown as logged out.
                        if (json.has("name")) {
                            userName = json.getString("name");
                        } else {
                            userName = null;
                        }

						refreshLoginButtons();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
			graphRequest.setParameters(parameters);
			// The result arrives later in the callback above, so the display updates only after
			// the response.
			graphRequest.executeAsync();
		}
		else {
			userName=null;

			refreshLoginButtons();
		}
	}

    /**
     * Each call replaces the visible button's click listener, so it always matches the current
     * state.
     */
    private void refreshLoginButtons() {
        final LocalizedStrings localizedStrings = ((GuideAtHandApplication) getApplication()).getRegistrableSingleton(LocalizedStrings.class);

        HeaderButtons.showBackHeader(this);

        if (userName==null) {
            ((TextView) findViewById(R.id.social_connections_fb_state)).setText(localizedStrings.translate("NotCurrentlyLoggedIn"));

            findViewById(R.id.social_connections_fb_user).setVisibility(View.INVISIBLE);

            ((Button) findViewById(R.id.social_connections_facebook_button)).setText(localizedStrings.translate("Login"));

            findViewById(R.id.social_connections_facebook_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click is forwarded to the SDK button, which starts the login flow; a
                    // successful login comes back through onSuccess.
                    loginButton.performClick();
                }
            });
        }
        else {
            ((TextView) findViewById(R.id.social_connections_fb_state)).setText(localizedStrings.translate("SignedInAs"));

            findViewById(R.id.social_connections_fb_user).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.social_connections_fb_user)).setText(userName);

            ((Button) findViewById(R.id.social_connections_facebook_button)).setText(localizedStrings.translate("Logout"));

            findViewById(R.id.social_connections_facebook_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After logging out, the name is cleared and the screen redrawn locally
                    // without asking the server.
                    ShareHelper.logOutFacebook(SocialConnectionsActivity.this);
                    userName=null;
                    refreshLoginButtons();
                }
            });
        }
    }

    /**
     * Applies custom theme colors.
     */
    private void applyColorTheme() {
        final Map<String, String> customSettings = GuideAtHandApplication.getInstance().getSettings().values;

        final int mainColor = ViewUtils.parseColorOrZero(customSettings, "customBackgroundColor");

        // The main color is also used for the button text, which sits on the section-colored
        // background set below.
        if (mainColor != 0) {
            findViewById(R.id.social_connections_panel).setBackgroundColor(mainColor);
            ((Button) findViewById(R.id.social_connections_facebook_button)).setTextColor(mainColor);
        }

        final int sectionColor = ViewUtils.parseColorOrZero(customSettings, "customTitleColor");

        if (sectionColor != 0) {
            ViewUtils.tintBackground(findViewById(R.id.social_connections_icon), sectionColor);

            findViewById(R.id.social_connections_facebook_button).setBackgroundColor(sectionColor);

            ((TextView) findViewById(R.id.social_connections_text)).setTextColor(sectionColor);
            ((TextView) findViewById(R.id.social_connections_fb_state)).setTextColor(sectionColor);
            ((TextView) findViewById(R.id.social_connections_fb_user)).setTextColor(sectionColor);
        }
    }

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.social_connections);

        applyColorTheme();

        loginButton=(LoginButton) findViewById(R.id.social_connections_facebook_button_original);
        callbackManager=CallbackManager.Factory.create();
        // Only the email permission is requested, while the profile request also asks for id and
        // name.
        loginButton.setPermissions(Collections.singletonList("email"));
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // After a successful login, the name is fetched with the new token.
                fetchUserName(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
            	// Cancel and error are only logged and leave the displayed state unchanged.
            	Log.e(SocialConnectionsActivity.class.getName(),"Facebook connection cancelled");
            }

            @Override
            public void onError(FacebookException e) {
            	Log.e(SocialConnectionsActivity.class.getName(),"Cannot get user Facebook information!", e);
            }
        });
    }

    @Override
    protected void initContent() {
    	// Starts from whatever token the SDK currently holds; fetchUserName checks the login state
    	// before using it.
    	fetchUserName(AccessToken.getCurrentAccessToken());
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the login result would never reach the registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
