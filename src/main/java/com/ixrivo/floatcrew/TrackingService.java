/*
 * Runs location capture as a foreground service. onStartCommand checks that tracking is active and
 * a token exists, goes foreground, takes a partial wake lock and registers GPS and network
 * listeners on a private HandlerThread. Each fix goes through onLocationChanged, which skips poor
 * or redundant fixes and hands the rest to TrackStore as rounded points. A repeating tick on the
 * same thread calls sync, which uploads through Uploader and uses the server reply and the
 * stopping flag to decide whether to finish and shut down. Listeners, tick and sync all run on
 * that worker thread, so last and lastSavedAt are only touched there.
 */
package com.ixrivo.floatcrew;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Native background tracking: Android foreground service + GPS. Location updates arrive on a
 * dedicated HandlerThread, positions are stored locally and uploaded in batches on each interval.
 */
public class TrackingService extends Service implements LocationListener {
  static final String CHANNEL = "floatcrew_tracking";
  static final String ACTION_STOP = "com.ixrivo.floatcrew.STOP";
  private static final int NOTIFICATION_ID = 4711;
  /**
   * Minimum move, in meters, for a second fix to be kept within one interval of the last saved
   * one.
   */
  private static final float MIN_METERS = 30f;

  private LocationManager lm;
  private HandlerThread thread;
  private Handler worker;
  private PowerManager.WakeLock wake;
  /**
   * Last stored fix and the wall-clock time it was stored; while last is null both filters in
   * onLocationChanged are skipped, so the first fix is always saved.
   */
  private Location last;
  private long lastSavedAt;

  /**
   * Self-rescheduling upload loop: each run syncs, then reposts itself after the interval, which
   * is re-read every time so a changed interval applies from the next round.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      sync();
      if (worker != null) worker.postDelayed(this, TrackStore.interval(TrackingService.this) * 1000L);
    }
  };

  /** Starts the service in the foreground. */
  static void start(Context context) {
    ContextCompat.startForegroundService(context, new Intent(context, TrackingService.class));
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The thread must exist before onStartCommand, which hands its looper to the location
    // listeners and posts tick and sync to it.
    thread = new HandlerThread("floatcrew-track");
    thread.start();
    worker = new Handler(thread.getLooper());
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Without an active session and a token there is nothing to record; START_NOT_STICKY keeps the
    // system from restarting the service.
    if (!TrackStore.active(this) || TrackStore.token(this) == null) { stopSelf(); return START_NOT_STICKY; }

    Notification notification = buildNotification();
    try {
      // From Android Q the location foreground type must be passed here for location access while
      // the app is in the background.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
      } else {
        startForeground(NOTIFICATION_ID, notification);
      }
    } catch (Exception e) {
      // Foreground not allowed (missing permission, revoked, or background restrictions).
      stopSelf();
      return START_NOT_STICKY;
    }

    // The stop action still goes foreground first, because a service started with
    // startForegroundService must call startForeground; the real wind-down happens in sync.
    if (intent != null && ACTION_STOP.equals(intent.getAction())) {
      // Manual stop: keep the captured track and let the next sync decide whether to finish.
      TrackStore.prefs(this).edit().putBoolean("stopping", true).apply();
      worker.post(this::sync);
      return START_STICKY;
    }

