/*
 * Keeps tracking state that outlives the process: the active flag and track config in the
 * floatcrew_track preferences, and one JSON array of fixes per token in the files directory, named
 * track_<token>.json. The buffer methods are static synchronized and share the class lock, so a
 * read-modify-write in add or drop cannot interleave with another within one process. begin marks
 * a track active and stores its config. finish clears the active flag and the token but keeps api
 * and the buffer files, which leftovers later finds for upload.
 */
package com.ixrivo.floatcrew;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Durable track state: the track parameters (api/token/interval) in shared
 * preferences and one fix queue file per token.
 */
final class TrackStore {

    private static final String PREFS = "floatcrew_track";
    // Beyond this the oldest fixes are dropped.
    private static final int MAX_POINTS = 20000;

    private TrackStore() {}

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean active(Context ctx) {
        return prefs(ctx).getBoolean("active", false);
    }

    static String api(Context ctx) { return prefs(ctx).getString("api", null); }
    static String token(Context ctx) { return prefs(ctx).getString("token", null); }

    /**
     * Examples: a stored 5 reads as 15, a stored 120 reads as 120, and a missing value reads as
     * 60.
     */
    static int interval(Context ctx) {
        // Never below 15.
        return Math.max(15, prefs(ctx).getInt("interval", 60));
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so
     * reads in the same process see the new values immediately.
     */
    static void begin(Context ctx, String api, String token, int intervalSec,
                      String title, String text) {
        prefs(ctx).edit()
            .putBoolean("active", true)
            .putBoolean("stopping", false)
            .putString("api", api)
            .putString("token", token)
            .putInt("interval", intervalSec)
            .putString("title", title)
            .putString("text", text)
            .apply();
    }

    /**
     * api and the buffer file are kept, so leftover uploads can still reach the server after the
     * track ends.
     */
    static void finish(Context ctx) {
        prefs(ctx).edit()
            .putBoolean("active", false)
            .putBoolean("stopping", false)
            .remove("token")
            .apply();
    }

    /**
     * The token goes into the filename unchanged.
     */
    private static File file(Context ctx, String token) {
        return new File(ctx.getFilesDir(), "track_" + token + ".json");
    }

    static synchronized JSONArray load(Context ctx, String token) {
        File f = file(ctx, token);
        if (!f.exists()) return new JSONArray();
        try (FileInputStream in = new FileInputStream(f)) {
            // The buffer is sized from the file length, and the loop handles short reads until the
            // buffer is full or end of file is reached.
            byte[] b = new byte[(int) f.length()];
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) >= 0) off += n;
            return new JSONArray(new String(b, 0, off, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Unreadable buffer: start over with an empty one.
            return new JSONArray();
        }
    }

    /** Capped at MAX_POINTS, newest kept; written to a temp file, then renamed. */
    static synchronized void save(Context ctx, String token, JSONArray pts) {
        try {
            // Example: with 20005 points the copy starts at index 5 and keeps entries 5 through
            // 20004, the newest 20000.
            if (pts.length() > MAX_POINTS) {
                JSONArray trimmed = new JSONArray();
                for (int i = pts.length() - MAX_POINTS; i < pts.length(); i++) {
                    trimmed.put(pts.get(i));
                }
                pts = trimmed;
            }
            // Writing to a temp file and then renaming means load never parses a half-written
            // .json file.
            File tmp = new File(ctx.getFilesDir(), "track_" + token + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(pts.toString().getBytes(StandardCharsets.UTF_8));
            }
            tmp.renameTo(file(ctx, token));
        } catch (Exception ignored) {}
    }

    /**
     * Each fix reloads and rewrites the whole file, so the cost grows with the buffer size;
     * holding the lock across both steps keeps concurrent adds from losing a fix.
     */
    static synchronized void add(Context ctx, String token, JSONObject fix) {
        JSONArray pts = load(ctx, token);
        pts.put(fix);
        save(ctx, token, pts);
    }

    /** Remove the first {@code n} entries; deletes the file when none remain. */
    static synchronized void drop(Context ctx, String token, int n) {
        // An n at or above the length leaves nothing and deletes the file, while n = 0 rewrites
        // the file unchanged.
        JSONArray pts = load(ctx, token);
        JSONArray rest = new JSONArray();
        for (int i = n; i < pts.length(); i++) rest.put(pts.opt(i));
        if (rest.length() == 0) {
            file(ctx, token).delete();
        } else {
            save(ctx, token, rest);
        }
    }

    static int pending(Context ctx, String token) {
        // A null token returns 0 without touching the disk, and an unreadable file also counts as
        // 0 because load returns an empty array.
        return token == null ? 0 : load(ctx, token).length();
    }

    /** Tokens of all track buffers on disk. */
    static String[] leftovers(Context ctx) {
        File dir = ctx.getFilesDir();
        // The .json filter excludes the .tmp files that save writes.
        File[] fs = dir.listFiles((d, name) -> name.startsWith("track_") && name.endsWith(".json"));
        if (fs == null) return new String[0];
        String[] out = new String[fs.length];
        for (int i = 0; i < fs.length; i++) {
            String n = fs[i].getName();
            // 6 is the length of "track_" and 5 the length of ".json", so "track_abc.json" yields
            // "abc".
            out[i] = n.substring(6, n.length() - 5); // track_ … .json
        }
        return out;
    }
}
