/*
 * Gathers call-quality signals and, every 5 seconds on the main looper, turns them into a status
 * code and message for UI callbacks and a JSON upload. The signals are connection, audio and video
 * state strings, a microphone level taken from PCM, and WebRTC round-trip, jitter and loss
 * figures. Uploads run on one shared single-thread scheduler. A failed upload marked critical is
 * stored in a per-account SharedPreferences outbox, which flush retries every 60 seconds for up to
 * 72 hours. The constructor flushes the outbox and starts the tick, and finish stops it and may
 * poll for a video file's metadata for about 90 seconds.
 */
package com.peltedor.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

final class QualityDiagnostics {
    /**
     * Uploads, outbox work and video polling from every instance run one at a time on this thread.
     */
    private static final ScheduledExecutorService IO = Executors.newSingleThreadScheduledExecutor();
    /**
     * Guarded by the class lock, so at most one delayed flush is pending at a time.
     */
    private static boolean retryScheduled = false;

    /**
     * client is a random UUID fixed for this instance and sent with every report, alongside the
     * increasing sequence.
     */
    final Context context; final String owner, base, token, id, client = UUID.randomUUID().toString();
    final boolean friend; final Handler main = new Handler(Looper.getMainLooper());
    volatile String connection = "connecting", mic = "unknown", audio = "unknown", video = "off";
    /**
     * A value of -1 means not yet measured; report leaves negative metrics out of the payload.
     */
    volatile double rms = 0, rtt = -1, jitter = -1, loss = -1;
    private volatile int networkBars;
    private volatile long networkSampleAt;
    /**
     * quiet holds the elapsed time when silence began, or 0 when input is not silent; lastPcm
     * throttles the analysis in pcm.
     */
    long quiet = 0, lastPcm = 0; int sequence = 0; boolean stopped = false;
    WebSocket webSocket; Consumer<String> hint; BiConsumer<String,String> issueHint;
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build();
    /**
     * Maps each inbound-rtp stats id to its last {packetsReceived, packetsLost}, so loss is
     * computed per interval rather than over the whole call.
     */
    final Map<String, long[]> previous = new HashMap<>();
    /**
     * Errors are swallowed so the reschedule at the end always runs; only stop ends the loop.
     */
    final Runnable tick = new Runnable() { public void run() {
        if (stopped) return;
        try {
            if (statsPoll != null) statsPoll.run();
            if (webSocket != null) webSocket.send(new JSONObject().put("type", "qualityPing").put("at", System.currentTimeMillis()).toString());
            report(null);
        } catch (Exception ignored) {}
        main.postDelayed(this, 5000);
    }};
    Runnable statsPoll;

    /**
     * An empty session token makes report do nothing. The first tick runs 5 seconds after
     * construction.
     */
    QualityDiagnostics(Context source, String callId) {
        context = source.getApplicationContext(); id = callId; friend = CallApp.app.friendCall;
        var prefs = source.getSharedPreferences("call", Context.MODE_PRIVATE);
        owner = prefs.getString("accountId", ""); base = prefs.getString("server", "");
        token = prefs.getString("accountSession", ""); flush(source); main.postDelayed(tick, 5000);
    }

    synchronized void set(String call, String audioState, String videoState) { connection = call; audio = audioState; video = videoState; }
    /**
     * Analysis runs at most once per 250 ms; calls in between are ignored.
     */
    synchronized void pcm(byte[] pcm, int bytes, boolean muted, boolean enabled) {
        long now = SystemClock.elapsedRealtime(); if (now - lastPcm < 250) return; lastPcm = now;
        double total = 0; int count = 0;
        // Reads a 16-bit little-endian sample every 8 bytes: the low byte is masked and the high
        // byte keeps its sign. Dividing by 32768 gives [-1, 1), e.g. bytes 0x00, 0x40 give 16384 →
        // 0.5.
        for (int i = 0; i + 1 < bytes; i += 8) { double sample = (short)((pcm[i] & 255) | (pcm[i + 1] << 8)) / 32768.0; total += sample * sample; ++count; }
        rms = count == 0 ? 0 : Math.sqrt(total / count);
        mic = !enabled ? "off" : muted ? "muted" : "active";
        // An active mic becomes "quiet" after its RMS stays below 0.001 for more than 15 seconds.
        // Any louder sample or non-active state resets the timer.
        if (mic.equals("active") && rms < .001) { if (quiet == 0) quiet = now; if (now - quiet > 15000) mic = "quiet"; } else quiet = 0;
    }

