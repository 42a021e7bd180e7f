package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startBringsUpBridgeChannelWorkAndTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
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
        Robolectric.buildActivity(MainActivity.class, StartApp.launcher()).setup();
        List<WorkInfo> again = work.getWorkInfosForUniqueWork("floatcrew-notify").get();
        assertEquals(1, again.size());
        assertEquals(first.get(0).getId(), again.get(0).getId());
        assertEquals(WorkInfo.State.ENQUEUED, again.get(0).getState());
    }
}