    // These null checks make repeated start commands harmless: the wake lock, listeners and tick
    // chain are set up once per service instance.
    if (wake == null) {
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "floatcrew:track");
      // The timeout is 14 × 60 × 60 × 1000 = 50,400,000 ms, so the lock releases itself even if
      // shutdown never runs.
      wake.acquire(14 * 60 * 60 * 1000L); // 14h cap
    }
    if (lm == null) {
      lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      long intervalMs = TrackStore.interval(this) * 1000L;
      Looper looper = thread.getLooper();
      try {
        // Updates are requested at half the interval, for example every 30 s for a 60 s interval,
        // with no distance filter, leaving filtering to onLocationChanged. Each provider has its
        // own try, so if one fails the other is still registered.
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, intervalMs / 2L, 0f, this, looper);
      } catch (Exception ignored) {}
      try {
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, intervalMs / 2L, 0f, this, looper);
      } catch (Exception ignored) {}
      // Removing first keeps a single tick chain; the first sync runs after 5 s rather than a full
      // interval.
      worker.removeCallbacks(tick);
      worker.postDelayed(tick, 5_000L);
    }
    return START_STICKY;
  }

  @Override
  public void onLocationChanged(Location location) {
    String token = TrackStore.token(this);
    if (token == null) return;
    long now = System.currentTimeMillis();
    long intervalMs = TrackStore.interval(this) * 1000L;
    // With a previous accuracy of 10 m the limit is max(20, 10) × 3 = 60 m, so a 100 m fix is
    // dropped until two intervals have passed since the last save; after that any fix is accepted.
    if (last != null && location.getAccuracy() > Math.max(20f, last.getAccuracy()) * 3f
        && now - lastSavedAt < intervalMs * 2L) {
      return; // wildly worse fix right after a good one
    }
    // Skips a fix that comes within one interval of the last save and lies less than 30 m from it;
    // moving 30 m or more records a point even inside the interval.
    if (last != null && now - lastSavedAt < intervalMs && location.distanceTo(last) < MIN_METERS) {
      return; // already have a fresh nearby sample
    }
    try {
      JSONObject point = new JSONObject();
      // Coordinates are rounded to six decimals (52.5200089 becomes 52.520009) and accuracy to
      // whole meters; t is the save time, not the fix time.
      point.put("lat", Math.round(location.getLatitude() * 1_000_000d) / 1_000_000d);
      point.put("lng", Math.round(location.getLongitude() * 1_000_000d) / 1_000_000d);
      point.put("acc", Math.round(location.getAccuracy()));
      point.put("t", now);
      TrackStore.add(this, token, point);
    } catch (Exception ignored) {}
    // These advance even if building or storing the point threw, so a failed point is not retried.
    last = location;
    lastSavedAt = now;
  }

  /** Flush the local batch and decide whether tracking is over. */
  private void sync() {
    String token = TrackStore.token(this);
    // A missing token leaves nothing to upload, so the service stops.
    if (token == null) { shutdown(); return; }
    Uploader.Result result = Uploader.upload(this, TrackStore.api(this), token);
    // The flag is read after the upload, so a stop requested during this pass still counts.
    boolean stopping = TrackStore.prefs(this).getBoolean("stopping", false);
    boolean drained = TrackStore.pending(this, token) == 0;
    // A null open (no reply was read) never finishes, so a pending stop without network keeps
    // retrying on each tick. When stopping and the server reports closed, the service finishes
    // even if points remain queued.
    if (result.gone || (Boolean.FALSE.equals(result.open) && drained) || (stopping && Boolean.FALSE.equals(result.open))) {
      // Closed and drained, gone, or stopped and closed upstream: nothing left to keep.
      TrackStore.finish(this);
      shutdown();
    }
  }

  /**
   * Releases what onStartCommand acquired. lm and wake are nulled so onDestroy does not act on
   * them a second time, and clearing the worker queue cancels pending ticks. The HandlerThread
   * itself is quit in onDestroy.
   */
  private void shutdown() {
    if (lm != null) {
      try { lm.removeUpdates(this); } catch (Exception ignored) {}
      lm = null;
    }
    if (worker != null) worker.removeCallbacksAndMessages(null);
    if (wake != null && wake.isHeld()) wake.release();
    wake = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
    else stopForeground(true);
    stopSelf();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    // User swiped the app away: keep tracking as a foreground service.
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    if (lm != null) {
      try { lm.removeUpdates(this); } catch (Exception ignored) {}
    }
    if (wake != null && wake.isHeld()) wake.release();
    // quitSafely lets messages that are already due run before the looper stops.
    if (thread != null) thread.quitSafely();
    super.onDestroy();
  }

  private Notification buildNotification() {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    // The channel is created once; before O channels do not exist and the builder's channel id is
    // ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && manager.getNotificationChannel(CHANNEL) == null) {
      NotificationChannel channel = new NotificationChannel(CHANNEL,
          getString(R.string.channel_tracking), NotificationManager.IMPORTANCE_LOW);
      channel.setShowBadge(false);
      manager.createNotificationChannel(channel);
    }
    // Tapping the notification brings MainActivity forward, reusing an existing instance instead
    // of stacking a new one.
    PendingIntent open = PendingIntent.getActivity(this, 1,
        new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // Stored title/text take precedence; the resource strings are the fallback.
    String title = TrackStore.prefs(this).getString("title", null);
    String text = TrackStore.prefs(this).getString("text", null);
    // FOREGROUND_SERVICE_IMMEDIATE shows the notification at once instead of allowing the system's
    // short display delay.
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_stat_floatcrew)
        .setContentTitle(title != null ? title : getString(R.string.tracking_title))
        .setContentText(text != null ? text : getString(R.string.tracking_text))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentIntent(open)
        .build();
  }

  /**
   * The service is started, never bound; the provider callbacks need no action.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onProviderDisabled(String provider) {}
  @Override public void onProviderEnabled(String provider) {}
  @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
}
