/*
 * Shows the outcome of one lesson: it reads the account, session and server from the "call"
 * preferences, fetches the lesson report on a single background thread, and rebuilds the page on
 * the UI thread. Each server reply is handed back through runOnUiThread, and most callbacks first
 * check current(), which fails once the activity is closing or any stored login value has changed.
 * A shared busy flag makes the wrapped buttons ignore taps while a request runs. Recordings under
 * files/recordings are offered only when their ownership checks pass. Inline audio playback holds
 * audio focus, a MediaPlayer and a 300 ms progress ticker, and stopAudio releases all three
 * together.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields below are replaced whenever render or renderUnavailable rebuilds the page body, so
 * code that runs later must null-check them or compare them against a reference it captured
 * earlier.
 */
public class LessonResultActivity extends LearningActivity {
    /**
     * With a single thread, requests run one at a time in the order they were submitted, so a
     * follow-up such as the viewed mark always runs after the load that queued it.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    /**
     * Bound to the main looper so that audioTick updates the SeekBar and time label on the UI
     * thread.
     */
    final Handler audioHandler = new Handler(Looper.getMainLooper());
    StudyPageUi page;
    LinearLayout root;
    LinearLayout tiles;
    LinearLayout keyCard;
    TextView status;
    TextView durationValue;
    TextView correctionValue;
    TextView keyOriginal;
    /**
     * audioLabel keeps the idle caption of the audio button so that stopAudio can put it back
     * after pause or playback text replaced it.
     */
    Button audioButton; String audioLabel;
    SeekBar audioProgress;
    TextView audioTime;
    TextView dailyText;
    TextView nextText;
    Button dailyRetry;
    Button homeButton;
    Button practiceButton;
    SharedPreferences prefs;
    MediaPlayer audioPlayer;
    AudioFocusRequest audioFocus;
    String account;
    String session;
    String base;
    String id;
    /**
     * True while a load, review, feedback save or card lookup is in flight; button() wrappers and
     * the practice button drop taps while it is set, and home() refuses to leave.
     */
    boolean busy;
    JSONObject data;
    /**
     * Reschedules itself every 300 ms for as long as a player exists, and ends playback as soon as
     * the screen stops being current or a call or AI session starts. Example: position 83500 ms
     * and total 125000 ms give 83500/60000=1 minute and 83500/1000%60=23 seconds, so the label
     * reads "01:23 / 02:05".
     */
    final Runnable audioTick = new Runnable() {
        @Override
        public void run() {
            if (audioPlayer == null) return;
            if (!current() || CallApp.app.callId != null || CallApp.app.aiBusy()) {
                stopAudio();
                return;
            }
            try {
                int position = audioPlayer.getCurrentPosition();
                int total = audioPlayer.getDuration();
                audioProgress.setProgress(position);
                audioTime.setText(String.format(Locale.KOREA, "%02d:%02d / %02d:%02d", position / 60_000, position / 1_000 % 60, total / 60_000, total / 1_000 % 60));
                audioHandler.postDelayed(this, 300);
            } catch (Exception ignored) {
                stopAudio();
            }
        }
    };

    /**
     * The cast truncates, so with density 2.75, dp(1) is 2 pixels and dp(10) is 27.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    TextView text(LinearLayout parent, String value, int sp) {
        TextView view = StudentUi.text(this, value, sp, false);
        parent.addView(view);
        return view;
    }
    /**
     * These overloads add their card to the page body; the two-argument form lets sections nest
     * cards inside folds or other cards.
     */
    LinearLayout card(int color) { return card(root, color); }
    LinearLayout card(LinearLayout parent, int color) { LinearLayout card = StudentUi.card(parent); card.setBackground(StudentUi.surface(this, color, 22, true)); return card; }
    /**
     * The action is wrapped so that a tap does nothing while busy is true, which keeps two
     * requests from being started by double taps.
     */
    Button button(LinearLayout parent, String label, Runnable action) { return StudentUi.button(parent, label, false, () -> { if (!busy) action.run(); }); }
    /**
     * Guard used before navigation or playback. It returns true and stops audio when the screen is
     * stale. It returns true with a status message while a call or AI session is active. Otherwise
     * it returns false.
     */
    boolean blocked() {
        if (!current()) { stopAudio(); return true; }
        if (CallApp.app.callId == null && !CallApp.app.aiBusy()) return false;
        status.setText("진행 중인 수업을 먼저 종료해주세요.");
        return true;
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The three stored values are captured here once; current() later compares them with the
        // live preferences to detect a logout, an account switch or a server change.
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        account = prefs.getString("accountId", "");
        session = prefs.getString("accountSession", "");
        base = prefs.getString("server", "");
        id = getIntent().getStringExtra("lessonId");
        page = new StudyPageUi(this, "수업 돌아보기");
        page.attach();
        root = page.body;
        status = text(root, "수업 결과를 준비하고 있어요.", 14);
        // The lesson id must be exactly 36 characters of hex digits or hyphens, and an account
        // must be stored. If not, the page keeps only this message and nothing is loaded.
        if (id == null || !id.matches("[a-fA-F0-9-]{36}") || account.isEmpty()) { status.setText("학생 계정과 수업을 확인해주세요."); return; }
        // Records stored only on this device skip the server entirely and show just the local
        // media section.
        if (getIntent().getBooleanExtra("localOnly", false)) renderUnavailable("기기에 저장한 기록이에요. 연결된 수업 결과는 없어요.");
        else load();
    }

