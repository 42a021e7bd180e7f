/*
 * Lets the WebView's JavaScript start, stop and query location tracking under the plugin name
 * FloatTracker. start runs a permission chain: location must be granted before anything else, and
 * on API 33+ notification permission is asked but its answer never blocks. begin then saves the
 * track config through TrackStore and starts TrackingService. stop sends the service a STOP action
 * and uploads leftover fix buffers on a background thread. status reports the stored active flag
 * and how many fixes are still buffered for the current token.
 */
package com.ixrivo.floatcrew;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "FloatTracker",
    permissions = {
        @Permission(alias = "location", strings = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION }),
        @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS }),
    }
)
public class FloatTrackerPlugin extends Plugin {

    // ── JS API ───────────────────────────────────────────────────────────────

    @PluginMethod
    public void start(PluginCall call) {
        // A single call can pass through start twice: once to request location, then again from
        // afterLocation after the grant, and only then on to the notification step.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            requestPermissionForAlias("location", call, "afterLocation");
            return;
        }
        // POST_NOTIFICATIONS only matters for the ongoing notification; never
        // fail the track over it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getPermissionState("notifications") != PermissionState.GRANTED) {
            requestPermissionForAlias("notifications", call, "afterNotifications");
            return;
        }
        begin(call);
    }

    @PermissionCallback
    private void afterLocation(PluginCall call) {
        if (getPermissionState("location") != PermissionState.GRANTED) {
            call.reject(getContext().getString(R.string.need_location));
            return;
        }
        // Re-entering start rather than calling begin means the API 33+ notification check still
        // runs after location is granted.
        start(call);
    }

    @PermissionCallback
    private void afterNotifications(PluginCall call) {
        // The permission result is not checked here, so begin runs whether notifications were
        // granted or denied.
        begin(call);
    }

    private void begin(PluginCall call) {
        String api = call.getString("api");
        String token = call.getString("token");
        // Only api and token are required; interval defaults to 60 and title and text may be null.
        if (api == null || token == null) {
            call.reject("api/token missing");
            return;
        }
        Context ctx = getContext();
        // The same token on an active track only re-saves the config; anything
        // else starts a new track and may ask about battery optimizations.
        boolean sameJourney = token.equals(TrackStore.token(ctx)) && TrackStore.active(ctx);
        // sameJourney has to be computed before this call, because begin overwrites the stored
        // token and sets active to true, which would make every comparison match. The interval is
        // stored as given; TrackStore.interval raises it at read time, so 5 reads back as 15.
        TrackStore.begin(ctx, api, token,
            call.getInt("interval", 60),
            call.getString("title"),
            call.getString("text"));
        // Only new tracks can reach the battery prompt, and askBatteryOnce adds its own
        // once-per-install flag on top of that.
        if (!sameJourney) askBatteryOnce();

        // Starting the foreground service can be denied; report it to the
        // WebView instead of throwing out of the plugin.
        try {
            TrackingService.start(ctx);
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        JSObject ret = new JSObject();
        ret.put("running", true);
        // Counts the fixes still sitting in this token's buffer file; with no file this is 0.
        ret.put("pending", TrackStore.pending(ctx, token));
        call.resolve(ret);
    }

    /** Asks once to exempt the app from battery optimizations. */
    private void askBatteryOnce() {
        Context ctx = getContext();
        // The flag is written before the exemption check and before the launch, so the settings
        // screen is offered at most once, even if the app is already exempt or the launch throws.
        if (TrackStore.prefs(ctx).getBoolean("asked_battery", false)) return;
        TrackStore.prefs(ctx).edit().putBoolean("asked_battery", true).apply();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(ctx.getPackageName())) return;
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + ctx.getPackageName()));
            // Any failure to open the settings screen is ignored, and start still resolves
            // normally.
            getActivity().startActivity(i);
        } catch (Exception ignored) {}
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        // Only the STOP action is sent here; the stored active flag is not changed by this method.
        boolean wasActive = TrackStore.active(ctx);
        // Ask the running service to stop.
        if (wasActive) {
            Intent svc = new Intent(ctx, TrackingService.class).setAction(TrackingService.ACTION_STOP);
            try {
                // Failures are ignored so that stop always resolves.
                ContextCompat.startForegroundService(ctx, svc);
            } catch (Exception ignored) {}
        }
        // Upload leftover track buffers off the calling thread, skipping the
        // buffer of a track that is still active.
        new Thread(() -> {
            String api = TrackStore.api(ctx);
            for (String token : TrackStore.leftovers(ctx)) {
                // Token and active are re-read on every iteration, so any buffer whose token still
                // matches an active track when the loop reaches it is skipped.
                if (token.equals(TrackStore.token(ctx)) && TrackStore.active(ctx)) continue;
                Uploader.upload(ctx, api, token);
            }
        }).start();
        // Resolves at once, without waiting for the service to stop or for the uploads to finish.
        call.resolve();
    }

    @PluginMethod
    public void status(PluginCall call) {
        Context ctx = getContext();
        JSObject ret = new JSObject();
        ret.put("running", TrackStore.active(ctx));
        // After TrackStore.finish removes the token, this is null and pending returns 0.
        ret.put("pending", TrackStore.pending(ctx, TrackStore.token(ctx)));
        call.resolve(ret);
    }
}
