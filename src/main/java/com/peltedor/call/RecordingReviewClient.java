/*
 * Sends a finished lesson's audio to the server for review and asks whether that feature is
 * enabled. Both entry points run their network work on one shared single-thread executor, so
 * requests never overlap, and they hand results back on the main thread. request() takes the
 * server base and bearer token from the "call" preferences and throws when either is unusable,
 * which both callers treat as failure. upload reads the stored account again before each attempt
 * and before its toast, so a sign-out or account switch mid-upload drops the result silently.
 */
package com.peltedor.call;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class RecordingReviewClient {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Redirects are not followed, so a 3xx reply counts as unsuccessful.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(120, TimeUnit.SECONDS).followRedirects(false).build();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    static void available(Context c, Consumer<Boolean> done) {
        IO.execute(() -> {
            boolean ok = false;
            try (Response r = HTTP.newCall(request(c).build()).execute()) {
                // Any failure, including the IllegalStateException from request() when no session
                // is stored, leaves ok false.
                ok = r.isSuccessful() && new JSONObject(r.body().string()).optBoolean("enabled");
            } catch (Exception ignored) {}
            boolean result = ok;
            MAIN.post(() -> done.accept(result));
        });
    }

    static void upload(Context c, String account, String callId, File source) {
        Context app = c.getApplicationContext();
        IO.execute(() -> {
            // An invalid id, a missing file or a different signed-in account ends the task without
            // a toast.
            if (callId == null || !callId.matches("[a-fA-F0-9-]{36}") || !source.isFile()) return;
            SharedPreferences p = app.getSharedPreferences("call", Context.MODE_PRIVATE);
            if (!account.equals(p.getString("accountId", ""))) return;
            String message = "분석용 음성을 보내지 못했어요. 저장한 녹음은 사용할 수 있어요.";
            try {
                // The url set here replaces the one from request(), which still adds the auth
                // header and checks the base. The file-backed body can be sent again on retry.
                Request request = request(app)
                    .url(p.getString("server","").replaceAll("/+$","") + "/api/recording-review/" + callId)
                    .header("X-Recording-Review-Consent", "1")
                    .post(RequestBody.create(source, MediaType.get("audio/wav"))).build();
                // At most two sends. The first is retried once, after one second, only when the
                // server reports the lesson has not ended, and the second attempt's result is
                // final either way.
                for (int attempt = 0; attempt < 2; attempt++) {
                    if (!account.equals(p.getString("accountId",""))) return;
                    try (Response r = HTTP.newCall(request).execute()) {
                        String body = r.body().string();
                        if (r.code() == 409 && attempt == 0 && "lesson_not_ended".equals(new JSONObject(body).optString("error"))) {
                            Thread.sleep(1000);
                            continue;
                        }
                        // A 2xx reply whose state is "unconfirmed" still keeps the failure
                        // message, and so does a body that is not JSON, because parsing it throws.
                        if (r.isSuccessful() && !"unconfirmed".equals(new JSONObject(body).optString("state"))) {
                            message = "분석이 끝나면 영어 복습 카드에 연습 문장이 추가됩니다.";
                        }
                    }
                    break;
                }
            } catch (Exception ignored) {}
            String send = message;
            MAIN.post(() -> { if (account.equals(p.getString("accountId",""))) Toast.makeText(app, send, Toast.LENGTH_LONG).show(); });
        });
    }

    private static Request.Builder request(Context c) {
        SharedPreferences p = c.getSharedPreferences("call", Context.MODE_PRIVATE);
        String base = p.getString("server","").replaceAll("/+$","");
        String token = p.getString("accountSession","");
        if ((!base.startsWith("https://") && !base.startsWith("http://127.0.0.1:")) || token.isEmpty())
            throw new IllegalStateException("Student session required");
        return new Request.Builder().url(base+"/api/recording-review").header("Authorization","Bearer "+token);
    }
}
