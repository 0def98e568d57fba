/*
 * Hosts a WebView that loads the url extra with a device=android parameter added. The header can
 * be hidden, and a schema and URL-catching flag are passed to WebViewUrlHandler. For photo
 * capture, the callback creates a new JPEG file in the moments directory. When the camera returns,
 * the file is compressed in place and its URI is handed to the page's photoAdded function. File
 * downloads from the page go to CollectionDownloader, and subclasses can react to page
 * initialization by overriding onPageReady.
 */
package hu.miraria.guideathand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import app.ui.BitmapUtils;
import app.ui.HeaderButtons;
import app.ui.UrlUtils;
import app.ui.WebViewUrlHandler;

import collection.CollectionDownloader;

import hu.miraria.guideathand.application.GuideAtHandApplication;
import hu.miraria.infoathand_csit.R;

import java.io.File;
import java.util.UUID;

public class BrowserActivity extends GAHActivity {

    /**
     * Set in getOutputUri and read in onActivityResult, so a photo result is handled only after
     * getOutputUri has run.
     */
    private Uri photoUri;
    protected WebView webView;
    private boolean catchUrls = false;
    private String schema = null;

    @Override
    protected void onCreatedDeferred() {
        setContentView(R.layout.browser);
        HeaderButtons.showBackHeader(this);

        Intent intent = getIntent();
        if (intent.hasExtra("catch_urls")) {
            catchUrls = true;
        }

        if (intent.hasExtra("hideHeader")) {
            View header = findViewById(R.id.header);
            header.setVisibility(View.GONE);
        }

        webView = findViewById(R.id.browser_webview);
        webView.requestFocus(View.FOCUS_DOWN);

        if (intent.hasExtra("schema")) {
            Bundle extras = intent.getExtras();
            schema = extras.getString("schema");
        }
        WebViewUrlHandler.setupWebViewWithCallback(webView, this, schema, catchUrls, new WebViewUrlHandler.WebViewCallback() {
            @Override
            public android.net.Uri getOutputUri() {
                File file = new File(
                    GuideAtHandApplication.getInstance().getSettings().momentsDir + "/" + UUID.randomUUID().toString() + ".jpg"
                );
                photoUri = Uri.fromFile(file);
                // The camera app gets the file through the FileProvider; the page gets the file:// URI.
                return FileProvider.getUriForFile(BrowserActivity.this, getPackageName() + ".provider", file);
            }

            @Override
            public void onPageInitialized() {
                onPageReady();
            }
        });

        // A link that serves a file (a collection's zip, "...?id=<collection>") is downloaded into the collections.
        webView.setDownloadListener((link, userAgent, disposition, mimeType, length) -> CollectionDownloader.downloadCollection(this, link));

        Bundle extras = intent.getExtras();
        String url = UrlUtils.normalizeUrl(extras.getString("url"));
        // An existing query is extended: "a.html" becomes "a.html?device=android", and
        // "a.html?x=1" becomes "a.html?x=1&device=android".
        if (url.contains("?")) {
            url += "&device=android";
        } else {
            url += "?device=android";
        }
        webView.loadUrl(url);
    }

    /**
     * Empty hook called when the page reports initialization; subclasses override it.
     */
    protected void onPageReady() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: photo taken
        if (requestCode == 1) {
            // A cancelled capture leaves the page untouched.
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            try {
                // Compression failures are only logged; the page is told about the photo either
                // way.
                BitmapUtils.compressToJpeg(photoUri.getPath(), photoUri.getPath(), 960, false, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            webView.loadUrl("javascript: photoAdded('" + photoUri.toString() + "')");
        }

        // 2: e-mail sent
        if (requestCode == 2) {
            // Notifies the page through its emailSent function.
            this.webView.loadUrl("javascript: emailSent()");
        }
    }
}
