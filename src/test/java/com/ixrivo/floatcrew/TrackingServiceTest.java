/*
 * Drives TrackingService under Robolectric with location granted and the stub site running.
 * Services start the way TrackingService.start asks Android to. Locations go in through the shadow
 * LocationManager, and the service's private worker handler, read by reflection, is idled so
 * queued processing runs. The tests check the foreground notification, the location interval and
 * the wake lock, which readings become points, the upload tick that ends tracks the site closed or
 * no longer knows, and the stop action online and offline.
 */
package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Rule public final Site site = new Site();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the system LocationManager, used both to read the service's requests and to inject
     * readings.
     */
    private final ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));

    @Before
    public void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the service as TrackingService.start has Android do it. */
    private ServiceController<TrackingService> start() {
        TrackingService.start(app);
        // The queued intent runs a real service lifecycle: create, then one start command with
        // startId 1.
        return Robolectric.buildService(TrackingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** The service's worker thread, which Robolectric's clock drives. */
    private static ShadowLooper worker(TrackingService service) throws Exception {
        // The handler is private, so reflection reads it; idling its looper is the only way tests
        // make the service's background work run.
        Field worker = TrackingService.class.getDeclaredField("worker");
        worker.setAccessible(true);
        return shadowOf(((Handler) worker.get(service)).getLooper());
    }

    /**
     * Each reading gets a later elapsed time from this counter.
     */
    private int fixes;

    private void fix(TrackingService service, double lat, double lng, float acc) throws Exception {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(acc);
        location.setElapsedRealtimeNanos(++fixes * 30_000_000_000L); // the request's interval apart
        locations.simulateLocation(location);
        // The reading goes to the registered listener, then idling runs whatever the service
        // posted to its worker.
        worker(service).idle();
    }

    @Test
    public void goesForegroundWithStoredOrDefaultTextAndListensAtHalfTheInterval() {
        // The title and text are stored with the track.
        TrackStore.begin(app, Site.API, "a", 60, "Race", "Day 1");
        TrackingService service = start().get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Race", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Day 1", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_floatcrew, n.getSmallIcon().getResId());
        assertEquals(TrackingService.CHANNEL, n.getChannelId());
        // A 60-second track interval gives 30000 ms requests on both the GPS and network
        // providers.
        assertEquals(30_000L, locations.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        assertEquals(30_000L, locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertEquals("floatcrew:track", shadowOf(wake).getTag());

        // With no stored title or text, the notification falls back to string resources.
        TrackStore.begin(app, Site.API, "a", 60, null, null);
        n = shadowOf(start().get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tracking_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.tracking_text), n.extras.getString(Notification.EXTRA_TEXT));

        TrackStore.finish(app);
        // Once the track is finished, a new start stops the service at once.
        assertTrue(shadowOf(start().get()).isStoppedBySelf());
    }

    @Test
    public void keepsGoodFixesAsRoundedPoints() throws Exception {
        TrackStore.begin(app, Site.API, "a", 60, null, null);
        TrackingService service = start().get();
        long before = System.currentTimeMillis();
        // Traced: lat 52.5200089 rounds to 52.520009, lng 13.4049544 to 13.404954, and accuracy
        // 8.6 to 9.
        fix(service, 52.5200089, 13.4049544, 8.6f);
        fix(service, 52.5201, 13.405, 5f);     // 11 m away within the interval: skipped
        fix(service, 52.5245, 13.405, 100f);   // far less accurate: skipped
        fix(service, 52.5203, 13.405, 5f);     // 33 m away: kept
        JSONArray points = TrackStore.load(app, "a");
        assertEquals(2, points.length());
        JSONObject first = points.getJSONObject(0);
        assertEquals(52.520009, first.getDouble("lat"), 0);
        assertEquals(13.404954, first.getDouble("lng"), 0);
        assertEquals(9, first.getInt("acc"));
        long t = first.getLong("t");
        // t is the wall-clock time when the reading was processed, not its elapsed time.
        assertTrue(t >= before && t <= System.currentTimeMillis());
        assertEquals(52.5203, points.getJSONObject(1).getDouble("lat"), 0);
    }

    @Test
    public void tickUploadsAndFinishesWhenClosedAndDrainedOrGone() throws Exception {
        // "open" is open, "closed" is closed, and "gone" isn't listed at all.
        site.write("tracks.json", "{\"open\": true, \"closed\": false}");
        for (String token : new String[] { "open", "closed", "gone" }) {
            TrackStore.begin(app, Site.API, token, 60, null, null);
            UploaderTest.queue(app, token, 2);
            TrackingService service = start().get();
            // Moving the worker clock 5 s ahead runs the upload tick.
            worker(service).idleFor(Duration.ofSeconds(5));
            // Every queue empties: open and closed are uploaded, and gone's points are dropped.
            assertEquals(0, TrackStore.pending(app, token));
            // Closed and gone end tracking: the service stops itself, TrackStore goes inactive
            // with its token cleared, the wake lock is released and the location listener removed;
            // open keeps all of these.
            boolean over = !token.equals("open");
            assertEquals(over, shadowOf(service).isStoppedBySelf());
            assertEquals(!over, TrackStore.active(app));
            assertEquals(over, TrackStore.token(app) == null);
            assertEquals(!over, ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(over, !locations.getLocationUpdateListeners().contains(service));
            // Cleared so the next pass's getLatestWakeLock returns the new service's lock.
            ShadowPowerManager.clearWakeLocks();
        }
        // Two points for closed reached the site; gone's points never did.
        assertEquals(2, new JSONArray(site.read("points-closed.json")).length());
    }

    @Test
    public void stopFinishesWhenTheSiteSaysClosedAndKeepsPointsOffline() throws Exception {
        // The site reports "a" as closed.
        site.write("tracks.json", "{\"a\": false}");
        Intent stop = new Intent(app, TrackingService.class).setAction(TrackingService.ACTION_STOP);

        TrackStore.begin(app, Site.API, "a", 60, null, null);
        ServiceController<TrackingService> running = start();
        // The stop intent reaches the running service as a second start command, startId 2.
        running.withIntent(stop).startCommand(0, 2);
        worker(running.get()).idle();
        assertFalse(TrackStore.active(app));
        assertTrue(shadowOf(running.get()).isStoppedBySelf());

        // From here the site is unreachable.
        site.stop();
        TrackStore.begin(app, Site.API, "b", 60, null, null);
        UploaderTest.queue(app, "b", 2);
        running = start();
        running.withIntent(stop).startCommand(0, 2);
        worker(running.get()).idle();
        // Offline, stop only sets the "stopping" flag: the track stays active, its points stay
        // queued and the service keeps running.
        assertTrue(TrackStore.prefs(app).getBoolean("stopping", false));
        assertTrue(TrackStore.active(app));
        assertEquals(2, TrackStore.pending(app, "b"));
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
    }
}