    /**
     * Sends a GET, or a POST with an empty JSON object when post is true, authorised with the
     * stored session. Any non-2xx reply throws an IOException whose message is shown to the user.
     * A body that is not a JSON object throws from the parser. try-with-resources closes the
     * response either way.
     */
    JSONObject request(String path, boolean post) throws Exception {
        Request.Builder request = new Request.Builder().url(base + path).header("Authorization", "Bearer " + session);
        if (post) request.post(RequestBody.create("{}", MediaType.get("application/json")));
        try (Response response = http.newCall(request.build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("수업 결과를 불러오지 못했어요. 로그인 상태와 대화 저장 설정을 확인해주세요.");
            return new JSONObject(response.body().string());
        }
    }
    /**
     * busy is set before the task is queued, so taps made while the fetch waits are already
     * ignored.
     */
    void load() {
        busy = true;
        if (page != null) page.action.setEnabled(false);
        io.execute(() -> {
            try {
                JSONObject loaded = request("/api/workspace/lessons/" + id, false);
                runOnUiThread(() -> {
                    // A result that arrives after the account changed or the screen closed is
                    // thrown away.
                    if (!current()) return;
                    busy = false;
                    // render runs before data is stored, so a malformed report leaves data
                    // unchanged and shows the format message instead. The viewed mark is posted,
                    // and its failures ignored, only for non-human lessons that ended as completed
                    // or interrupted. loadDaily must follow render because the footer text it
                    // fills is created by bar() inside render.
                    try { render(loaded); data = loaded;
                        if (!loaded.getJSONObject("lesson").optString("teacherType").equals("human") && Arrays.asList("completed", "interrupted").contains(loaded.getJSONObject("lesson").optString("status"))) io.execute(() -> { try { request("/api/daily-learning/results/" + id + "/viewed", true); } catch (Exception ignored) { } });
                        loadDaily(); }
                    catch (Exception ignored) { status.setText("수업 결과 형식을 확인해주세요."); }
                });
            } catch (Exception ignored) { runOnUiThread(() -> { if (!current()) return; busy = false; renderUnavailable("수업 결과를 불러오지 못했어요. 이 기기의 녹음·영상은 아래에서 확인할 수 있어요."); }); }
        });
    }
    /**
     * All three stored values must still equal the ones captured in onCreate, and the activity
     * must be neither finishing nor destroyed.
     */
    boolean current() { return !isFinishing() && !isDestroyed() && account.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")) && base.equals(prefs.getString("server", "")); }
    /**
     * Playback is stopped before the audio views are cleared, so stopAudio can still reset them.
     * The footer is hidden, and the reload button is offered only for records that have a server
     * copy.
     */
    void renderUnavailable(String message) {
        stopAudio(); audioButton = null; audioProgress = null; audioTime = null; root.removeAllViews(); status = text(root, message, 14);
        String label = getIntent().getStringExtra("recordLabel"); if (label != null) text(root, label, 21);
        renderMedia(root, false); page.footer.setVisibility(View.GONE);
        if (!getIntent().getBooleanExtra("localOnly", false)) button(root, "수업 결과 다시 불러오기", this::load);
        button(root, "수업 기록으로 돌아가기", this::finish);
    }

    /**
     * Playback needs a live screen, a wav state of "ready" or "partial" for this lesson and
     * account, and a file named exactly after the lesson id, so no other path can be played.
     */
    boolean canPlayAudio(File file) { return current() && OwnedLessonMedia.state(new File(getFilesDir(), "recordings"), id, "wav", account).matches("ready|partial") && file.getName().equals(id + ".wav"); }
    /**
     * Clears every cached view reference and the page body first, so a refresh through load()
     * rebuilds from scratch. "report" and "lesson" are required: if either is missing
     * getJSONObject throws, and load() reports a format problem.
     */
    void render(JSONObject loaded) throws Exception {
        stopAudio(); audioButton = null; audioProgress = null; audioTime = null; root.removeAllViews(); keyCard = null; keyOriginal = null; practiceButton = null;
        JSONObject report = loaded.getJSONObject("report"); JSONObject lesson = loaded.getJSONObject("lesson");
        JSONArray corrections = report.optJSONArray("corrections");
        boolean hasCorrection = corrections != null && corrections.length() > 0;
        // "processing" means corrections may still be on their way, so each correction section
        // offers a refresh that calls load() again.
        boolean processing = loaded.optString("feedbackRecovery").equals("processing");
        JSONObject goal = report.optJSONObject("practiceGoal");
        TextView eyebrow = text(root, headline(lesson, goal), 13); StudentUi.muted(eyebrow);
        TextView title = text(root, "수고했어요! 이번 수업 정리", 24); title.setTypeface(null, android.graphics.Typeface.BOLD); title.setAccessibilityHeading(true);
        status = text(root, report.optString("summary"), 14);
        tiles(lesson, corrections == null ? 0 : corrections.length());
        // The first correction becomes the highlighted key card. When there is no correction, the
        // empty card offers either a refresh or the review cards, depending on the processing
        // flag.
        if (hasCorrection) { keyCorrection(corrections.getJSONObject(0)); if (processing) button(keyCard, "교정 결과 새로고침", this::load); }
        else { LinearLayout empty = card(0xFFFFFDF9); text(empty, processing ? "교정 표현을 확인하고 있어요. 잠시 후 새로고침해주세요." : "이번 수업에는 저장된 교정이 없어요", 16).setTypeface(null, android.graphics.Typeface.BOLD); button(empty, processing ? "교정 결과 새로고침" : "이 수업 복습 카드 연습하기 ↗", processing ? this::load : this::openCards); }

        // This column gathers the optional folded sections (extra corrections, media, transcript)
        // under a single 4 dp gap.
        LinearLayout archives = StudentUi.column(this); LinearLayout.LayoutParams archiveGap = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); archiveGap.topMargin = dp(4); root.addView(archives, archiveGap);
        // Example: with 3 corrections, the fold is labelled with 2 and holds indexes 1 and 2,
        // because index 0 is already shown in the key card.
        if (hasCorrection && corrections.length() > 1) { LinearLayout more = fold(archives, "교정 표현 " + (corrections.length() - 1) + "개 더 보기"); for (int i = 1; i < corrections.length(); i++) correction(more, corrections.getJSONObject(i)); }
        renderMedia(archives, true); JSONObject detail = loaded.optJSONObject("detail"); JSONArray transcript = detail == null ? null : detail.optJSONArray("transcript");
        // Any role other than "user", including a missing one, is shown with the teacher prefix.
        if (transcript != null && transcript.length() > 0) { LinearLayout all = fold(archives, "전체 대화 보기"); for (int i = 0; i < transcript.length(); i++) { JSONObject item = transcript.getJSONObject(i); text(all, (item.optString("role").equals("user") ? "나: " : "선생님: ") + item.optString("text"), 14); } }
        JSONArray strengths = report.optJSONArray("strengths"); LinearLayout strong = card(Color.WHITE); text(strong, "오늘 잘한 점", 18).setTypeface(null, android.graphics.Typeface.BOLD);
        if (strengths == null || strengths.length() == 0) text(strong, "평가할 수 있는 저장된 영어 발화가 없어요.", 14);
        else { JSONObject best = strengths.getJSONObject(0); text(strong, best.optString("title"), 16); text(strong, best.optString("text"), 14); LinearLayout more = fold(strong, "근거와 잘한 점 더 보기"); for (int i = 0; i < strengths.length(); i++) { JSONObject item = strengths.getJSONObject(i); text(more, item.optString("title") + "\n" + item.optString("evidence"), 14); } }
        // Stage indexes from the server are zero-based, so index 2 is shown as stage 3. An active
        // plan with a next stage offers the next voice lesson, keyed by assessmentId. An active
        // plan whose completed count equals a non-zero total offers the retest instead.
        JSONObject progress = report.optJSONObject("curriculum"); if (progress != null) { LinearLayout curve = card(StudentUi.TINT); text(curve, "커리큘럼 진행", 19); text(curve, progress.optInt("completed") + " / " + progress.optInt("total") + "단계 완료", 14); JSONObject stage = progress.optJSONObject("stage"), next = progress.optJSONObject("next"); if (stage != null) text(curve, "이번 수업 · " + (stage.optInt("index") + 1) + "단계 " + stage.optString("title"), 15); if (progress.optBoolean("active") && next != null) { text(curve, "다음 연습 · " + (next.optInt("index") + 1) + "단계 " + next.optString("title"), 16); button(curve, "다음 단계 연습하기", () -> { if (!blocked()) startActivity(new Intent(this, VoiceLessonActivity.class).putExtra("prescriptionId", progress.optString("assessmentId"))); }); } else if (progress.optBoolean("active") && progress.optInt("total") > 0 && progress.optInt("completed") == progress.optInt("total")) { StudentUi.button(curve, "재진단 준비하기", true, () -> { if (!blocked()) startActivity(new Intent(this, AssessmentActivity.class).putExtra("openRetest", true)); }); } }
        // The practice goal card; its button opens the goal editor for this goal's id, after the
        // blocked() check.
        if (goal != null) { LinearLayout active = card(StudentUi.TINT); text(active, "준비 중인 대화", 13); text(active, goal.optJSONObject("plan").optString("title"), 21); text(active, goal.optString("request"), 14); if (goal.optJSONObject("stage") != null) text(active, "이번 연습 · " + goal.optJSONObject("stage").optString("title"), 15); if (goal.optJSONObject("experience") != null) text(active, "이번 수업에 반영한 실제 경험: " + goal.optJSONObject("experience").optString("notes"), 14); text(active, "실제 저장된 대화와 교정입니다. 목표 달성을 자동으로 판정하지 않아요.", 12); button(active, "이 목표로 다음 연습 준비", () -> { if (!blocked()) startActivity(new Intent(this, PracticeGoalsActivity.class).putExtra("goalId", goal.optString("id"))); }); }
        // The next-topic card appears only when there is no practice goal. review(null) only
        // reserves the review, while the other two buttons also open a lesson screen.
        JSONObject next = report.optJSONObject("nextPractice"); if (next != null && goal == null) { LinearLayout section = card(StudentUi.TINT); text(section, "다음 대화의 주제", 13); text(section, next.optString("title"), 19).setTypeface(null, android.graphics.Typeface.BOLD); LinearLayout detailBox = fold(section, "다음 수업 복습 설정"); text(detailBox, next.optString("prompt"), 14); if (report.optBoolean("reviewAvailable")) { button(detailBox, "다음 AI 수업에 복습 예약", () -> review(null)); button(detailBox, "복습하고 음성 AI로 이어가기 ↗", () -> review(VoiceLessonActivity.class)); button(detailBox, "복습하고 디지털 휴먼과 이어가기 ↗", () -> review(AvatarLessonActivity.class)); } else text(detailBox, "대화 저장이 켜진 완료 AI 수업에서 복습을 연결할 수 있어요.", 13); }
        feedbackForm(lesson);
        text(root, report.optString("note"), 12);
        button(root, "수업 내역으로 돌아가기", this::finish);
        bar();
    }
    /**
     * Builds the small heading from up to three parts joined by " · ": the start time in Seoul
     * time, the teacher kind, and the topic. Example: teacherType "avatar", no startedAt and topic
     * "work" give "디지털 휴먼 · 비즈니스 회화".
     */
    static String headline(JSONObject lesson, JSONObject goal) {
        List<String> parts = new ArrayList<>(); SimpleDateFormat day = new SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA); day.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        if (lesson.optLong("startedAt") > 0) parts.add(day.format(new Date(lesson.optLong("startedAt"))));
        // A JSON null name becomes empty here, and the literal text "null" is also treated as no
        // name on the next line.
        String type = lesson.optString("teacherType"); String teacher = lesson.isNull("teacherName") ? "" : lesson.optString("teacherName").trim();
        parts.add(type.equals("voice") ? "음성 AI" : type.equals("avatar") ? "디지털 휴먼" : type.equals("human") ? (teacher.isEmpty() || teacher.equals("null") ? "외국인 강사" : "외국인 강사 " + teacher) : "수업");
        // A practice plan title takes priority over the lesson topic. An unknown topic maps to
        // empty and is left out of the heading.
        JSONObject plan = goal == null ? null : goal.optJSONObject("plan"); String topic = plan != null ? plan.optString("title") : topicLabel(lesson.isNull("topic") ? "" : lesson.optString("topic")); if (!topic.isEmpty()) parts.add(topic);
        return TextUtils.join(" · ", parts);
    }
    static String topicLabel(String value) { switch (value) { case "daily": return "일상 이야기"; case "travel": return "여행 회화"; case "work": return "비즈니스 회화"; default: return ""; } }
    /**
     * Rounds to the nearest minute, so anything under 30 seconds rounds to 0 and shows the
     * under-one-minute text. Example: 90000 ms is 1.5, which rounds to 2 minutes.
     */
    static String duration(long millis) { long minutes = Math.round(millis / 60_000.0); return minutes < 1 ? "1분 미만" : StudentDashboard.minutes((int) minutes); }

