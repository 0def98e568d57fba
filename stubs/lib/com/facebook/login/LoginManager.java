package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's LoginManager (see com.facebook.AccessToken). There is no
 * Facebook account here: logIn signs in the local user that the system properties
 * facebook.user.id, facebook.user.email and facebook.user.name name (defaults below), with a new
 * token valid for 60 days; logOut drops the token.
 */
public class LoginManager {

    private static final LoginManager instance = new LoginManager();

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    public static LoginManager getInstance() {
        return instance;
    }

    public AccessToken logIn(Collection<String> permissions) {
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), getUserField("id"), permissions,
                new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        return token;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** A field of the local user's profile (id, email, name); null for any other field. */
    public static String getUserField(String field) {
        switch (field) {
            case "id":
                return System.getProperty("facebook.user.id", "100000000000001");
            case "email":
                return System.getProperty("facebook.user.email", "guide.user@localhost");
            case "name":
                return System.getProperty("facebook.user.name", "Guide User");
            default:
                return null;
        }
    }
}
