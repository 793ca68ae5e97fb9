/*
 * Moves the stored server address from the legacy host to the target host once both hosts confirm
 * the migration. check runs only while the legacy address is stored, the app is idle and no social
 * login is pending. A one-minute throttle and a single-run flag also gate it. A background thread
 * then confirms that both hosts report ready and, when a session exists, that the target host
 * returns the same user. Back on the UI thread every condition is tested again before
 * updateAddress writes the new address and the activity is recreated.
 */
package com.peltedor.call;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public final class ServiceDomain {
    static final String LEGACY = "https://turn.learnex.kr";
    static final String TARGET = "https://learnex.kr";
    static final String SERVICE = "learnex-lessons-13318613541";
    static volatile long lastAttempt;
    static final AtomicBoolean running = new AtomicBoolean();

    /**
     * All four must hold: the service name matches, target and canonical both equal TARGET, and
     * migrationReady is true.
     */
    static boolean ready(JSONObject v) {
        return SERVICE.equals(v.optString("service")) && TARGET.equals(v.optString("target"))
            && TARGET.equals(v.optString("canonical")) && v.optBoolean("migrationReady");
    }

    static boolean idle() {
        CallApp app = CallApp.app;
        // Idle means no call id, no AI work, and either no service or one that is neither dialing
        // nor saving.
        return app.callId == null && !app.aiBusy()
            && (app.service == null || (!app.service.isDialing() && !app.service.isSaving()));
    }

    static boolean pending(Activity activity) {
        SharedPreferences p = activity.getSharedPreferences("social-login", Context.MODE_PRIVATE);
        // A social login counts as pending for 600000 ms, ten minutes, after it was created. With
        // no stored created time the age is huge, so it is not pending.
        return !p.getString("verifier", "").isEmpty()
            && System.currentTimeMillis() - p.getLong("created", 0) < 600000;
    }

    static JSONObject get(OkHttpClient http, String base, String path, String token) throws Exception {
        Request.Builder b = new Request.Builder().url(base + path);
        if (!token.isEmpty()) b.header("Authorization", "Bearer " + token);
        try (Response r = http.newCall(b.build()).execute()) {
            // A 401 yields null rather than an exception, so callers can tell a rejected session
            // from an outage. Other non-2xx replies throw, and that includes redirects, since the
            // client does not follow them.
            if (r.code() == 401) return null;
            if (!r.isSuccessful()) throw new IOException("Service unavailable");
            return new JSONObject(r.body().string());
        }
    }

    static boolean updateAddress(SharedPreferences p, String base, String owner, String session) {
        // Checks again that prefs still hold the legacy base and the same account and session, and
        // writes nothing if any changed. commit writes synchronously and reports whether it
        // succeeded.
        if (!LEGACY.equals(base) || !base.equals(p.getString("server", LEGACY))
            || !owner.equals(p.getString("accountId", ""))
            || !session.equals(p.getString("accountSession", ""))) return false;
        return p.edit().putString("server", TARGET).commit();
    }

    public static void check(Activity activity, BooleanSupplier canChange) {
        SharedPreferences p = activity.getSharedPreferences("call", Context.MODE_PRIVATE);
        String base = p.getString("server", LEGACY);
        if (!LEGACY.equals(base) || !idle() || pending(activity)
            || System.currentTimeMillis() - lastAttempt < 60000
            || !running.compareAndSet(false, true)) return;
        lastAttempt = System.currentTimeMillis();
        String owner = p.getString("accountId", "");
        String session = p.getString("accountSession", "");
        new Thread(() -> {
            try {
                OkHttpClient http = new OkHttpClient.Builder().followRedirects(false)
                    .callTimeout(6, TimeUnit.SECONDS).build();
                JSONObject legacy = get(http, LEGACY, "/api/domain-migration", "");
                if (legacy == null || !ready(legacy)) return;
                JSONObject next = get(http, TARGET, "/api/domain-migration", "");
                if (next == null || !ready(next)) return;
                if (!session.isEmpty()) {
                    JSONObject me = get(http, TARGET, "/api/account/me", session);
                    // Only a different user id stops the switch; a null reply from a 401 lets it
                    // go ahead.
                    if (me != null && !owner.equals(me.getJSONObject("user").getString("id"))) return;
                }
                activity.runOnUiThread(() -> {
                    // The network step ran on another thread, so the activity, the idle state and
                    // the caller's predicate may have changed and are tested again here.
                    if (activity.isFinishing() || activity.isDestroyed()
                        || !idle() || pending(activity) || !canChange.getAsBoolean()) return;
                    // The switch is skipped while an EditText has focus, because recreate rebuilds
                    // the activity's views.
                    View focused = activity.getCurrentFocus();
                    if (focused instanceof EditText || !base.equals(p.getString("server", LEGACY))
                        || !owner.equals(p.getString("accountId", ""))
                        || !session.equals(p.getString("accountSession", ""))
                        || !updateAddress(p, base, owner, session)) return;
                    activity.recreate();
                });
            } catch (Exception ignored) {
            } finally {
                // The flag is cleared on every exit from the thread, including early returns and
                // exceptions, while the UI step posted above may still run later.
                running.set(false);
            }
        }, "LearnexDomainCheck").start();
    }
}
