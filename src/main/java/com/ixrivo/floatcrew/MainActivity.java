/*
 * Hosts the Capacitor WebView and wires up the app's background behaviour on every onCreate. It
 * registers FloatTrackerPlugin, hands WebView downloads to the system DownloadManager along with
 * the page's cookies, schedules NotifyWorker polling, and restarts TrackingService when stored
 * state says a track is active. A URL from a notification tap arrives as an intent extra, either
 * on launch or through onNewIntent. It is loaded into the WebView only when it starts with
 * SERVER_URL.
 */
package com.ixrivo.floatcrew;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    // Notification taps carry the target URL in this extra.
    static final String EXTRA_URL = "floatcrew_url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Capacitor requires plugins to be registered before super.onCreate, which builds the
        // bridge.
        registerPlugin(FloatTrackerPlugin.class);
        super.onCreate(savedInstanceState);

        // Hand WebView downloads to the system DownloadManager.
        getBridge().getWebView().setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                // The filename is guessed from the Content-Disposition header, the URL and the
                // MIME type, and is used for both the notification title and the file in
                // Downloads.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                // The WebView's cookies for the URL are copied onto the request, so downloads that
                // need the logged-in session carry it.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                    .addRequestHeader("User-Agent", userAgent)
                    .setMimeType(mimeType)
                    .setTitle(filename)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                Toast.makeText(this, getString(R.string.downloading, filename), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                // Fall back to opening the URL in an outside app, if one handles it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException ignored) {}
            }
        });

        // The channel must exist before any notification is posted. schedule uses KEEP, so calling
        // it on every onCreate does not reset the polling period.
        NotifyWorker.ensureChannel(this);
        NotifyWorker.schedule(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // The result is not awaited. If permission is denied, NotifyWorker's notify calls
            // throw SecurityException, which it catches.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 7);
        }

        // Restart the tracking service if a track is still active.
        if (TrackStore.active(this)) {
            try {
                // If the start throws, the stored active flag stays true, so the next onCreate
                // tries again.
                TrackingService.start(this);
            } catch (Exception ignored) {}
        }

        // Handles a cold start from a notification tap.
        openFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a notification tap that reaches an existing activity, because of
        // FLAG_ACTIVITY_SINGLE_TOP.
        super.onNewIntent(intent);
        openFromIntent(intent);
    }

    private void openFromIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        // NotifyWorker builds relative hrefs onto SERVER_URL, so those pass this check; absolute
        // hrefs on any other host are ignored.
        if (url == null || !url.startsWith(BuildConfig.SERVER_URL)) return;
        // onCreate re-reads getIntent() when the activity is recreated, so removing the extra
        // keeps the page from loading again, for example after a rotation.
        intent.removeExtra(EXTRA_URL); // deliver once
        // Posting defers the load until the WebView's queue runs, after the current setup
        // finishes.
        getBridge().getWebView().post(() -> getBridge().getWebView().loadUrl(url));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persist cookies so the login survives the process being killed.
        CookieManager.getInstance().flush();
    }
}