    /** 연결 실패 시 -1, 연결 중이 아니거나 최근 측정값이 없으면 0, 그 외에는 마지막 신호 막대 수를 돌려준다. */
    int signalBars() {
        if ("failed".equals(connection) || "disconnected".equals(connection)) return -1;
        // A sample counts as recent for 12 seconds after stats last ran.
        return !"connected".equals(connection)
                || SystemClock.elapsedRealtime() - networkSampleAt >= 12000 ? 0 : networkBars;
    }

    /**
     * Round-trip time comes from the transport's selected candidate pair. Loss and jitter come
     * from inbound streams, compared against the previous snapshot.
     */
    synchronized void stats(RTCStatsReport report) {
        long receivedPackets = 0, lostPackets = 0; double selectedRtt = -1, worstLoss = -1, worstJitter = -1;
        Map<String, RTCStats> stats = report.getStatsMap();
        Map<String, long[]> nextBaseline = new HashMap<>();
        for (RTCStats item : stats.values()) {
            var values = item.getMembers();
            if ("transport".equals(item.getType())) {
                RTCStats pair = stats.get(values.get("selectedCandidatePairId"));
                // currentRoundTripTime is in seconds, so × 1000 gives milliseconds.
                if (pair != null && pair.getMembers().get("currentRoundTripTime") instanceof Number n) selectedRtt = n.doubleValue() * 1000;
            }
            if ("inbound-rtp".equals(item.getType()) && values.get("packetsReceived") instanceof Number) {
                long inboundPackets = number(values.get("packetsReceived")), inboundLost = number(values.get("packetsLost"));
                long[] earlier = previous.get(item.getId()); nextBaseline.put(item.getId(), new long[]{inboundPackets, inboundLost});
                // A stream seen for the first time, or whose received count went backwards, only
                // sets a baseline.
                if (earlier == null || inboundPackets < earlier[0]) continue;
                // A drop in the lost count is treated as zero. For example, 95 more received and 5
                // more lost gives 5 / 100 = 5%.
                long packetDelta = inboundPackets - earlier[0], lossDelta = Math.max(0, inboundLost - earlier[1]);
                if (packetDelta + lossDelta == 0) continue;
                receivedPackets += packetDelta; lostPackets += lossDelta;
                // worstLoss is the worst single stream, while lostPackets and receivedPackets are
                // summed for the overall loss figure.
                worstLoss = Math.max(worstLoss, lossDelta * 100.0 / (packetDelta + lossDelta));
                if (values.get("jitter") instanceof Number n) worstJitter = Math.max(worstJitter, n.doubleValue() * 1000);
            }
        }
        // Replacing the whole baseline drops streams that are no longer reported.
        previous.clear(); previous.putAll(nextBaseline);
        // RTT is capped at 60 s and jitter at 10 s. When this sample has no measurement, the
        // previous field values stay.
        if (selectedRtt >= 0) rtt = Math.min(60_000, selectedRtt); if (worstJitter >= 0) jitter = Math.min(10_000, worstJitter);
        if (receivedPackets + lostPackets > 0) loss = lostPackets * 100.0 / (receivedPackets + lostPackets);
        // The bars use this sample's raw worst values, not the capped fields, and -1 stands for
        // "absent".
        networkBars = signalLevel(selectedRtt, worstLoss, worstJitter);
        networkSampleAt = SystemClock.elapsedRealtime();
    }

    /**
     * Returns 0 when nothing was measured, otherwise the first (worst) tier any value crosses.
     * Absent values (-1) never cross a threshold. For example, rtt 200, loss 0.5, jitter 30 is not
     * in tier 1 or 2, but rtt > 150 gives 3.
     */
    static int signalLevel(double rtt, double loss, double jitter) {
        if (rtt < 0 && loss < 0 && jitter < 0) return 0;
        if (rtt > 500 || loss > 7 || jitter > 80) return 1;
        if (rtt > 300 || loss > 3 || jitter > 45) return 2;
        return rtt > 150 || loss > 1 || jitter > 25 ? 3 : 4;
    }

