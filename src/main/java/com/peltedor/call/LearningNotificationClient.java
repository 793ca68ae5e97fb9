/*
 * Registers this installation's push token with the server and turns incoming push payloads into
 * notifications for the signed-in account. register(Context) gets the Firebase token, and
 * register(Context, String) posts it with an installation id that is generated once and kept.
 * receive checks the payload against the current account, the expiry and the notice-id format,
 * fetches the notice from the server, checks the account again and passes it to display. display
 * drops repeats using a "shown_until" map in preferences before posting a notification that opens
 * NotificationInboxActivity.
 */
package com.peltedor.call;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class LearningNotificationClient {
    /**
     * Shared by every caller in the process, so device registrations run one at a time off the
     * calling thread.
     */
    static final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * The 4-second limit covers the whole call, including reading the body.
     */
    static final OkHttpClient http = new OkHttpClient.Builder()
        .callTimeout(4, TimeUnit.SECONDS)
        .build();

    static JSONObject request(Context context, String path, JSONObject body, String method) throws Exception {
        return request(context, path, body, method, null);
    }

    /**
     * All preference values are read from one snapshot, so the owner check, server and session
     * cannot mix two accounts. A missing "server" becomes the string "null" and fails the scheme
     * check below.
     */
    static JSONObject request(Context context, String path, JSONObject body, String method, String expectedOwner) throws Exception {
        Map<String, ?> snapshot = context.getSharedPreferences("call", Context.MODE_PRIVATE).getAll();
        if (expectedOwner != null && !expectedOwner.equals(snapshot.get("accountId"))) throw new Exception("현재 로그인한 학생의 알림만 열 수 있어요.");
        String base = String.valueOf(snapshot.getOrDefault("server", null));
        if (!base.startsWith("https://") &&
            !base.startsWith("http://127.0.0.1:") &&
            !base.startsWith("http://localhost:")) throw new Exception("HTTPS 서버를 확인해주세요.");
        Request.Builder builder = new Request.Builder()
            .url(base + path)
            .header("Authorization", "Bearer " + snapshot.get("accountSession"));
        // method is applied only together with a body; a null body leaves the builder's default
        // GET.
        if (body != null) builder.method(method, RequestBody.create(
            body.toString(), MediaType.get("application/json")));
        try (Response response = http.newCall(builder.build()).execute()) {
            JSONObject result = new JSONObject(response.body().string());
            if (!response.isSuccessful()) throw new Exception(result.optString(
                "error", "알림을 불러오지 못했어요."));
            return result;
        }
    }

    static void register(Context context) {
        Context appContext = context.getApplicationContext();
        // Nothing is registered while no account is signed in.
        if (appContext.getSharedPreferences("call", Context.MODE_PRIVATE)
                .getString("accountId", "").isEmpty()) return;
        try {
            // Without an initialized FirebaseApp, getInstance would fail, so registration is
            // skipped, and any exception is ignored.
            if (FirebaseApp.getApps(appContext).isEmpty()) return;
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                register(appContext, token));
        } catch (Exception ignored) {}
    }

    static void register(Context context, String token) {
        SharedPreferences account = context.getSharedPreferences("call", Context.MODE_PRIVATE);
        String owner = account.getString("accountId", "");
        if (owner.isEmpty()) return;
        SharedPreferences local = context.getSharedPreferences("learning-notifications", Context.MODE_PRIVATE);
        String current = local.getString("installation", "");
        // The installation id persists across accounts, and commit writes it synchronously before
        // the id is sent.
        if (current.isEmpty()) {
            current = UUID.randomUUID().toString();
            local.edit().putString("installation", current).commit();
        }
        String id = current;
        io.execute(() -> {
            try {
                // The owner is checked again when the task runs, because the account may change
                // while it waits in the queue.
                if (!owner.equals(account.getString("accountId", ""))) return;
                request(context, "/api/notifications/devices", new JSONObject()
                    .put("id", id).put("token", token), "POST", owner);
            } catch (Exception ignored) {}
        });
    }

    /**
     * expiresAt is compared with now, and a missing value reads as 0 and fails. noticeId must be
     * exactly 36 characters of hex digits or dashes, like a UUID string.
     */
    static boolean valid(JSONObject data, String account, long now) {
        return !account.isEmpty() && account.equals(data.optString("accountId")) &&
            data.optLong("expiresAt") > now &&
            data.optString("noticeId").matches("[a-fA-F0-9-]{36}");
    }

    static void receive(Context context, Map<String, String> payload) {
        try {
            JSONObject data = new JSONObject(payload);
            SharedPreferences prefs = context.getSharedPreferences("call", Context.MODE_PRIVATE);
            String owner = prefs.getString("accountId", "");
            if (!valid(data, owner, System.currentTimeMillis())) return;
            // On Android 13 and later nothing is fetched without the POST_NOTIFICATIONS
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
            JSONObject notice = request(context, "/api/notifications/" +
                data.getString("noticeId"), null, "GET", owner).getJSONObject("notification");
            // The account is checked again after the network fetch, and the notice is shown only
            // if the server marks it active and push-allowed.
            if (!owner.equals(prefs.getString("accountId", "")) ||
                !notice.optBoolean("active") || !notice.optBoolean("pushAllowed")) return;
            display(context, data, notice);
        } catch (Exception ignored) {}
    }

    /**
     * Synchronized so that two pushes handled at once cannot both read, update and overwrite
     * shown_until.
     */
    static synchronized void display(Context context, JSONObject data,
                                     JSONObject notice) throws Exception {
        SharedPreferences local = context.getSharedPreferences(
            "learning-notifications", Context.MODE_PRIVATE);
        // Maps "account:notice" to the time until which that notice counts as already shown.
        JSONObject seen = new JSONObject(local.getString("shown_until", "{}"));
        String key = data.getString("accountId") + ":" + data.getString("noticeId");
        long now = System.currentTimeMillis();
        // For example, a notice stored until 10:00 is skipped if the same push arrives again at
        // 09:30.
        if (seen.optLong(key) > now) return;
        List<String> expired = new ArrayList<>();
        Iterator<String> keys = seen.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (seen.optLong(k) <= now) expired.add(k);
        }
        for (String k : expired) seen.remove(k);
        // Expired entries are purged first; if 2000 unexpired entries still remain, the notice is
        // dropped rather than shown untracked.
        if (seen.length() >= 2000) return;
        // The entry is kept until the payload's expiresAt, which receive has already checked to be
        // in the future.
        seen.put(key, data.getLong("expiresAt"));
        local.edit().putString("shown_until", seen.toString()).commit();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
            "learning-reminders", "복습·예약 학습 알림", NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, NotificationInboxActivity.class)
            .putExtra("noticeId", data.getString("noticeId"))
            .putExtra("accountId", data.getString("accountId"))
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notice id's hash is both the PendingIntent request code and the notification id, so
        // a repeated notice replaces its own entry.
        int id = data.getString("noticeId").hashCode();
        // UPDATE_CURRENT refreshes the extras of an existing intent with the same request code,
        // and Android 12 and later require a mutability flag.
        PendingIntent open = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // VISIBILITY_PRIVATE hides the title and text on a secure lock screen.
        manager.notify("learning", id, new NotificationCompat.Builder(
            context, "learning-reminders")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notice.getString("title"))
            .setContentText(notice.getString("body"))
            .setContentIntent(open)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build());
    }
}
