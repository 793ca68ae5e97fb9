/*
 * Reports a lesson's connection, audio and video state to the server as sequenced JSON POSTs run
 * on a background thread with a 4-second call timeout. start() reports every 5 seconds via the
 * main handler until stop() or saved() runs. saved() ends those reports and sends a final closed
 * report; when the lesson had video it first reports "saving" and then polls the video's metadata
 * file until it shows completion or failure. For friend calls the latest states are stored but
 * nothing is sent.
 */
package com.peltedor.call;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class OperationStatus {
  /**
   * A single thread shared by every instance runs the requests and metadata polls one at a time.
   */
  private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
  private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(4, TimeUnit.SECONDS).build();
  private final String base, token, id;
  private final boolean friend = CallApp.app.friendCall;
  private int sequence = 0;
  private volatile boolean stopped = false;
  /**
   * Hold the last values passed to report(), even for friend calls; volatile so other threads read
   * the latest.
   */
  volatile String audioState = "off", videoState = "off";

  OperationStatus(Context c, String lessonId) {
    // Server and session token are read once here from the "call" preferences.
    SharedPreferences p = c.getSharedPreferences("call", Context.MODE_PRIVATE); base = p.getString("server", ""); token = p.getString("accountSession", ""); id = lessonId;
  }

  void report(String connection, String audio, String video) {
    audioState = audio; videoState = video;
    if (friend) return;
    // Incremented under the lock so each report carries a distinct, increasing number.
    int seq; synchronized(this) { seq = ++sequence; }
    try {
      // Route text maps to "turn" if it contains "TURN", else "p2p" if it contains "P2P", else
      // "unknown"; TURN is checked first.
      var body = new JSONObject().put("platform", "android").put("sequence", seq).put("connection", connection).put("audio", audio).put("video", video).put("camera", CallApp.app.cameraOn).put("remoteCamera", CallApp.app.remoteCamera).put("route", CallApp.app.route.contains("TURN") ? "turn" : CallApp.app.route.contains("P2P") ? "p2p" : "unknown").toString();
      // The response is closed to free the connection; network errors are dropped and the report
      // is not retried.
      IO.execute(() -> { try { Response r = HTTP.newCall(new Request.Builder().url(base + "/api/operations/lessons/" + id + "/status").header("Authorization", "Bearer " + token).post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute(); if (r != null) r.close(); } catch (Exception ignored) {} });
    } catch (Exception ignored) {}
  }

  void start(Supplier<String> connection, Supplier<String> video) { tick(connection, video); }
  /**
   * Audio is always reported as "recording" here; the stopped check ends the loop at the next 5000
   * ms tick after stop().
   */
  private void tick(Supplier<String> connection, Supplier<String> video) { if (stopped) return; report(connection.get(), "recording", video.get()); CallApp.app.main.postDelayed(() -> tick(connection, video), 5000); }
  void stop() { stopped = true; }
  /**
   * Audio becomes "saved" if complete, else "partial"; the metadata path swaps ".wav" for
   * ".mp4.json", so "a.wav" gives "a.mp4.json".
   */
  void saved(File wav, boolean complete, boolean hadVideo) { stop(); var audio = complete ? "saved" : "partial"; if (!hadVideo) { report("closed", audio, "off"); return; } report("closed", audio, "saving"); checkVideo(new File(wav.getPath().replace(".wav", ".mp4.json")), audio, 0); }
  // Polls the video metadata once a second until it is complete or failed, giving up after 30 retries
  private void checkVideo(File file, String audio, int attempt) { IO.schedule(() -> { try { var m = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)); var status = m.optString("status"); if (m.optBoolean("complete")) { report("closed", audio, "saved"); return; } if (status.equals("failed")) { report("closed", audio, "error"); return; } } catch (Exception ignored) {} if (attempt < 30) checkVideo(file, audio, attempt + 1); }, 1, TimeUnit.SECONDS); }
}