    /**
     * A missing or non-numeric value counts as 0.
     */
    static long number(Object value) { return value instanceof Number n ? n.longValue() : 0; }
    synchronized void report(String eventCode) {
        // Reports only for an id of 36 hex-or-dash characters, the UUID text length, and only when
        // a session token exists.
        if (!id.matches("[a-fA-F0-9-]{36}") || token.isEmpty()) return;
        try {
            // Priority order: an explicit eventCode, then a lost connection, audio save error,
            // video error, partial audio, quiet mic, then network degraded (rtt > 500 ms or loss >
            // 5%), else "none".
            String code = eventCode != null ? eventCode : connection.equals("failed") || connection.equals("disconnected") || connection.equals("reconnecting") ? "connection_lost" : audio.equals("error") ? "save_failed" : video.equals("error") ? "video_failed" : audio.equals("partial") ? "save_partial" : mic.equals("quiet") ? "mic_quiet" : rtt > 500 || loss > 5 ? "network_degraded" : "none";
            String message = code.equals("mic_quiet") ? "입력이 감지되지 않아요. 말한 뒤 마이크를 확인해주세요." : code.equals("network_degraded") || code.equals("connection_lost") ? "연결이 불안정합니다. 네트워크 상태를 확인해주세요." : code.equals("save_failed") || code.equals("save_partial") || code.equals("video_failed") ? "일부 저장 또는 저장 오류 · 수업 결과에서 저장 상태를 확인해주세요." : audio.equals("saved") ? "음성 저장 완료 · 파일은 이 휴대폰에 보관됩니다." : audio.equals("saving") ? "기기에 녹음을 저장하고 있어요." : "수업 품질을 확인하고 있어요.";
            // Hints are posted so the callbacks always run on the main thread.
            if (hint != null) main.post(() -> hint.accept(message));
            if (issueHint != null) main.post(() -> issueHint.accept(code, message));
            JSONObject metrics = new JSONObject().put("micRms", Math.max(0, Math.min(1, rms)));
            if (rtt >= 0) metrics.put("rttMs", rtt); if (jitter >= 0) metrics.put("jitterMs", jitter); if (loss >= 0) metrics.put("lossPct", loss);
            // The sequence grows on every report that gets this far, including friend calls.
            JSONObject body = new JSONObject().put("clientId", client).put("sequence", ++sequence).put("platform", "android").put("version", "0.30").put("connection", connection).put("mic", mic).put("audio", audio).put("video", video).put("code", code).put("metrics", metrics);
            // Friend calls still get UI hints, but nothing is uploaded or queued.
            if (friend) return;
            // The body and the critical flag are fixed now, before the background send, since the
            // fields keep changing. Only a closed call or a save in progress is queued on failure;
            // other failed reports are dropped.
            String encoded = body.toString(); boolean critical = connection.equals("closed") || audio.equals("saving") || video.equals("saving");
            IO.execute(() -> { if (!send(base, token, id, encoded) && critical) enqueue(context, owner, base, id, encoded); });
        } catch (Exception ignored) {}
    }

