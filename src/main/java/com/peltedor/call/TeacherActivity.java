/*
 * Runs the teacher side of a lesson-calling app inside one activity that swaps whole screens:
 * sign-in, the assigned-student list, a booking screen, the live lesson room, an ended-lesson
 * summary and lesson history. Network work goes through request() on a single background executor.
 * Each reply is applied on the main thread only when same() shows that the account and session
 * captured at send time are still signed in. Call state lives in the shared CallApp object and its
 * service. A half-second tick runs sync(), which opens the room or the ended screen as live()
 * changes.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Widgets belong to whichever screen was built last, because every builder reassigns page, root
 * and message, so late callbacks check destroyed or same() before touching them.
 */
public class TeacherActivity extends Activity {
    SharedPreferences prefs;
    EditText server;
    EditText email;
    EditText password;
    TextView message;
    LinearLayout root;
    /**
     * A single worker thread, so requests queue and run one after another in submission order;
     * onDestroy shuts it down.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * A whole call, including reading the body, must finish within 15 seconds, otherwise it fails
     * with an IOException whose message request() replaces with the generic connection error.
     */
    final OkHttpClient http = new OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build();
    final Handler handler = new Handler(Looper.getMainLooper());
    MediaPlayer player;
    /**
     * endedStamp starts at -1 so the first comparison in sync() always differs from the summed
     * timestamps, which are zero or more.
     */
    LinearLayout endedFiles; long endedStamp = -1;
    /**
     * load() replaces this array as a whole, and renderStudents() filters it locally on each
     * keystroke.
     */
    JSONArray students = new JSONArray();
    /**
     * The student shown on the booking screen; null means the home list is current, which
     * onBackPressed relies on.
     */
    JSONObject selected;
    Spinner bookingChoice;
    LinearLayout contextBox;
    EditText search;
    Spinner modeChoice;
    CheckBox consent;
    CheckBox videoConsent;
    TextView videoHint;
    Button camera;
    LinearLayout studentsBox;
    Button dialButton, mute;
    /**
     * Keeps the last call id after CallApp clears its own, so the ended screen can still find that
     * lesson's recordings; empty means none.
     */
    String lastCallId = "";
    SurfaceViewRenderer localRenderer, remoteRenderer;
    LessonRoomUi room; StudyPageUi page; String pendingOwner = "";
    /**
     * Volatile because background tasks clear it while the main thread reads it.
     */
    volatile boolean busy;
    boolean destroyed;
    boolean inRoom;
    /**
     * Covers the gap between startForegroundService and the service reporting progress, keeping
     * live() true so sync() does not tear the room down at once.
     */
    boolean starting;
    /**
     * Server clock minus device clock, in milliseconds, recomputed on each successful load().
     */
    long serverOffset;
    /**
     * Static, so it can be read without a reference to this activity; onResume sets it and onPause
     * clears it.
     */
    static volatile boolean visible;
    /**
     * Reposts itself every 500 ms until the activity is destroyed; onResume starts it and onPause
     * removes it.
     */
    final Runnable tick = new Runnable() { public void run() { if (destroyed) return; sync(); handler.postDelayed(this, 500); } };

    /**
     * && binds tighter than ||, so the null check on the service only guards the isDialing and
     * isSaving calls, while starting or a call id alone is enough.
     */
    boolean live() { return starting || CallApp.app.callId != null ||
        CallApp.app.service != null && (CallApp.app.service.isDialing() || CallApp.app.service.isSaving()); }
    int dp(int v) { return StudentUi.dp(this, v); }
    /**
     * Sizes of 18 sp or more pass true as the last argument.
     */
    void text(LinearLayout box, String value, int sp) { box.addView(StudentUi.text(this, value, sp, sp >= 18)); }
    /**
     * The wrapped action is skipped while busy is set, so repeated taps during a request do
     * nothing.
     */
    Button button(LinearLayout box, String label, boolean primary, Runnable run) {
        return StudentUi.button(box, label, primary, () -> { if (!busy) run.run(); });
    }

