/*
 * Sends the locally queued track points for one token to the API in POST rounds, each taking the
 * first 1000 points of a fresh TrackStore snapshot. upload runs the loop and send does one HTTP
 * exchange, returning null for a retryable failure, a gone Result for a 404, or the server's open
 * flag. Points leave the queue only through TrackStore.drop, after a 404 or a reply with ok true.
 * upload is synchronized so two callers cannot send and drop the same points at once.
 */
package com.ixrivo.floatcrew;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Batched POST of locally stored track points to the tracking API. */
final class Uploader {
  private Uploader() {}

  /**
   * gone is true only after a 404, and open is then false.
   */
  static final class Result {
    final Boolean open; // server's word; null when no reply was read
    final boolean gone;
    Result(Boolean open, boolean gone) { this.open = open; this.gone = gone; }
  }

  /** Sends up to 1000 points per HTTP call until the local queue is drained, a call fails, or 20 rounds pass. */
  static synchronized Result upload(Context context, String api, String token) {
    if (api == null || token == null) return new Result(null, false);
    Boolean open = null;
    // If every reply is ok, 2500 queued points take three rounds of 1000, 1000 and 500.
    for (int round = 0; round < 20; round++) { // safety bound: 20 x 1000 = 20k points
      JSONArray snapshot = TrackStore.load(context, token);
      JSONArray batch = new JSONArray();
      // The batch holds at most the first 1000 entries of the snapshot; the rest wait for a later
      // round.
      for (int i = 0; i < Math.min(snapshot.length(), 1000); i++) batch.put(snapshot.opt(i));
      try {
        Result r = send(context, api, token, batch, snapshot.length());
        // A failed call keeps the open value from an earlier round, or null if no round got a
        // reply.
        if (r == null) return new Result(open, false);
        open = r.open;
        if (r.gone) return new Result(false, true); // drop() already cleared the snapshot
        // A short batch means the snapshot had fewer than 1000 points, so none were left behind.
        if (batch.length() < 1000) return new Result(open, false); // queue drained
      } catch (Exception ignored) {
        return new Result(open, false);
      }
    }
    return new Result(open, false);
  }

  private static Result send(Context context, String api, String token, JSONArray batch, int snapshotLen)
      throws Exception {
    JSONObject body = new JSONObject();
    body.put("token", token);
    body.put("points", batch);
    HttpURLConnection connection = (HttpURLConnection) new URL(api).openConnection();
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(20_000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("User-Agent", "FloatCrew-Android");
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.toString().getBytes(StandardCharsets.UTF_8));
    }
    int status = connection.getResponseCode();
    // A 404 drops snapshotLen points, not the batch size, clearing every point loaded in this
    // round.
    if (status == HttpURLConnection.HTTP_NOT_FOUND) {
      // 404: the track is gone on the server; drop the whole local snapshot.
      TrackStore.drop(context, token, snapshotLen);
      connection.disconnect();
      return new Result(false, true);
    }
    // Non-2xx statuses return null, so upload stops and the points stay queued.
    if (status < 200 || status >= 300) {
      // Any other failure: keep the positions, retry on the next pass.
      connection.disconnect();
      return null;
    }
    String response;
    try (InputStream in = connection.getInputStream();
         ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      byte[] chunk = new byte[4096];
      int read;
      while ((read = in.read(chunk)) > 0) buffer.write(chunk, 0, read);
      response = buffer.toString("UTF-8");
    }
    connection.disconnect();
    JSONObject reply = new JSONObject(response);
    // A reply without open counts as open. Points are dropped only when ok is true, so a 2xx reply
    // without ok sends the same batch again in the next round.
    Boolean open = reply.optBoolean("open", true);
    if (reply.optBoolean("ok", false)) TrackStore.drop(context, token, batch.length());
    return new Result(open, false);
  }
}
