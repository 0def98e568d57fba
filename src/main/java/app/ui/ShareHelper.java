/*
 * Builds the share panel at the bottom of a screen: static helpers show or hide its parts and bind
 * its buttons to Facebook sharing, plain-text sharing, Twitter, SMS, email and opening a track.
 * Facebook content is built at click time from moment pictures or from a link. Email goes through
 * a mailto URI, or a multi-attachment send whose file URIs are converted by a FileProvider.
 * Posting to Twitter runs on a worker thread and falls back to an OAuth sign-in in
 * BrowserActivity; the callback activity receives the Twitter client and a return intent through
 * static fields set here.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareButton;

import hu.miraria.guideathand.BrowserActivity;
import hu.miraria.guideathand.TwitterCallbackActivity;
import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.guideathand.moments_module.model.MomentPicture;
import hu.miraria.guideathand.share_module.TwitterEditorActivity;
import hu.miraria.guideathand.track_module.TrackActivity;
import hu.miraria.infoathand_csit.R;

import app.http.HttpUtil;
import localization.LocalizedStrings;
import app.settings.PersistentStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 *
 * Sets up share panel at bottom of activity that can contain a track button, an sms button and an email button
 *
 */

public class ShareHelper {

    /**
     * Consumer credentials used by both the posting client and the sign-in client built in this
     * class.
     */
    private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
    private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
    /** The sign-in page's redirect, which the URL router hands to TwitterCallbackActivity. */
    private static final String TWITTER_CALLBACK_URL = "app://twitter_callback";

    /**
     * Returns photo content when a picture list is given, even an empty one, and link content only
     * when pictures is null. Each picture is read by file name from the moments directory in
     * settings and scaled. A picture that fails to load is logged and left out, so the photo
     * content can hold fewer photos than the list, or none.
     */
    public static ShareContent<?, ?> buildShareContent(Activity activity, String caption, String description, String fallbackUrl, List<MomentPicture> pictures) {
        ShareContent<?, ?> shareContent = null;
        GuideAtHandApplication app = (GuideAtHandApplication) activity.getApplication();

        if (pictures != null) {
            SharePhotoContent.Builder contentBuilder = new SharePhotoContent.Builder();
            
            for (MomentPicture p : pictures) {
                try {
                    // A picture named "p1.jpg" is read from momentsDir + "/p1.jpg".
                    String fileName = app.getSettings().momentsDir + "/" + p.getFileName();
                    Bitmap scaledFile = BitmapUtil.decodeScaledFile(fileName, 0, 0, 0.0f);

                    SharePhoto.Builder photoBuilder = new SharePhoto.Builder()
                            .setBitmap(scaledFile)
                            .setCaption(caption);
                    SharePhoto photo = photoBuilder.build();
    
                    contentBuilder.addPhoto(photo);
                } catch (Exception e) {
                    Log.e(ShareHelper.class.getName(), "Cannot upload picture!", e);
                }
            }

            shareContent = contentBuilder.build();
        } else {
            // The link share uses fallbackUrl as the content URL, caption as the title and
            // description as the description.
            ShareLinkContent.Builder shareLinkBuilder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(fallbackUrl))
                    .setContentTitle(caption)
                    .setContentDescription(description);

            shareContent = shareLinkBuilder.build();
        }
        
