/*
 * A periodic WorkManager job that first uploads leftover track buffers, then polls the server's
 * JSON notification feed using the WebView's session cookie. The highest id seen so far is kept as
 * last_id in the floatcrew_notify preferences. On the first successful poll it only records the
 * newest id, and on later polls it posts one notification for each unread item above it. Tapping a
 * notification opens MainActivity with the target URL in EXTRA_URL, which openFromIntent loads.
 */
package com.ixrivo.floatcrew;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodically polls the server's notification feed with the WebView's
 * session cookie and raises a local notification for each new item.
 */
public class NotifyWorker extends Worker {

    /**
     * This channel id is shared by ensureChannel and every notification builder here; a different
     * id would create a separate channel and leave the old one in place.
     */
    static final String CHANNEL = "floatcrew_notifications";

    public NotifyWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /** KEEP leaves an already scheduled job in place. */
    static void schedule(Context ctx) {
        // 15 minutes is WorkManager's minimum periodic interval, and a run only starts when a
        // network connection is available.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(NotifyWorker.class, 15, TimeUnit.MINUTES)
            .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build();
        // A unique name with KEEP leaves an existing schedule alone, so repeated calls never stack
        // jobs.
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(
            "floatcrew-notify", ExistingPeriodicWorkPolicy.KEEP, request);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Upload track buffers left behind on disk.
        String api = TrackStore.api(ctx);
        // This is the same skip rule that FloatTrackerPlugin.stop uses, so the active track's
        // buffer is never uploaded from here.
        for (String token : TrackStore.leftovers(ctx)) {
            // The buffer of the track that is still active is left alone.
            if (token.equals(TrackStore.token(ctx)) && TrackStore.active(ctx)) continue;
            Uploader.upload(ctx, api, token);
        }
        try {
            // Failures are swallowed and success is always returned, so WorkManager applies no
            // backoff and simply runs again at the next period.
            check(ctx);
        } catch (Exception e) {
            // Retry on the next period.
        }
        return Result.success();
    }

    static void check(Context ctx) throws Exception {
        String base = BuildConfig.SERVER_URL;
        String cookies = CookieManager.getInstance().getCookie(base);
        // With no cookie the method returns before any request is made, and last_id is left
        // untouched.
        if (cookies == null || cookies.isEmpty()) return; // not logged in yet

        HttpURLConnection conn = (HttpURLConnection) new URL(base + "notifications.php?format=json").openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(20000);
        // Redirects are not followed, so any 3xx response fails the 200 check below and ends the
        // poll quietly.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Cookie", cookies);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("User-Agent", "FloatCrew-Android");
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) { conn.disconnect(); return; }
        String body;
        // The whole body is buffered in memory in 8 KB reads and decoded as UTF-8.
        try (InputStream in = conn.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            body = out.toString("UTF-8");
        }
        conn.disconnect();
        JSONObject data = new JSONObject(body);
        JSONArray items = data.optJSONArray("items");
        // A response without an items array leaves last_id as it was.
        if (items == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences("floatcrew_notify", Context.MODE_PRIVATE);
        // -1 marks that no poll has succeeded yet, because stored ids are never negative unless
        // the server sends negative ids.
        long lastId = prefs.getLong("last_id", -1);

        long newest = lastId;
        for (int i = 0; i < items.length(); i++) {
            // optLong gives 0 for an item without an id, and starting from lastId means newest
            // never moves backward. Example: lastId 40 and ids 45, 42, 41 give newest 45.
            newest = Math.max(newest, items.getJSONObject(i).optLong("id"));
        }
        // Example: on the first run with ids 3, 7 and 5, last_id becomes 7 and nothing is posted.
        if (lastId < 0) {
            // First run: treat the backlog as already seen.
            prefs.edit().putLong("last_id", newest).apply();
            return;
        }

        ensureChannel(ctx);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // The array is walked from its end, so notifications are posted in the reverse of the
        // server's order.
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject n = items.getJSONObject(i);
            long id = n.optLong("id");
            // Ids at or below lastId were handled by an earlier poll, and items marked read are
            // skipped but still count toward newest.
            if (id <= lastId || n.optBoolean("read")) continue;

            String href = n.optString("href", "");
            // An href starting with http is used as is. Otherwise one leading slash is removed and
            // the rest is appended to SERVER_URL, so "/a.php?x=1" becomes SERVER_URL +
            // "a.php?x=1".
            Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_URL, href.startsWith("http") ? href : base + href.replaceFirst("^/", ""));
            // The item id, cast to int, is the request code, so each notification keeps its own
            // PendingIntent and URL. UPDATE_CURRENT replaces the extras when the same id appears
            // again.
            PendingIntent pi = PendingIntent.getActivity(ctx, (int) id, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_floatcrew)
                .setContentTitle(n.optString("title", "FloatCrew"))
                .setContentText(n.optString("body", ""))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(n.optString("body", "")))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pi);
            try {
                // The same cast id is the notification id, so a repeated id replaces the earlier
                // notification instead of adding a second one.
                nm.notify((int) id, b.build());
            } catch (SecurityException ignored) {
                // POST_NOTIFICATIONS denied: the last seen id is still advanced.
            }
        }
        // last_id advances even when some notify calls failed, so those items are not retried.
        prefs.edit().putLong("last_id", newest).apply();
    }

    static void ensureChannel(Context ctx) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // An existing channel is left as it is, so changing the name or importance here does not
        // affect installs that already have the channel.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                ctx.getString(R.string.channel_notifications), NotificationManager.IMPORTANCE_HIGH);
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
    }
}
