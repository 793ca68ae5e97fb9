/*
 * Shows the signed-in learner's practice goals, lets them turn a free-text request into a practice
 * plan, confirm a draft plan and open a voice lesson for it. Every server call goes through
 * runWork, which runs the call on one background thread, locks the screen's inputs and applies the
 * result on the UI thread only if the screen is still current. request builds the authenticated
 * JSON call. render rebuilds the goal list and the selected goal's card from the last response
 * kept in data. load must succeed before create can post, because it supplies the profileId that
 * create sends.
 */
package com.peltedor.call;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose network state lives in its fields and is changed only on the UI thread; the
 * background thread only runs Work bodies.
 */
public class PracticeGoalsActivity extends LearningActivity {
    /**
     * Runs on the io thread; any exception it throws becomes the status text in runWork.
     */
    interface Work { JSONObject run() throws Exception; }
    /**
     * Runs on the UI thread with Work's result, after the inputs are unlocked and busy is cleared.
     */
    interface Done { void run(JSONObject result); }
    SharedPreferences prefs;
    /**
     * Because this has a single thread, queued calls run one after another, and the busy flag
     * keeps a second call from being queued at all.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * callTimeout bounds the whole call, reading the response body included, to 40 seconds.
     */
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(40, TimeUnit.SECONDS).build();
    StudyPageUi page;
    LinearLayout root, form, plans;
    /**
     * requestId is reused as long as the trimmed input still equals requestText, so resending the
     * same request keeps the same id.
     */
    EditText input; TextView status; Button create, reload; String profileId, selectedId, requestId, requestText = ""; JSONObject data, selected;
    /**
     * Each locked view maps to the enabled state it had before locking, compared by identity;
     * epoch grows on every runWork and on destroy, and a callback whose token no longer matches is
     * ignored.
     */
    final Map<View, Boolean> busyViews = new IdentityHashMap<>(); boolean busy = false, destroyed = false, autoCreate = false, composing = false; int epoch = 0;
    /**
     * mutationIds keys are goal id, version, action and the fields JSON; experienceDrafts is keyed
     * by goal id, survives recreation through the saved state and loses a goal's entry once its
     * experience is saved.
     */
    final Map<String, String> mutationIds = new HashMap<>(); final Map<String, JSONObject> experienceDrafts = new HashMap<>();
    /**
     * Walks the whole tree recursively, but only Button, EditText and Spinner are recorded and
     * disabled; other views stay as they are.
     */
    void lockViews(View v) { if (v instanceof Button || v instanceof EditText || v instanceof Spinner) { busyViews.put(v, v.isEnabled()); v.setEnabled(false); } if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lockViews(((ViewGroup) v).getChildAt(i)); }
    /**
     * Restores each view's earlier state, so a button that was disabled before locking stays
     * disabled, then empties the map for the next call.
     */
    void unlockViews() { for (Map.Entry<View, Boolean> item : busyViews.entrySet()) item.getKey().setEnabled(item.getValue()); busyViews.clear(); }
    @Override public void onCreate(Bundle savedState) {
        // These preferences also hold the server base URL, accountSession and accountId that
        // request and runWork read.
        super.onCreate(savedState); prefs = getSharedPreferences("call", MODE_PRIVATE);
        // Saved state from a different account is ignored.
        if (savedState != null && !prefs.getString("accountId", "").equals(savedState.getString("goalOwnerId", ""))) savedState = null;
        // If the saved JSON is malformed, drafts read before the failing key are kept and the rest
        // are skipped.
        if (savedState != null) try { JSONObject saved = new JSONObject(savedState.getString("experienceDrafts", "{}")); Iterator<String> keys = saved.keys(); while (keys.hasNext()) { String key = keys.next(); experienceDrafts.put(key, saved.getJSONObject(key)); } } catch (Exception ignored) {}
        // Every view below is added to the page body held in root, which is what lockViews walks.
        page = new StudyPageUi(this, "나의 다음 대화"); page.attach(); root = page.body;
        root.addView(StudentUi.text(this, "어떤 대화를 준비하고 있나요?", 26, true));
        root.addView(StudentUi.text(this, "원하는 상황을 알려주시면 지금 수준에 맞는 짧은 계획을 만들어요.", 14, false));
        // Setting composing keeps the form open when render runs again, because render hides it
        // otherwise while goals exist.
        StudentUi.button(root, "다른 대화 준비하기", false, () -> { composing = true; form.setVisibility(View.VISIBLE); input.requestFocus(); });
        form = StudentUi.column(this); root.addView(form);
        // Input is capped at 800 characters and may span several lines.
        input = new EditText(this); input.setHint("예: 토요일에 일본 식당에 전화로 예약하고 싶어요"); input.setMinLines(2); input.setMaxLines(5); input.setTextSize(16); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(800)}); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); form.addView(input);
        // The form starts out visible, and render later hides or shows it.
        create = StudentUi.button(form, "연습 계획 만들기", true, this::create);
        form.addView(StudentUi.text(this, "계획 생성은 무료예요. 실제 수업 시작 시 기존 수강권을 사용합니다.", 12, false));
        status = StudentUi.text(this, "목표를 확인하고 있어요.", 14, false); root.addView(status);
        // Stays hidden until a call fails; runWork shows it again in its error path.
        reload = StudentUi.button(root, "최신 목표 다시 불러오기", false, this::load); reload.setVisibility(View.GONE);
        // A goalId extra preselects that goal, and newGoal keeps the form open.
        plans = StudentUi.column(this); root.addView(plans); selectedId = getIntent().getStringExtra("goalId"); composing = getIntent().getBooleanExtra("newGoal", false);
        // On recreation the saved selection wins, falling back to the intent's goalId when none
        // was saved.
        if (savedState != null) { input.setText(savedState.getString("request", "")); requestId = savedState.getString("requestId"); requestText = savedState.getString("requestText", ""); selectedId = savedState.getString("selectedId", selectedId); }
        else { input.setText(getIntent().getStringExtra("request")); autoCreate = input.length() >= 4; composing = composing || autoCreate; }
        // The first load is needed before anything else works, since it fills profileId and data.
        load();
    }
    /**
     * Refuses work while a call id is set or the AI is busy, and tells the user why on the status
     * line.
     */
    boolean blocked() { if (CallApp.app.callId != null || CallApp.app.aiBusy()) { status.setText("진행 중인 수업을 먼저 종료해주세요."); return true; } return false; }
    /**
     * The base must be https or loopback http, or an IOException is thrown before any connection
     * is made. The call is a POST when a body is given, otherwise a GET. The body is parsed as
     * JSON even on failure so its error field can become the message; a non-JSON body throws, and
     * runWork shows that exception's message. try-with-resources closes the response.
     */
    JSONObject request(String path, JSONObject body) throws Exception { String base = prefs.getString("server", ""); if (!base.startsWith("https://") && !base.startsWith("http://127.0.0.1:") && !base.startsWith("http://localhost:")) throw new IOException("HTTPS 서버 주소를 확인해주세요."); Request.Builder request = new Request.Builder().url(base + path).header("Authorization", "Bearer " + prefs.getString("accountSession", "")); if (profileId != null) request.header("X-Learning-Profile", profileId); if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json"))); try (Response response = http.newCall(request.build()).execute()) { JSONObject out = new JSONObject(response.body().string()); if (!response.isSuccessful()) throw new IOException(out.optString("error", "로그인과 연결 상태를 확인해주세요.")); return out; } }
    // Results are dropped if the screen is gone or a newer request started; if the account or server changed meanwhile, the screen closes.
    void runWork(Work work, Done done) { if (busy || destroyed || blocked()) return; busy = true; lockViews(root); reload.setVisibility(View.GONE); int token = ++epoch; String session = prefs.getString("accountSession", ""), base = prefs.getString("server", ""); create.setEnabled(false); page.action.setEnabled(false); status.setText("내 목표와 연습 계획을 확인하고 있어요."); io.execute(() -> { try { JSONObject value = work.run(); runOnUiThread(() -> { if (destroyed || token != epoch) return; if (!session.equals(prefs.getString("accountSession", "")) || !base.equals(prefs.getString("server", ""))) { busy = false; plans.removeAllViews(); input.setText(""); finish(); return; } busy = false; unlockViews(); create.setEnabled(true); done.run(value); }); } catch (Exception e) { runOnUiThread(() -> { if (destroyed || token != epoch) return; if (!session.equals(prefs.getString("accountSession", "")) || !base.equals(prefs.getString("server", ""))) { busy = false; plans.removeAllViews(); input.setText(""); finish(); return; } busy = false; unlockViews(); create.setEnabled(true); status.setText(e.getMessage()); reload.setVisibility(View.VISIBLE); page.action.setEnabled(selected != null); }); } }); }
    /**
     * The goalId query asks the server for that goal as well. autoCreate fires at most once, and
     * only when history is enabled; for example, a request extra of four characters sets
     * autoCreate, so the first successful load posts it automatically.
     */
    void load() { runWork(() -> request("/api/practice-goals" + (selectedId == null ? "" : "?goalId=" + Uri.encode(selectedId)), null), result -> { data = result; profileId = result.optString("profileId"); render(); if (autoCreate && result.optBoolean("historyEnabled")) { autoCreate = false; create(); } }); }
    /**
     * With no profileId yet, this only starts a load, and the user must tap again. Example: a
     * failed post of "restaurant booking" retried unchanged reuses the same requestId, while any
     * edit gets a new UUID. On success the new goal goes first, any older entry with the same id
     * is dropped, and requestId is cleared so the next plan gets a fresh one.
     */
    void create() { if (busy || blocked()) return; if (profileId == null) { load(); return; } String text = input.getText().toString().trim(); if (text.length() < 4) { status.setText("원하는 대화를 네 글자 이상 입력해주세요."); return; } if (requestId == null || !text.equals(requestText)) { requestId = UUID.randomUUID().toString(); requestText = text; } try { JSONObject body = new JSONObject().put("profileId", profileId).put("request", text).put("requestId", requestId); runWork(() -> request("/api/practice-goals", body), result -> { selected = result.optJSONObject("goal"); selectedId = selected.optString("id"); requestId = null; composing = false; JSONArray goals = data.optJSONArray("goals"); JSONArray next = new JSONArray().put(selected); if (goals != null) for (int i = 0; i < goals.length(); i++) if (!goals.optJSONObject(i).optString("id").equals(selectedId)) next.put(goals.optJSONObject(i)); try { data.put("goals", next); } catch (Exception ignored) {} render(); input.clearFocus(); ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(input.getWindowToken(), 0); }); } catch (Exception e) { status.setText("입력 내용을 확인해주세요."); } }
    /**
     * When history is off, only the profile button is shown, so selected stays null. With no goals
     * the form is forced open. Otherwise the first goal is the default, a goal whose id matches
     * selectedId replaces it (the last match wins), and selectedId is rewritten to the chosen
     * goal.
     */
    void render() { plans.removeAllViews(); selected = null; page.footer.setVisibility(View.GONE); boolean enabled = data.optBoolean("historyEnabled"); create.setEnabled(enabled); status.setText(data.optString("languageLabel") + " 학습 목표 · 웹과 Android에서 이어집니다."); if (!enabled) { status.setText("목표와 수업 결과를 이어가려면 학습 프로필에서 대화 저장을 켜주세요. 자유 대화는 그대로 이용할 수 있어요."); StudentUi.button(plans, "학습 프로필 확인", false, () -> startActivity(new Intent(this, StudentAccountActivity.class))); return; } JSONArray goals = data.optJSONArray("goals"); if (goals == null || goals.length() == 0) { form.setVisibility(View.VISIBLE); return; } form.setVisibility(composing ? View.VISIBLE : View.GONE); selected = goals.optJSONObject(0); for (int i = 0; i < goals.length(); i++) if (goals.optJSONObject(i).optString("id").equals(selectedId)) selected = goals.optJSONObject(i); selectedId = selected.optString("id");
        // The list appears only with two or more goals; each button captures its own goal and
        // re-renders locally with no network call.
        if (goals.length() > 1) { LinearLayout list = StudyPageUi.fold(plans, "저장한 다른 목표"); for (int i = 0; i < goals.length(); i++) { JSONObject g = goals.optJSONObject(i); StudentUi.button(list, g.optJSONObject("plan").optString("title"), false, () -> { selectedId = g.optString("id"); render(); }); } }
        // An active goal shows one numbered line: its progress title if present, otherwise the
        // first step. Any other state lists every step, for example three steps as 1., 2., 3.
        JSONObject goal = selected, plan = goal.optJSONObject("plan"); LinearLayout box = StudentUi.card(plans); box.addView(StudentUi.text(this, goal.optString("state").equals("draft") ? "계획 확인" : "확인한 연습 계획", 12, false)); box.addView(StudentUi.text(this, plan.optString("title"), 23, true)); box.addView(StudentUi.text(this, goal.optString("request"), 14, false)); JSONArray steps = plan.optJSONArray("steps"); boolean active = goal.optString("state").equals("active"); for (int s = 0; s < (active ? 1 : steps.length()); s++) box.addView(StudentUi.text(this, (s + 1) + ". " + (active && goal.optJSONObject("progress") != null ? goal.optJSONObject("progress").optString("title") : steps.optString(s)), 16, false));
        // The fold repeats the steps only for active goals, since other states already listed them
        // above, then adds every criterion.
        LinearLayout criteria = StudyPageUi.fold(box, "전체 계획·준비할 내용"); if (active) for (int s = 0; s < steps.length(); s++) criteria.addView(StudentUi.text(this, steps.optString(s), 14, false)); JSONArray cs = plan.optJSONArray("criteria"); for (int c = 0; c < cs.length(); c++) criteria.addView(StudentUi.text(this, cs.optString(c), 14, false));
        // A draft gets an edit button that refills the input and an action that confirms it. Other
        // states open the voice lesson, with the label picked by progress mode: variation,
        // followup or the default.
        box.addView(StudentUi.text(this, "첫 연습은 음성 AI와 최대 15분. 마이크·녹음 안내는 다음 화면에서 확인해요.", 12, false)); if (goal.optString("state").equals("draft")) { StudentUi.button(box, "입력 수정해서 다시 만들기", false, () -> { composing = true; form.setVisibility(View.VISIBLE); input.setText(goal.optString("request")); input.requestFocus(); }); page.action("이 계획으로 연습 준비", true, () -> confirm(goal)); } else page.action(goal.optJSONObject("progress") != null && goal.optJSONObject("progress").optString("mode").equals("variation") ? "변형 연습 준비" : goal.optJSONObject("progress") != null && goal.optJSONObject("progress").optString("mode").equals("followup") ? "경험에서 이어서 연습 준비" : "이 목표로 AI 수업 준비", true, () -> openVoice(goal)); GoalContinuityUi.append(this, box, goal);
        // Only the first lesson whose status is not active gets a result button, because of the
        // break; the tap re-checks busy and blocked at that moment.
        JSONArray lessons = goal.optJSONArray("lessons"); for (int l = 0; l < lessons.length(); l++) { JSONObject lesson = lessons.optJSONObject(l); if (!lesson.optString("status").equals("active")) { StudentUi.button(box, "최근 목표 수업 결과 · 녹음 확인", false, () -> { if (!busy && !blocked()) startActivity(new Intent(this, LessonResultActivity.class).putExtra("lessonId", lesson.optString("id"))); }); break; } } }
    // The same mutation reuses its requestId so that a retry is not applied twice.
    void changeGoal(JSONObject goal, String action, JSONObject fields) { if (busy || blocked()) return; try { String key = goal.optString("id") + ":" + goal.optInt("version") + ":" + action + ":" + fields.toString(); String requestId = mutationIds.get(key); if (requestId == null) { requestId = UUID.randomUUID().toString(); mutationIds.put(key, requestId); } JSONObject body = new JSONObject(fields.toString()).put("profileId", profileId).put("version", goal.optInt("version")).put("requestId", requestId); runWork(() -> request("/api/practice-goals/" + goal.optString("id") + "/" + action, body), r -> { JSONObject updated = r.optJSONObject("goal"); JSONArray goals = data.optJSONArray("goals"); for (int i = 0; i < goals.length(); i++) if (goals.optJSONObject(i).optString("id").equals(updated.optString("id"))) try { goals.put(i, updated); } catch (Exception ignored) {} selectedId = updated.optString("id"); if (action.equals("experience")) experienceDrafts.remove(selectedId); render(); status.setText(action.equals("experience") ? "경험을 저장했어요. 다음 목표 수업에서 먼저 반영합니다." : "다음 연습으로 이동했어요."); }); } catch (Exception e) { status.setText("최신 목표를 다시 불러와주세요."); } }
    /**
     * busy is cleared before the callback runs, so the load here is not refused; the voice screen
     * opens with the returned goal while the list refreshes behind it.
     */
    void confirm(JSONObject goal) { try { JSONObject body = new JSONObject().put("profileId", profileId).put("version", goal.optInt("version")); runWork(() -> request("/api/practice-goals/" + goal.optString("id") + "/confirm", body), result -> { selected = result.optJSONObject("goal"); openVoice(selected); load(); }); } catch (Exception e) { status.setText("계획을 다시 확인해주세요."); } }
    /**
     * Without progress the title is the plan's alone. The variant falls back to "constraint" when
     * the goal has none.
     */
    void openVoice(JSONObject goal) { if (busy || blocked()) return; startActivity(new Intent(this, VoiceLessonActivity.class).putExtra("goalId", goal.optString("id")).putExtra("goalVersion", goal.optInt("version")).putExtra("goalProfileId", goal.optString("profileId")).putExtra("goalTitle", goal.optJSONObject("plan").optString("title") + (goal.optJSONObject("progress") == null ? "" : " · " + goal.optJSONObject("progress").optString("title"))).putExtra("goalVariant", goal.optString("variant", "constraint"))); }
    /**
     * accountId is stored so that onCreate can drop this state if a different account restores it.
     */
    @Override protected void onSaveInstanceState(Bundle out) { out.putString("goalOwnerId", prefs.getString("accountId", "")); out.putString("experienceDrafts", new JSONObject(experienceDrafts).toString()); out.putString("request", input.getText().toString()); out.putString("requestId", requestId); out.putString("requestText", requestText); out.putString("selectedId", selectedId); super.onSaveInstanceState(out); }
    /**
     * Refreshes when the screen returns, but only after a first successful load and while no call
     * is running.
     */
    @Override public void onResume() { super.onResume(); if (data != null && !busy) load(); }
    /**
     * Bumping epoch makes any pending callback return early; shutdown still lets a running task
     * finish, but its result is ignored.
     */
    @Override public void onDestroy() { destroyed = true; epoch++; io.shutdown(); super.onDestroy(); }
}
