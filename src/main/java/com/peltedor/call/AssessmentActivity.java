/*
 * Shows a student's speaking-assessment results from a server and lets them start a new
 * assessment, review past ones, and confirm a recommended level, topic and success criterion. Each
 * onResume calls load, which fetches the assessment list on one background thread, picks the
 * assessment matching selected, and hands both to render on the UI thread. render rebuilds the
 * whole page from that response: the result block, a retest section, cycle progress and a list of
 * past assessments. Assessments still in progress are re-polled through the main handler, and
 * onPause and onDestroy cancel that polling. The loading and destroyed flags stop overlapping
 * requests and keep late callbacks from touching views.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssessmentActivity extends Activity {
    /**
     * Holds the "server" base URL and the "accountSession" bearer token that request reads on
     * every call.
     */
    SharedPreferences prefs;
    LinearLayout root;
    TextView status;
    /**
     * Id of the assessment to display. It starts from the intent extra and is replaced when a past
     * row is tapped, after apply, or when opening the reading screen. When it is null, load falls
     * back to the first listed assessment.
     */
    String selected;
    /**
     * One worker thread runs the network calls one after another. It is shut down in onDestroy, so
     * no work can be queued after that.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Used only for the delayed polling in result, so that removeCallbacksAndMessages(null) in
     * onPause and onDestroy cancels exactly that.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final OkHttpClient http = new OkHttpClient();
    /**
     * loading blocks a second load or apply while a request is running, and it is reset on the UI
     * thread in both the success and failure paths. destroyed stops posted callbacks from writing
     * to views after onDestroy.
     */
    volatile boolean loading = false, destroyed = false;
    /**
     * Copied from each response in render. The apply button's enabled state and renderCurriculum
     * read them later.
     */
    boolean guidedStart, purchaseReady;
    /**
     * The outer "other options" fold and the retest fold nested inside it, which openRetest
     * expands. Both are null when the shown assessment is not ready, so openRetest does nothing.
     */
    LinearLayout retestOptions, retestSetup;
    /**
     * The cycle's curriculum progress from the last response. renderCurriculum uses it only when
     * its assessmentId matches the shown assessment.
     */
    JSONObject curriculumProgress;

    /**
     * Builds a styled label but does not attach it; the caller decides which container gets it.
     */
    TextView text(String value, int size) {
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextSize(size);
        v.setTextColor(Color.rgb(46, 35, 66));
        v.setPadding(0, 16, 0, 12);
        return v;
    }

    /**
     * Unlike text, this attaches the button to root straight away, so buttons appear in the order
     * they are created.
     */
    Button button(String label, Runnable action) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        root.addView(b);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // The same private preferences file supplies both the server address and the session token
        // used by request.
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        selected = getIntent().getStringExtra("assessmentId");
        StudyPageUi page = new StudyPageUi(
            this, "말하기 진단"
        );
        root = page.body;
        page.attach();
        status = text(
            "진단 기록을 확인하고 있어요.",
            15
        );
        // A placeholder until the first render. render discards it and creates a new status view.
        root.addView(status);
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, and returns the parsed response
     * object. A body that is not JSON becomes an IOException with a generic message. A non-2xx
     * response becomes an IOException carrying the server's "error" field. Callers show that
     * exception message directly in status.
     */
    JSONObject request(String path, JSONObject body) throws Exception {
        String base = prefs.getString("server", "");
        if (!(base.startsWith("https://") || base.startsWith("http://127.0.0.1:") || base.startsWith("http://localhost:"))) throw new IOException("HTTPS 서버 주소를 확인해주세요.");
        Request.Builder b = new Request.Builder().url(base + path).header("Authorization", "Bearer " + prefs.getString("accountSession", ""));
        if (body != null) b.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        // execute blocks until the response arrives, so this must only run on the io thread.
        // try-with-resources closes the response after the body is read.
        try (Response r = http.newCall(b.build()).execute()) {
            String raw = r.body().string();
            JSONObject result;
            try { result = new JSONObject(raw); }
            catch (Exception malformed) { throw new IOException("로그인과 연결 상태를 확인해주세요."); }
            if (!r.isSuccessful()) throw new IOException(result.optString("error", "진단 요청을 처리하지 못했습니다."));
            return result;
        }
    }

    /**
     * Fetches the list and chooses what to show. Order of choice: the row whose id equals
     * selected, then a direct fetch by id, then the first row. Calls made while a load is running,
     * or after destroy, are dropped rather than queued.
     */
    void load() {
        if (loading || destroyed) return;
        loading = true;
        io.execute(() -> {
            try {
                JSONObject data = request("/api/assessments", null);
                JSONArray rows = data.getJSONArray("assessments");
                JSONObject chosen = null;
                // The loop does not stop at the first match, so if ids repeat, the last matching
                // row wins.
                for (int i = 0; i < rows.length(); i++) {
                    if (rows.getJSONObject(i)
                            .optString("id")
                            .equals(selected))
                        chosen = rows.getJSONObject(i);
                }
                // A selected assessment missing from the list, for example one just started
                // elsewhere, is fetched on its own endpoint instead.
                if (chosen == null && selected != null)
                    chosen = request("/api/assessments/" + selected, null).getJSONObject("assessment");
                // With an empty list and nothing selected, chosen stays null. render then shows
                // only the start section.
                if (chosen == null && rows.length() > 0) chosen = rows.getJSONObject(0);
                // A final copy so the UI-thread lambda can capture it.
                JSONObject result = chosen;
                runOnUiThread(() -> {
                    loading = false;
                    if (!destroyed) render(data, result);
                });
            } catch (Exception e) {
                // The failure path still clears loading, so the next onResume or tap can retry.
                runOnUiThread(() -> {
                    loading = false;
                    if (!destroyed)
                        status.setText(
                            e.getMessage()
                        );
                });
            }
        });
    }

    /**
     * Rebuilds the page from scratch for one response (data) and the chosen assessment (a,
     * possibly null). The layout depends on whether a is ready: if so, the result comes first and
     * the retest controls are tucked into folds. Otherwise the start section is shown openly and
     * the non-ready status follows it.
     */
    void render(JSONObject data, JSONObject a) {
        // Removing every view also drops the old status TextView. It is recreated just below so
        // later setText calls land on a visible view.
        root.removeAllViews();
        guidedStart =
            data.optBoolean(
                "guidedStart"
            );
        purchaseReady = data.optBoolean(
            "purchaseReady", true
        );
        JSONObject currentCycle = data.optJSONObject(
            "cycle"
        );
        curriculumProgress = currentCycle == null ? null : currentCycle.optJSONObject("curriculum");
        boolean ready =
            a != null &&
            "ready".equals(
                a.optString(
                    "status"
                )
            );
        status = text("", 14);
        root.addView(status);
        if (ready) result(a, data.optJSONObject("profile"));
        // When ready, learningOptions receives whether the assessment was already applied
        // (applied_at > 0). Otherwise the start controls go straight into root.
        LinearLayout learningOptions = ready ? learningOptions(a.optLong("applied_at") > 0) : root;
        String retestLabel = "다시 진단하기";
        // The retest fold is created inside the learning-options fold, so both must be opened to
        // reveal it, which is what openRetest does.
        LinearLayout retest = ready ? StudyPageUi.linkFold(learningOptions, retestLabel) : root;
        retestOptions = ready ? learningOptions : null;
        retestSetup = ready ? retest : null;
        retest.addView(text(
            data.optString("languageLabel", "학습 언어") + " 말하기 진단",
            ready ? 18 : 26
        ));
        JSONObject cycle =
            data.optJSONObject(
                "cycle"
            );
        if (!ready) renderCycle(cycle);
        retest.addView(
            text(
                "3~5분 · 일상 요청과 대안, 계획을 학습 언어로 말해보세요. 시작 수준과 연습 목표를 제안합니다.",
                15
            )
        );

        retest.addView(
            text(
                "학습용 A1·A2·B1 추천이며 공인 CEFR 평가·발음 점수가 아닙니다. 입력한 채팅은 평가하지 않습니다.",
                13
            )
        );
        // Consent to AI processing and storage of the assessment result
        CheckBox consent =
            new CheckBox(
                this
            );
        consent.setText(
            "진단 발화를 Gemini로 처리하고 결과·근거 문장을 내 계정에 저장하는 데 동의합니다."
        );
        retest.addView(
            consent
        );
        retest.addView(
            text(
                "서버에 원본 음성을 저장하지 않습니다. 기기 녹음 동의는 시작 전 별도 확인합니다. 일반 대화 기록 설정과 별개입니다.",
                12
            )
        );
        // With no cycle, no progress array, or an empty one, the first-time preparation label is
        // used. Otherwise the retest label is used. For example, a cycle with "progress": [] still
        // gets the preparation label.
        String startLabel =
            cycle ==
                null ||
                cycle.optJSONArray(
                    "progress"
                ) ==
                null ||
                cycle
                        .optJSONArray(
                            "progress"
                        )
                        .length() <=
                    0
                ? "마이크로 진단 준비하기 ↗"
                : retestLabel;
        // The click checks run in order: an active call or busy AI blocks the start, then
        // unchecked consent blocks it. Only then does VoiceLessonActivity open in assessment mode
        // with the consent flag set.
        Button start = StudentUi.button(retest, startLabel, true, () -> {
            if (CallApp.app.callId != null || CallApp.app.aiBusy())
                status.setText(
                    "진행 중인 수업을 종료해주세요."
                );
            else if (!consent.isChecked()) status.setText("진단 처리·저장 안내를 확인해주세요.");
            else
                startActivity(
                    new Intent(
                        this,
                        VoiceLessonActivity.class
                    )
                        .putExtra(
                            "assessment",
                            true
                        )
                        .putExtra(
                            "assessmentConsent",
                            true
                        )
                );
        });
        JSONObject profile = data.optJSONObject("profile");
        // A missing goal only matters in guided mode. A profile with a blank or whitespace-only
        // goal counts as missing.
        boolean needsGoal = guidedStart && (profile == null || profile.optString("goal").trim().isEmpty());
        // Enabled only when the server says assessments are available, at least one remains today,
        // and no goal is needed. For example, "remaining": 0 disables it even if consent is
        // checked.
        start.setEnabled(!needsGoal && data.optBoolean("available") && data.optInt("remaining") > 0);
        if (needsGoal)
            StudentUi.button(retest, "학습 목표 먼저 정하기", false, () -> startActivity(new Intent(this, StudentAccountActivity.class)));
        retest.addView(text("수강권 차감 없음 · 오늘 남은 진단 " + data.optInt("remaining") + "/3회 (연결 시도 포함, 한국 시간)", 12));
        // A non-ready assessment's status, and its polling, are rendered after the start section.
        if (!ready && a != null) result(a, data.optJSONObject("profile"));
        if (ready) renderCycle(cycle);
        JSONArray rows =
            data.optJSONArray(
                "assessments"
            );
        // The history list appears only when there are at least two rows.
        if (rows != null && rows.length() > 1) {
            root.addView(
                text(
                    "지난 진단",
                    20
                )
            );
            for (
                int i = 0;
                i < rows.length();
                i++
            ) {
                JSONObject r =
                    rows.optJSONObject(
                        i
                    );
                if (r == null) continue;
                String id =
                    r.optString(
                        "id"
                    );
                // created_at is treated as epoch milliseconds and shown in Korean locale as
                // month.day hour:minute.
                button(
                    new SimpleDateFormat(
                        "MM.dd HH:mm",
                        Locale.KOREA
                    ).format(
                        new Date(
                            r.optLong(
                                "created_at"
                            )
                        )
                    ) +
                        " · " +
                        label(
                            r.optString(
                                "status"
                            )
                        ),
                    () -> {
                        // Tapping a past row switches the selection and reloads. If a load is
                        // already running, the tap does nothing.
                        selected = id;
                        load();
                    }
                );
            }
        }
        if (!ready) button("학생 프로필 · 수업 내역", this::openProfile);
        // The extra is removed after first use, so later reloads from onResume or polling do not
        // expand the retest folds again.
        if (ready && getIntent().getBooleanExtra("openRetest", false)) {
            getIntent().removeExtra("openRetest");
            openRetest();
        }
    }

    /**
     * Expands the outer and then the inner retest fold by clicking each hidden one's toggle, which
     * is stored as the fold's tag. It then scrolls the retest heading into view. The scroll is
     * posted so it runs after layout, when the heading's width and height are known.
     */
    void openRetest() {
        if (retestSetup == null) return;
        for (LinearLayout fold : new LinearLayout[] {retestOptions, retestSetup}) if (fold.getVisibility() != View.VISIBLE) ((StudyPageUi.Fold) fold.getTag()).toggle.performClick();
        Button heading = ((StudyPageUi.Fold) retestSetup.getTag()).toggle;
        heading.post(() -> heading.requestRectangleOnScreen(new Rect(0, 0, heading.getWidth(), heading.getHeight()), false));
    }

    /**
     * Adds the cycle section to root. It returns without adding anything when there is no cycle,
     * or when the cycle has neither a prescription nor any progress rows.
     */
    void renderCycle(
        JSONObject cycle
    ) {
        if (
            cycle == null
        ) return;
        JSONObject plan =
            cycle.optJSONObject(
                "prescription"
            );
        JSONArray rows =
            cycle.optJSONArray(
                "progress"
            );
        if (
            plan == null &&
            (rows ==
                null ||
                rows.length() ==
                    0)
        ) return;
        root.addView(
            text(
                "나의 진단과 연습",
                20
            )
        );
        if (plan != null) {
            int ai =
                cycle.optInt(
                    "aiCompleted"
                );
            int teacher =
                cycle.optInt(
                    "teacherCompleted"
                );
            // With no retestTarget from the server, three practice sessions are the goal.
            int target =
                cycle.optInt(
                    "retestTarget",
                    3
                );
            root.addView(
                text(
                    plan.optString(
                        "topic"
                    ),
                    18
                )
            );
            root.addView(
                text(
                    "성공 기준 · " +
                        plan.optString(
                            "criterion"
                        ),
                    14
                )
            );
            ProgressBar progress =
                new ProgressBar(
                    this,
                    null,
                    android.R.attr.progressBarStyleHorizontal
                );
            progress.setMax(
                target
            );
            // The bar is capped at the target while the caption shows the raw total. For example,
            // ai 2 and teacher 3 with target 3 fill the bar at 3 while the text reports 5.
            progress.setProgress(
                Math.min(
                    target,
                    ai +
                        teacher
                )
            );
            progress.setContentDescription(
                "완료한 연습 " +
                    (ai +
                        teacher) +
                    "회"
            );
            root.addView(
                progress
            );
            // Whether a retest is due comes from the server's retestReady flag, not from comparing
            // the counts here.
            root.addView(
                text(
                    "AI " +
                        ai +
                        "회 · 강사 " +
                        teacher +
                        "회 · " +
                        (cycle.optBoolean(
                                "retestReady"
                            )
                            ? "재진단할 차례예요."
                            : target +
                                "회 연습 후 재진단을 권장해요."),
                    14
                )
            );
        }
        if (
            rows !=
                null &&
            rows.length() >
                0
        ) {
            root.addView(
                text(
                    "추천 수준 변화",
                    18
                )
            );
            StringBuilder levels =
                new StringBuilder();
            // Joins each row's level with arrows and marks rows whose templateVersion is null or
            // absent. For example, rows A1 (no templateVersion) and A2 produce "A1 (기존)  →  A2".
            // Null rows are skipped without leaving a separator.
            for (
                int i = 0;
                i <
                    rows.length();
                i++
            ) {
                JSONObject row =
                    rows.optJSONObject(
                        i
                    );
                if (row == null) continue;
                if (
                    levels.length() >
                    0
                ) levels.append(
                    "  →  "
                );
                levels.append(
                    row.optString(
                        "level"
                    )
                );
                if (
                    row.isNull(
                        "templateVersion"
                    )
                ) levels.append(
                    " (기존)"
                );
            }
            root.addView(
                text(
                    levels.toString(),
                    17
                )
            );
            root.addView(
                text(
                    "날짜별 진단 추천이며 직접 설정한 수준과 별도로 표시합니다.",
                    12
                )
            );
        }
    }

    /**
     * Maps a server status to its display label. Any other value, including an empty string from a
     * missing field, gets the connection-interrupted label.
     */
    String label(
        String s
    ) {
        return switch (s) {
            case "active" -> "진단 중";
            case "processing" -> "결과 정리 중";
            case "ready" -> "추천 확인";
            case "insufficient" -> "추가 발화 필요";
            case "unavailable" -> "결과 생성 보류";
            default -> "연결 중단";
        };
    }

    /**
     * Renders the body for one assessment. Non-ready states show a label and message and then
     * either poll or offer the recording. A ready report shows the summary, comparison, evidence,
     * an optional reading section, and either the applied result or the editable confirm form.
     */
    void result(JSONObject a, JSONObject profile) {
        String id = a.optString("id");
        String state = a.optString("status");
        JSONObject r =
            a.optJSONObject(
                "report"
            );
        if (!state.equals("ready")) {
            root.addView(
                text(
                    label(state),
                    23
                )
            );
            root.addView(
                text(
                    r ==
                        null
                        ? "결과를 정리하고 있어요. 기존 수준은 아직 바뀌지 않았어요."
                        : r.optString(
                            "message"
                        ),
                    15
                )
            );
            // While the assessment is active or processing, load runs again after 1500 ms. Each
            // run re-renders and schedules the next poll until the status changes. onPause cancels
            // it and onResume restarts it.
            if (
                state.equals(
                    "active"
                ) ||
                state.equals(
                    "processing"
                )
            ) main.postDelayed(
                this::load,
                1500
            );
            else
                button(
                    "이 진단의 기기 녹음 확인",
                    () ->
                        startActivity(
                            new Intent(
                                this,
                                MainActivity.class
                            )
                                .putExtra(
                                    "recordingId",
                                    id
                                )
                                .addFlags(
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                        Intent.FLAG_ACTIVITY_SINGLE_TOP
                                )
                        )
                );
            return;
        }
        // A ready assessment without a report adds nothing past this point.
        if (
            r ==
            null
        ) return;
        root.addView(
            text(
                "진단 요약",
                24
            )
        );
        LinearLayout overview =
            StudentUi.card(
                root
            );
        overview.addView(
            StudentUi.text(
                this,
                "추천 시작 수준",
                14,
                true
            )
        );
        TextView band =
            StudentUi.text(
                this,
                r.optString(
                    "level"
                ),
                34,
                true
            );
        band.setTextColor(
            StudentUi.BLUE
        );
        overview.addView(
            band
        );
        overview.addView(
            StudentUi.text(
                this,
                r.optString(
                    "summary"
                ),
                16,
                false
            )
        );
        JSONObject comparison =
            a.optJSONObject(
                "comparison"
            );
        // Shown only when the server sent a comparison. renderComparison also skips it unless both
        // sides are present.
        if (
            comparison != null
        ) renderComparison(
            comparison
        );

        LinearLayout evidence =
            StudyPageUi.linkFold(
                root,
                "말하기 근거 보기"
            );
        // Only the exact value "low" selects the high-uncertainty wording. Any other or missing
        // confidence gets the standard note.
        evidence.addView(
            text(
                r.optString(
                    "confidence"
                ).equals(
                    "low"
                )
                    ? "발화가 제한적이라 불확실성이 높아요."
                    : "짧은 진단에서 관찰한 답변에 근거한 참고 추천입니다.",
                13
            )
        );
        JSONArray
            reasons =
            r.optJSONArray(
                "reasons"
            );
        // The null check sits in the loop condition, so a report without reasons simply adds no
        // rows.
        for (
            int i = 0;
            reasons !=
                null &&
            i <
                reasons.length();
            i++
        ) {
            JSONObject
                reason =
                reasons.optJSONObject(
                    i
                );
            if (
                reason == null
            ) continue;
            evidence.addView(
                text(
                    reason.optString(
                        "note"
                    ),
                    15
                )
            );
            evidence.addView(
                text(
                    "“" +
                        reason.optString(
                            "evidence"
                        ) +
                        "”",
                    16
                )
            );
        }
        evidence.addView(
            text(
                r.optString(
                    "note"
                ),
                12
            )
        );
        StudentUi.button(evidence, "이 진단 녹음 듣기", false, () -> startActivity(new Intent(this, MainActivity.class).putExtra("recordingId", id).addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)));

        // The reading and pronunciation section appears only when template_version is positive. A
        // missing value reads as 0.
        if (
            a.optInt(
                "template_version"
            ) >
            0
        ) {
            JSONObject reading =
                a.optJSONObject(
                    "reading"
                );
            JSONObject pron =
                reading ==
                    null
                    ? null
                    : reading.optJSONObject(
                        "report"
                    );
            root.addView(
                text(
                    "읽기·발음 진단",
                    20
                )
            );
            // The compact pronunciation result needs both a ready reading and its report.
            // Otherwise a prompt is shown: the report's message if one exists, or the default
            // invitation to read.
            if (
                reading !=
                    null &&
                "ready".equals(
                    reading.optString(
                        "status"
                    )
                ) &&
                pron != null
            ) {
                PronunciationResultUi.renderCompact(
                    root,
                    reading
                );
                StudentUi.button(root, "같은 문장 다시 읽기", false, () -> openReading(id));
            } else {
                root.addView(text(pron == null ? "짧은 문장을 약 10초 읽으면 발음 피드백을 추가해요." : pron.optString("message"), 14));
                button(
                    reading ==
                        null
                        ? "10초 읽기 시작"
                        : "다시 읽기",
                    () -> openReading(id)
                );
            }
        }

        // Once applied, the page shows the curriculum, or just the accepted level and topic, and
        // returns before the editing controls are built.
        if (
            a.optLong(
                "applied_at"
            ) >
            0
        ) {
            JSONObject plan =
                a.optJSONObject(
                    "prescription"
                );
            JSONObject
                curriculum =
                plan ==
                    null
                    ? null
                    : plan.optJSONObject(
                        "curriculum"
                    );
            if (
                curriculum !=
                null
            ) renderCurriculum(
                a,
                plan,
                curriculum
            );
            else
                root.addView(
                    text(
                        "확인한 수준 " +
                            a.optString(
                                "accepted_level"
                            ) +
                            " · " +
                            a.optString(
                                "accepted_topic"
                            ),
                        16
                    )
                );
            return;
        }
        root.addView(
            text(
                "내게 맞게 확인하고 수정하세요.",
                20
            )
        );
        root.addView(
            text(
                "현재 프로필 " +
                    (profile ==
                        null
                        ? ""
                        : profile.optString(
                            "level"
                        )) +
                    " · 확인 전까지 기존 수준과 목표를 유지합니다.",
                13
            )
        );
        Spinner
            level =
            new Spinner(this);
        level.setAdapter(
            new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                new String[] { "A1", "A2", "B1" }
            )
        );
        // Maps the report level to a spinner index: A1 to 0, B1 to 2, and anything else, including
        // A2 or an unexpected value, to 1.
        level.setSelection(
            r.optString(
                "level"
            ).equals(
                "A1"
            )
                ? 0
                : r.optString(
                            "level"
                        ).equals(
                            "B1"
                        )
                    ? 2
                    : 1
        );
        root.addView(
            level
        );
        root.addView(
            text(
                "다음 연습 주제 (수정 가능)",
                14
            )
        );
        EditText
            topic =
            new EditText(
                this
            );
        topic.setText(
            r.optString(
                "topic"
            )
        );
        // Input is capped at 160 characters for the topic and 240 for the criterion before it
        // reaches the apply request.
        topic.setFilters(
            new InputFilter[] {
                new InputFilter.LengthFilter(
                    160
                ),
            }
        );
        root.addView(
            topic
        );
        root.addView(
            text(
                "성공 기준",
                14
            )
        );
        EditText
            criterion =
            new EditText(
                this
            );
        criterion.setText(
            r.optString(
                "criterion",
                "역할극에서 목표 행동을 힌트 없이 한 번 해보세요."
            )
        );
        criterion.setFilters(
            new InputFilter[] {
                new InputFilter.LengthFilter(
                    240
                ),
            }
        );
        root.addView(
            criterion
        );
        root.addView(
            text(
                "확정한 목표와 성공 기준은 AI 튜터와 해당 수업의 담당 강사가 활용해요.",
                13
            )
        );
        // In guided mode the label promises the curriculum view. Otherwise it applies the edited
        // values to the profile.
        Button
            apply =
            button(
                guidedStart
                    ? "처방 확정하고 커리큘럼 보기"
                    : "확인한 수준·주제를 프로필에 적용",
                () -> {
                    if (CallApp.app.callId !=
                            null ||
                        CallApp.app.aiBusy()
                    ) {
                        status.setText(
                            "진행 중인 수업을 종료해주세요."
                        );
                        return;
                    }
                    // The shared loading flag also blocks a second submit while a load or an
                    // earlier apply is running.
                    if (loading) return;
                    // The index goes into the same three levels given to the spinner adapter, so
                    // the two arrays must stay in the same order.
                    String selectedLevel =
                        new String[] { "A1", "A2", "B1" }[
                            level.getSelectedItemPosition()
                        ];
                    String selectedTopic =
                        topic.getText()
                            .toString()
                            .trim();
                    String selectedCriterion =
                        criterion.getText()
                            .toString()
                            .trim();
                    loading = true;
                    io.execute(() -> {
                        try {
                            JSONObject body =
                                new JSONObject()
                                    .put(
                                        "level",
                                        selectedLevel
                                    )
                                    .put(
                                        "topic",
                                        selectedTopic
                                    )
                                    .put(
                                        "criterion",
                                        selectedCriterion
                                    );
                            request(
                                "/api/assessments/" +
                                    id +
                                    "/apply",
                                body
                            );
                            // After a successful apply the same assessment is reloaded, so the
                            // page reflects what the server stored.
                            runOnUiThread(() -> {
                                loading = false;
                                selected = id;
                                load();
                            });
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                loading = false;
                                if (!destroyed) status.setText(
                                    e.getMessage()
                                );
                            });
                        }
                    });
                }
            );
        // Outside guided mode apply is always enabled. In guided mode it needs purchaseReady or a
        // ready reading. For example, guided with purchaseReady false and no reading leaves it
        // disabled.
        JSONObject reading = a.optJSONObject("reading"); apply.setEnabled(!guidedStart || purchaseReady || (reading != null && "ready".equals(reading.optString("status"))));
    }

    /**
     * Draws a card with the level change and each side's date, summary and topic. It draws nothing
     * unless both previous and current are objects; "at" is read as epoch milliseconds.
     */
    private void renderComparison(JSONObject comparison) {
        JSONObject previous = comparison.optJSONObject("previous"); JSONObject current = comparison.optJSONObject("current"); if (previous == null || current == null) return;
        LinearLayout card = StudentUi.card(root); card.addView(text("이전 진단과 비교", 20));
        TextView change = StudentUi.text(this, previous.optString("level") + "  →  " + current.optString("level"), 28, true); change.setTextColor(StudentUi.BLUE); card.addView(change);
        SimpleDateFormat date = new SimpleDateFormat("M월 d일", Locale.KOREA);
        for (JSONObject result : new JSONObject[] {previous, current}) { card.addView(text((result == previous ? "이전 진단" : "이번 진단") + " · " + date.format(new Date(result.optLong("at"))), 14)); card.addView(StudentUi.text(this, result.optString("summary"), 15, false)); card.addView(text("연습 주제 · " + result.optString("topic"), 13)); }
    }

    /**
     * Lists the curriculum units, then progress and next-step actions when the cycle's progress
     * belongs to this assessment. It ends with the confirmed details fold and an optional shop
     * link.
     */
    private void renderCurriculum(JSONObject a, JSONObject plan, JSONObject c) {
        root.addView(text("내 목표에 맞춘 커리큘럼", 22)); root.addView(StudentUi.text(this, c.optString("goal"), 16, true)); JSONArray units = c.optJSONArray("units");
        // Units are numbered from 1 in list order, and null entries are skipped but still use up
        // their number. The number badge is excluded from accessibility.
        for (int i = 0; units != null && i < units.length(); i++) { JSONObject u = units.optJSONObject(i); if (u == null) continue; LinearLayout row = new LinearLayout(this); row.setPadding(0, StudentUi.dp(this, 12), 0, StudentUi.dp(this, 12)); root.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); TextView num = StudentUi.text(this, String.valueOf(i + 1), 15, true); num.setGravity(android.view.Gravity.CENTER); num.setBackground(StudentUi.surface(this, StudentUi.TINT, 16, false)); num.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); row.addView(num, new LinearLayout.LayoutParams(StudentUi.dp(this, 32), StudentUi.dp(this, 32))); LinearLayout body = StudentUi.column(this); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); params.setMarginStart(StudentUi.dp(this, 12)); row.addView(body, params); body.addView(StudentUi.text(this, u.optString("title"), 16, true)); body.addView(StudentUi.text(this, u.optString("practice"), 14, false)); }
        boolean renew = false, finished = false;
        // renew is true when nothing is completed yet and a comparison exists, which offers a
        // fresh curriculum. The practice button appears only when steps are done or renew is true.
        // With no next step and completed equal to total, the retest prompt shows and finished is
        // set. For example, completed 0 of 4 with no comparison shows the counts and next title
        // but no button.
        if (curriculumProgress != null && a.optString("id").equals(curriculumProgress.optString("assessmentId"))) { int done = curriculumProgress.optInt("completed"); renew = done == 0 && a.optJSONObject("comparison") != null; root.addView(text(done + " / " + curriculumProgress.optInt("total") + "단계 완료", 14)); JSONObject next = curriculumProgress.optJSONObject("next"); if (next != null) { root.addView(text("다음 연습 · " + (next.optInt("index") + 1) + "단계 " + next.optString("title"), 16)); if (done > 0 || renew) StudentUi.button(root, renew ? "새 커리큘럼 시작하기" : "다음 단계 연습하기", renew, () -> startActivity(new Intent(this, VoiceLessonActivity.class).putExtra("prescriptionId", a.optString("id")))); } else if (done == curriculumProgress.optInt("total")) { finished = true; root.addView(text("4단계를 마쳤어요. 다시 진단하면 이전 결과와 비교할 수 있어요.", 14)); StudentUi.button(root, "재진단 준비하기", true, this::openRetest); } }
        LinearLayout details = StudyPageUi.linkFold(root, "확정한 수준과 성공 기준"); details.addView(text(a.optString("accepted_level") + " · " + a.optString("accepted_topic"), 15)); details.addView(text(plan.optString("criterion"), 14));
        // The shop link appears only while purchaseReady is true and the curriculum is not
        // finished. Its emphasis flag is the inverse of renew, so it is de-emphasised when the
        // new-curriculum button is offered.
        if (purchaseReady && !finished) { if (c.has("recommendation")) root.addView(text(c.optString("recommendation"), 14)); StudentUi.button(root, "추천 수업 보기", !renew, () -> startActivity(new Intent(this, ShopActivity.class).putExtra("kind", c.optString("recommendedKind", "all")))); }
    }

    /**
     * Creates the fold that holds alternative actions and, when ready, the nested retest fold. The
     * AI-lesson shortcut is added only for an applied assessment.
     */
    private LinearLayout learningOptions(boolean available) {
        LinearLayout fold = StudyPageUi.linkFold(root, "다른 학습 방법");
        if (available) StudentUi.button(fold, "확인한 수준으로 AI 수업 준비", false, () -> startActivity(new Intent(this, VoiceLessonActivity.class)));
        StudentUi.button(fold, "학생 프로필 · 수업 내역", false, this::openProfile); return fold;
    }

    /**
     * Finishing here means going back from the profile does not return to this screen.
     */
    private void openProfile() { startActivity(new Intent(this, StudentAccountActivity.class)); finish(); }

    /**
     * Setting selected before leaving means the reload on return shows this same assessment with
     * its updated reading.
     */
    void openReading(String assessmentId) {
        selected = assessmentId;
        startActivity(new Intent(this, PronunciationActivity.class).putExtra("assessmentId", assessmentId));
    }

    @Override
    public void onDestroy() {
        // Set before the executor shuts down, so any callback already posted sees it and skips its
        // view updates.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops pending polls while the screen is hidden.
        main.removeCallbacksAndMessages(
            null
        );
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every return, which also restarts polling for assessments still in progress.
        load();
    }
}