    void tiles(JSONObject lesson, int correctionCount) {
        tiles = new LinearLayout(this); tiles.setBaselineAligned(false); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); layout.topMargin = dp(12); root.addView(tiles, layout);
        // A duration is shown only when both timestamps are positive and the end is not before the
        // start; otherwise the tile shows a dash and an unknown-duration description.
        long started = lesson.optLong("startedAt"), ended = lesson.optLong("endedAt"); boolean measured = started > 0 && ended > 0 && ended >= started;
        String talk = measured ? duration(ended - started) : "—"; durationValue = tile("대화 시간", talk, measured ? "대화 시간 " + talk : "대화 시간 확인할 수 없음", 0);
        correctionValue = tile("교정 표현", correctionCount + "개", "교정 표현 " + correctionCount + "개", dp(10));
    }
    /**
     * Zero width with weight 1 makes the tiles share the row equally. The box is announced as a
     * single unit through its description, and its two texts are hidden from accessibility so they
     * are not read twice.
     */
    TextView tile(String label, String value, String speech, int gap) { LinearLayout box = StudentUi.column(this); box.setBackground(StudentUi.surface(this, 0xFFFFFDF9, 16, true)); box.setPadding(dp(16), dp(10), dp(16), dp(10)); LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1); layout.leftMargin = gap; tiles.addView(box, layout); TextView small = text(box, label, 13); StudentUi.muted(small); TextView number = text(box, value, 22); number.setTypeface(null, android.graphics.Typeface.BOLD); box.setContentDescription(speech); box.setScreenReaderFocusable(true); small.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); number.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return number; }

    void keyCorrection(JSONObject item) {
        keyCard = StudentUi.card(root); GradientDrawable shape = StudentUi.surface(this, 0xFFFFFDF9, 22, false); shape.setStroke(dp(2), StudentUi.BLUE); keyCard.setBackground(shape);
        TextView badge = text(keyCard, "핵심 교정", 13); badge.setTextColor(StudentUi.BLUE); badge.setTypeface(null, android.graphics.Typeface.BOLD); badge.setAccessibilityHeading(true);
        // Strikethrough is not spoken aloud, so the content description states outright that this
        // is the sentence to fix.
        StudentUi.muted(text(keyCard, "내가 말한 문장", 12)); String wrong = item.optString("original"); keyOriginal = text(keyCard, wrong, 15); StudentUi.muted(keyOriginal); keyOriginal.setPaintFlags(keyOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); keyOriginal.setContentDescription("내가 말한 문장, 고칠 부분: " + wrong);
        StudentUi.muted(text(keyCard, "이렇게 말해보세요", 12)); String improved = item.optString("improved"); TextView correct = text(keyCard, improved, 22); correct.setTextColor(StudentUi.BLUE); correct.setTypeface(null, android.graphics.Typeface.BOLD);
        if (!item.optString("explanation").isEmpty()) text(keyCard, item.optString("explanation"), 14);
        // This button is built directly rather than through button(), so it checks busy itself
        // before starting the card lookup.
        practiceButton = StudentUi.button(keyCard, "이 문장 발음 연습", true, () -> { if (!busy) pronunciation(improved); });
        button(keyCard, "이 수업 복습 카드 연습하기 ↗", this::openCards);
    }
    /**
     * Replaces the toggle listener from StudyPageUi.fold so it also updates the label sign and the
     * spoken state. After opening, it posts so sizes are measured, then scrolls to a rectangle of
     * height min(toggle+box, max(toggle, viewport)). Example: toggle 48, box 900 and viewport 600
     * give min(948, 600) = 600.
     */
    LinearLayout fold(LinearLayout parent, String label) { LinearLayout box = StudyPageUi.fold(parent, label); Button toggle = ((StudyPageUi.Fold) box.getTag()).toggle; toggle.setStateDescription("접힘"); toggle.setOnClickListener(v -> { boolean open = box.getVisibility() != View.VISIBLE; box.setVisibility(open ? View.VISIBLE : View.GONE); toggle.setText(label + (open ? "  −" : "  +")); toggle.setStateDescription(open ? "펼침" : "접힘"); if (open) box.post(() -> toggle.requestRectangleOnScreen(new Rect(0, 0, toggle.getWidth(), Math.min(toggle.getHeight() + box.getHeight(), Math.max(toggle.getHeight(), page.scroll.getHeight()))), true)); }); return box; }

    /**
     * The footer is cleared and rebuilt on every render. The divider is at least one pixel tall
     * even at low density.
     */
    void bar() { LinearLayout footer = page.footer; footer.removeAllViews(); footer.setVisibility(View.VISIBLE); footer.setBackgroundColor(StudentUi.BG); footer.setPadding(dp(20), 0, dp(20), dp(10)); View divider = new View(this); divider.setBackgroundColor(0xFFDDD8E5); footer.addView(divider, new LinearLayout.LayoutParams(MATCH_PARENT, Math.max(1, dp(1)))); LinearLayout combined = new LinearLayout(this); combined.setGravity(android.view.Gravity.CENTER_VERTICAL); combined.setBaselineAligned(false); LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); rowLayout.topMargin = dp(8); footer.addView(combined, rowLayout);
        LinearLayout messages = StudentUi.column(this); combined.addView(messages, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // The retry button stays hidden until a daily-learning load fails.
        dailyText = StudentUi.text(this, "오늘의 학습을 확인하고 있어요", 15, true); messages.addView(dailyText); nextText = StudentUi.text(this, "", 13, false); StudentUi.muted(nextText); nextText.setVisibility(View.GONE); messages.addView(nextText); dailyRetry = StudentUi.button(messages, "다시 시도", false, this::loadDaily); dailyRetry.setMinHeight(dp(48)); dailyRetry.setMinimumHeight(dp(48)); dailyRetry.setPadding(dp(16), dp(8), dp(16), dp(8)); LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); buttonLayout.topMargin = dp(4); dailyRetry.setLayoutParams(buttonLayout); dailyRetry.setVisibility(View.GONE);
        // A negative attribute means "state absent", so a disabled button uses the muted color and
        // every other state uses white.
        homeButton = StudentUi.button(combined, "홈으로", false, this::home); homeButton.setBackground(StudentUi.buttonBackground(this, StudentUi.INK, false)); homeButton.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] }, new int[] { StudentUi.MUTED, Color.WHITE })); homeButton.setPadding(dp(20), dp(12), dp(20), dp(12)); LinearLayout.LayoutParams home = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT); home.leftMargin = dp(12); homeButton.setLayoutParams(home);
    }
    void loadDaily() {
        // Does nothing until bar() has built the footer. The captured view lets a late reply
        // detect that a re-render has replaced the footer in the meantime.
        if (dailyText == null) return; TextView view = dailyText; view.setText("오늘의 학습을 확인하고 있어요"); nextText.setVisibility(View.GONE); dailyRetry.setVisibility(View.GONE);
        // A reply counts only if it has "completed" and a steps array; failures and incomplete
        // replies both reach showDaily as null.
        io.execute(() -> { JSONObject value = null; try { JSONObject daily = request("/api/daily-learning", false); if (daily.has("completed") && daily.optJSONArray("steps") != null) value = daily; } catch (Exception ignored) { } JSONObject result = value; runOnUiThread(() -> { if (current() && dailyText == view) showDaily(result); }); });
    }
    void showDaily(JSONObject data) {
        // Null means the load failed, so the retry button is shown and the next-step line is
        // hidden.
        if (data == null) { dailyText.setText("오늘의 학습을 불러오지 못했어요"); nextText.setVisibility(View.GONE); dailyRetry.setVisibility(View.VISIBLE); return; }
        // Progress is always shown out of 4. A null nextKey becomes empty, which means everything
        // is done. The loop does not break, so the last step with a matching key wins.
        dailyRetry.setVisibility(View.GONE); dailyText.setText("오늘의 학습 " + data.optInt("completed") + "/4"); String next = data.isNull("nextKey") ? "" : data.optString("nextKey"); JSONObject step = null; JSONArray steps = data.optJSONArray("steps"); for (int i = 0; steps != null && i < steps.length(); i++) if (next.equals(steps.optJSONObject(i) == null ? null : steps.optJSONObject(i).optString("key"))) step = steps.optJSONObject(i);
        // When no step matches the key, a minimal object holding only the key is passed to
        // stepLabel. An empty label shows the all-done text.
        try { if (step == null && !next.isEmpty()) step = new JSONObject().put("key", next); } catch (JSONException ignored) { } String label = next.isEmpty() ? "" : TodayLearningView.stepLabel(step, data.optString("language")); nextText.setText(label.isEmpty() ? "오늘의 학습을 모두 마쳤어요" : "다음 · " + label); nextText.setVisibility(View.VISIBLE);
    }
    void home() {
        CallApp app = CallApp.app;
        // Leaving is refused while a request runs or while a call, AI session, dialing or saving
        // is in progress; the message differs for the busy case.
        if (busy || app.callId != null || app.aiBusy() || app.service != null && (app.service.isDialing() || app.service.isSaving())) {
            String message = busy ? "저장이 끝난 뒤 홈으로 이동할 수 있어요." : "진행 중인 수업·녹음을 먼저 마쳐주세요.";
            status.setText(message); Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); return;
        }
        if (!current()) return; stopAudio();
        // Clear-top with single-top brings back the existing main screen on its today view, and
        // this screen finishes.
        startActivity(new Intent(this, MainActivity.class).setAction(MainActivity.ACTION_OPEN_TODAY).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish();
    }

    /**
     * A video counts when its manifest passes owns(); audio counts when canPlayAudio passes. The
     * fold label says "partial" only when there is no owned video and the wav state is partial.
     * Files are tried wav first, then mp4. The wav gets an inline player whose SeekBar stays
     * disabled until preparation finishes; the mp4 opens the playback screen. The audio caption
     * depends on owns(wav), so audio without a complete manifest gets the partial caption.
     */
    void renderMedia(LinearLayout parent, boolean foldable) { File directory = new File(getFilesDir(), "recordings"); File avatarVideo = new File(directory, id + ".mp4"); boolean avatar = owns(avatarVideo); boolean incompleteAudio = !avatar && canPlayAudio(new File(directory, id + ".wav")) && OwnedLessonMedia.state(directory, id, "wav", account).equals("partial"); boolean local = avatar || canPlayAudio(new File(directory, id + ".wav")); LinearLayout panel; if (foldable && local) { panel = fold(parent, incompleteAudio ? "내 녹음 듣기 · 부분 녹음" : "내 녹음 듣기 · 이 기기에 저장됨"); } else { panel = card(parent, Color.WHITE); TextView label = text(panel, "녹음·영상 다시 보기", 19); label.setTypeface(null, android.graphics.Typeface.BOLD); } boolean played = false; for (String extension : new String[] { "wav", "mp4" }) { File file = new File(getFilesDir(), "recordings/" + id + "." + extension); if (!(extension.equals("wav") ? canPlayAudio(file) : owns(file))) continue; played = true; if (extension.equals("wav")) { audioLabel = owns(file) ? "▶ 이 수업 음성 듣기" : "부분 녹음 듣기"; audioButton = button(panel, audioLabel, () -> toggleAudio(file)); audioProgress = new SeekBar(this); audioProgress.setContentDescription("수업 녹음 재생 위치"); audioProgress.setEnabled(false); panel.addView(audioProgress); audioTime = text(panel, "재생할 준비가 되었어요.", 12); audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar seek, int progress, boolean user) { if (user && audioPlayer != null) audioPlayer.seekTo(progress); } public void onStartTrackingTouch(SeekBar seek) { } public void onStopTrackingTouch(SeekBar seek) { } }); } else { button(panel, "▶ 양쪽 영상·음성 보기", () -> { if (blocked()) return; stopAudio(); startActivity(new Intent(this, RecordingPlaybackActivity.class).putExtra("recordingId", id)); }); } } text(panel, OwnedLessonMedia.label(new File(getFilesDir(), "recordings"), id, account), 12); if (!played) text(panel, "이 휴대폰에 완성된 녹음·영상이 없어요. 녹화한 브라우저나 기기에서 확인해주세요.", 14); LinearLayout savePanel = StudyPageUi.fold(panel, "저장 상태·복구 안내"); text(savePanel, "파일은 녹화한 기기에 보관됩니다. 저장 중이거나 중단됐다면 상태를 다시 확인해주세요.", 13); button(savePanel, "저장 상태 다시 확인 · 중단된 영상 복구 확인", () -> { if (blocked()) return; QualityDiagnostics.inspect(this, id); Toast.makeText(this, "저장 상태를 확인 중입니다. 잠시 후 결과를 다시 열어주세요.", Toast.LENGTH_LONG).show(); }); }
    /**
     * Extra corrections are plain text, without the strikethrough or the practice buttons that the
     * key card has.
     */
    void correction(LinearLayout parent, JSONObject item) { text(parent, "내가 말한 문장", 12); text(parent, item.optString("original"), 15); text(parent, "이렇게 말해보세요", 12); text(parent, item.optString("improved"), 22).setTextColor(StudentUi.BLUE); text(parent, item.optString("explanation"), 14); }
    void openCards() { if (blocked()) return; stopAudio(); startActivity(new Intent(this, ReviewCardsActivity.class).putExtra("lessonId", id)); }
    /**
     * With a player already present this only pauses or resumes it. Otherwise it requests
     * transient audio focus, and a refusal throws into the catch, which resets the view. The
     * button stays disabled until the prepared callback. That callback re-checks that this player
     * is still the active one, that the file is still playable and that no call has started. A
     * negative focus change, meaning focus was lost, stops playback.
     */
    void toggleAudio(File file) {
        if (blocked()) return;
        if (!canPlayAudio(file)) { stopAudio(); return; }
        try {
            if (audioPlayer != null) { if (audioPlayer.isPlaying()) { audioPlayer.pause(); audioButton.setText("▶ 이어서 듣기"); } else { audioPlayer.start(); audioButton.setText("Ⅱ 일시 정지"); } return; }
            AudioManager audio = getSystemService(AudioManager.class); AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(); audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(attributes).setOnAudioFocusChangeListener(change -> { if (change < 0) stopAudio(); }).build(); if (audio.requestAudioFocus(audioFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) throw new IOException(); audioPlayer = new MediaPlayer(); MediaPlayer player = audioPlayer; player.setAudioAttributes(attributes); player.setDataSource(file.getAbsolutePath()); audioButton.setEnabled(false); audioTime.setText("녹음을 준비하고 있어요."); player.setOnPreparedListener(prepared -> { if (audioPlayer != prepared || !canPlayAudio(file) || CallApp.app.callId != null || CallApp.app.aiBusy()) { stopAudio(); return; } audioButton.setEnabled(true); audioButton.setText("Ⅱ 일시 정지"); audioProgress.setEnabled(true); audioProgress.setMax(prepared.getDuration()); prepared.start(); audioHandler.post(audioTick); });
            // Returning true from the error listener marks the error as handled, so the completion
            // listener does not run as well.
            player.setOnCompletionListener(completed -> stopAudio()); player.setOnErrorListener((mediaPlayer, what, extra) -> { stopAudio(); status.setText("녹음을 재생하지 못했어요. 저장 상태를 확인해주세요."); return true; }); player.prepareAsync();
        } catch (Exception ignored) { stopAudio(); status.setText("녹음과 재생 장치를 확인해주세요."); }
    }
    /**
     * Safe to call repeatedly, since every resource is null-checked. The ticker is removed first
     * so it cannot query a released player.
     */
    void stopAudio() {
        audioHandler.removeCallbacks(audioTick); if (audioPlayer != null) { audioPlayer.release(); audioPlayer = null; }
        if (audioFocus != null) { getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocus); audioFocus = null; }
        if (audioButton != null) { audioButton.setEnabled(true); audioButton.setText(audioLabel); }
        if (audioProgress != null) { audioProgress.setEnabled(false); audioProgress.setProgress(0); }
        if (audioTime != null) audioTime.setText("녹음 파일은 이 휴대폰에 보관됩니다.");
    }
    /**
     * A screen left open across a logout or account switch closes itself on return.
     */
    @Override public void onResume() { super.onResume(); if (account != null && !current()) finish(); }
    /**
     * Playback never continues in the background: it stops whenever the screen leaves the
     * foreground.
     */
    @Override public void onPause() { stopAudio(); super.onPause(); }
    void feedbackForm(JSONObject lesson) {
        // The form appears only for lessons that connected and ended as completed or interrupted.
        if (lesson.optLong("endedAt") == 0 || lesson.optLong("connectedAt") == 0 || !Arrays.asList("completed", "interrupted").contains(lesson.optString("status"))) return;
        LinearLayout content = StudyPageUi.fold(card(Color.WHITE), "오늘 수업은 어땠나요?");
        text(content, "만족도와 불편 사항을 운영팀에 알려주세요. 웹과 앱에 같은 피드백이 저장됩니다.", 14);
        // Position 0 is the placeholder, so the selected position equals the score: "4 · 만족" is
        // position 4 and is sent as rating 4.
        Spinner rating = new Spinner(this); rating.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[] { "만족도 선택", "1 · 매우 아쉬움", "2 · 아쉬움", "3 · 보통", "4 · 만족", "5 · 매우 만족" })); content.addView(rating);
        // ids and labels are parallel arrays; checkbox i sends ids[i].
        String[] ids = { "audio", "video", "connection", "response", "teaching" }, labels = { "음성·음량", "영상", "연결", "AI 응답 속도", "설명·난이도" };
        CheckBox[] checks = new CheckBox[ids.length];
        for (int i = 0; i < ids.length; i++) { checks[i] = new CheckBox(this); checks[i].setText(labels[i]); content.addView(checks[i]); }
        EditText comment = new EditText(this); comment.setHint("의견 (선택, 최대 2000자)"); comment.setMinLines(3); comment.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) }); content.addView(comment);
        // Saving is refused until a rating is picked. busy is set for the whole request, and the
        // success message is shown only if the screen is still current.
        TextView message = text(content, "저장된 의견을 확인 중입니다.", 13); Runnable save = () -> { if (blocked()) return; if (rating.getSelectedItemPosition() == 0) { message.setText("만족도를 선택해주세요."); return; } try { JSONObject body = new JSONObject(); body.put("rating", rating.getSelectedItemPosition()); JSONArray issues = new JSONArray(); for (int i = 0; i < ids.length; i++) if (checks[i].isChecked()) issues.put(ids[i]); body.put("issues", issues); body.put("comment", comment.getText().toString()); busy = true; io.execute(() -> { try { feedbackRequest(body); runOnUiThread(() -> { busy = false; if (current()) message.setText("저장 완료 · 다음 수업 개선에 참고하겠습니다."); }); } catch (Exception ignored) { runOnUiThread(() -> { busy = false; message.setText("저장하지 못했어요. 연결과 로그인 상태를 확인한 뒤 다시 시도해주세요."); }); } }); } catch (Exception ignored) { message.setText("입력 내용을 확인해주세요."); } };
        // Submit stays disabled until the saved feedback has been fetched, so a new entry cannot
        // overwrite it unseen. Saved issues tick the checkbox whose id matches.
        Button submit = button(content, "피드백 저장", save); submit.setEnabled(false); io.execute(() -> { try { JSONObject response = feedbackRequest(null); runOnUiThread(() -> { if (!current()) return; JSONObject value = response.optJSONObject("feedback"); if (value != null) { rating.setSelection(value.optInt("rating")); comment.setText(value.optString("comment")); JSONArray values = value.optJSONArray("issues"); for (int i = 0; i < ids.length; i++) for (int j = 0; values != null && j < values.length(); j++) if (ids[i].equals(values.optString(j))) checks[i].setChecked(true); } submit.setEnabled(true); message.setText(value == null ? "이 수업에 대한 의견을 남겨주세요." : "저장된 피드백 · 수정할 수 있어요."); }); } catch (Exception ignored) { runOnUiThread(() -> message.setText("의견을 불러오지 못했어요. 수업 결과를 다시 열어주세요.")); } });
    }
    /**
     * A null body sends a GET for the saved feedback; otherwise it POSTs the body. It re-checks
     * current() on the worker thread before sending.
     */
    JSONObject feedbackRequest(JSONObject body) throws Exception { if (!current()) throw new IOException("계정을 다시 확인해주세요."); Request.Builder request = new Request.Builder().url(base + "/api/lesson-feedback/" + id).header("Authorization", "Bearer " + session); if (body != null) request.post(RequestBody.create(body.toString(), MediaType.get("application/json"))); try (Response response = http.newCall(request.build()).execute()) { if (!response.isSuccessful()) throw new IOException("Feedback request failed"); return new JSONObject(response.body().string()); } }

    void pronunciation(String original) {
        if (blocked()) return; busy = true;
        // Defaults to the lesson's first review card, then picks the first card whose improved
        // text, or source improved text, equals the sentence. An empty list throws, and the status
        // line then points to the review card menu.
        io.execute(() -> { try { JSONArray cards = request("/api/review-cards?filter=all&lessonId=" + id, false).getJSONArray("cards"); if (cards.length() == 0) throw new IOException("연습할 카드가 없어요."); String selected = cards.getJSONObject(0).getString("id"); for (int i = 0; original != null && !original.isEmpty() && i < cards.length(); i++) { JSONObject item = cards.getJSONObject(i); if (original.equals(item.optString("source_improved")) || original.equals(item.optString("improved"))) { selected = item.getString("id"); break; } } String value = selected; runOnUiThread(() -> { busy = false; if (!isFinishing() && !isDestroyed()) startActivity(new Intent(this, PronunciationActivity.class).putExtra("cardId", value)); }); } catch (Exception ignored) { runOnUiThread(() -> { busy = false; status.setText("연습 가능한 교정 카드를 확인해주세요. 복습 카드 메뉴에서도 열 수 있어요."); }); } });
    }
    // A file counts only when its manifest marks it complete for the signed-in account.
    boolean owns(File file) { try { JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(file.getPath() + ".json").toPath()), StandardCharsets.UTF_8)); return file.exists() && manifest.optBoolean("complete") && !account.isEmpty() && account.equals(manifest.optString("accountId")) && account.equals(prefs.getString("accountId", "")); } catch (Exception ignored) { return false; } }
    /**
     * A failure shows the exception message, which for a non-2xx reply is the user-facing text
     * from request(). On success, a non-null screen is opened and this screen finishes.
     */
    void review(Class<?> screen) { if (blocked()) return; busy = true; status.setText("다음 수업의 복습을 준비하고 있어요."); io.execute(() -> { try { request("/api/workspace/lessons/" + id + "/review", true); runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return; status.setText("복습 준비 완료 · 웹·앱의 다음 AI 수업에 반영됩니다."); if (screen != null) { startActivity(new Intent(this, screen)); finish(); } }); } catch (Exception error) { runOnUiThread(() -> { busy = false; status.setText(error.getMessage()); }); } }); }
    /**
     * shutdown() does not interrupt tasks already queued, so in-flight requests still finish after
     * destruction.
     */
    @Override public void onDestroy() { stopAudio(); io.shutdown(); super.onDestroy();
    }
}
