package hu.miraria.guideathand.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.miraria.guideathand.GAHActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import app.settings.AppSettings;

import localization.LocalizedStrings;
import app.ui.HeaderButtons;

/**
 * Binds the sign-in views already in the activity's layout and sets their labels from localized
 * strings. submit runs on the button click or on done/enter in the password field. It checks the
 * fields, hides the keyboard and calls CardManager.sync with the credentials on the calling
 * thread. It then notifies the listener when the manager is loaded and marks the password field
 * when no user results.
 */
public class LoginForm {
    final private EditText userNameField;
    final private EditText passwordField;
    final private LinearLayout progressBar;
    GAHActivity activity;
    GuideAtHandApplication application;
    private LoginListener listener = null;

    /**
     * The activity's content view must already contain the login ids; the constructor looks them
     * up and wires them right away.
     */
    LoginForm(GAHActivity a) {
        activity = a;
        application = (GuideAtHandApplication) a.getApplication();

        LocalizedStrings strings = application.getRegistrableSingleton(LocalizedStrings.class);

        userNameField = a.findViewById(R.id.user_name);
        passwordField = a.findViewById(R.id.password);

        ((TextView) a.findViewById(R.id.txtUsername)).setText(String.format("%s:", strings.getString("Email")));
        ((TextView) a.findViewById(R.id.txtPassword)).setText(String.format("%s:", strings.getString("Password")));
        ((Button) a.findViewById(R.id.sign_in_button)).setText(strings.getString("Login"));

        progressBar = a.findViewById(R.id.llProgressBar1);

        passwordField.setOnEditorActionListener((v, id, e) -> this.onEditorAction(v, id, e));

        ((Button) a.findViewById(R.id.sign_in_button)).setOnClickListener(this::submit);

        if (AppSettings.isGlobal) {
            HeaderButtons.showGlobalRegionsHeader(a);

        } else {
            HeaderButtons.showBackHeader(a);
        }
    }

    /**
     * IME_NULL covers the enter key from a hardware keyboard. Returning true consumes the event so
     * the editor does nothing further.
     */
    private boolean onEditorAction(TextView t, int id, KeyEvent k) {
        if (id == EditorInfo.IME_ACTION_DONE ||
                id == EditorInfo.IME_NULL) {
            submit(t);
            return true;
        }
        return false;
    }

    public void submit(View v) {
        String userName = userNameField.getText().toString();
        String password = passwordField.getText().toString();

        // The password is checked first, so when both fields are empty only the password error is
        // shown.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError("Érvénytelen jelszó");
            passwordField.requestFocus();
            return;
        }

        if (TextUtils.isEmpty(userName)) {
            userNameField.setError("Kötelező mező");
            userNameField.requestFocus();
            return;
        }

        // The editor-action path passes the TextView, so v is non-null there too. Its window token
        // is used to close the keyboard.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) application.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }


        // The progress bar is shown and hidden around a synchronous sync within this one call.
        progressBar.setVisibility(View.VISIBLE);

        CardManager manager = application.getRegistrableSingleton(CardManager.class);
        manager.sync(activity, userName, password);

        progressBar.setVisibility(View.GONE);

        // isLoaded may also be true from an earlier load, and the listener is called whenever a
        // listener is set.
        if (manager.isLoaded() && listener != null) {
            listener.onLoginComplete();
        }
        // A refused sign-in leaves no user: the form marks the password as invalid.
        if (manager.getUser() == null) {
            passwordField.setError("Érvénytelen jelszó");
            passwordField.requestFocus();
        }
    }


    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    public interface LoginListener  {
        void onLoginComplete();
    }
}
