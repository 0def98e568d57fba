package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.login.LoginManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (see AccessToken). The Graph API is not rebuilt:
 * only GET /me is answered, with the requested fields (id, email, name) of the signed-in local
 * user. Any other request, or one made with no valid token, gets a response without JSON.
 * executeAsync answers on the main thread, as the SDK does.
 */
public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "/me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                if (callback != null) {
                    callback.onCompleted(response.getJSONObject(), response);
                }
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * A token that is valid but not the current one gets no JSON here, while the SDK sends
     * whatever token it is given to the server.
     */
    public GraphResponse executeAndWait() {
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired() || current == null
                || !accessToken.getToken().equals(current.getToken())
                || httpMethod != HttpMethod.GET || !"/me".equals(graphPath)) {
            return new GraphResponse(null);
        }
        String fields = parameters.getString("fields", "id,name");
        JSONObject user = new JSONObject();
        try {
            for (String field : fields.split(",")) {
                String value = LoginManager.getUserField(field.trim());
                if (value != null) {
                    user.put(field.trim(), value);
                }
            }
        } catch (JSONException e) {
            Log.e(GraphRequest.class.getName(), "Cannot build the /me answer", e);
            return new GraphResponse(null);
        }
        return new GraphResponse(user);
    }

    /**
     * Here the answer is also built on the main thread and nothing is returned, while the SDK's
     * executeAsync returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GraphResponse response = executeAndWait();
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
