/*
 * Builds a settings section for a camera greeting and remembered small talk, and keeps it in sync
 * with a server endpoint. Every network call goes through request, which runs on one background
 * thread and posts results back to the main thread. There, current() and a generation counter drop
 * replies that belong to an old account or an older request. prepare lets a caller wait for loaded
 * settings, show an introduction dialog when the stored version is not above zero, and then run
 * either its continuation or its cancel callback. The loading, busy and binding flags decide which
 * controls are enabled, and binding stops the checkbox listeners from treating changes made in
 * code as user saves.
 */
package com.peltedor.call;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

final class SmallTalkSettings {
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
    final Activity host;
    final SharedPreferences prefs;
    final boolean headless;
    final LinearLayout body;
    final CheckBox camera;
    final CheckBox remember;
    final TextView status;
    final TextView note;
    final LinearLayout memories;
    final Button clear;
    final Button retry;
    JSONObject data;
    /**
     * Incremented for each request, on close and on an account change; a reply is applied only
     * while its number still equals this.
     */
    int generation;
    boolean busy;
    boolean loading;
    boolean closed;
    /**
     * True while render or busy set the checkboxes from code, so save ignores the listener calls
     * this causes.
     */
    boolean binding;
    boolean lastRequestSucceeded;
    boolean choiceRetry;
    /**
     * One-shot continuation run after the next request result is applied on the main thread;
     * prepare and decide set it.
     */
    Runnable afterRequest;
    Runnable onPreparationCancel;
    AlertDialog introduction;
    Button introMemory;
    Button introOnly;
    Button introSkip;
    /**
     * Snapshot taken at each GET; current() compares it against preferences, so a switched account
     * or server invalidates pending work.
     */
    String owner = "";
    String token = "";
    String base = "";

