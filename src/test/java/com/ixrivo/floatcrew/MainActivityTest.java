/*
 * Checks MainActivity under Robolectric, with no stub site running. On launch it must load
 * SERVER_URL into the Capacitor bridge with FloatTracker registered, create the notification
 * channel, ask for POST_NOTIFICATIONS, restart TrackingService for a stored track, and keep one
 * periodic notification job. It also covers how WebView downloads go to DownloadManager or to
 * another app, and how a notification's EXTRA_URL is loaded. Activities are launched through
 * StartApp.
 */
package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpBridgeChannelWorkAndTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A stored track makes the launch start TrackingService, which is checked at 228.
        TrackStore.begin(app, BuildConfig.SERVER_URL + "api/track.php", "t1", 60, null, null);

        MainActivity activity = StartApp.launch(StartApp.launcher()).get();

        assertNotNull(activity.getBridge().getPlugin("FloatTracker"));
        assertEquals(BuildConfig.SERVER_URL, shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(NotifyWorker.CHANNEL));
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
            .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(TrackingService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());

        WorkManager work = WorkManager.getInstance(app);
        List<WorkInfo> first = work.getWorkInfosForUniqueWork("floatcrew-notify").get();
        // A second launch must keep the unique job "floatcrew-notify" as the same single enqueued
        // job rather than replace it, so the ids are compared.
        Robolectric.buildActivity(MainActivity.class, StartApp.launcher()).setup();
        List<WorkInfo> again = work.getWorkInfosForUniqueWork("floatcrew-notify").get();
        assertEquals(1, again.size());
        assertEquals(first.get(0).getId(), again.get(0).getId());
        assertEquals(WorkInfo.State.ENQUEUED, again.get(0).getState());
    }

    @Test
    public void downloadsGoToDownloadManagerWithCookiesElseOutside() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = StartApp.launch(StartApp.launcher()).get();
        String url = BuildConfig.SERVER_URL + "files.php?id=9";
        // The WebView cookie for the file's URL has to travel with the download so a logged-in
        // session can fetch it.
        CookieManager.getInstance().setCookie(url, "PHPSESSID=abc");
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();

        // An http URL with a Content-Disposition filename is queued in DownloadManager with Cookie
        // and User-Agent headers, saved as Downloads/plan.pdf, and announced in a toast.
        listener.onDownloadStart(url, "FloatCrewUA", "attachment; filename=\"plan.pdf\"", "application/pdf", 1234);
        ShadowDownloadManager.ShadowRequest request = shadowOf(
            shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("Cookie", "PHPSESSID=abc")));
        assertTrue(request.getRequestHeaders().contains(new Pair<>("User-Agent", "FloatCrewUA")));
        assertTrue(request.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/plan.pdf"));
        assertEquals(activity.getString(R.string.downloading, "plan.pdf"), ShadowToast.getTextOfLatestToast());

        // blob: URLs aren't queued; they are handed to another app through ACTION_VIEW.
        listener.onDownloadStart("blob:" + url, "FloatCrewUA", null, "application/pdf", 1234);
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("blob:" + url, outside.getDataString());

        // From here, startActivity throws when no app can take the intent; the listener must then
        // start nothing and not throw.
        shadowOf(activity.getApplication()).checkActivities(true);
        listener.onDownloadStart("blob:" + url, "FloatCrewUA", null, "application/pdf", 1234);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void notificationTapLoadsSitePagesOnceAndIgnoresOtherHosts() {
        String page = BuildConfig.SERVER_URL + "race.php?id=3";
        ActivityController<MainActivity> controller =
            StartApp.launch(StartApp.launcher().putExtra(MainActivity.EXTRA_URL, page));
        WebView webView = controller.get().getBridge().getWebView();
        // Idles the main looper so queued work has run before the loaded URL is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        // The extra is removed once it has been used, so the page is loaded only once.
        assertFalse(controller.get().getIntent().hasExtra(MainActivity.EXTRA_URL));

        String other = BuildConfig.SERVER_URL + "crew.php";
        // A new intent reaching the running activity loads its page as well.
        controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_URL, other));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, shadowOf(webView).getLastLoadedUrl());

        // A URL on another host is ignored and the WebView stays on SERVER_URL.
        webView = StartApp.launch(StartApp.launcher().putExtra(MainActivity.EXTRA_URL, "https://other.example/x"))
            .get().getBridge().getWebView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BuildConfig.SERVER_URL, shadowOf(webView).getLastLoadedUrl());
    }
}
