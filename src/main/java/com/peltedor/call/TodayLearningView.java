/*
 * Loads two JSON payloads for the account stored in the "call" shared preferences, one after the
 * other on a single background thread, and renders the result into a card as a progress strip, a
 * headline, a description and an action button, sometimes with a second icon button. The account
 * is identified by joining server, account id and session token into one key. A change of that key
 * clears all state, and every request is numbered by generation, so a response is applied only if
 * it is the newest one and the stored account still matches. render() picks between the daily
 * step's own action and the one chosen by StudentNextAction.choose. Button taps check allowed and
 * run beforeOpen, then open() maps the action type to an activity. close() stops the executor and
 * makes pending results be ignored.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** Loads the signed-in account's daily learning and practice goals, then renders the next step. */
public class TodayLearningView {
    /**
     * Colors are ARGB ints: DONE marks finished steps, WHITE marks the current step and main text,
     * UPCOMING colors later step segments, and ON_DARK is for secondary text.
     */
    static final int WHITE = 0xFFFFFFFF, ON_DARK = 0xFFD9D3DE,
            DONE = 0xFFA9A6F0, UPCOMING = 0xFF5A4560;
    /**
     * With a single thread, each load's two requests run one after the other, and loads never run
     * in parallel.
     */
    final Activity host; final LinearLayout root; final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * callTimeout covers each whole call including the body read, so a stalled request fails after
     * 8 seconds and its payload stays null.
     */
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(8, TimeUnit.SECONDS).build();
    /**
     * data holds the daily-learning response and goals the practice-goals response; either can be
     * null after a failed load or a language mismatch.
     */
    final Runnable beforeOpen; final BooleanSupplier allowed; JSONObject data, goals;
    /**
     * owner is the server|account|session key of the last load, and generation is raised on every
     * account change, every request and close(), so only the latest request's callback may apply
     * its result.
     */
    boolean loading, closed; long lastLoad; int generation; String owner = "";
    final List<TextView> stepLabels = new ArrayList<>(); Button primary, alternative;
    /**
     * These are set through booking() and passed to StudentNextAction.choose; a non-null bookingId
     * also stops the daily step from being offered.
     */
    TextView heroTitle; String bookingId, bookingLabel;
    /**
     * Runs whenever data and goals are replaced or cleared, before anything is redrawn.
     */
    Runnable loaded = () -> {};

    /**
     * Shows the signed-out state until load() finds an account.
     */
    TodayLearningView(Activity host, LinearLayout parent, Runnable beforeOpen, BooleanSupplier allowed) {
        this.host = host; this.beforeOpen = beforeOpen; this.allowed = allowed;
        root = DashboardUi.card(parent); root.setPadding(dp(18), dp(16), dp(18), dp(18));
        root.setBackground(StudentUi.surface(host, StudentUi.INK, 24, false)); signedOut();
    }
    int dp(int v) { return StudentUi.dp(host, v); }
    /**
     * Views are appended to the end of root, so the order of these calls is the order on screen.
     */
    TextView text(String value, int sp) { TextView t = DashboardUi.text(host, value, sp, sp >= 16); t.setTextColor(WHITE); root.addView(t); return t; }
    TextView note(String value, int sp) { TextView t = text(value, sp); t.setTextColor(ON_DARK); return t; }
    /**
     * Button references are dropped together with the views, so stale buttons are never touched
     * after a redraw.
     */
    void reset() { root.removeAllViews(); stepLabels.clear(); primary = null; alternative = null; heroTitle = null; }

    /**
     * Known keys get fixed labels, any other key falls back to the step's own title, and a null
     * step gives an empty string.
     */
    static String stepLabel(JSONObject step, String language) {
        String key = step == null ? "" : step.optString("key");
        switch (key) {
            case "lesson": return "AI 수업";
            case "review": return "복습";
            case "result": return "결과 확인";
            // An empty or null language counts as English, as do "en" and tags such as "en-US"; a
            // value like "ko" gets the second label.
            case "pronunciation": return language == null || language.isEmpty() || language.equals("en") || language.startsWith("en-") ? "발음 연습" : "다시 읽기";
            default: return step == null ? "" : step.optString("title");
        }
    }