    /**
     * With a null parent, a fresh LinearLayout is used as the container. The listeners are
     * attached only after every view exists, and controls() starts with everything except retry
     * disabled because data is still null.
     */
    SmallTalkSettings(Activity host, LinearLayout parent) {
        this.host = host;
        headless = parent == null;
        prefs = host.getSharedPreferences("call", Activity.MODE_PRIVATE);
        body = StudyPageUi.fold(parent == null ? new LinearLayout(host) : parent, "선생님과 자연스럽게 인사하기");
        camera = check("카메라로 가볍게 인사하기");
        remember = check("내가 직접 말한 일상 이야기를 기억하기");
        body.addView(StudentUi.text(host, "선택하면 수업 연결 후 카메라를 켜고 짧게 인사해요. 같은 외모·주변 소재는 14일 동안 반복을 제한하며 곧 복습과 수업으로 이어져요. 카메라는 언제든 끌 수 있어요.", 12, false));
        body.addView(StudentUi.text(host, "영상은 기존 AI 영상 입력으로 전송돼요. 반복 방지용 소재·시각만 기록하며, 잡담 내용은 기억을 켰을 때만 따로 저장해요. 인사 대화는 학습 기억에 섞지 않아요.", 12, false));
        note = StudentUi.text(host, "", 12, false);
        body.addView(note);
        status = StudentUi.text(host, "설정을 확인하고 있어요.", 12, false);
        body.addView(status);
        memories = StudyPageUi.fold(body, "저장된 잡담 기억");
        clear = StudentUi.button(body, "잡담 기억과 인사 기록 모두 지우기", false, () ->
            new AlertDialog.Builder(host).setTitle("모두 지울까요?").setMessage("저장된 잡담 기억과 반복 방지용 인사 기록을 삭제합니다.")
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (d, w) -> request("DELETE", "/memories", null)).show());
        retry = StudentUi.button(body, "인사 설정 다시 불러오기", false, this::load);
        camera.setOnCheckedChangeListener((b, on) -> save());
        remember.setOnCheckedChangeListener((b, on) -> save());
        controls();
    }

    CheckBox check(String label) {
        CheckBox box = new CheckBox(host);
        box.setText(label);
        box.setTextColor(StudentUi.INK);
        box.setTextSize(14);
        box.setMinHeight(StudentUi.dp(host, 52));
        body.addView(box);
        return box;
    }

    /**
     * False once closed, while the activity is finishing or destroyed, or when the account id,
     * session or server in preferences differs from the snapshot taken at the last GET.
     */
    boolean current() {
        return !closed && !host.isFinishing() && !host.isDestroyed()
            && owner.equals(prefs.getString("accountId", ""))
            && token.equals(prefs.getString("accountSession", ""))
            && base.equals(prefs.getString("server", ""));
    }

    boolean cameraEnabled() {
        return current() && data != null && data.optJSONObject("settings").optBoolean("cameraEnabled");
    }

    void load() {
        request("GET", "", null);
    }

    /**
     * Clears the continuation before running it, so a continuation can install a new one (as
     * decide does) without it being wiped afterwards.
     */
    void runAfterRequest() {
        Runnable next = afterRequest;
        afterRequest = null;
        if (next != null && current()) next.run();
    }

    void prepare(Runnable next) {
        prepare(next, () -> { });
    }

    /**
     * Refuses at once when closed or busy. Otherwise the continuation waits for the next request
     * result. If a load is already running, it waits on that load, because request would drop a
     * second call while loading. A settings version above zero means a choice was already stored,
     * so next runs directly; zero or a missing version shows the introduction.
     */
    void prepare(Runnable next, Runnable cancelled) {
        if (closed || busy) {
            cancelled.run();
            return;
        }
        onPreparationCancel = cancelled;
        afterRequest = () -> {
            if (!lastRequestSucceeded || data == null) {
                cancelled.run();
                return;
            }
            if (data.optJSONObject("settings").optInt("version") > 0) {
                next.run();
            } else {
                introduce(next);
            }
        };
        if (!loading) load();
    }

    /**
     * Drops the pending continuation and dialog without calling the cancel callback; a caller that
     * needs the callback must read onPreparationCancel first, as the dialog's cancel listener
     * does.
     */
    void cancelPreparation() {
        afterRequest = null;
        onPreparationCancel = null;
        if (introduction != null) {
            introduction.dismiss();
            introduction = null;
        }
    }

    /**
     * Does nothing while a dialog already exists, so repeated triggers show a single dialog; the
     * choiceRetry notice appears once and is then cleared.
     */
    void introduce(Runnable next) {
        if (!current() || introduction != null) return;
        LinearLayout content = StudentUi.column(host);
        int pad = StudentUi.dp(host, 24);
        content.setPadding(pad, 0, pad, pad);
        if (choiceRetry) {
            content.addView(StudentUi.text(host, "설정이 바뀌었거나 저장하지 못했어요. 원하는 방법을 다시 선택해주세요.", 14, true));
            choiceRetry = false;
        }
        content.addView(StudentUi.text(host, "원하면 수업 연결 후 카메라를 켜고 선생님과 한두 마디 인사를 나눠요. 그다음 지난 연습과 오늘의 수업으로 자연스럽게 이어져요.", 14, false));
        content.addView(StudentUi.text(host, "기억을 선택하면 내가 직접 말한 일상 이야기도 다음 인사에 참고해요. 영상은 AI로 전송되며, 사용 여부와 저장된 기억은 프로필에서 언제든 바꿀 수 있어요.", 14, false));
        introMemory = StudentUi.button(content, "인사와 기억 사용", true, () -> decide(true, true, next));
        introOnly = StudentUi.button(content, "인사만 사용", false, () -> decide(true, false, next));
        introSkip = StudentUi.button(content, "인사 없이 시작", false, () -> decide(false, false, next));
        ScrollView scroll = new ScrollView(host);
        scroll.addView(content);
        introduction = new AlertDialog.Builder(host).setTitle("처음엔, 가벼운 인사부터").setView(scroll)
            .setOnCancelListener(d -> {
                Runnable cancel = onPreparationCancel;
                cancelPreparation();
                if (cancel != null) cancel.run();
            }).create();
        introduction.show();
    }

    /**
     * Ignored while a request runs. The three buttons are disabled before the dialog is dismissed
     * so a second tap cannot send a second PATCH. On success next runs. On failure the settings
     * are reloaded; if the reload works, the introduction is shown again with the retry notice,
     * and otherwise the cancel callback runs.
     */
    void decide(boolean useCamera, boolean useMemory, Runnable next) {
        if (loading || !current()) return;
        introMemory.setEnabled(false);
        introOnly.setEnabled(false);
        introSkip.setEnabled(false);
        if (introduction != null) {
            introduction.dismiss();
            introduction = null;
        }
        try {
            JSONObject value = new JSONObject()
                .put("cameraEnabled", useCamera)
                .put("rememberEnabled", useMemory)
                .put("version", data.getJSONObject("settings").getInt("version"));
            afterRequest = () -> {
                if (lastRequestSucceeded) {
                    next.run();
                } else {
                    choiceRetry = true;
                    afterRequest = () -> {
                        if (lastRequestSucceeded && data != null) introduce(next);
                        else if (onPreparationCancel != null) onPreparationCancel.run();
                    };
                    load();
                }
            };
            request("PATCH", "", value);
        } catch (Exception ignored) {
            afterRequest = null;
            if (onPreparationCancel != null) onPreparationCancel.run();
        }
    }

    /**
     * Retry stays usable without data or after an account change, so the user can reload; the
     * other controls need loaded data for the current account.
     */
    void controls() {
        boolean block = loading || busy || data == null || !current();
        camera.setEnabled(!block);
        remember.setEnabled(!block);
        clear.setEnabled(!block);
        retry.setEnabled(!loading && !busy);
        buttons(memories, !block);
    }

    /**
     * Walks the view tree recursively, so the per-memory delete buttons that render adds inside
     * the memories section follow the same enabled state.
     */
    void buttons(View v, boolean enabled) {
        if (v instanceof Button) v.setEnabled(enabled);
        if (!(v instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) buttons(group.getChildAt(i), enabled);
    }

    /**
     * When the account no longer matches, every pending result, continuation and dialog is dropped
     * and the controls are reset, without firing save; a preparation still waiting learns that it
     * ended through its cancel callback.
     */
    void busy(boolean value) {
        busy = value;
        if (!current()) {
            // A cancel callback is kept only if a preparation is still pending, meaning a
            // continuation or dialog exists.
            Runnable cancel = afterRequest != null || introduction != null ? onPreparationCancel : null;
            generation++;
            loading = false;
            data = null;
            afterRequest = null;
            onPreparationCancel = null;
            if (introduction != null) {
                introduction.dismiss();
                introduction = null;
            }
            binding = true;
            camera.setChecked(false);
            remember.setChecked(false);
            binding = false;
            memories.removeAllViews();
            if (cancel != null) cancel.run();
        }
        controls();
    }

    /**
     * Called by both checkbox listeners. It is skipped during binding, before data arrives, and
     * while a request runs. Turning memory off while facts exist asks first; cancelling or backing
     * out re-renders, which restores the checkbox from data.
     */
    void save() {
        if (binding || data == null || loading || busy) return;
        if (!remember.isChecked() && data.optJSONArray("facts").length() > 0) {
            new AlertDialog.Builder(host).setTitle("잡담 기억 저장을 끌까요?").setMessage("저장된 잡담 기억도 삭제돼요.")
                .setNegativeButton("취소", (d, w) -> render())
                .setPositiveButton("끄고 삭제", (d, w) -> patch())
                .setOnCancelListener(d -> render()).show();
        } else {
            patch();
        }
    }

    /**
     * Sends both checkbox states with the loaded version; a missing settings object lands in the
     * catch and only updates the status text.
     */
    void patch() {
        try {
            JSONObject value = new JSONObject()
                .put("cameraEnabled", camera.isChecked())
                .put("rememberEnabled", remember.isChecked())
                .put("version", data.getJSONObject("settings").getInt("version"));
            request("PATCH", "", value);
        } catch (Exception ignored) {
            status.setText("설정을 다시 불러와주세요.");
        }
    }

    /**
     * Only one request runs at a time: calls while loading or busy are dropped, not queued. A GET
     * re-reads the snapshot and clears data, so the following current() check fails only when the
     * host is closing. Values used by the background task are copied to locals first.
     */
    void request(String method, String suffix, JSONObject value) {
        if (closed || loading || busy) return;
        if (method.equals("GET")) {
            owner = prefs.getString("accountId", "");
            token = prefs.getString("accountSession", "");
            base = prefs.getString("server", "");
            data = null;
            memories.removeAllViews();
        }
        if (!current()) return;
        // Example: a GET numbered 5 is followed by close(), which raises generation to 6; the
        // reply for 5 then fails the check and is discarded.
        int request = ++generation;
        String url = this.base + "/avatar/api/smalltalk" + suffix;
        String auth = token;
        loading = true;
        controls();
        status.setText("인사 설정을 확인하고 있어요.");
        io.execute(() -> {
            try {
                Request.Builder req = new Request.Builder().url(url).header("Authorization", "Bearer " + auth);
                // GET keeps the builder's default method; other methods attach the JSON body, or
                // no body when value is null, as in the DELETE calls.
                if (!method.equals("GET")) req.method(method, value == null ? null
                    : RequestBody.create(value.toString(), MediaType.get("application/json")));
                try (Response response = http.newCall(req.build()).execute()) {
                    // The body is parsed before the status is checked, so an error response's
                    // error field can become the shown message; a non-JSON body falls through to
                    // the generic failure text.
                    JSONObject result = new JSONObject(response.body().string());
                    if (!response.isSuccessful()) throw new IllegalStateException(result.optString("error", "설정을 불러오지 못했어요. 다시 시도해주세요."));
                    main.post(() -> {
                        if (!current() || request != generation) return;
                        loading = false;
                        lastRequestSucceeded = true;
                        data = result;
                        render();
                        status.setText(method.equals("GET") ? "" : "웹과 앱에 같은 설정이 반영됐어요.");
                        runAfterRequest();
                    });
                }
            } catch (Exception error) {
                main.post(() -> {
                    // On failure the previous data is kept and rendered again, which resets user
                    // toggles to the last loaded state; after a failed GET, data is already null,
                    // so the section shows empty.
                    if (!current() || request != generation) return;
                    loading = false;
                    lastRequestSucceeded = false;
                    render();
                    status.setText(error instanceof IllegalStateException ? error.getMessage() : "설정을 반영하지 못했어요. 다시 불러와주세요.");
                    runAfterRequest();
                });
            }
        });
    }

    /**
     * Rebuilds the checkboxes, note and memory list from data inside binding, so the listeners do
     * not save. The note appears only when memory is checked but the response's historyEnabled is
     * false.
     */
    void render() {
        binding = true;
        JSONObject settings = data == null ? new JSONObject() : data.optJSONObject("settings");
        camera.setChecked(settings.optBoolean("cameraEnabled"));
        remember.setChecked(settings.optBoolean("rememberEnabled"));
        binding = false;
        note.setText(data != null && remember.isChecked() && !data.optBoolean("historyEnabled")
            ? "현재 학습 언어의 대화 저장이 꺼져 있어 잡담 기억도 사용하거나 저장하지 않아요." : "");
        memories.removeAllViews();
        JSONArray facts = data == null ? new JSONArray() : data.optJSONArray("facts");
        if (facts.length() == 0) memories.addView(StudentUi.text(host, "아직 저장된 잡담 기억이 없어요.", 13, false));
        for (int i = 0; i < facts.length(); i++) {
            JSONObject fact = facts.optJSONObject(i);
            memories.addView(StudentUi.text(host, fact.optString("quote"), 14, false));
            // Each delete button captures its own fact, so the DELETE path uses that fact's id.
            StudentUi.button(memories, "삭제", false, () -> new AlertDialog.Builder(host)
                .setTitle("이 잡담 기억을 삭제할까요?").setMessage(fact.optString("quote"))
                .setNegativeButton("취소", null)
                .setPositiveButton("삭제", (d, w) -> request("DELETE", "/memories/" + fact.optString("id"), null)).show());
        }
        clear.setVisibility(View.VISIBLE);
        controls();
    }

    /**
     * Raising generation drops replies still in flight, and closed makes later request calls
     * return at once. onPreparationCancel is neither cleared nor invoked here.
     */
    void close() {
        closed = true;
        generation++;
        afterRequest = null;
        if (introduction != null) {
            introduction.dismiss();
            introduction = null;
        }
        io.shutdownNow();
    }
}
