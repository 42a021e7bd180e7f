/*
 * Runs NotifyWorker synchronously against the stub site to check its two jobs. First, it uploads
 * queued points of tracks the site reports as closed and leaves the open current track alone.
 * Second, it polls notifications.php with the WebView session cookie. The first poll only records
 * the newest id; later polls post unread items newer than that id, each with a tap intent for
 * MainActivity.
 */
package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.work.testing.TestListenableWorkerBuilder;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotifyWorkerTest {
    @Rule public final Site site = new Site();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * doWork runs on the test thread, so each call is one complete worker pass.
     */
    private void run() {
        TestListenableWorkerBuilder.from(app, NotifyWorker.class).build().doWork();
    }

    @Test
    public void uploadsLeftoversThenPostsNewUnreadItems() throws Exception {
        // The site lists "old" as closed and "cur" as open.
        site.write("tracks.json", "{\"old\": false, \"cur\": true}");
        site.write("notifications.json", "[{\"id\": 5, \"title\": \"Old\", \"href\": \"/a.php\"}]");
        UploaderTest.queue(app, "old", 2);
        TrackStore.begin(app, Site.API, "cur", 60, null, null);
        UploaderTest.queue(app, "cur", 3);
        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));

        run(); // not logged in: no request
        // Only the closed track's two points are posted, and with no session cookie no
        // notifications request is made.
        assertEquals(Arrays.asList("POST /api/track.php old 2"), site.requests());
        assertEquals(0, TrackStore.pending(app, "old"));
        assertEquals(3, TrackStore.pending(app, "cur"));

        CookieManager.getInstance().setCookie(BuildConfig.SERVER_URL, "PHPSESSID=abc");
        run(); // first poll: only records the newest id
        // The second logged request is the poll, and it carries the cookie.
        assertEquals("GET /notifications.php cookie", site.requests().get(1));
        assertEquals(0, nm.size());

        // Item 8 is unread with a site-relative link, 7 is already read, 6 links to another host,
        // and 4 is older than the recorded id 5.
        site.write("notifications.json", "[{\"id\": 8, \"title\": \"Race\", \"body\": \"Start at 10\", \"href\": \"/race.php?id=3\"},"
            + "{\"id\": 7, \"title\": \"Seen\", \"read\": true}, {\"id\": 6, \"title\": \"Link\", \"href\": \"https://other.example/x\"},"
            + "{\"id\": 4, \"title\": \"Older\"}]");
        run();
        // Only 8 and 6 are posted: 7 is read and 4 isn't newer than 5; each notification's id is
        // the item id.
        assertEquals(2, nm.size());
        assertNull(nm.getNotification(7));
        Notification n = nm.getNotification(8);
        assertEquals(NotifyWorker.CHANNEL, n.getChannelId());
        assertEquals("Race", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Start at 10", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // A relative href is resolved against SERVER_URL.
        assertEquals(BuildConfig.SERVER_URL + "race.php?id=3", tap.getStringExtra(MainActivity.EXTRA_URL));
        // An absolute link to another host goes into the tap intent as it is.
        assertEquals("https://other.example/x",
            shadowOf(nm.getNotification(6).contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_URL));
    }
}