    Button actionButton(LinearLayout parent, String label, Runnable action) {
        Button button = DashboardUi.primary(parent, label, () -> {
            // If allowed returns false the tap does nothing; otherwise beforeOpen always runs
            // before the action.
            if (!allowed.getAsBoolean()) return; beforeOpen.run(); action.run();
        });
        button.setTextSize(14); button.setBackground(StudentUi.buttonBackground(host, WHITE, false));
        // The empty state set matches any state, so it must stay after the disabled entry:
        // disabled text is MUTED, everything else INK.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]}, new int[]{StudentUi.MUTED, StudentUi.INK}));
        // primary always points at the newest button, and alternative() relies on it to find the
        // action row.
        primary = button; return button;
    }
    LinearLayout actions() { LinearLayout row = DashboardUi.horizontal(host); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(14); root.addView(row, params); return row; }
    /**
     * The button gets width 0 and weight 1, so it fills its own row at a fixed 52dp height.
     */
    Button main(String label, Runnable action) { LinearLayout row = actions(); Button button = actionButton(row, label, action); row.updateViewLayout(button, new LinearLayout.LayoutParams(0, dp(52), 1)); return button; }
    void signedOut() { reset(); text("다음 학습", 16); main("학생 회원가입 · 로그인", () -> host.startActivity(new Intent(host, StudentAccountActivity.class))); }
    void booking(String id, String label) {
        // Objects.equals also matches two nulls, so repeating the same booking, or no booking,
        // causes no redraw.
        if (Objects.equals(bookingId, id) && Objects.equals(bookingLabel, label)) return;
        bookingId = id; bookingLabel = label;
        // With no booking and nothing loaded there is nothing to show, so a retry prompt appears;
        // otherwise render uses whatever is present.
        if (id == null && data == null && goals == null) retry("다음 학습을 확인해주세요."); else render();
    }

    /**
     * Used to drop late responses after sign-out, an account or server switch, or close().
     */
    boolean current(String user) { SharedPreferences p = host.getSharedPreferences("call", Activity.MODE_PRIVATE); return !closed && user.equals(p.getString("server", "") + "|" + p.getString("accountId", "") + "|" + p.getString("accountSession", "")); }
    JSONObject get(String server, String token, String path) throws Exception {
        // A non-2xx status throws, and so does a body that is not a JSON object;
        // try-with-resources closes the response either way.
        try (Response r = http.newCall(new Request.Builder().url(server + path).header("Authorization", "Bearer " + token).build()).execute()) { if (!r.isSuccessful()) throw new IOException(); return new JSONObject(r.body().string()); }
    }
    void load() {
        if (closed) return; lastLoad = System.currentTimeMillis();
        SharedPreferences p = host.getSharedPreferences("call", Activity.MODE_PRIVATE);
        String account = p.getString("accountId", ""), token = p.getString("accountSession", ""), server = p.getString("server", "");
        String user = server + "|" + account + "|" + token;
        // On a new account key, generation is raised so in-flight results are discarded and
        // loading is cleared so a request can start at once; then either the signed-out card or a
        // checking placeholder is shown.
        if (!user.equals(owner)) { owner = user; generation++; loading = false; data = goals = null; loaded.run(); bookingId = bookingLabel = null; reset(); text("다음 학습", 16); if (account.isEmpty()) { bookingId = bookingLabel = null; signedOut(); } else note("다음 학습을 확인하고 있어요.", 14); }
        // While a request is in flight for the same account, repeated calls return here; request
        // captures the number this load must still hold when it returns.
        if (account.isEmpty() || loading) return; loading = true; int request = ++generation;
        io.execute(() -> {
            JSONObject nextData = null, nextGoals = null;
            // The two requests fail on their own: one failure leaves only that payload null.
            try { nextData = get(server, token, "/api/daily-learning"); } catch (Exception ignored) {}
            try { nextGoals = get(server, token, "/api/practice-goals"); } catch (Exception ignored) {}
            JSONObject finalData = nextData, finalGoals = nextGoals;
            host.runOnUiThread(() -> {
                // Nothing is applied if a newer request started, the account changed or the view
                // was closed.
                if (request != generation || !current(user)) return; loading = false; data = finalData; goals = finalGoals;
                // Payloads for different languages are both discarded; a booking can still be
                // shown without them, otherwise the user is asked to reload.
                if (data != null && goals != null && !data.optString("language").equals(goals.optString("language"))) { data = goals = null; loaded.run(); if (bookingId != null) render(); else retry("학습 언어가 바뀌었어요. 최신 상태를 확인해주세요."); return; }
                // Only when both payloads failed and there is no booking is there nothing to
                // render.
                loaded.run(); if (data == null && goals == null && bookingId == null) { retry("다음 학습을 불러오지 못했어요. 수업·복습 메뉴는 계속 이용할 수 있어요."); return; } render();
            });
        });
    }
    /**
     * The reload button calls load() again; with the same account it goes straight to a new
     * request unless one is in flight.
     */
    void retry(String message) { reset(); text("다음 학습", 16); note(message, 14); main("다시 불러오기", this::load); }