        return shareContent;
    }
    
    /**
     * Hides the favorite button together with the separator next to it.
     */
    public static void hideFavorite(final Activity activity) {
        activity.findViewById(R.id.share_panel_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.share_panel_favorite_button).setVisibility(View.GONE);
    }

    public static void hideShareHeader(final Activity activity) {
        activity.findViewById(R.id.share_panel_share_icon).setVisibility(View.GONE);
        activity.findViewById(R.id.share_panel_share_title).setVisibility(View.GONE);
    }

    /**
     * True only while a Facebook access token exists and has not expired; no token at all counts
     * as logged out.
     */
    public static boolean isFacebookLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        return (accessToken != null && !accessToken.isExpired());
    }

    public static void logOutFacebook(final Activity activity) {
        LoginManager.getInstance().logOut();
    }

    /**
     * INVISIBLE keeps the button's space in the panel, so the other buttons do not shift.
     */
    public static void hideTrackButton(final Activity activity) {
        activity.findViewById(R.id.share_panel_track_button).setVisibility(View.INVISIBLE);
    }

    /**
     * The subject, text and attachment list are captured at binding time; a null attachments list
     * selects the mailto path in startEmailIntent.
     */
    public static void bindEmailButton(final Activity activity, final String subject, final String text, final ArrayList<Uri> attachments) {
        activity.findViewById(R.id.share_panel_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(activity, subject, text, attachments);
            }
        });
    }

    static void sendEmail(Activity activity, String subject, String text, ArrayList attachments) {
        startEmailIntent(activity, subject, text, attachments);
    }

    /**
     * sharePhotoUrl is the link that is shared when pictures is null.
     */
    public static void setupSharePanel(final Activity activity, final String shareTitle, final String shareDescription, final String sharePhotoUrl, final List<MomentPicture> pictures) {
        final LocalizedStrings strings = GuideAtHandApplication.getInstance().getRegistrableSingleton(LocalizedStrings.class);
        final HttpUtil http = GuideAtHandApplication.getInstance().getRegistrableSingleton(HttpUtil.class);

        ((TextView)activity.findViewById(R.id.share_panel_share_title)).setText(strings.getString("ShareIt"));

        // The visible facebook button only forwards its clicks to this ShareButton, with the content
        // built on the click, so the pictures are read as they are then.
        final ShareButton shareButton = (ShareButton) activity.findViewById(R.id.share_panel_facebook_button_original);

        activity.findViewById(R.id.share_panel_facebook_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When HttpUtil reports no network, the click does nothing and no message is
                // shown.
                if (!http.isReachable()) {
                    return;
                }

                shareButton.setShareContent(buildShareContent(activity, shareTitle, shareDescription, sharePhotoUrl, pictures));
                // Passes the click on to the Facebook ShareButton, which opens the share flow with
                // the content just set.
                shareButton.performClick();
            }
        });
    }

    static void sendSms(String text, Context context) {
        startSmsIntent(text, context);
    }

    /**
     * Swaps the short separator for the long one.
     */
    public static void showLongSeparator(final Activity activity) {
        activity.findViewById(R.id.share_panel_separator).setVisibility(View.GONE);
        activity.findViewById(R.id.share_panel_long_separator).setVisibility(View.VISIBLE);
    }

    /**
     * Binds two buttons to the same text: the share button sends it through ACTION_SEND as
     * text/plain, and the Twitter button opens TwitterEditorActivity with it.
     */
    public static void bindShareButton(final Activity activity, final String text) {
        activity.findViewById(R.id.share_panel_share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                activity.startActivity(shareIntent);
            }
        });
        // The panel's Twitter entry: the same text, in the tweet editor.
        activity.findViewById(R.id.share_panel_twitter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, TwitterEditorActivity.class).putExtra("content", text));
            }
        });
    }

    public static void bindSmsButton(final Activity activity, final String text) {
        activity.findViewById(R.id.share_panel_sms_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSms(text, activity);
            }
        });
    }

    /**
     * The track id travels as the "track_id" extra; CLEAR_TOP reuses a TrackActivity already in
     * the task instead of stacking a new one.
     */
    public static void bindTrackButton(final Activity activity, final int trackId) {
        activity.findViewById(R.id.share_panel_track_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, TrackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                intent.putExtra("track_id", trackId);

                activity.startActivity(intent);
            }
        });
    }

    private static void startEmailIntent(final Activity activity, String subject, String text, ArrayList<Uri> attachments) {
        Intent emailIntent;

        // With no attachments, a mailto URI carries the subject and body, each escaped with
        // Uri.encode; for the subject "Hi there" the URI starts
        // "mailto:?subject=Hi%20there&body=".
        if (attachments == null) {
            emailIntent = new Intent(android.content.Intent.ACTION_VIEW);

            Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(text));

            emailIntent.setData(data);
        }
        else {
            // With attachments, the message/rfc822 type asks for email apps; an empty list still
            // takes this path, with no streams.
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            // The mail app reads the pictures through the FileProvider, not as file:// URIs.
            ArrayList<Uri> streams = new ArrayList<Uri>();
            for (Uri attachment : attachments) {
                streams.add("file".equals(attachment.getScheme()) ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", new File(attachment.getPath())) : attachment);
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
            // Lets the receiving mail app read the content URIs listed in EXTRA_STREAM.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        activity.startActivity(emailIntent);
    }

    /**
     * A failure to start, such as no app handling the SMS type, is logged and otherwise ignored.
     */
    private static void startSmsIntent(String text, Context context) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra("sms_body", text);
            intent.setType("vnd.android-dir/mms-sms");

            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(ShareHelper.class.getName(), "Cannot send sms!", e);
        }
    }

    /**
     * A hidden map button becomes INVISIBLE, not GONE, so the panel keeps its spacing.
     */
    public static void setMapButtonVisible(final Activity activity, boolean visible) {
        activity.findViewById(R.id.share_panel_map_button).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only shows the SMS button; bindSmsButton is what gives it a click handler.
     */
    public static void showSmsButton(final Activity activity) {
        activity.findViewById(R.id.share_panel_sms_button).setVisibility(View.VISIBLE);
    }

    public static void setTrackButtonVisible(final Activity activity, boolean visible) {
        activity.findViewById(R.id.share_panel_track_button).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sends the tweet on a worker thread with the stored access token. With no token, or one that
     * Twitter refuses, Twitter's sign-in page opens first; its callback (TwitterCallbackActivity)
     * stores the new token and opens the editor again with the text.
     */
    public static void postToTwitter(final Activity activity, final String text) {
        // The store is fetched here on the calling thread; the token lookup itself happens on the
        // worker thread.
        final PersistentStore store = ((GuideAtHandApplication)activity.getApplication()).getRegistrableSingleton(PersistentStore.class);

        // The network calls to Twitter run off the calling thread; in the fallback branches, the
        // next activity is also started from this worker thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A missing token leaves accessToken null, and the code skips straight to
                    // authorizeTwitter below.
                    twitter4j.auth.AccessToken accessToken = (twitter4j.auth.AccessToken)store.get("twitter_access_token");

                    if (accessToken != null) {
                        Twitter twitter = new TwitterFactory().getInstance();
                        twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
                        twitter.setOAuthAccessToken(accessToken);
                        twitter.updateStatus(text);
                        return;
                    }
                } catch (TwitterException e) {
                    Log.e(ShareHelper.class.getName(), "updateTwitterStatus", e);
                    // Status 401 means Twitter rejected the credentials, so control falls through
                    // to a fresh sign-in. Any other Twitter error reopens the editor with the same
                    // text so the user can try again.
                    if (e.getStatusCode() != 401) {
                        activity.startActivity(new Intent(activity, TwitterEditorActivity.class).putExtra("content", text));
                        return;
                    }
                }
                authorizeTwitter(activity, text);
            }
        }).start();
    }

    /**
     * Runs on postToTwitter's worker thread, because getOAuthRequestToken makes a network request.
     * A failure to get a request token is only logged, so nothing opens for the user.
     */
    private static void authorizeTwitter(Activity activity, String text) {
        try {
            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET);
            RequestToken requestToken = twitter.getOAuthRequestToken(TWITTER_CALLBACK_URL);

            // Hands TwitterCallbackActivity the client that holds the request token and the editor
            // intent to reopen. Both are set before the browser starts so they are in place when
            // the callback arrives, and a later sign-in replaces them.
            TwitterCallbackActivity.twitter = twitter;
            TwitterCallbackActivity.returnIntent = new Intent(activity, TwitterEditorActivity.class).putExtra("content", text);

            Intent intent = new Intent(activity, BrowserActivity.class);
            // The browser opens Twitter's authorization page for the request token just obtained.
            intent.putExtra("url", requestToken.getAuthorizationURL());
            intent.putExtra("catch_urls", true);
            activity.startActivity(intent);
        } catch (TwitterException e) {
            Log.e(ShareHelper.class.getName(), "Cannot start the Twitter sign-in!", e);
        }
    }
}
