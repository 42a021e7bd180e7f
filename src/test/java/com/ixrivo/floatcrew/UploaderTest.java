/*
 * Calls Uploader.upload against the stub site. Queued points are sent in batches, whatever the
 * site took is removed from the queue, and the Result reports the track's open state or that the
 * token is gone. queue is shared with the other tests and saves n identical points whose t runs
 * from 0 to n-1.
 */
package com.ixrivo.floatcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploaderTest {
    @Rule public final Site site = new Site();
    private final Context ctx = RuntimeEnvironment.getApplication();

    static void queue(Context ctx, String token, int n) throws Exception {
        JSONArray pts = new JSONArray();
        for (int i = 0; i < n; i++) pts.put(new JSONObject().put("lat", 52.5).put("lng", 13.4).put("acc", 5).put("t", i));
        TrackStore.save(ctx, token, pts);
    }

    @Test
    public void uploadsInRoundsOfThousandAndDropsWhatTheSiteTook() throws Exception {
        site.write("tracks.json", "{\"t1\": false}");
        // 2500 points go out as 1000, 1000 and 500, as the request log shows.
        queue(ctx, "t1", 2500);

        Uploader.Result result = Uploader.upload(ctx, Site.API, "t1");

        assertEquals(Arrays.asList("POST /api/track.php t1 1000", "POST /api/track.php t1 1000",
            "POST /api/track.php t1 500"), site.requests());
        JSONArray got = new JSONArray(site.read("points-t1.json"));
        assertEquals(2500, got.length());
        // The last stored point has t 2499, so order is kept across batches.
        assertEquals(2499, got.getJSONObject(2499).getLong("t"));
        assertEquals(0, TrackStore.pending(ctx, "t1"));
        // open is FALSE because the site lists t1 as closed.
        assertEquals(Boolean.FALSE, result.open);
        assertFalse(result.gone);
    }

    @Test
    public void unknownTokenDropsAllAndUnreachableKeepsAll() throws Exception {
        // An empty track list makes the token unknown: gone is true and all 1500 points are
        // dropped.
        site.write("tracks.json", "{}");
        queue(ctx, "gone", 1500);
        Uploader.Result gone = Uploader.upload(ctx, Site.API, "gone");
        assertTrue(gone.gone);
        assertEquals(0, TrackStore.pending(ctx, "gone"));

        site.stop();
        queue(ctx, "t2", 3);
        Uploader.Result offline = Uploader.upload(ctx, Site.API, "t2");
        // Unreachable: open is null, gone is false, and all three points stay queued.
        assertNull(offline.open);
        assertFalse(offline.gone);
        assertEquals(3, TrackStore.pending(ctx, "t2"));
    }
}