    /**
     * Callable from any thread, since the update is posted to the main thread; the text is dropped
     * after destroy or before a message view exists.
     */
    void show(String value) { runOnUiThread(() -> { if (!destroyed && message != null) message.setText(value); }); }
    // True while the account that started a request is still the one signed in.
    boolean same(String owner, String session) { return !destroyed && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", "")); }

    @Override public void onCreate(Bundle saved) {
        // The "call" preferences hold the server, session, signalling token, account id, name and
        // both recording choices for later screens.
        super.onCreate(saved); prefs = getSharedPreferences("call", MODE_PRIVATE); buildHome();
    }

    /**
     * Adds a small label above the input; password fields opt out of saved view state so a typed
     * password is not restored after recreation.
     */
    EditText field(LinearLayout box, String hint, String value, int inputType) {
        text(box, hint, 13);
        EditText input = new EditText(this); input.setText(value); input.setHint(hint); input.setTextSize(16);
        input.setSingleLine(true); input.setInputType(inputType); input.setMinHeight(dp(52));
        input.setPadding(dp(12),dp(10),dp(12),dp(10)); input.setBackground(StudentUi.surface(this,0xfff5ede4,10,true));
        if (inputType == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) input.setSaveEnabled(false);
        box.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT)); return input;
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, adding a bearer header only when a
     * token is given. A reply that is not JSON, or an error status, becomes an IOException. For
     * example, a 401 with an error field surfaces that text, while an English DNS failure message
     * is replaced by the generic connection notice.
     */
    JSONObject request(String base, String path, JSONObject body, String token) throws Exception {
        Request.Builder builder = new Request.Builder().url(base + path);
        if (token != null) builder.header("Authorization", "Bearer " + token);
        if (body != null) builder.post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        // try-with-resources closes the response on every path, including the throws inside.
        try (Response response = http.newCall(builder.build()).execute()) { JSONObject result;
            try { result = new JSONObject(response.body().string()); } catch (Exception ignored) { throw new IOException("서버 주소와 로그인 상태를 확인해주세요."); }
            if (!response.isSuccessful()) throw new IOException(result.optString("error", "요청하지 못했어요. 다시 확인해주세요."));
            return result; }
        catch (IOException error) {
            // Korean messages are meant for the user; anything else becomes a generic connection error.
            String value = error.getMessage(); if (value != null && value.matches("(?s).*[가-힣].*")) throw error;
            throw new IOException("연결하지 못했어요. 네트워크와 서버 주소를 확인한 뒤 다시 시도해주세요."); }
    }