    static JSONObject step(JSONArray steps, String key) {
        // Returns the first step whose key matches, or null for a null array or no match.
        for (int i = 0; steps != null && i < steps.length(); i++) { JSONObject step = steps.optJSONObject(i); if (step != null && step.optString("key").equals(key)) return step; }
        return null;
    }
    void progress(JSONArray steps, String next, String language) {
        LinearLayout row = DashboardUi.horizontal(host); row.setGravity(Gravity.TOP); StringBuilder story = new StringBuilder("오늘의 학습 진행");
        for (int i = 0; i < steps.length(); i++) {
            // A step is current only if it is not done and its key equals nextKey, so a finished
            // nextKey step is shown as done.
            JSONObject step = steps.optJSONObject(i); if (step == null) continue; boolean done = step.optString("state").equals("done"), now = !done && step.optString("key").equals(next);
            String title = stepLabel(step, language); LinearLayout cell = StudentUi.column(host); View segment = new View(host); segment.setBackground(StudentUi.surface(host, done ? DONE : now ? WHITE : UPCOMING, 2, false));
            cell.addView(segment, new LinearLayout.LayoutParams(MATCH_PARENT, dp(4))); TextView label = DashboardUi.text(host, (done ? "✓ " : "") + title, 11, now);
            label.setTextColor(done ? DONE : now ? WHITE : ON_DARK); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0, dp(6), 0, 0); cell.addView(label); stepLabels.add(label);
            // Counting cells already added means skipped null steps never cause a leading margin,
            // so margins sit only between cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); if (row.getChildCount() > 0) params.setMarginStart(dp(6)); row.addView(cell, params);
            // For a finished lesson followed by review as next, the description reads "오늘의 학습 진행,
            // AI 수업 완료, 복습 다음 차례".
            story.append(", ").append(title).append(done ? " 완료" : now ? " 다음 차례" : "");
        }
        row.setContentDescription(story); row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The row is read as one node using the summary, and its cells are hidden from
        // accessibility so labels are not read twice.
        for (int i = 0; i < row.getChildCount(); i++) row.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); DashboardUi.gap(root, 16);
    }

    void render() {
        JSONObject todayAction = StudentNextAction.choose(data, goals, bookingId, bookingLabel), action = todayAction.optJSONObject("action");
        JSONArray steps = data == null ? null : data.optJSONArray("steps"); String next = data == null ? "" : data.optString("nextKey"), language = data == null ? "" : data.optString("language");
        JSONObject daily = data == null ? null : data.optJSONObject("nextAction"), currentStep = step(steps, next);
        // The daily step is offered only with no booking, a nextAction and a step matching
        // nextKey, when the chosen action is not a goal, and when goals loaded or the step is not
        // the lesson; for example, if goals failed and nextKey is "lesson", the chosen action is
        // shown instead.
        boolean offerDaily = bookingId == null && daily != null && currentStep != null && !action.optString("type").equals("goal") && (goals != null || !next.equals("lesson"));
        // A newGoal action is not shown while either payload is missing; the retry prompt appears
        // instead.
        if (!offerDaily && action.optString("type").equals("newGoal") && (data == null || goals == null)) { retry("다음 학습을 불러오지 못했어요."); return; }
        reset(); if (steps != null && steps.length() > 0) progress(steps, next, language); note("다음 학습", 12); DashboardUi.gap(root, 4);
        heroTitle = text(offerDaily ? currentStep.optString("title") : todayAction.optString("title"), 18); heroTitle.setMaxLines(2); heroTitle.setEllipsize(TextUtils.TruncateAt.END);
        String description = offerDaily ? currentStep.optString("description") : todayAction.optString("description"); if (!description.isEmpty()) { DashboardUi.gap(root, 4); TextView line = note(description, 13); line.setMaxLines(2); line.setEllipsize(TextUtils.TruncateAt.END); }
        // The chosen action's id is passed even when the daily action is shown, and open() uses it
        // only for goal and booking types.
        JSONObject effective = offerDaily ? daily : action; String bookingArgument = todayAction.optString("id"); main(effective.optString("label"), () -> open(effective, bookingArgument));
        // Only the lesson step can add the alternative button.
        JSONObject alternativeAction = offerDaily && next.equals("lesson") ? currentStep.optJSONObject("alternative") : null; if (alternativeAction != null) alternative(alternativeAction);
    }
    void alternative(JSONObject alternativeAction) {
        // The parent of primary is the row built by main(), so this must run after main() in
        // render; the button shows only an icon and is described for screen readers.
        LinearLayout row = (LinearLayout) primary.getParent(); Button button = new Button(host); button.setText("");
        button.setContentDescription("디지털 휴먼으로 바꾸기"); button.setStateListAnimator(null); button.setElevation(0);
        // Both the TextView and View minimums are cleared so the default button minimums cannot
        // stretch the 52dp square.
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0); button.setPadding(dp(16), dp(16), dp(16), dp(16));
        // mutate() keeps the white tint from changing other users of the same drawable.
        Drawable leading = host.getDrawable(R.drawable.ic_video).mutate(); leading.setTint(WHITE); leading.setBounds(0, 0, dp(20), dp(20));
        button.setCompoundDrawables(leading, null, null, null); button.setBackground(StudentUi.surface(host, 0xFF5A4560, 16, false));
        button.setOnClickListener(v -> { if (!allowed.getAsBoolean()) return; beforeOpen.run(); open(alternativeAction, null); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(52), dp(52)); params.setMarginStart(dp(8)); row.addView(button, params); alternative = button;
    }
    void openNewGoal() { host.startActivity(new Intent(host, PracticeGoalsActivity.class).putExtra("newGoal", true)); }
    /**
     * An unknown or empty type opens review cards, using the action's filter or "due" when it has
     * none.
     */
    void open(JSONObject action, String todayActionId) {
        String type = action.optString("type"); Intent intent;
        if (type.equals("goal")) intent = new Intent(host, PracticeGoalsActivity.class).putExtra("goalId", todayActionId);
        else if (type.equals("newGoal")) { openNewGoal(); return; }
        else if (type.equals("booking")) intent = new Intent(host, BookingsActivity.class).putExtra("bookingId", todayActionId);
        else if (type.equals("voice")) intent = new Intent(host, VoiceLessonActivity.class);
        else if (type.equals("avatar")) intent = new Intent(host, AvatarLessonActivity.class);
        else if (type.equals("result")) intent = new Intent(host, LessonResultActivity.class).putExtra("lessonId", action.optString("lessonId"));
        else if (type.equals("pronunciation")) intent = new Intent(host, PronunciationActivity.class).putExtra("cardId", action.optString("cardId"));
        else intent = new Intent(host, ReviewCardsActivity.class).putExtra("filter", action.optString("filter", "due"));
        host.startActivity(intent);
    }
    /**
     * After this, load() returns at once, pending callbacks fail the generation check, and the
     * executor cannot take new work.
     */
    void close() { closed = true; generation++; io.shutdownNow(); }
}
