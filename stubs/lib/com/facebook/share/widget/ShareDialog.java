package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's ShareDialog (see com.facebook.AccessToken). There is no Facebook
 * to post to: show() records the content as a post of the signed-in user (the local user is
 * signed in first when nobody is, as the SDK's dialog asks for a sign-in), in the list that
 * getPosts() returns, and hands the post id to the callback registered on the CallbackManager.
 */
public class ShareDialog {

    /** A recorded share: who posted what. */
    public static final class Post {
        public final String postId;
        public final String userId;
        public final ShareContent<?, ?> content;

        Post(String postId, String userId, ShareContent<?, ?> content) {
            this.postId = postId;
            this.userId = userId;
            this.content = content;
        }
    }

    private static final List<Post> posts = new ArrayList<>();

    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();

    private CallbackManager callbackManager;

    /** The stand-in shows no screen, so the activity is not kept. */
    public ShareDialog(Activity activity) {
    }

    public static synchronized List<Post> getPosts() {
        return Collections.unmodifiableList(new ArrayList<>(posts));
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
                } else if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    public void show(ShareContent<?, ?> content) {
        Intent result = new Intent();
        int resultCode;
        if (content == null) {
            result.putExtra("error", "No content to share");
            resultCode = Activity.RESULT_CANCELED;
        } else {
            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token == null || token.isExpired()) {
                token = LoginManager.getInstance().logIn(Collections.singletonList("email"));
            }
            synchronized (ShareDialog.class) {
                String postId = token.getUserId() + "_" + (posts.size() + 1);
                posts.add(new Post(postId, token.getUserId(), content));
                result.putExtra("postId", postId);
            }
            resultCode = Activity.RESULT_OK;
        }
        if (callbackManager != null) {
            callbackManager.onActivityResult(REQUEST_CODE, resultCode, result);
        }
    }
}