    /**
     * Shows the sign-in form when no session is stored, otherwise the student list. Clearing
     * endedFiles stops sync() from refreshing an ended-lesson list that is no longer on screen.
     */
    void buildHome() {
        inRoom = false; endedFiles = null; page = new StudyPageUi(this, "Studylane 강사"); root = page.body; page.attach();
        message = StudentUi.text(this, "", 14, false); root.addView(message);
        if (prefs.getString("accountSession", "").isEmpty()) {
            LinearLayout section = StudentUi.card(root);
            text(section, "학생의 다음 대화를 함께.", 25); text(section, "관리자가 발급한 강사 계정으로 로그인하세요.", 14);
            email = field(section, "강사 이메일", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); password = field(section, "비밀번호", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            page.action("강사 로그인", true, this::login);
            LinearLayout advanced = StudyPageUi.fold(root, "서버 연결 설정");
            // Prefilled with the saved server so a later sign-in reuses it; the form returns here
            // without building the list.
            server = field(advanced, "HTTPS 서버", prefs.getString("server", "https://turn.studylane.example"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI); return;
        }
        // The footer action exists only for the sign-in button, so the list screen hides it.
        page.footer.setVisibility(View.GONE); text(root, prefs.getString("name", "선생님") + " 선생님", 22);
        LinearLayout tools = StudyPageUi.fold(root, "계정·새로고침"); button(tools, "학생·예약 새로고침", false, this::load); button(tools, "로그아웃", false, this::logout);
        search = field(root, "학생 이름 · 업체 · 피처코드", "", InputType.TYPE_CLASS_TEXT);
        // Each keystroke re-renders from the cached students array without any network call.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int c,int b) {} public void onTextChanged(CharSequence s,int a,int c,int b) { renderStudents(); } public void afterTextChanged(Editable s) {} });
        // load() runs last because renderStudents() needs studentsBox to exist.
        studentsBox = StudentUi.column(this); root.addView(studentsBox); button(root, "최근 수업 · 이 기기의 녹음", false, this::history); load();
    }

    void login() {
        String base = server.getText().toString().trim().replaceAll("/+$", "");
        if (!base.startsWith("https://") && !base.matches("http://(localhost|127\\.0\\.0\\.1)(:\\d+)?")) { show("원격 서버에는 HTTPS 주소를 사용해주세요."); return; }
        try {
            JSONObject body = new JSONObject().put("role", "teacher").put("email", email.getText().toString().trim()).put("password", password.getText().toString());
            // busy is set and the button is disabled before queueing, so a second tap cannot send
            // a second sign-in.
            busy = true; page.action.setEnabled(false); show("로그인 중…"); io.execute(() -> {
                // A successful reply is still refused unless the user's role is teacher.
                try { JSONObject data = request(base,"/api/teaching/mobile/login",body,null); JSONObject user = data.getJSONObject("user"); if (!user.optString("role").equals("teacher")) throw new IOException("강사 계정이 필요해요.");
                    // Every getString runs before apply(), so a missing field throws before
                    // anything is stored; the form is rebuilt on the main thread only if the
                    // activity still exists.
                    prefs.edit().putString("server",base).putString("accountSession",data.getString("sessionToken")).putString("token",data.getString("token")).putString("accountId",user.getString("id")).putString("name",user.getString("name")).apply(); runOnUiThread(() -> { if (destroyed) return; busy=false; password.setText(""); buildHome(); });
                } catch (Exception error) { busy=false; show(error.getMessage()); runOnUiThread(() -> { if (!destroyed) page.action.setEnabled(true); }); }
            });
        } catch (Exception error) { busy=false; show(error.getMessage()); }
    }

    /**
     * Skipped while another request or a call is running. It captures the account and session
     * first, then fetches bootstrap and the student list in that order on the worker thread.
     */
    void load() {
        if (busy || live()) return; busy = true; String owner = prefs.getString("accountId","");
        String session = prefs.getString("accountSession",""); String base = prefs.getString("server",""); show("담당 학생과 예약을 확인하고 있어요.");
        // If another account signed in meanwhile, the results are dropped without touching the
        // screen.
        io.execute(() -> { try { JSONObject bootstrap = request(base,"/api/bootstrap",null,session); JSONObject data = request(base,"/api/teaching/calls/students",null,session); if (!same(owner,session)) { busy=false; return; } String token = bootstrap.getString("token");
                // A new signalling token invalidates the running call service.
                boolean changed = !token.equals(prefs.getString("token","")); prefs.edit().putString("token",token).apply(); if (changed && CallApp.app.service != null) stopService(new Intent(this,CallService.class));
                // busy is cleared whether or not the reply is still used.
                runOnUiThread(() -> { busy=false; if (!same(owner,session)) return; students = data.optJSONArray("students"); if (students == null) students = new JSONArray();
                    // The policy text from the reply replaces the status message before the list
                    // is drawn.
                    serverOffset = data.optLong("serverTime") - System.currentTimeMillis(); message.setText(data.optString("policy")); renderStudents(); });
            } catch (Exception error) { busy=false; show(error.getMessage()); } });
    }

    /**
     * An empty query matches every name, because contains("") is true, so all students show with
     * all bookings. Otherwise a name match keeps every booking. For query "ab12", a booking with
     * brandCode "AB12" or a brandName containing "ab12" is kept, and a student with no kept
     * bookings is hidden.
     */
    void renderStudents() {
        if (studentsBox == null) return; studentsBox.removeAllViews();
        String query = search == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT); int shown = 0;
        for (int i=0;i<students.length();i++) { JSONObject source = students.optJSONObject(i); if (source == null) continue; JSONArray sources = source.optJSONArray("bookings");
            // When the name doesn't match, keep only bookings whose brand matches the query.
            if (!source.optString("name").toLowerCase(Locale.ROOT).contains(query)) { JSONArray filtered = new JSONArray();
                // brandCode must equal the query apart from case, while brandName is matched as a
                // substring.
                for (int j=0;sources != null && j<sources.length();j++) { JSONObject candidate = sources.optJSONObject(j); if (candidate != null && (query.equals(candidate.optString("brandCode").toLowerCase(Locale.ROOT)) ||
                    candidate.optString("brandName").toLowerCase(Locale.ROOT).contains(query))) filtered.put(candidate); } if (filtered.length() == 0) continue;
                // The student is copied through toString() so putting the filtered bookings never
                // changes the cached students array.
                try { source = new JSONObject(source.toString()).put("bookings",filtered); sources=filtered; } catch (JSONException ignored) { continue; }
            }
            // student is a separate final reference so the row lambda can capture it.
            shown++; JSONObject student = source; boolean receiving = false; JSONArray devices = source.optJSONArray("devices");
            for (int j=0;devices != null && j<devices.length();j++) { JSONObject device = devices.optJSONObject(j);
                // One device is enough: it must be receiving and also either online or reachable
                // by push.
                receiving |= device.optBoolean("receiving") && (device.optBoolean("online") || device.optBoolean("push"));
            }
            // The booking count reflects the filtered list when the name did not match.
            String meta = (receiving ? "수신 준비됨" : "수신 대기 꺼짐 · 학생 확인 필요") + " · 예정 예약 " + (sources == null ? 0 : sources.length()) + "건";
            // Taps are ignored while a request or a call is running.
            StudentUi.row(studentsBox, source.optString("name"), meta, () -> { if (!busy && !live()) openStudent(student); });
        }
        // The empty-state text depends on whether a query is active.
        if (shown == 0) text(studentsBox, query.isEmpty() ? "배정된 학생이 없어요. 관리자에게 배정을 요청해주세요." : "학생 이름, 업체 또는 피처코드와 일치하는 예약이 없어요.", 15);
    }

    /**
     * Formats in the Seoul time zone with a Korean locale whatever the device settings are, using
     * a new formatter on each call.
     */
    String when(long value) { SimpleDateFormat format = new SimpleDateFormat("M월 d일 HH:mm", Locale.KOREA); format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul")); return format.format(new Date(value)); }

    /**
     * Spinner positions line up with indices in the student's bookings array, which callRequest()
     * relies on. With no bookings, the screen stops after a notice and adds no dial action.
     */
    void openStudent(JSONObject student) {
        selected = student; page = new StudyPageUi(this, student.optString("name") + " · 수업 준비");
        page.attach(); root = page.body; message = StudentUi.text(this, "", 14, false); root.addView(message); page.footer.setVisibility(View.GONE);
        JSONArray bookings = student.optJSONArray("bookings"); if (bookings == null) bookings = new JSONArray();
        if (bookings.length() == 0) { text(root,"예정 예약이 없어요. 학생이 예약을 완료하면 여기서 전화할 수 있어요.",16); return; }
        LinearLayout booking = StudentUi.card(root); text(booking,"예약 수업",20);
        bookingChoice = new Spinner(this); bookingChoice.setMinimumHeight(dp(52)); bookingChoice.setContentDescription("수업 예약 선택");
        ArrayList<String> labels = new ArrayList<>();
        for (int i=0;i<bookings.length();i++) { JSONObject item = bookings.optJSONObject(i); String brand = item.optString("brandName");
            // Interrupted bookings get a rejoin marker in the label; every other status gets the
            // 15-minute marker.
            labels.add((brand.isEmpty() ? "" : brand + " · ") + when(item.optLong("startsAt")) + (item.optString("status").equals("interrupted") ? " · 재입장" : " · 15분"));
        }
        bookingChoice.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,labels)); booking.addView(bookingChoice);
        modeChoice = new Spinner(this); modeChoice.setMinimumHeight(dp(52)); modeChoice.setContentDescription("음성 또는 영상 수업");
        // Position 1 means video in callRequest(); any other position means voice.
        String[] modes = {"음성 수업","영상 수업 · 내 카메라 켜기"}; modeChoice.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,modes)); booking.addView(modeChoice);
        button(booking,"가상 배경",false,() -> VideoBackgroundDialog.open(this,false));
        text(booking,"학생의 수락이 필요해요. 상대 카메라는 학생이 직접 켭니다. 예약에 확보된 수강권은 실제 연결 시 사용 처리됩니다.",13);
        // Both recording choices are written to preferences on every change, so the next booking
        // screen starts with the last choice.
        consent = new CheckBox(this); consent.setText("양쪽 음성을 이 강사 기기에 녹음합니다."); consent.setMinHeight(dp(52)); consent.setChecked(prefs.getBoolean("consent",false)); booking.addView(consent);
        consent.setOnCheckedChangeListener((button,checked) -> prefs.edit().putBoolean("consent",checked).apply());
        videoConsent = new CheckBox(this); videoConsent.setText("상대방의 녹화 동의를 확인했고 양쪽 영상·음성도 저장합니다."); videoConsent.setMinHeight(dp(52)); videoConsent.setChecked(prefs.getBoolean("recordVideo",false)); booking.addView(videoConsent);
        videoConsent.setOnCheckedChangeListener((button,checked) -> prefs.edit().putBoolean("recordVideo",checked).apply());
        contextBox = StudentUi.card(root); text(contextBox,"학생을 알아가는 시간",20); text(contextBox,"예약을 고르면 수준과 최근 배움을 확인할 수 있어요.",14);
        StudentUi.taskViews(root, new String[] {"통화 준비", "학생 학습 정보"}, new View[] {booking, contextBox}, () -> page.scroll.scrollTo(0, 0));
        // dialButton keeps this action so dial() can disable it and re-enable it after a failure.
        page.action("학생에게 전화 걸기",true,this::dial); dialButton=page.action;
        // Each selection change reloads the handover notes for the chosen booking.
        bookingChoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { loadHandover(); } public void onNothingSelected(AdapterView<?> parent) {} });
    }

    /**
     * Throws when no student is selected, when the spinner has no valid position, or when an id is
     * missing; every caller catches this.
     */
    JSONObject callRequest() throws Exception {
        JSONObject booking = selected.getJSONArray("bookings").getJSONObject(bookingChoice.getSelectedItemPosition());
        return new JSONObject().put("studentId", selected.getString("id")).put("bookingId", booking.getString("id"))
            .put("mode", modeChoice.getSelectedItemPosition() == 1 ? "video":"voice");
    }

    /**
     * The booking captured here is compared again when the reply arrives, so quickly switching
     * bookings shows only the latest one's notes.
     */
    void loadHandover() {
        try { JSONObject pair = callRequest(); String owner = prefs.getString("accountId",""); String session = prefs.getString("accountSession",""); String base = prefs.getString("server","");
            io.execute(() -> { try { JSONObject data = request(base,"/api/teaching/students/"+pair.getString("studentId")+"/handover?bookingId="+pair.getString("bookingId"),null,session);
                    // Drop the answer if the account or the selected booking changed meanwhile.
                    runOnUiThread(() -> { try { if (!same(owner,session) || selected == null || !callRequest().getString("bookingId").equals(pair.getString("bookingId"))) return; contextBox.removeAllViews(); renderHandover(contextBox,data); } catch (Exception ignored) { } });
                } catch (Exception error) { show(error.getMessage()); } });
        } catch (Exception error) { show("예약을 확인해주세요."); }
    }

    /**
     * A prescription takes precedence: nextPractice is shown only when there is none. Expressions
     * and recent summaries are added in either case.
     */
    void renderHandover(LinearLayout box, JSONObject data) {
        JSONObject profile = data.optJSONObject("profile"); text(box,"학생의 지난 배움",20); if (profile != null) text(box,profile.optString("level") + " · " + profile.optString("goal"),16);
        JSONObject prescription = data.optJSONObject("prescription");
        if (prescription != null) {
            text(box,"확정한 학습 처방 · " + prescription.optString("level"),18);
            text(box,prescription.optString("topic"),16); text(box,"성공 기준 · " + prescription.optString("criterion"),14);
            JSONArray sequence = prescription.optJSONArray("sequence");
            if (sequence != null) for (int i=0;i<sequence.length();i++) text(box,(i+1)+". "+sequence.optString(i),14);
            JSONObject booking = data.optJSONObject("booking"); JSONObject preparation = data.optJSONObject("preparation");
            // The confirm button appears only for a booked or interrupted booking whose
            // preparation is absent or not yet confirmed.
            if (booking != null && Arrays.asList("booked","interrupted").contains(booking.optString("status")) && (preparation == null || !preparation.optBoolean("confirmed")))
                StudentUi.button(box,"이 처방으로 수업 준비",false,() -> confirmPrescription(data));
        }
        JSONObject recommendation = prescription == null ? data.optJSONObject("nextPractice") : null;
        if (recommendation != null) {
            text(box,"첫 질문으로 이어갈 주제",13); text(box,recommendation.optString("title"),18); text(box,recommendation.optString("prompt"),14);
        }
        JSONArray expressions = data.optJSONArray("expressions");
        if (expressions != null && expressions.length() > 0) {
            // At most the first three expressions are listed.
            text(box,"아직 연습할 표현",15); for (int i=0;i<Math.min(3,expressions.length());i++) text(box,expressions.optJSONObject(i).optString("improved"),14);
        }
        JSONArray recent = data.optJSONArray("recent");
        // Recent summaries go into a folded section to keep the notes short.
        if (recent != null && recent.length() > 0) { LinearLayout followUp = StudyPageUi.fold(box, "최근 수업 요약");
            for (int i=0;i<recent.length();i++) text(followUp,recent.optJSONObject(i).optString("summary"),14); }
    }

    /**
     * Posts the booking id and the snapshot received with the notes, then reloads the handover so
     * the confirm button disappears once the server marks the preparation confirmed.
     */
    void confirmPrescription(JSONObject data) {
        String owner = prefs.getString("accountId",""); String session = prefs.getString("accountSession",""); String base = prefs.getString("server",""); io.execute(() -> {
            try { JSONObject body = new JSONObject().put("bookingId",data.getJSONObject("booking").getString("id")).put("snapshot",data.getString("snapshot"));
                request(base,"/api/teaching/students/"+data.getJSONObject("student").getString("id")+"/prepare",body,session); runOnUiThread(() -> { if (same(owner,session)) loadHandover(); });
            } catch (Exception error) { show(error.getMessage()); } });
    }

    /**
     * The checks run in order: no live call, audio-recording consent, a valid booking,
     * permissions, then the server preflight; only after that is the call service started.
     */
    void dial() {
        if (live()) return;
        if (consent == null || !consent.isChecked()) { show("양쪽 음성 녹음 안내를 확인해주세요."); return; }
        JSONObject input; String owner, session, base;
        try { input = callRequest(); if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
                input.optString("mode").equals("video") && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Notification permission is requested with the others but not checked. After the
                // request the method returns, and the user must tap dial again, as
                // onRequestPermissionsResult says.
                requestPermissions(input.optString("mode").equals("video") ? new String[] {Manifest.permission.RECORD_AUDIO,Manifest.permission.CAMERA,Manifest.permission.POST_NOTIFICATIONS} :
                    new String[] {Manifest.permission.RECORD_AUDIO,Manifest.permission.POST_NOTIFICATIONS}, 41); return; }
            // The account, session and server are captured before queueing so the reply can be
            // checked against them.
            busy = true; dialButton.setEnabled(false); owner = prefs.getString("accountId",""); session = prefs.getString("accountSession",""); base = prefs.getString("server","");
            show("담당 배정·예약·수강권·학생 수신 상태 확인 중…"); }
        catch (Exception ignored) { busy = false; show("학생과 예약을 다시 선택해주세요."); return; }
        // The preflight must succeed before anything starts; its reply supplies the student's name
        // for the service.
        try { io.execute(() -> { try { JSONObject ready = request(base,"/api/teaching/calls/preflight",input,session); runOnUiThread(() -> {
                // live() is checked again in case a call began while the preflight ran. lastCallId
                // is reset so the ended screen cannot show the previous lesson's files.
                if (!same(owner,session)) return; busy=false; if (live()) return; stopPlayer(); lastCallId=""; pendingOwner=owner;
                Intent intent = new Intent(this,CallService.class).setAction("dial").putExtra("request",input.toString())
                    .putExtra("studentName",ready.optJSONObject("student").optString("name"));
                // starting is set before buildRoom(), whose closing sync() would otherwise see no
                // live call and jump straight to the ended screen.
                starting = true; startForegroundService(intent); buildRoom();
            }); } catch (Exception error) { busy=false; show(error.getMessage()); runOnUiThread(() -> { if (dialButton != null && !destroyed) dialButton.setEnabled(true); }); } });
        } catch (Exception ignored) { busy = false; show("학생과 예약을 다시 선택해주세요."); }
    }

    /**
     * Request code 41 is shared by dial() and toggleCamera().
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) { super.onRequestPermissionsResult(code, permissions, results); if (code == 41) show("권한 확인 후 전화 걸기를 다시 눌러주세요."); }

    void buildRoom() {
        // Old renderers are released first so a rebuilt room never leaves a second pair
        // initialised.
        releaseRenderers(); inRoom = true; room = new LessonRoomUi(this, CallApp.app.caller + " 학생과 수업");
        // The waiting panel is filled but hidden at once.
        text(room.prepare,"수신을 기다리고 있어요.",20); text(room.prepare,"학생이 전화를 받으면 음성 연결과 녹음을 시작해요.",14); room.prepare.setVisibility(View.GONE);
        videoHint = StudentUi.text(this, "음성으로 함께하고 있어요.", 14, false); room.conversation.addView(videoHint);
        SharedBookActivity.addButton(this, room.body);
        // Both renderers are initialised on the shared EGL context held by CallApp.
        remoteRenderer = new SurfaceViewRenderer(this); remoteRenderer.init(CallApp.app.egl.getEglBaseContext(),null); remoteRenderer.setEnableHardwareScaler(true);
        room.conversation.addView(remoteRenderer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(260))); localRenderer = new SurfaceViewRenderer(this); localRenderer.init(CallApp.app.egl.getEglBaseContext(),null);
        // The local preview draws as a media overlay so it stays above the remote surface.
        localRenderer.setZOrderMediaOverlay(true); room.conversation.addView(localRenderer, new LinearLayout.LayoutParams(MATCH_PARENT, dp(140)));
        mute = StudentUi.button(room.controls,"마이크",false,() -> { if (CallApp.app.service != null) CallApp.app.service.mute(); });
        room.control(mute,false); camera = StudentUi.button(room.controls,"카메라",false,() -> toggleCamera()); room.control(camera,false);
        // Ending goes through a confirmation before the service is asked to finish.
        Button end = StudentUi.button(room.controls,"종료",false,() -> room.confirmEnd(() -> { if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true); }));
        room.control(end,true); ImageButton background = new ImageButton(this); background.setImageResource(R.drawable.call_background);
        background.setColorFilter(StudentUi.INK); background.setBackgroundResource(android.R.drawable.list_selector_background);
        background.setContentDescription("가상 배경"); background.setOnClickListener(view -> VideoBackgroundDialog.open(this, true));
        ((LinearLayout)room.timer.getParent()).addView(background,new LinearLayout.LayoutParams(dp(48),dp(48)));
        button(room.extras,"스피커·이어폰 전환",false,() -> { if (CallApp.app.service != null) CallApp.app.service.speaker(!CallApp.app.speakerOn); });
        button(room.extras,"전면·후면 카메라 전환",false,() -> { if (CallApp.app.service != null) CallApp.app.service.switchCamera(); });
        // Renderers are attached after the views exist, and sync() fills in the current state
        // right away.
        room.attach(); attachRenderers(); sync();
    }

    /**
     * Only works while connected; turning the camera on without permission asks for it instead,
     * and the user must tap again.
     */
    void toggleCamera() {
        if (!CallApp.app.connected || CallApp.app.service == null) return;
        if (!CallApp.app.cameraOn && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) requestPermissions(new String[] {Manifest.permission.CAMERA},41);
        else CallApp.app.service.camera(!CallApp.app.cameraOn);
    }

    void sync() {
        // starting clears once the service reports dialing, a call id or an error, after which
        // live() depends on the service alone.
        CallApp app = CallApp.app; if (starting && app.service != null && (app.service.isDialing() || app.callId != null || !app.error.isEmpty())) starting=false;
        // A call that became live while another screen was showing, for example after returning to
        // the activity, opens the room.
        if (!inRoom && live()) buildRoom();
        if (app.callId != null) lastCallId = app.callId;
        // Refresh the ended-call file list whenever the recording metadata changes.
        if (!inRoom && endedFiles != null && !lastCallId.isEmpty()) { File video = new File(getFilesDir(),"recordings/"+lastCallId+".mp4.json"); File audio = new File(getFilesDir(),"recordings/"+lastCallId+".wav.json");
            // lastModified() is 0 for a missing file, so with neither metadata file present the
            // sum is 0, which differs from -1 once and then stays equal; any later write changes
            // the sum and rebuilds the buttons.
            long current = video.lastModified() + audio.lastModified(); if (current != endedStamp) { endedStamp = current; endedFiles.removeAllViews(); localFiles(endedFiles,lastCallId); }
        }
        // The rest updates the room and runs only while it is shown.
        if (!inRoom || room == null) return;
        room.status.setText(app.status + (app.error.isEmpty()?"":"\n"+app.error));
        // Microphone and camera controls are usable only while the call is connected.
        boolean ready=app.connected; mute.setEnabled(ready); camera.setEnabled(ready); mute.setText(app.service != null && app.service.roomMuted()?"마이크 꺼짐\n켜기":"마이크 켜짐\n끄기"); camera.setText(app.cameraOn?"카메라 켜짐\n끄기":"카메라 꺼짐\n켜기");
        room.network.show(app.callId != null && !app.ringing, app.service == null ? 0 : app.service.roomNetworkBars());
        room.recording(app.service == null ? "off" : app.service.roomAudio(), app.service == null ? "off" : app.service.roomVideo());
        // Elapsed time from roomStarted as minutes and seconds, so 125000 ms shows "02:05";
        // minutes are not wrapped at 60, so 61 minutes shows "61:xx".
        long started = app.service == null ? 0 : app.service.roomStarted(); room.timer.setText(started>0 ? String.format(Locale.KOREA,"%02d:%02d",(System.currentTimeMillis()-started)/60000,((System.currentTimeMillis()-started)/1000)%60) : "연결 대기");
        // Each renderer is shown only while its side's camera is on, and the local view mirrors
        // the front camera.
        remoteRenderer.setVisibility(app.remoteCamera ? View.VISIBLE : View.GONE); localRenderer.setVisibility(app.cameraOn ? View.VISIBLE : View.GONE); localRenderer.setMirror(app.frontCamera);
        videoHint.setText((!ready ? "학생 연결 대기 · 아직 통화가 시작되지 않았어요." : app.remoteCamera ? "학생 카메라 켜짐" : "학생은 음성으로 참여 중") + (app.route.isEmpty()?"":"\n"+app.route));
        // Once nothing is live, the renderers are released and inRoom is cleared before the ended
        // screen is built, so later ticks skip the room branch.
        if (!live()) { releaseRenderers(); inRoom=false; buildEnded(); }
    }
    void buildEnded() {
        // The final call status and any error from CallApp become the summary text.
        page = new StudyPageUi(this, "수업 마무리"); page.attach(); root = page.body; message = StudentUi.text(this, CallApp.app.status, 16, false); root.addView(message);
        if (!CallApp.app.error.isEmpty()) text(root,CallApp.app.error,14); text(root,"녹음·영상은 저장한 기기에서 다시 확인할 수 있어요.",14);
        // Resetting endedStamp lets the next tick compare against fresh timestamps while the
        // recording metadata is still being written.
        if (!lastCallId.isEmpty()) { endedFiles = StudentUi.column(this); root.addView(endedFiles); endedStamp=-1; localFiles(endedFiles,lastCallId); }
        page.action("담당 학생으로 돌아가기",true,() -> { selected=null; buildHome(); });
        button(root,"수업 내역 확인",false,this::history);
    }

    /**
     * Not available during a call. It lists up to 30 lessons, each with any recordings stored on
     * this device.
     */
    void history() {
        if (live()) return; page = new StudyPageUi(this, "강사 수업 내역"); page.attach(); root = page.body; message = StudentUi.text(this, "수업 내역을 불러오는 중…", 14, false);
        root.addView(message); page.action("담당 학생 목록",true,() -> { selected=null; buildHome(); });
        String owner = prefs.getString("accountId",""); String session = prefs.getString("accountSession",""); io.execute(() -> {
            try { JSONArray lessons = request(prefs.getString("server",""),"/api/lessons",null,session).getJSONArray("lessons");
                runOnUiThread(() -> { if (!same(owner,session)) return; message.setText("현재 조회 권한이 있는 수업만 표시해요.");
                    // Lessons after the first 30 are not shown.
                    for (int i=0;i<Math.min(lessons.length(),30);i++) { JSONObject item = lessons.optJSONObject(i); LinearLayout box=StudentUi.card(root);
                        text(box,item.optString("studentName")+" · "+when(item.optLong("startedAt")),18);
                        text(box,"상태: "+item.optString("status")+" · "+item.optLong("durationSeconds")+"초",14); localFiles(box,item.optString("id")); }
                });
            } catch (Exception error) { show(error.getMessage()); } });
    }

    /**
     * Adds playback buttons only for files this account owns: audio whenever it exists, and video
     * only when its metadata says complete. An unfinished video with metadata gets a notice
     * instead. An id such as "123e4567-e89b-12d3-a456-426614174000" passes the 36-character check.
     */
    void localFiles(LinearLayout box, String lessonId) {
        // Only UUID-shaped ids are used to build file paths.
        if (!lessonId.matches("[a-fA-F0-9-]{36}")) return;
        File audio = new File(getFilesDir(),"recordings/"+lessonId+".wav");
        if (owns(audio)) {
            button(box,complete(audio)?"양쪽 음성 녹음 듣기":"일부 저장된 음성 듣기",false,() -> {
            // Any earlier player is released first, so only one recording plays at a time.
            try { stopPlayer(); player=new MediaPlayer(); player.setDataSource(audio.getPath());
                player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build());
                // prepare() runs synchronously on the main thread, and any failure shows a single
                // playback error.
                player.prepare(); player.start(); } catch (Exception error) { show("녹음을 재생하지 못했어요."); } });
            button(box,"녹음 재생 중지",false,this::stopPlayer);
        }
        File video = new File(getFilesDir(),"recordings/"+lessonId+".mp4");
        // Stops local audio before opening the playback screen for the same id.
        if (owns(video) && complete(video)) button(box,"양쪽 영상·음성 다시 보기",false,() -> { stopPlayer();
            startActivity(new Intent(this,RecordingPlaybackActivity.class).putExtra("recordingId",lessonId)); });
        else if (new File(video.getPath()+".json").exists()) text(box,"영상 저장 처리 중이거나 저장되지 않았어요. 수업 내역에서 상태를 다시 확인해주세요.",13);
    }

    /**
     * Reads the ".json" sidecar next to the file; a missing or unreadable sidecar counts as
     * incomplete.
     */
    boolean complete(File file) {
        try { return new JSONObject(new String(Files.readAllBytes(new File(file.getPath()+".json").toPath()), StandardCharsets.UTF_8)).optBoolean("complete"); }
        catch (Exception ignored) { return false; }
    }

    // A recording belongs to the signed-in account when its metadata names that account.
    boolean owns(File file) {
        // The sidecar must parse, the file must be non-empty, and a non-empty signed-in id must
        // match its accountId, so after logout nothing counts as owned.
        try { JSONObject metadata = new JSONObject(new String(Files.readAllBytes(new File(file.getPath()+".json").toPath()), StandardCharsets.UTF_8));
            return file.exists() && file.length() > 0 && !prefs.getString("accountId","").isEmpty() &&
                prefs.getString("accountId","").equals(metadata.optString("accountId"));
        } catch (Exception ignored) { return false; }
    }

    /**
     * The server logout must succeed before anything local changes. On failure the session stays
     * stored and the error is shown.
     */
    void logout() {
        if (live()) return; busy=true; String session=prefs.getString("accountSession","");
        io.execute(() -> { try { request(prefs.getString("server",""),"/api/account/logout",new JSONObject(),session);
                // Any running call service is stopped before the local credentials are removed.
                if (CallApp.app.service != null) stopService(new Intent(this,CallService.class).setAction("stop"));
                // The server and name entries are kept, so the sign-in form is prefilled with the
                // saved server.
                prefs.edit().remove("accountId").remove("accountSession").remove("token").apply();
                runOnUiThread(() -> { busy=false; selected=null; stopPlayer(); buildHome(); });
            } catch (Exception error) { busy=false; show(error.getMessage()); } });
    }
    /**
     * Safe to call repeatedly; it does nothing when no player exists.
     */
    void stopPlayer() { if (player != null) { player.release(); player=null; } }
    /**
     * Renderers exist only while the room is built, so outside it nothing is attached.
     */
    void attachRenderers() { if (localRenderer != null) { CallApp.app.localVideo.setTarget(localRenderer); CallApp.app.remoteVideo.setTarget(remoteRenderer); } }
    /**
     * Detaches the shared video sinks before releasing the surfaces they draw into.
     */
    void releaseRenderers() { CallApp.app.localVideo.setTarget(null); CallApp.app.remoteVideo.setTarget(null);
        if (localRenderer != null) { localRenderer.release(); localRenderer=null; } if (remoteRenderer != null) { remoteRenderer.release(); remoteRenderer=null; } }
    /**
     * Reattaches video and starts the tick whenever the activity returns to the foreground.
     */
    @Override public void onResume() { super.onResume(); visible=true; attachRenderers(); handler.post(tick); }
    /**
     * Video sinks are detached in the background, and the camera is turned off unless the shared
     * book screen is showing.
     */
    @Override public void onPause() { visible=false; handler.removeCallbacks(tick); CallApp.app.localVideo.setTarget(null); CallApp.app.remoteVideo.setTarget(null);
        if (!CallApp.app.bookVisible && CallApp.app.cameraOn && CallApp.app.service != null) CallApp.app.service.camera(false); stopPlayer(); super.onPause(); }
    /**
     * During a call, back asks to end it and never leaves the screen; without a room nothing
     * happens.
     */
    @Override public void onBackPressed() { if (live()) { if (room != null) room.confirmEnd(() -> { if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true); }); return; }
        // From the booking screen, back returns to the student list instead of closing the
        // activity.
        if (selected != null) { selected=null; buildHome(); return; } super.onBackPressed(); }
    /**
     * destroyed is set first so queued main-thread callbacks skip their work; shutdown lets queued
     * tasks finish but accepts no new ones.
     */
    @Override public void onDestroy() { destroyed=true; handler.removeCallbacks(tick); releaseRenderers(); stopPlayer(); io.shutdown(); super.onDestroy(); }
}
