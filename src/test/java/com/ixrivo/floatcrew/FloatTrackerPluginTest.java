/*
 * Drives the FloatTracker plugin the way the page's JavaScript does: it posts JSON messages with
 * callback ids to the bridge and reads back the replies the bridge evaluates into the WebView.
 * post sends a message and launches MainActivity on first use, answer polls the main looper until
 * the reply for that id shows up, and call does both in one step. Permission prompts get a
 * synthetic requestPermissions result. The field asked holds the last request already answered, so
 * answerPermissions can wait for a newer one. A Site rule gives each test a running stub server
 * with an empty data folder.
 */
package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

/** Calls FloatTracker as the site's page does, through the bridge's androidBridge interface. */
@RunWith(RobolectricTestRunner.class)
public class FloatTrackerPluginTest {
    /**
     * Both location permissions, granted together so a start call finds them held and prompts for
     * nothing.
     */
    private static final String[] LOCATION = {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * JUnit starts the stub site before each test and stops it after, so data written by one test
     * never reaches another.
     */
    @Rule public final Site site = new Site();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private MainActivity activity;
    /**
     * Numbers callback ids within a test, so two start calls get "start1" and "start2" and their
     * replies can't be confused.
     */
    private int calls;
    /**
     * The permission request most recently answered; answerPermissions treats only a different
     * request object as new.
     */
    private PermissionsRequest asked;

    /**
     * Launching records whatever MainActivity asked for at start, so later waits for the plugin's
     * prompts don't pick up that request instead.
     */
    private void launch() {
        activity = StartApp.launch(StartApp.launcher()).get();
        // Null when the activity made no request at launch, for example when the test granted the
        // permissions beforehand.
        asked = shadowOf(activity).getLastRequestedPermission();
        if (asked != null) answer(asked, false); // the user denies MainActivity's own request
    }

    /**
     * Returns the callback id without waiting, so a test can answer permission prompts before it
     * collects the reply with answer(id).
     */
    private String post(String method, JSONObject options) throws Exception {
        if (activity == null) launch();
        String id = method + (++calls);
        // Capacitor exposes its MessageHandler to page scripts under the name androidBridge, and
        // postMessage is how page messages arrive.
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", "FloatTracker")
            .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Waits for the answer that reaches the page as window.Capacitor.fromNative(...). */
    private JSONObject answer(String id) throws Exception {
        WebView webView = activity.getBridge().getWebView();
        // Polls up to 1000 times with 10 ms sleeps, about ten seconds, because plugin work can
        // finish on another thread and only then post its reply to the main looper.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the last evaluated script is checked, so the reply is found only while no later
            // script has replaced it.
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // Takes the text between the first '(' and the last ')', which is the JSON
                // argument of the fromNative call.
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    /**
     * Use only when nothing prompts for permission; an unanswered prompt would hold back the reply
     * until answer times out.
     */
    private JSONObject call(String method, JSONObject options) throws Exception {
        return answer(post(method, options));
    }

    /** Waits for the permission request that the bridge makes, then answers it. */
    private void answerPermissions(boolean grant) throws Exception {
        PermissionsRequest request = asked;
        // Loops until the activity reports a request other than the last answered one, with the
        // same ten-second limit as answer.
        for (int i = 0; i < 1000 && request == asked; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(activity).getLastRequestedPermission();
            Thread.sleep(10);
        }
        // Fails here when no new prompt appeared in time, rather than answering a request a second
        // time.
        assertNotSame(asked, request);
        answer(asked = request, grant);
    }

    /** Answers as the system's permission screen does. */
    private void answer(PermissionsRequest request, boolean grant) {
        // Every permission in the request gets the same result, so a granted request grants all of
        // them.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant is also recorded in the shadow application so later permission checks see it; a
        // denial changes nothing.
        if (grant) shadowApp.grantPermissions(request.requestedPermissions);
        // Delivers the result through the activity's result dispatch with the permission names and
        // results as extras, the way a real permission dialog reports back.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
            Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /**
     * Options every start needs; Site.API points at the stub site's track endpoint.
     */
    private static JSONObject track(String token) throws Exception {
        return new JSONObject().put("api", Site.API).put("token", token);
    }

    /**
     * Takes the next queued service start, so each call consumes exactly one; an action of null
     * means a plain start rather than a stop.
     */
    private void assertStarted(String action) {
        Intent service = shadowApp.getNextStartedService();
        assertEquals(TrackingService.class.getName(), service.getComponent().getClassName());
        assertEquals(action, service.getAction());
    }

    @Test
    public void startSavesTrackStartsServiceAndAsksBatteryOnce() throws Exception {
        // Granting beforehand means start prompts for nothing and call can be used directly.
        shadowApp.grantPermissions(LOCATION);
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        JSONObject res = call("start", track("a").put("interval", 30).put("title", "Race").put("text", "Day 1"));
        assertEquals("{\"running\":true,\"pending\":0}", res.getJSONObject("data").toString());
        assertEquals(Site.API, TrackStore.api(app));
        assertEquals("a", TrackStore.token(app));
        assertEquals(30, TrackStore.interval(app));
        assertEquals("Race", TrackStore.prefs(app).getString("title", null));
        assertEquals("Day 1", TrackStore.prefs(app).getString("text", null));
        assertStarted(null);
        // The first successful start also opens the battery-optimisation settings screen.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());

        // Later starts succeed even with another token, but the empty activity queue at 129 shows
        // they open no second settings screen.
        assertTrue(call("start", track("a")).getBoolean("success"));
        assertTrue(call("start", track("b")).getBoolean("success"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Cleared so the check at 134 sees only what the failing call started.
        shadowApp.clearStartedServices();
        res = call("start", new JSONObject().put("token", "c"));
        assertEquals("api/token missing", res.getJSONObject("error").getString("message"));
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void startAsksForLocationFirstAndNeverWaitsOnNotifications() throws Exception {
        // With no permissions granted, the reply waits on the location prompt.
        String denied = post("start", track("a"));
        answerPermissions(false);
        // Denying location fails the call with the need_location text and starts no service.
        assertEquals(app.getString(R.string.need_location), answer(denied).getJSONObject("error").getString("message"));
        assertNull(shadowApp.getNextStartedService());

        String granted = post("start", track("a"));
        answerPermissions(true);
        answerPermissions(false); // POST_NOTIFICATIONS, API 33+
        // A denied notification prompt doesn't block tracking: the reply still reports running.
        assertTrue(answer(granted).getJSONObject("data").getBoolean("running"));
        assertStarted(null);
    }

    @Test
    public void stopSendsStopAndUploadsEndedTracks() throws Exception {
        // The site reports "old" as closed; "cur" becomes the stored current track at 155.
        site.write("tracks.json", "{\"old\": false}");
        UploaderTest.queue(app, "old", 2);
        TrackStore.begin(app, Site.API, "cur", 60, null, null);
        UploaderTest.queue(app, "cur", 3);
        launch();
        // Cleared so assertStarted sees the stop intent and not the start made at launch.
        shadowApp.clearStartedServices();

        assertTrue(call("stop", new JSONObject()).getBoolean("success"));
        assertStarted(TrackingService.ACTION_STOP);
        // The ended track uploads in the background, so the test waits up to about ten seconds for
        // its queue to empty.
        for (int i = 0; i < 1000 && TrackStore.pending(app, "old") > 0; i++) Thread.sleep(10);
        assertEquals(2, new JSONArray(site.read("points-old.json")).length());
        // The current track's three points are still queued after stop.
        assertEquals(3, TrackStore.pending(app, "cur"));
    }

    @Test
    public void statusReportsTheStoredTrack() throws Exception {
        TrackStore.begin(app, Site.API, "cur", 60, null, null);
        UploaderTest.queue(app, "cur", 3);
        // Status reads TrackStore directly: pending counts the current token's queued points, here
        // 3, and after finish it reports not running with 0.
        assertEquals("{\"running\":true,\"pending\":3}", call("status", new JSONObject()).getJSONObject("data").toString());
        TrackStore.finish(app);
        assertEquals("{\"running\":false,\"pending\":0}", call("status", new JSONObject()).getJSONObject("data").toString());
    }
}