    /**
     * Audio counts as saved only if the file is bigger than a 44-byte WAV header. It is "saved"
     * when also complete, "partial" if it exists but is incomplete, and "error" otherwise.
     */
    void finish(File file, boolean complete, boolean recordingVideo) {
        stop(); boolean audioSaved = file != null && file.isFile() && file.length() > 44;
        set("closed", complete && audioSaved ? "saved" : audioSaved ? "partial" : "error", recordingVideo ? "saving" : "off");
        report(null); if (recordingVideo && file != null) watch(file, 0);
    }
    /**
     * Each attempt waits 1 second on the main thread, then reads on IO the JSON next to the .mp4
     * that shares the WAV's name. A metadata file from another account ends polling silently.
     * Unreadable metadata or an unfinished file retries; after attempt 89 (90 checks) video is
     * marked partial.
     */
    void watch(File wav, int attempt) { main.postDelayed(() -> IO.execute(() -> {
        try { File mp4 = new File(wav.getPath().replace(".wav", ".mp4")), meta = new File(mp4.getPath() + ".json");
            JSONObject info = new JSONObject(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8));
            if (!owner.equals(info.optString("accountId"))) return;
            if (info.optBoolean("complete") && mp4.length() > 0) { synchronized (this) { video = "saved"; } report(null); return; }
            if ("failed".equals(info.optString("status"))) { synchronized (this) { video = "error"; } report("video_failed"); return; }
        } catch (Exception ignored) {}
        if (attempt < 89) watch(wav, attempt + 1); else { synchronized (this) { video = "partial"; } report("save_partial"); }
    }), 1000); }
    void stop() { stopped = true; main.removeCallbacks(tick); }

    static boolean send(String base, String token, String callId, String body) {
        try (Response response = HTTP.newCall(new Request.Builder().url(base + "/api/lesson-quality/" + callId).header("Authorization", "Bearer " + token).post(RequestBody.create(body, MediaType.get("application/json"))).build()).execute()) {
            // Besides success, 400, 401, 403, 404, 409 and 410 count as final, so those reports
            // are never queued or retried. Other statuses, network errors and the 3-second call
            // timeout return false.
            return response.isSuccessful() || response.code() == 400 || response.code() == 401 || response.code() == 403 || response.code() == 404 || response.code() == 409 || response.code() == 410;
        } catch (Exception ignored) { return false; }
    }
    static synchronized void enqueue(Context context, String owner, String base, String callId, String body) {
        // Keeps at most the newest 59 existing entries plus the new one, capping each account's
        // outbox at 60, then ensures a retry is scheduled.
        try { var prefs = context.getSharedPreferences("quality", Context.MODE_PRIVATE); String key = "outbox:" + owner; JSONArray array = new JSONArray(prefs.getString(key, "[]")), kept = new JSONArray(); for (int i = Math.max(0, array.length() - 59); i < array.length(); ++i) kept.put(array.get(i)); kept.put(new JSONObject().put("base", base).put("id", callId).put("body", body).put("at", System.currentTimeMillis())); prefs.edit().putString(key, kept.toString()).apply(); schedule(context); } catch (Exception ignored) {}
    }
    /**
     * The flag is cleared before flush runs, so a flush that still has entries left can schedule
     * the next retry.
     */
    static synchronized void schedule(Context context) { if (retryScheduled) return; retryScheduled = true; IO.schedule(() -> { synchronized (QualityDiagnostics.class) { retryScheduled = false; } flush(context); }, 60, TimeUnit.SECONDS); }
    /**
     * Credentials are read on the caller's thread, and nothing happens without an account and
     * token. On IO, entries older than 259200000 ms (72 hours) are dropped. Entries for a
     * different server are kept unsent, the rest are sent, and only the failures are kept.
     */
    static void flush(Context source) { Context context = source.getApplicationContext(); var callPrefs = source.getSharedPreferences("call", Context.MODE_PRIVATE); String owner = callPrefs.getString("accountId", ""), token = callPrefs.getString("accountSession", ""), base = callPrefs.getString("server", ""); if (owner.isEmpty() || token.isEmpty()) return; IO.execute(() -> { try { var prefs = context.getSharedPreferences("quality", Context.MODE_PRIVATE); String key = "outbox:" + owner; JSONArray array = new JSONArray(prefs.getString(key, "[]")), kept = new JSONArray(); for (int i = 0; i < array.length(); ++i) { JSONObject item = array.getJSONObject(i); if (System.currentTimeMillis() - item.optLong("at") <= 259200000L && (!base.equals(item.optString("base")) || !send(base, token, item.getString("id"), item.getString("body")))) kept.put(item); } prefs.edit().putString(key, kept.toString()).apply(); if (kept.length() > 0) schedule(context); } catch (Exception ignored) {} }); }
    /**
     * Rebuilds a diagnostics instance for a stored recording owned by the current account. Its
     * constructor starts a tick that finish stops at once. Video counts as recorded when a
     * .mp4.json exists, and the recorder's recover step runs afterward.
     */
    static void inspect(Context context, String callId) {
        String owner = context.getSharedPreferences("call", Context.MODE_PRIVATE).getString("accountId", ""); IO.execute(() -> {
            try { File wav = new File(context.getFilesDir(), "recordings/" + callId + ".wav");
                JSONObject meta = new JSONObject(new String(Files.readAllBytes(new File(wav.getPath() + ".json").toPath()), StandardCharsets.UTF_8));
                if (!owner.equals(meta.optString("accountId"))) return; QualityDiagnostics q = new QualityDiagnostics(context, callId); boolean video = new File(wav.getPath().replace(".wav", ".mp4.json")).exists();
                q.finish(wav, meta.optBoolean("complete") && wav.length() > 44, video); LessonVideoRecorder.recover(context);
            } catch (Exception ignored) {}
        });
    }
}
