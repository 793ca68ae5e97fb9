/*
 * Builds this screen in code from the stored account id, session and server address, in one of
 * three layouts. With no stored session it shows an email login or signup form, with a server
 * address field and an optional code. Signed in, it shows a learning-profile editor, lesson
 * history and account actions, or only the account actions and email verification when the intent
 * carries the "account" section. Network calls run one at a time on a background executor through
 * request(), and their results reach the UI only while current() still holds; profile results also
 * need a matching generation ticket. Saved-state bundles carry form drafts tagged with the owner,
 * session and server, so a draft is restored only for the same account.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class StudentAccountActivity extends Activity {
    static final String EXTRA_SECTION = "section";
    static final String SECTION_ACCOUNT = "account";
    /**
     * Single background thread, so network calls and recording-metadata file work run in
     * submission order and never overlap; onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    final OkHttpClient http = new OkHttpClient();
    SharedPreferences prefs;
    StudyPageUi page;
    LinearLayout root, history, signupFields, verificationBox;
    EditText server, email, password, name, code;
    TextView message;
    Button signupToggle;
    Button languageChoice;
    Button levelAssessment;
    SignupAgreementView signupAgreement;
    SmallTalkSettings smallTalkSettings;
    /**
     * signupMode is the live login/signup toggle; draftSignupMode holds the value read from saved
     * state until build() applies it once and clears it.
     */
    boolean signupMode = false, draftSignupMode = false;
    EditText learnerName, learnerGoal, learnerPractice;
    Spinner learnerLevel;
    TextView learnerLevelLabel;
    String loadedLanguageLabel = "", loadedLanguage = "en";
    CheckBox learnerHistory;
    String loadedProfileId;
    TextView profileStatus;
    /**
     * Volatile because it is set from executor threads in several catch and finally blocks and
     * read on the UI thread by every button guard.
     */
    volatile boolean busy = false;
    /**
     * onboardingPending starts true and stays true until a profile load reads the server's
     * "required" flag, so a save before any load is blocked by profileLoaded anyway.
     */
    boolean onboardingPending = true, profileLoaded = false, destroyed = false, trialGranted = false, guidedStart = false;
    /**
     * Snapshot of the stored account id, session and server taken by build(); current() compares
     * prefs against it to detect an account switch made while requests were pending.
     */
    String owner, session, base;
    /**
     * Bumped by build(), the full profile load and the verification load; each request keeps the
     * value as a ticket, and its result is dropped if the counter has moved on. A save reads it
     * without bumping it.
     */
    int profileGeneration = 0;
    /**
     * Saved-state bundle from onCreate, consumed at most once by restoreDraft(), which sets it to
     * null.
     */
    Bundle draft;
    boolean accountSection() {
        return SECTION_ACCOUNT.equals(getIntent().getStringExtra(EXTRA_SECTION));
    }

    @Override public void onCreate(Bundle s) {
        super.onCreate(s);
        prefs = getSharedPreferences("call", MODE_PRIVATE);
        // Stored before build() because restoreDraft() and signupAgreement.restore() read it
        // during the build.
        draft = s;
        draftSignupMode = s != null && s.getBoolean("signupMode", false);
        build();
    }
    @Override protected void onResume() {
        super.onResume();
        // Closes the screen if the stored account, session or server changed while it was in the
        // background, since every field here was built for the old snapshot.
        if (owner != null && !current()) finish();
    }

    TextView text(String value, int sp) {
        return StudentUi.text(this, value, sp, sp >= 18);
    }
    /**
     * Adds a small label above the field and returns the EditText. For the exact
     * text-plus-password input type, saving is disabled, so the framework does not keep the
     * password in instance state.
     */
    EditText field(LinearLayout parent, String label, String value, int type) {
        parent.addView(text(label, 13));
        EditText e = new EditText(this); e.setHint(label); e.setText(value); e.setInputType(type); e.setSingleLine(true);
        if (type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) e.setSaveEnabled(false);
        e.setTextSize(16); e.setTextColor(StudentUi.INK);
        e.setPadding(StudentUi.dp(this, 12), StudentUi.dp(this, 12), StudentUi.dp(this, 12), StudentUi.dp(this, 12));
        e.setBackground(StudentUi.surface(this, 0xFFF5EDE4, 12, true)); parent.addView(e, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        e.setMinimumHeight(StudentUi.dp(this, 52));
        return e;
    }
    /**
     * Every button made here ignores taps while a request is running or after the account snapshot
     * has gone stale.
     */
    void button(LinearLayout parent, String label, Runnable action) {
        StudentUi.button(parent, label, false, () -> { if (!busy && current()) action.run(); });
    }
    /**
     * True only if the activity is alive and prefs still hold the same id, session and server that
     * build() read. The defaults match build()'s defaults, so missing keys still compare equal.
     * Example: if a sign-in elsewhere writes a new accountSession, this turns false and pending
     * callbacks do nothing.
     */
    boolean current() {
        return !destroyed && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", ""))
            && base.equals(prefs.getString("server", "https://call.server.example"));
    }
    /**
     * Posts to the UI thread, so it can be called from executor threads; the text is dropped if
     * the snapshot is stale.
     */
    void show(final String value) { runOnUiThread(() -> { if (current()) message.setText(value); }); }

    void build() {
        // Invalidates any profile response started by an earlier build, because those callbacks
        // would write into views that are about to be replaced.
        this.profileGeneration += 1;
        // The previous settings panel is closed before a new one is attached to the new page.
        if (smallTalkSettings != null) { smallTalkSettings.close(); smallTalkSettings = null; }
        owner = prefs.getString("accountId", "");
        session = prefs.getString("accountSession", "");
        base = prefs.getString("server", "https://call.server.example");
        profileLoaded = false;
        // Both an id and a session token are needed to count as signed in; either one missing
        // shows the login form.
        boolean signedIn = !owner.isEmpty() && !session.isEmpty();
        page = new StudyPageUi(this, !signedIn ? "계정 연결" : (accountSection() ? "계정 관리" : "학습 프로필"));
        root = page.body;
        page.attach();

        LinearLayout identity = StudentUi.card(root);
        identity.addView(text(!signedIn ? "나의 배움을 이어가요" : prefs.getString("name", "") + " 님", 24));
        TextView caption = text(!signedIn ? "웹과 앱에서 같은 배움을 이어갈 수 있어요." : prefs.getString("accountEmail", ""), 14);
        StudentUi.muted(caption);
        identity.addView(caption);
        // Shared status line written by show() and profileFeedback().
        message = text("", 14); root.addView(message);

        if (signedIn) {
            verificationBox = StudentUi.column(this);
            root.addView(verificationBox);
            // The account section returns early, so the learner fields, history and languageChoice
            // stay null there; setProfileFieldsEnabled checks for this.
            if (accountSection()) {
                LinearLayout account = StudentUi.card(root);
                accountActions(account);
                loadAccountVerification();
                return;
            }
            LinearLayout learning = StudentUi.card(root);
            learning.addView(text("나에게 맞는 대화", 20));
            TextView shared = text("웹 · 음성 AI · 디지털 휴먼 수업에 함께 적용돼요.", 13);
            StudentUi.muted(shared);
            learning.addView(shared);
            // Request code 701 is matched in onActivityResult. The picker opens only when nothing
            // is busy, the snapshot is current and ServiceDomain.idle() returns true.
            languageChoice = StudentUi.button(learning, "학습 언어 확인 중…", false, () -> {
                if (!busy && current() && ServiceDomain.idle())
                    startActivityForResult(new Intent(this, LearningLanguageActivity.class), 701);
            });
            learnerName = field(learning, "수업에서 사용할 이름", prefs.getString("name", ""), InputType.TYPE_CLASS_TEXT);
            learnerLevelLabel = text("학습 수준", 13); learning.addView(learnerLevelLabel);
            learnerLevel = new Spinner(this);
            learnerLevel.setMinimumHeight(StudentUi.dp(this, 52));
            learnerLevel.setContentDescription("학습 수준");
            // Positions 0, 1 and 2 stand for A1, A2 and B1; load() and saveLearningProfile() use
            // the same index order, so these three must stay in step.
            learnerLevel.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] {"A1 · 입문", "A2 · 초급", "B1 · 중급"}));
            learning.addView(learnerLevel);
            learnerGoal = field(learning, "학습 목표", "", InputType.TYPE_CLASS_TEXT);
            learnerPractice = field(learning, "다음 연습 주제", "", InputType.TYPE_CLASS_TEXT);
            learnerHistory = new CheckBox(this);
            learnerHistory.setText("대화와 교정을 저장해 다음 수업에 이어가기");
            learnerHistory.setButtonTintList(android.content.res.ColorStateList.valueOf(StudentUi.BLUE));
            learnerHistory.setTextSize(14); learnerHistory.setMinHeight(StudentUi.dp(this, 52));
            learning.addView(learnerHistory);
            learning.addView(text("끄면 대화 기반 수업 결과를 저장하지 않아요. 이 기기의 음성·영상 저장은 마이에서 별도로 설정해요.", 12));
            profileStatus = text("학습 프로필을 불러오고 있어요.", 14);
            profileStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Inserted at the top of the footer as a polite live region, so accessibility services
            // announce each change of profile status.
            StudentUi.muted(profileStatus); page.footer.addView(profileStatus, 0);
            page.action("학습 프로필 저장", false, this::saveLearningProfile);
            // Assessment opens only when there is no active call id and the AI is not busy.
            levelAssessment = StudentUi.button(root, "말하기 수준 진단", false, () -> { if (CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, AssessmentActivity.class)); });
            smallTalkSettings = new SmallTalkSettings(this, root);
            smallTalkSettings.busy(CallApp.app.callId != null || CallApp.app.aiBusy());
            smallTalkSettings.load();
            LinearLayout account = StudyPageUi.fold(root, "계정 관리");
            accountActions(account);
            history = StudyPageUi.fold(root, "지난 수업 · 녹음");
            history.addView(text("수업 내역은 기기 간 공유되며 녹음·영상은 저장한 기기에서 확인해요.", 13));
            button(history, "수업 내역 새로고침", this::load);
            // Starts the profile and history load, then returns so the signed-out form is not
            // built.
            load(); return;
        }

        button(root, "Google · 네이버 · 카카오 · Apple로 가입·로그인", () -> startActivity(new Intent(this, SocialLoginActivity.class)));
        LinearLayout login = StudentUi.card(root);
        email = field(login, "이메일", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        password = field(login, "비밀번호 (10자 이상)", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        signupFields = StudentUi.column(this); login.addView(signupFields);
        name = field(signupFields, "학생 이름", "", InputType.TYPE_CLASS_TEXT);
        // The agreement view asks for the signup policy through loadSignupPolicy. It must be
        // restored from draft here, before restoreDraft() below clears the draft.
        signupAgreement = new SignupAgreementView(this, signupFields, this::loadSignupPolicy);
        signupAgreement.restore(draft);
        signupFields.setVisibility(View.GONE);
        page.action("학생 로그인", true, () -> { if (!busy) authenticate(false); });
        signupToggle = StudentUi.button(login, "이메일로 가입하기", false, () -> { if (!busy) showSignup(!signupMode); });
        button(login, "비밀번호를 잊으셨나요?", () -> startActivity(new Intent(this, AccountSecurityActivity.class)));
        root.addView(text("강사 코드 없이 가입할 수 있어요. 목표 설정과 이메일 인증을 마치면 인증 이메일당 최초 한 번 체험권을 받아요.", 13));

        LinearLayout advanced = StudyPageUi.fold(root, "연결 고급 설정");
        // Prefilled with the stored server. Login, signup and the policy fetch read this field
        // rather than base, so an edited address is used for the next attempt.
        server = field(advanced, "서버 주소", base, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        code = field(advanced, "강사 연결 코드 (선택)", "", InputType.TYPE_CLASS_NUMBER);
        advanced.addView(text("기존 기기 연결을 승계할 때만 코드를 입력하세요. 기존 녹음의 계정 소유권은 유지돼요.", 12));
        restoreDraft();
        // Applied after restoreDraft() and then cleared, so a signup form open at rotation reopens
        // once and its policy is fetched again.
        if (draftSignupMode) { showSignup(true); draftSignupMode = false; }
    }

    /**
     * Switches the form between login and signup and replaces the footer action. The action reads
     * signupMode when tapped, not when created.
     */
    void showSignup(boolean value) {
        signupMode = value;
        signupFields.setVisibility(value ? View.VISIBLE : View.GONE);
        signupToggle.setText(value ? "이미 계정이 있어요 · 로그인" : "이메일로 가입하기");
        page.action(value ? "동의하고 가입하기" : "학생 로그인", true,
            () -> { if (!busy) authenticate(signupMode); });
        if (value) loadSignupPolicy();
    }

    void loadSignupPolicy() {
        if (signupAgreement == null || busy) return;
        final String address = server.getText().toString().trim().replaceAll("/+$", "");
        signupAgreement.loading();
        io.execute(() -> {
            try {
                // No token is passed, so request() does no account check; the callback below
                // checks current() itself before touching the view.
                JSONObject policy = request(address, "/api/account/signup-policy", null, null);
                runOnUiThread(() -> {
                    if (!current()) return;
                    try { signupAgreement.applyPolicy(policy, address); }
                    catch (Exception e) { signupAgreement.failure(); }
                });
            } catch (Exception e) {
                runOnUiThread(() -> { if (current()) signupAgreement.failure(); });
            }
        });
    }

    /**
     * Picks GET when there is no body and POST otherwise.
     */
    JSONObject request(String base, String path, JSONObject body, String token) throws Exception {
        return request(base, path, body, token, body == null ? "GET" : "POST");
    }

    /**
     * With a token, the account snapshot is checked both before sending and after the reply. A
     * reply that arrives after an account switch throws instead of being returned.
     */
    JSONObject request(String base, String path, JSONObject body, String token, String method) throws Exception {
        if (token != null && !current()) throw new IOException("계정이 변경되었어요. 화면을 다시 열어주세요.");
        Request.Builder builder = new Request.Builder().url(base + path);
        if (token != null) builder.header("Authorization", "Bearer " + token);
        // A body is attached only when present; body-less requests keep OkHttp's default GET
        // whatever method is passed.
        if (body != null) builder.method(method, RequestBody.create(body.toString(), MediaType.get("application/json")));
        try (Response r = http.newCall(builder.build()).execute()) {
            String raw = r.body().string(); JSONObject result;
            // The body is parsed before the status is checked, so a JSON error reply shows the
            // server's "error" text, while a non-JSON reply of any status gets the generic
            // message.
            try { result = new JSONObject(raw); }
            catch (Exception e) { throw new IOException("로그인 상태 또는 서버 주소를 확인해주세요."); }
            if (token != null && !current()) throw new IOException("계정이 변경되었어요. 화면을 다시 열어주세요.");
            if (!r.isSuccessful()) throw new IOException(result.optString("error", "요청 실패"));
            return result;
        }
    }

    /**
     * Sign-in and signup are refused while a call is active or the AI is busy.
     */
    void authenticate(boolean signup) {
        if(CallApp.app.callId != null || CallApp.app.aiBusy()) {
            show("통화를 종료한 뒤 로그인해주세요."); return;
        }
        String base = server.getText().toString().trim().replaceAll("/+$", "");
        if (!base.startsWith("https://") && !base.startsWith("http://127.0.0.1:")
            && !base.startsWith("http://localhost:")) {
            show("원격 서버에는 HTTPS 주소를 사용해주세요."); return;
        }
        try {
            // Login and signup send the same fields. The device token comes from prefs and is an
            // empty string when none is stored.
            JSONObject body = new JSONObject().put("role", "student")
                .put("email", email.getText().toString().trim()).put("password", password.getText().toString())
                .put("name", name.getText().toString().trim()).put("code", code.getText().toString().trim())
                .put("deviceToken", prefs.getString("token", ""));
            if (signup) body.put("agreement", signupAgreement.agreement(base));
            busy = true; show("계정 연결 중…");
            // No token is sent, since the caller has no session yet; the path chooses register or
            // login.
            io.execute(() -> { try { JSONObject result = request(base, "/api/account/" + (signup ? "register" : "login"), body, null);
                JSONObject user = result.getJSONObject("user");
                /* Assign local recordings without an owner to the newly created account. */
                if (signup && result.optBoolean("adoptedDevice")) adoptRecordings(user.getString("id"));
                // Writing the new id and session makes current() false for this screen, which is
                // why the success callback below does not check it.
                prefs.edit().putString("server", base).putString("token", result.getString("token"))
                    .putString("accountSession", result.getString("sessionToken"))
                    .putString("accountId", user.getString("id")).putString("accountEmail", user.getString("email"))
                    .putString("name", user.getString("name")).apply();
                // Clears the password, stops the call service if one is running, then moves to
                // home, because this screen's snapshot no longer matches the new account.
                runOnUiThread(() -> { busy = false; password.setText(""); if (CallApp.app.service != null) stopService(new Intent(this, CallService.class));
                    CallApp.app.show("로그인 완료 · 첫 수업 전에 녹음 안내를 확인해주세요."); MainActivity.openHome(this); });
            } catch (Exception e) { busy = false; show(e.getMessage()); } });
        } catch (Exception e) { busy = false; show(e.getMessage()); }
    }

    /**
     * Does nothing in the account section or the signed-out form, where the learner fields were
     * never created.
     */
    void setProfileFieldsEnabled(boolean enabled) {
        if (learnerName == null) return;
        learnerName.setEnabled(enabled); learnerGoal.setEnabled(enabled); learnerPractice.setEnabled(enabled);
        learnerLevel.setEnabled(enabled); learnerHistory.setEnabled(enabled); languageChoice.setEnabled(enabled);
    }

    /**
     * Writes the same text to the shared message line and the footer status, with an optional long
     * toast.
     */
    void profileFeedback(String value, boolean notify) {
        runOnUiThread(() -> {
            if (!current()) return;
            message.setText(value);
            if (profileStatus != null) profileStatus.setText(value);
            if (notify) android.widget.Toast.makeText(this, value, android.widget.Toast.LENGTH_LONG).show();
        });
    }

    /**
     * A profile result applies only if prefs still match and no newer load or build has bumped the
     * generation since the ticket was taken.
     */
    boolean profileRequestCurrent(int ticket, String account, String auth, String address) {
        return current() && ticket == profileGeneration
            && account.equals(owner) && auth.equals(session) && address.equals(base);
    }

    /**
     * Each screen-opening action is gated on there being no active call and no busy AI. Logout
     * first asks for confirmation in a dialog.
     */
    void accountActions(LinearLayout account) {
        button(account, "간편 로그인 연결", () -> { if (CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, SocialLoginActivity.class).putExtra("link", true)); });
        button(account, "로그인 연결 해제 · 회원 탈퇴", () -> { if (CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, AccountLifecycleActivity.class)); });
        button(account, accountSection() ? "이메일 인증 상태 새로고침" : "프로필·수업 새로고침", this::load);
        button(account, "이메일 변경 · 계정 복구", () -> { if (CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, AccountSecurityActivity.class).putExtra("emailChange", true)); });
        button(account, "로그아웃", () -> new AlertDialog.Builder(this).setTitle("로그아웃할까요?")
            .setMessage("이 기기의 녹음·영상은 지워지지 않아요. 다시 로그인하면 본인 파일을 볼 수 있어요.")
            .setPositiveButton("로그아웃", (d, w) -> logout()).setNegativeButton("취소", null).show());
    }

    void loadAccountVerification() {
        // Takes a fresh ticket, so an older verification or profile response arriving later is
        // ignored.
        final int ticket = ++profileGeneration;
        final String account = owner, auth = session, address = base;
        io.execute(() -> { try {
            JSONObject result = request(address, "/api/account/email-verification", null, auth);
            runOnUiThread(() -> { if (profileRequestCurrent(ticket, account, auth, address)) { message.setText(""); renderVerification(result); } });
        } catch (Exception e) { runOnUiThread(() -> { if (profileRequestCurrent(ticket, account, auth, address)) message.setText("이메일 인증 상태를 불러오지 못했어요."); }); }});
    }

    /**
     * In the account section with a signed-in owner, only verification is refreshed; otherwise the
     * full profile load runs without force.
     */
    void load() {
        if (accountSection() && !owner.isEmpty()) loadAccountVerification();
        else load(false);
    }

    /**
     * Returns when stale. It also returns while busy unless forced, and onActivityResult forces a
     * reload after a language change.
     */
    void load(boolean force) { if(!current() || busy && !force) return;
        final int ticket = ++profileGeneration;
        final String account = owner, auth = session, address = base;
        // Fields are locked and the footer shows a disabled loading action, so no save can race
        // the load.
        busy = true; profileLoaded = false; setProfileFieldsEnabled(false); page.action("불러오는 중…", false, this::saveLearningProfile);
        profileFeedback("학습 프로필을 불러오고 있어요.", false);
        io.execute(() -> { try {
            // Profile and onboarding are required; if either fails, the outer catch shows the
            // error and offers a reload.
            JSONObject profile = request(address, "/api/learning-profile", null, auth).getJSONObject("profile");
            JSONObject onboarding = request(address, "/api/onboarding", null, auth);
            JSONArray lessons = new JSONArray();
            boolean historyOk = true;
            JSONObject verification = null;
            // History and verification are optional: a failure here leaves the profile usable and
            // only changes what the history and verification areas show.
            try { lessons = request(address, "/api/lessons?all=1", null, auth).getJSONArray("lessons"); } catch (Exception e) { historyOk = false; }
            try { verification = request(address, "/api/account/email-verification", null, auth); } catch (Exception ignored) {}
            // Copies into effectively-final locals so the UI-thread lambda can capture them.
            JSONArray rows = lessons; boolean loadedHistory = historyOk; JSONObject verified = verification;
            runOnUiThread(() -> { if (!profileRequestCurrent(ticket, account, auth, address)) return;
                busy = false; profileLoaded = true; loadedProfileId = profile.optString("id");
                loadedLanguage = profile.optString("language", "en");
                loadedLanguageLabel = profile.optString("language_label", loadedLanguage);
                languageChoice.setText("학습 언어 · " + loadedLanguageLabel);
                levelAssessment.setEnabled(true);
                onboardingPending = onboarding.optBoolean("required"); guidedStart = onboarding.optBoolean("guidedStart");
                // The level picker is hidden only when a guided start is on and onboarding is
                // still pending.
                int levelVisibility = guidedStart && onboardingPending ? View.GONE : View.VISIBLE;
                learnerLevelLabel.setVisibility(levelVisibility); learnerLevel.setVisibility(levelVisibility);
                trialGranted = onboarding.optBoolean("trialGranted");
                learnerName.setText(profile.optString("name")); learnerGoal.setText(profile.optString("goal"));
                // While onboarding is pending, the history box starts unchecked whatever the
                // server says.
                learnerPractice.setText(profile.optString("practice_topic")); learnerHistory.setChecked(!onboardingPending && profile.optBoolean("history_enabled"));
                // "A1" maps to 0 and "B1" to 2; "A2", a missing level or any other value maps to
                // 1.
                learnerLevel.setSelection(profile.optString("level").equals("A1") ? 0 : profile.optString("level").equals("B1") ? 2 : 1);
                // Runs after the server values are set, so unsaved edits for the same profile id
                // replace them; a signed-in build defers the draft to this point.
                restoreDraft();
                if (verified != null) renderVerification(verified);
                else { verificationBox.removeAllViews(); verificationBox.addView(text("이메일 인증 상태를 확인하지 못했어요. 계정 관리에서 새로고침할 수 있어요.", 13)); }
                setProfileFieldsEnabled(true); page.action("학습 프로필 저장", true, this::saveLearningProfile);
                profileFeedback(onboardingPending ? "목표를 저장하고 이메일 인증을 완료하면 체험권을 받을 수 있어요." : "변경한 목표와 수준은 다음 수업부터 반영돼요.", false);
                // The history list is rebuilt from scratch each load, including its refresh
                // button.
                history.removeAllViews();
                if (!loadedHistory) { history.addView(text("수업 내역을 불러오지 못했어요. 학습 프로필은 저장할 수 있어요.", 13)); button(history, "수업 내역 다시 불러오기", this::load); }
                else { history.addView(text("수업 내역은 기기 간 공유되며 녹음·영상은 저장한 기기에서 확인해요.", 13)); button(history, "수업 내역 새로고침", this::load); }
                // Each row has its own try, so a malformed row is skipped and the rows already
                // added stay.
                for(int i=0; i<rows.length(); i++) { try {
                    JSONObject l=rows.getJSONObject(i); String status=l.optString("status");
                    // Any status not listed, including an empty one, gets the in-progress label.
                    String label=status.equals("completed")?"수업 완료":status.equals("missed")?"부재중":status.equals("declined")?"수신 거절":status.equals("interrupted")?"연결 중단":status.equals("cancelled")?"취소":"진행 중";
                    history.addView(text(l.optString("teacherName")+" · "+label,18));
                    // startedAt is read as epoch milliseconds. Example: durationSeconds 125
                    // becomes 125/60 = 2 minutes and 125%60 = 5 seconds.
                    long seconds=l.optLong("durationSeconds"); history.addView(text(new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA).format(new Date(l.getLong("startedAt")))+" · "+seconds/60+"분 "+seconds%60+"초",13));
                    final String id=l.getString("id"); button(history, "수업 결과 · 복습하기", () -> { if (CallApp.app.callId == null && !CallApp.app.aiBusy()) startActivity(new Intent(this, LessonResultActivity.class).putExtra("lessonId", id)); });
                    // Playback is offered only when the wav exists and its sidecar metadata names
                    // the current stored account id.
                    java.io.File wav=new java.io.File(getFilesDir(),"recordings/"+id+".wav");
                    if(wav.exists() && owns(wav)) button(history,"이 수업 녹음 듣기",() -> { startActivity(new Intent(this, MainActivity.class).putExtra("recordingId", id).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)); finish(); });
                    else history.addView(text("이 기기에 저장된 녹음 없음",12));
                    java.io.File movie=new java.io.File(getFilesDir(),"recordings/"+id+".mp4");
                    java.io.File movieMeta=new java.io.File(movie.getPath()+".json");
                    // The video sidecar is read on the UI thread. Playback appears only when its
                    // accountId equals the captured account, the mp4 exists and "complete" is
                    // true.
                    if(movieMeta.exists()){ JSONObject vm=new JSONObject(new String(java.nio.file.Files.readAllBytes(movieMeta.toPath()),java.nio.charset.StandardCharsets.UTF_8));
                        if(account.equals(vm.optString("accountId"))) {
                            if(movie.exists() && vm.optBoolean("complete")) button(history,"이 수업 영상·음성 다시 보기",() -> { if(CallApp.app.callId == null) startActivity(new Intent(this, RecordingPlaybackActivity.class).putExtra("recordingId", id)); });
                            else history.addView(text(vm.optString("status").equals("failed")?"영상 저장 실패 · 음성 녹음을 확인해주세요.":"영상 파일 저장 처리 중",12));
                        }
                    }
                } catch(Exception ignored) {} }});
        } catch (Exception e) { runOnUiThread(() -> { if (!profileRequestCurrent(ticket, account, auth, address)) return;
            // A failed load keeps the fields locked and turns the footer into a reload action.
            busy = false; profileLoaded = false; setProfileFieldsEnabled(false);
            page.action("다시 불러오기", true, this::load);
            profileFeedback("프로필을 불러오지 못했어요. " + (e.getMessage() == null ? "연결을 확인해주세요." : e.getMessage()), false);
        }); }});
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 701 && result == RESULT_OK) {
            // The old draft and profile id are discarded so stale edits cannot be restored over
            // the new language's profile.
            draft = null; loadedProfileId = null; profileLoaded = false;
            if (data != null && data.hasExtra("languageLabel")) languageChoice.setText("학습 언어 · " + data.getStringExtra("languageLabel"));
            // Forced, because the normal load is skipped while busy.
            load(true);
        }
    }

    /**
     * Fetches one lesson's detail using the session and server read straight from prefs. The text
     * lists the transcript first and then the corrections. busy is reset in finally on the worker
     * thread.
     */
    void reviewLesson(final String id) { busy=true; io.execute(() -> { try {
        JSONObject detail=request(prefs.getString("server",""),"/api/workspace/lessons/"+id,null,prefs.getString("accountSession","")).getJSONObject("detail");
        JSONArray lines=detail.getJSONArray("transcript"),corrections=detail.getJSONArray("feedback"); StringBuilder text=new StringBuilder();
        // Lines with role "user" are shown as the learner's own; every other role is labelled AI.
        for(int i=0;i<lines.length();i++){ JSONObject t=lines.getJSONObject(i); text.append(t.optString("role").equals("user")?"나: ":"AI: ").append(t.optString("text")).append("\n\n");}
        for(int i=0;i<corrections.length();i++){ JSONObject t=corrections.getJSONObject(i); text.append(t.optString("original")).append(" → ").append(t.optString("improved")).append("\n").append(t.optString("explanation")).append("\n\n");}
        runOnUiThread(() -> { TextView body=text(text.length()>0?text.toString():"저장된 대화가 없습니다.",15); ScrollView scroll=new ScrollView(this); scroll.setPadding(32,16,32,16); scroll.addView(body); new AlertDialog.Builder(this).setTitle("수업 돌아보기").setView(scroll).setPositiveButton("닫기",null).show(); });
    } catch(Exception e){ show(e.getMessage()); } finally { busy=false; } }); }

    void saveLearningProfile() {
        // A save needs a current snapshot, no running request, a loaded profile and an idle
        // ServiceDomain, in that order.
        if (!current() || busy) return;
        if (!profileLoaded) { profileFeedback("프로필을 다시 불러온 뒤 저장해주세요.", true); return; }
        if (!ServiceDomain.idle()) { profileFeedback("수업·통화와 녹음 저장을 마친 뒤 프로필을 바꿔주세요.", true); return; }
        String nameValue = learnerName.getText().toString().trim();
        if (nameValue.isEmpty()) {
            learnerName.setError("수업에서 사용할 이름을 입력해주세요.");
            profileFeedback("수업에서 사용할 이름을 입력해주세요.", true); return;
        }
        // Sends the loaded profile id with the edits. The level index 0, 1 or 2 is mapped back to
        // A1, A2 or B1.
        try { JSONObject body = new JSONObject().put("profileId", loadedProfileId)
            .put("name", nameValue)
            .put("goal", learnerGoal.getText().toString())
            .put("level", new String[] {"A1", "A2", "B1"}[learnerLevel.getSelectedItemPosition()])
            .put("practice_topic", learnerPractice.getText().toString().trim())
            .put("history_enabled", learnerHistory.isChecked());
            // The ticket is read without bumping it, so a build or load that starts during the
            // save makes this result stale.
            final int ticket = profileGeneration; final String account = owner, auth = session, address = base;
            // A first save completes onboarding with POST; later saves PATCH the learning profile.
            final String label = loadedLanguageLabel; final boolean first = onboardingPending;
            busy = true; setProfileFieldsEnabled(false); page.action("저장 중…", false, this::saveLearningProfile);
            profileFeedback("학습 프로필을 저장하고 있어요.", false);
            io.execute(() -> { try { request(address, first ? "/api/onboarding/complete" : "/api/learning-profile",
                    body, auth, first ? "POST" : "PATCH");
                JSONObject state = null;
                // After onboarding, trial state is fetched again; if that fails, the save still
                // counts and state stays null.
                if (first) { try { state = request(address, "/api/onboarding", null, auth); }
                    catch (Exception ignored) {} }
                JSONObject onboardingState = state;
                runOnUiThread(() -> { if (!profileRequestCurrent(ticket, account, auth, address)) return;
                    busy = false; setProfileFieldsEnabled(true);
                    page.action("학습 프로필 저장", true, this::saveLearningProfile);
                    if (first) onboardingPending = false;
                    if (onboardingState != null) trialGranted = onboardingState.optBoolean("trialGranted");
                    String success = label + " 학습 프로필을 저장했어요. 다음 수업부터 반영돼요.";
                    // First save with no fresh state asks for a refresh. First save without a
                    // trial points to email verification. Any other case uses the
                    // language-labelled success text.
                    if (first && onboardingState == null)
                        success = "프로필을 저장했어요. 체험권 상태는 새로고침해 확인해주세요.";
                    else if (first && !trialGranted)
                        success = "프로필을 저장했어요. 이메일 인증 후 체험권을 받을 수 있어요.";
                    profileFeedback(success, true);
                    // A guided start goes straight to the assessment and closes this screen,
                    // skipping the trial dialog.
                    if (first && guidedStart) { startActivity(new Intent(this, AssessmentActivity.class)); finish(); return; }
                    if (first && onboardingState != null && trialGranted) {
                        new AlertDialog.Builder(this).setTitle("첫 대화를 시작해볼까요?")
                        .setMessage("체험권을 지급했어요. 재로그인해도 추가 지급되지 않습니다. 수업 시작 전에 녹음 안내와 마이크 권한을 확인해주세요.")
                        .setPositiveButton("음성 AI 수업 준비", (dialog, which) -> { startActivity(new Intent(this, VoiceLessonActivity.class)); finish(); })
                        .setNeutralButton("디지털 휴먼 수업 준비", (dialog, which) -> { startActivity(new Intent(this, AvatarLessonActivity.class)); finish(); })
                        .setNegativeButton("나중에", null).show();
                    }
                });
            } catch (Exception e) { runOnUiThread(() -> { if (!profileRequestCurrent(ticket, account, auth, address)) return;
                busy = false; setProfileFieldsEnabled(true);
                page.action("학습 프로필 저장", true, this::saveLearningProfile);
                profileFeedback("저장하지 못했어요. " + (e.getMessage() == null ? "연결을 확인한 뒤 다시 눌러주세요." : e.getMessage()), true);
            }); }});
        } catch (Exception e) { profileFeedback("입력 내용을 다시 확인해주세요.", true); }
    }

    /**
     * A verified email shows only a done mark, plus a note when the trial was already claimed.
     * Otherwise it shows the email, trial text and, if delivery is available, the code controls.
     */
    void renderVerification(JSONObject state) {
        verificationBox.removeAllViews();
        if(state.optBoolean("verified")) {
            verificationBox.addView(text("✓ 이메일 인증 완료", 15));
            if(state.optString("trialStatus").equals("already_claimed"))
                verificationBox.addView(text("이 이메일은 이미 체험권이 지급되어 추가 지급되지 않습니다.", 13));
            return;
        }
        verificationBox.addView(text("이메일 인증 · 첫 체험권", 20));
        verificationBox.addView(text(state.optString("email"), 14));
        verificationBox.addView(text(state.optString("trialStatus").equals("granted")
            ?"기존 수강권과 수업 기록은 그대로 사용할 수 있어요.":"목표 저장과 이메일 인증을 마치면 체험권을 한 번 지급해요.",13));
        if (!state.optBoolean("deliveryAvailable")) {
            verificationBox.addView(text("이메일 발송 서비스 준비 중입니다. 계정과 목표는 저장됩니다.", 14)); return;
        }
        TextView status=text("코드 유효시간 10분 · 재발송 간격 60초",13);
        // The input accepts digits only, limited to 6 characters.
        EditText input=new EditText(this); input.setHint("이메일로 받은 6자리 코드"); input.setInputType(InputType.TYPE_CLASS_NUMBER); input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        // A null code means "send"; the second button confirms the typed code.
        button(verificationBox,"인증 코드 보내기",() -> verifyEmail(null, status)); verificationBox.addView(input);
        button(verificationBox,"이메일 인증하기",() -> verifyEmail(input.getText().toString().trim(), status)); verificationBox.addView(status);
    }

    /**
     * Uses the session and server from prefs rather than the snapshot. A null code posts an empty
     * object to the send endpoint; otherwise the code goes to confirm.
     */
    void verifyEmail(String code, TextView status) { busy=true; status.setText("인증 처리 중…");
        // busy is cleared before the current() check, so the buttons unlock even when the result
        // is dropped. A confirmed code re-renders the verification state and reloads the profile.
        io.execute(() -> { try { JSONObject result=request(prefs.getString("server",""),"/api/account/email-verification/"+(code==null?"send":"confirm"),code==null?new JSONObject():new JSONObject().put("code",code),prefs.getString("accountSession","")); runOnUiThread(() -> { busy=false; if(!current()) return; if(code==null) status.setText("인증 메일을 발송했어요. 스팸함도 확인해주세요."); else { renderVerification(result); load(); } }); } catch(Exception e){ runOnUiThread(() -> { busy=false; if(current()) status.setText(e.getMessage()); }); }});
    }

    /**
     * For each .wav, a sidecar without an accountId gets the new owner; a missing sidecar is
     * created as incomplete. The matching .mp4.json is claimed the same way, but only when the
     * wav's sidecar was unclaimed. Errors skip that file.
     */
    void adoptRecordings(String owner) { java.io.File dir=new java.io.File(getFilesDir(),"recordings");
        java.io.File[] list=dir.listFiles((d,n)->n.endsWith(".wav")); if(list==null) return;
        for(java.io.File wav:list) try { java.io.File metaFile=new java.io.File(wav.getPath()+".json");
            JSONObject meta=metaFile.exists()?new JSONObject(new String(java.nio.file.Files.readAllBytes(metaFile.toPath()),java.nio.charset.StandardCharsets.UTF_8)):new JSONObject().put("complete",false);
            if(meta.optString("accountId").isEmpty()) { meta.put("accountId",owner); try(java.io.FileWriter out=new java.io.FileWriter(metaFile)) { out.write(meta.toString()); }
                java.io.File movieMeta=new java.io.File(wav.getPath().replace(".wav",".mp4.json"));
                if(movieMeta.exists()) { JSONObject movie=new JSONObject(new String(java.nio.file.Files.readAllBytes(movieMeta.toPath()),java.nio.charset.StandardCharsets.UTF_8));
                    if(movie.optString("accountId").isEmpty()) { movie.put("accountId",owner); try(java.io.FileWriter out=new java.io.FileWriter(movieMeta)) { out.write(movie.toString()); } } } }
        } catch(Exception ignored) { } }

    /**
     * Returns false when the sidecar is missing or unreadable, so recordings without metadata are
     * never listed as owned.
     */
    boolean owns(java.io.File wav) { try { JSONObject meta=new JSONObject(new String(java.nio.file.Files.readAllBytes(new java.io.File(wav.getPath()+".json").toPath()),java.nio.charset.StandardCharsets.UTF_8)); return prefs.getString("accountId","").equals(meta.optString("accountId")); } catch(Exception e) { return false; } }

    /**
     * The server logout must succeed first. Only then are the id, email, session and token removed
     * and call acceptance turned off, while the name and server stay. The screen restarts in a
     * cleared task; on failure, prefs are left untouched.
     */
    void logout() { if (CallApp.app.callId != null || CallApp.app.aiBusy()) { show("통화를 종료한 뒤 로그아웃해주세요."); return; } busy=true; io.execute(()->{try{request(prefs.getString("server",""),"/api/account/logout",new JSONObject(),prefs.getString("accountSession",""));
        runOnUiThread(()->{ if(CallApp.app.service!=null) stopService(new Intent(this,CallService.class)); prefs.edit().remove("accountId").remove("accountEmail").remove("accountSession").remove("token").putBoolean("acceptCalls",false).apply(); busy=false; startActivity(new Intent(this, StudentAccountActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK)); }); }
        catch(Exception e){ busy=false; show(e.getMessage()); }}); }

    /**
     * A draft matches only the exact owner, session and server it was saved under.
     */
    boolean matchingDraft(Bundle b) {
        return b != null && owner.equals(b.getString("draftOwner"))
            && session.equals(b.getString("draftSession"))
            && base.equals(b.getString("draftServer"));
    }

    /**
     * Consumes the draft. Signed out, it restores email and name; signed in, it restores profile
     * edits only when they were saved for the currently loaded profile id.
     */
    void restoreDraft() {
        Bundle b = draft; draft = null;
        if (!matchingDraft(b)) return;
        if (owner.isEmpty()) {
            email.setText(b.getString("draftEmail", ""));
            name.setText(b.getString("draftName", name.getText().toString()));
        } else if (b.getBoolean("profileDraft")
            && Objects.equals(loadedProfileId, b.getString("draftProfile"))) {
            learnerName.setText(b.getString("draftName"));
            learnerGoal.setText(b.getString("draftGoal"));
            learnerPractice.setText(b.getString("draftPractice"));
            learnerLevel.setSelection(b.getInt("draftLevel", 1));
            learnerHistory.setChecked(b.getBoolean("draftHistory"));
        }
        page.restore(b);
    }

    @Override public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A stale screen saves nothing, so its draft cannot carry over to another account.
        if (!current()) return;
        // A draft not yet applied, for example saved before the profile finished loading, is
        // carried forward so a second rotation keeps it.
        if (matchingDraft(draft)) out.putAll(draft);
        out.putString("draftOwner", owner); out.putString("draftSession", session);
        out.putString("draftServer", base);
        if (owner.isEmpty()) {
            out.putBoolean("signupMode", signupMode);
            if (signupAgreement != null) signupAgreement.save(out);
            out.putString("draftEmail", email.getText().toString());
            out.putString("draftName", name.getText().toString());
        } else if (profileLoaded) {
            out.putBoolean("profileDraft", true); out.putString("draftProfile", loadedProfileId);
            out.putString("draftName", learnerName.getText().toString());
            out.putString("draftGoal", learnerGoal.getText().toString());
            out.putString("draftPractice", learnerPractice.getText().toString());
            out.putInt("draftLevel", learnerLevel.getSelectedItemPosition());
            out.putBoolean("draftHistory", learnerHistory.isChecked());
        }
        page.save(out);
    }

    /**
     * Setting destroyed makes current() false, so queued callbacks skip their UI work; shutdown
     * lets queued tasks finish but accepts no new ones.
     */
    @Override public void onDestroy() { if (smallTalkSettings != null) smallTalkSettings.close(); destroyed = true; io.shutdown(); super.onDestroy(); }
}
