/*
 * The activity is the student's main screen. It builds a tabbed home in code and, while a call
 * exists or is being dialled, hides the home and shows an in-call room in its place. A `refresh`
 * runnable reads the shared `CallApp.app` state every 500 ms while the activity is resumed. From
 * that state it sets the visibility of views, answers a call the user accepted earlier, reloads
 * stale home data and re-lists local recordings. Network loads for passes, profile, bookings and
 * pairing run one at a time on the `io` executor and post their results back to the main thread,
 * where they are dropped if the signed-in account or session has changed. Local `.wav` recordings
 * are filtered by the `accountId` in their sidecar JSON and played through a `MediaPlayer` that
 * holds transient audio focus.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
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
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class MainActivity extends Activity {
    /**
     * When an incoming intent carries this action, `intent()` switches to the home tab and then
     * clears the action, so the same intent is not handled twice.
     */
    static final String ACTION_OPEN_TODAY = "com.peltedor.call.OPEN_TODAY";
    /**
     * `NEW_TASK` combined with `CLEAR_TASK` clears the existing task, so this activity becomes the
     * only one in it.
     */
    static void openHome(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Returns true after redirecting to the account screen and finishing this activity; callers
     * must stop at once in that case. It stays on this screen whenever a closure receipt is
     * stored, a call id exists or an AI lesson is busy, so an ongoing call or closure flow is not
     * interrupted. Otherwise it needs both `accountId` and `accountSession`. For example, a stored
     * `accountId` with an empty session still redirects.
     */
    private boolean showSignInIfNeeded() {
        SharedPreferences prefs = getSharedPreferences("call", MODE_PRIVATE);
        if (!prefs.getString("closureReceipt", "").isEmpty() || CallApp.app.callId != null
                || CallApp.app.aiBusy()) return false;
        if (!prefs.getString("accountId", "").isEmpty()
                && !prefs.getString("accountSession", "").isEmpty()) return false;
        startActivity(new Intent(this, StudentAccountActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /**
     * These view references are filled by `build()` and `styleHumanRoom()`. They stay null when
     * `onCreate` returns early, which is why the lifecycle methods below check `shell` before
     * touching them.
     */
    View appHeader;
    ImageButton bookButton;
    BuddyPanel buddyPanel;
    AvatarFaces callBrandImages;
    Button camera;
    EditText code;
    CheckBox consent;
    ScrollView contentScroll;
    StudentDashboard dashboard;
    TextView detail;
    Button endCall;
    LinearLayout files;
    TextView homeGreeting;
    Button homeLanguage;
    TextView homeLearning;
    TextView homeMessage;
    LinearLayout homePanel;
    TextView homePasses;
    ImageView humanAudioIcon;
    TextView humanAvatar;
    TextView humanCameraPlaceholder;
    Button humanRecordButton;
    TextView humanRecordingSummary;
    LessonRoomUi humanRoom;
    ImageView humanVideoIcon;
    FrameLayout humanVideoStage;
    LinearLayout incoming;
    ImageView incomingBrandLogo;
    LinearLayout livePanel;
    /**
     * Both renderers are created in `build()` and moved into the video stage by
     * `styleHumanRoom()`. `onResume` binds them to the shared video targets and
     * `onPause`/`onDestroy` unbind them.
     */
    SurfaceViewRenderer localRenderer;
    Button mute;
    EditText name;
    LinearLayout navBar;
    Button observerAllow;
    Button observerDecline;
    LinearLayout observerPanel;
    TextView observerText;
    /**
     * `play()` sets this together with `player`, and `stopPlayer()` abandons and clears both.
     */
    private AudioFocusRequest playbackFocus;
    private MediaPlayer player;
    TextView receiveStatus;
    LinearLayout recentLessons;
    /**
     * Created lazily by `syncRecordingReview()`. `recordingReviewOffer` is the ringing call id the
     * checkbox currently belongs to, or null.
     */
    private CheckBox recordingReviewChoice;
    private String recordingReviewOffer;
    LinearLayout recordingsPanel;
    SurfaceViewRenderer remoteRenderer;
    EditText server;
    LinearLayout setupPanel;
    Button setupToggle;
    LinearLayout shell;
    ImageButton speaker;
    TextView state;
    ImageButton switchCamera;
    TodayLearningView todayLearning;
    Button upcomingAction;
    LinearLayout upcomingCard;
    /**
     * Id of the booking shown in the upcoming card. Null makes the card's button open the booking
     * list without a specific booking.
     */
    String upcomingId;
    TextView upcomingNote;
    TextView upcomingTitle;
    CheckBox videoConsent;
    /**
     * `handler` drives `refresh` on the main thread. `io` has a single thread, so network jobs run
     * one after another in the order they were submitted.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Key of the last logo requested, as "callId|path", or "" when no logo should show.
     * `updateCallBrandLogo` uses it to avoid binding again on every tick.
     */
    String loadedCallBrand = "";
    /**
     * `muted` is overwritten from the service on each layout update. `answerRequested` is set by
     * `answerIncoming()` and consumed by `refresh`.
     */
    private boolean muted = false, answerRequested = false;
    /**
     * Time of the last `renderFiles()` call made from `refresh`, used to throttle re-listing to
     * once every two seconds.
     */
    private long lastFiles = 0;
    /**
     * Posted in `onResume`, removed in `onPause`, and posts itself again at its end, so it runs
     * every 500 ms only while the activity is in the foreground.
     */
    final Runnable refresh = new Runnable() { public void run() {
        CallApp app = CallApp.app; observerPanel.setVisibility(app.observerRequest != null ? View.VISIBLE : View.GONE);
        // Allow and decline are offered only while the observer stage is "pending". In every other
        // stage only the stop-observing button stays available.
        observerAllow.setVisibility(app.observerStage.equals("pending") ? View.VISIBLE : View.GONE);
        observerDecline.setVisibility(app.observerStage.equals("pending") ? View.VISIBLE : View.GONE);
        if (app.observerRequest != null) observerText.setText(app.observerRequest.optString("adminName")
                + " 관리자 · " + (app.observerStage.equals("active") ? "● 참관 중"
                : app.observerStage.equals("pending") ? "참관 승인 요청"
                : "참관 연결·상대 승인 대기")
                + "\n사유: " + app.observerRequest.optString("reason")
                + "\n양쪽 승인 후 내 음성과 켜진 카메라를 보고 듣습니다. 언제든 참관만 종료할 수 있습니다.");
        // Home data reloads at most once per 30 seconds, measured from `todayLearning.lastLoad`,
        // and only when no call or AI lesson is running. For example, if 31 seconds have passed
        // since the last load, the next tick loads again.
        if (!app.aiBusy() && app.callId == null
                && System.currentTimeMillis() - todayLearning.lastLoad > 30000) {
            todayLearning.load(); loadUpcoming(); loadHomePasses();
            if (dashboard != null) {
                dashboard.loadReview();
                dashboard.loadSummary();
            }
        }
        // The friend panel reloads every 20 seconds, but only while the lessons tab is selected
        // and no call or AI lesson is active.
        if (selectedTab == StudentTabs.LESSONS && buddyPanel != null
                && System.currentTimeMillis() - buddyPanel.lastLoad > 20000
                && CallApp.app.callId == null && !CallApp.app.aiBusy()) buddyPanel.load();
        updateCallLayout();
        homeMessage.setText(app.error);
        homeMessage.setVisibility(app.error.isEmpty() ? View.GONE : View.VISIBLE);
        // Recording consent is locked once a call id exists. Video consent stays editable while
        // the call rings, so it can still be changed before answering.
        consent.setEnabled(app.callId == null);
        videoConsent.setEnabled(app.callId == null || app.ringing);
        incoming.setVisibility(app.ringing ? View.VISIBLE : View.GONE);
        // A deferred answer: answerIncoming only sets the flag and asks for permissions, and the
        // call is picked up here once the call still rings, the microphone is granted and
        // recording consent holds. If the call stops ringing first, the flag is dropped.
        if (!app.ringing) answerRequested = false;
        if (answerRequested && app.ringing
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED && currentRecordingConsent()) {
            // The flag is cleared before answering so that the next tick cannot call `answer()` a
            // second time.
            answerRequested = false;
            if (app.service != null) app.service.answer();
        }
        // Re-lists files at most every two seconds, and only while not connected. `isShown()` also
        // requires every ancestor to be visible, so a hidden tab or card skips the disk scan.
        if (!app.connected && recordingsPanel != null && recordingsPanel.isShown()
                && System.currentTimeMillis() - lastFiles > 2000) {
            renderFiles();
            lastFiles = System.currentTimeMillis();
        }
        handler.postDelayed(this, 500);
    }};
    /**
     * Both arrays are indexed by the `StudentTabs` constants and have the same length, so
     * `applyTab` can style a page and its tab in one loop.
     */
    LinearLayout[] pages = new LinearLayout[StudentTabs.COUNT];
    Button[] tabs = new Button[StudentTabs.COUNT];
    int selectedTab = 0;
    /**
     * Holds the last `inCall` value, so that the scroll position is reset only when the call view
     * switches on or off.
     */
    boolean callVisible = false;
    boolean setupExpanded = false;
    /**
     * Account whose profile the home cards currently show. A different account in
     * `loadHomeProfile` resets those cards first.
     */
    String profileOwner = "";

    /**
     * The sign-in check comes first and returns once the activity has finished. A stored closure
     * receipt opens the lifecycle screen on top, but building still continues. The launch intent
     * is handled only on a fresh start; after recreation, the saved tab, setup fold, page folds
     * and scroll position are restored instead.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (showSignInIfNeeded()) return;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        getWindow().setStatusBarColor(Color.WHITE);
        getWindow().setNavigationBarColor(Color.WHITE);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        syncCallLockScreen();
        if (!getSharedPreferences("call", MODE_PRIVATE).getString("closureReceipt", "").isEmpty())
            startActivity(new Intent(this, AccountLifecycleActivity.class));
        LessonVideoRecorder.recover(this);
        // `migrate` maps a tab index saved under an older tab layout. A bundle without a version
        // is treated as version 4.
        if (saved != null) selectedTab = StudentTabs.migrate(saved.getInt("studentTab", 0),
                saved.getInt("studentTabVersion", 4));
        build();
        if (saved == null) {
            intent(getIntent());
        } else {
            setupExpanded = saved.getBoolean("setupExpanded", false);
            setupPanel.setVisibility(setupExpanded ? View.VISIBLE : View.GONE);
            setupToggle.setText(setupExpanded ? "기기 연결 고급 설정 접기"
                    : "기기 연결 고급 설정 펼치기");
            StudyPageUi.restoreFolds(pages[StudentTabs.MY], saved);
            // Posted so the scroll runs after the first layout. Before layout the content has no
            // height, and the saved offset could not be reached.
            contentScroll.post(() -> contentScroll.scrollTo(0, saved.getInt("mainScroll", 0)));
        }
    }

    /**
     * Rounds dp times screen density. For example, at density 2.75, 14 dp is 38.5 and becomes 39
     * px.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    /**
     * Plain `TextView` in the app's ink colour and font with 8 dp vertical padding; used for
     * call-room texts and recording rows.
     */
    private TextView text(String value, int size) {
        TextView t = new TextView(this); t.setText(value); t.setTextSize(size);
        t.setTextColor(StudentUi.INK); t.setTypeface(StudentUi.font(this)); t.setPadding(0, dp(8), 0, dp(8));
        return t;
    }
    /**
     * White card with 14 dp corner radius, full width and a 14 dp top margin, added to `parent`
     * before it is returned.
     */
    private LinearLayout card(LinearLayout parent) {
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(20), dp(16), dp(20), dp(16));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(14));
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(0, dp(14), 0, 0); parent.addView(card, params); return card;
    }
    private Button button(LinearLayout parent, String label, Runnable action) {
        return StudentUi.button(parent, label, true, action);
    }
    /**
     * Single-line input 52 dp tall, added to `parent`. `value` is only the starting text;
     * `onResume` overwrites `server` and `name` from preferences.
     */
    private EditText field(LinearLayout parent, String hint, String value) {
        EditText view = new EditText(this); view.setTextSize(14); view.setSingleLine(true); view.setHint(hint); view.setText(value);
        parent.addView(view, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52))); return view;
    }

    /**
     * Builds the whole view tree in code. The shell holds the header, the scrolling pages and the
     * nav bar; the call card starts inside the scroll content. Order matters: `styleHumanRoom()`
     * moves `incoming`, `detail`, `observerPanel`, the renderers and the call buttons, so all of
     * them must exist first. `applyTab` comes last because it uses the tabs and `dashboard`.
     */
    private void build() {
        shell = StudentUi.column(this); shell.setBackgroundColor(StudentUi.BG);
        setContentView(shell);

        LinearLayout header = new LinearLayout(this);
        appHeader = header;
        header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(20), 0, dp(8), 0);
        shell.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        // The brand takes all remaining width through weight 1, which leaves the 48 dp bell at the
        // end of the header.
        LinearLayout brand = StudentUi.brand(this); header.addView(brand, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button bell = DashboardUi.icon(this, R.drawable.ic_bell, "알림",
                () -> openScreen(NotificationInboxActivity.class)); bell.setBackgroundColor(Color.TRANSPARENT);
        bell.setPadding(dp(14), dp(14), dp(14), dp(14)); header.addView(bell, new LinearLayout.LayoutParams(dp(48), dp(48)));

        contentScroll = new ScrollView(this); contentScroll.setFillViewport(true);
        StudyPageUi.revealOnResize(contentScroll, this);
        contentScroll.setClipToPadding(false);
        shell.addView(contentScroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout content = StudentUi.column(this);
        content.setPadding(dp(20), dp(6), dp(20), dp(16));
        contentScroll.addView(content);
        homePanel = StudentUi.column(this); content.addView(homePanel);
        // One column per tab inside `homePanel`; `applyTab` makes exactly one of them visible.
        for (int index = 0; index < pages.length; index++) {
            pages[index] = StudentUi.column(this); homePanel.addView(pages[index]);
        }

        LinearLayout today = pages[StudentTabs.HOME];
        TextView date = StudentUi.text(this, new SimpleDateFormat("M월 d일 EEEE", Locale.KOREA).format(new Date()), 13, false);
        StudentUi.muted(date); today.addView(date);
        homeGreeting = StudentUi.text(this, "오늘도, 한 걸음 더.", 22, true); today.addView(homeGreeting);
        homeLearning = StudentUi.text(this, "한 문장부터 가볍게 시작해요.", 14, false);
        StudentUi.muted(homeLearning); today.addView(homeLearning);
        homeMessage = StudentUi.text(this, "", 13, false); today.addView(homeMessage);
        homeMessage.setVisibility(View.GONE);
        // Signed-out users are sent to the account screen, signed-in users to the language screen.
        // `loadHomeProfile` also hides this button when there is no account.
        homeLanguage = StudentUi.button(today, "학습 언어 선택 · 변경", false, () ->
                openScreen(getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "")
                        .isEmpty() ? StudentAccountActivity.class : LearningLanguageActivity.class));
        // Receives `stopPlayer` and `canNavigate`, so the view can stop local playback and respect
        // the call guard.
        todayLearning = new TodayLearningView(
                this, today, this::stopPlayer, this::canNavigate);
        // Starts hidden. `loadUpcoming` shows it for a booking that is not yet in its entry
        // window, or when loading fails.
        upcomingCard = StudentUi.card(today);
        upcomingCard.addView(StudentUi.text(this, "다가오는 수업", 13, true));
        upcomingTitle = StudentUi.text(this, "외국인 강사과 만날 시간", 19, true);
        upcomingCard.addView(upcomingTitle);
        upcomingNote = StudentUi.text(this, "예약을 불러오고 있어요.", 14, false); StudentUi.muted(upcomingNote);
        upcomingCard.addView(upcomingNote);
        upcomingAction = StudentUi.button(upcomingCard, "예약 확인하기", false, () -> openBooking(upcomingId));
        upcomingCard.setVisibility(View.GONE);
        StudentUi.row(today, "수업 기록", "결과·녹음·영상을 한곳에서",
                () -> openScreen(LessonHistoryActivity.class));
        StudentUi.row(today, "친구 통화",
                "수락한 친구와 음성·영상 대화", () -> openScreen(FriendsActivity.class));

        LinearLayout classes = pages[StudentTabs.LESSONS];
        LinearLayout lessonChoices = StudentUi.column(this);
        classes.addView(lessonChoices);
        StudentUi.row(lessonChoices, "음성 AI 수업 준비", "목소리로, 내 수준에 맞게",
                () -> openScreen(VoiceLessonActivity.class));
        StudentUi.row(lessonChoices, "디지털 휴먼 수업 준비", "아바타와 대화 · 카메라는 선택",
                () -> openScreen(AvatarLessonActivity.class));
        StudentUi.row(lessonChoices, "예약·수업 입장", "외국인 강사과 만나요",
                () -> openScreen(BookingsActivity.class));
        // Text is set on every tick by `updateCallLayout` from `IncomingCallPolicy` and
        // `app.waiting`.
        receiveStatus = StudentUi.text(this, "수신 상태 확인 중", 13, false);
        StudentUi.muted(receiveStatus); lessonChoices.addView(receiveStatus);
        StudentUi.button(lessonChoices, "통화·녹음 설정", false, this::showHumanPreparation);
        StudentUi.button(lessonChoices, "가상 배경 미리보기", false, () ->
                VideoBackgroundDialog.open(this, false));
        recentLessons = StudentUi.card(classes);
        recentLessons.addView(StudentUi.text(this, "수업 기록", 20, true));
        StudentUi.button(recentLessons, "전체 수업 기록 · 녹음·영상", false,
                () -> openScreen(LessonHistoryActivity.class));
        recentLessons.addView(StudentUi.text(this,
                "로그인하면 수업 결과를 이어서 볼 수 있어요.", 14, false));

        LinearLayout recordings = StudentUi.card(classes);
        recordingsPanel = recordings;
        recordings.addView(StudentUi.text(this, "이 휴대폰의 녹음·영상", 19, true));
        TextView localNote = StudentUi.text(this,"녹화한 기기에서 다시 볼 수 있어요.\n음성은 학생·강사 양쪽 채널로 보관됩니다.", 13, false);
        StudentUi.muted(localNote); recordings.addView(localNote);
        StudentUi.button(recordings, "재생 중지", false, this::stopPlayer);
        // Filled once here and again by `refresh` while the card is on screen.
        files = StudentUi.column(this); recordings.addView(files); renderFiles();
        // The callback handed to the two lesson tasks stops local playback and scrolls back to the
        // top.
        StudentUi.taskViews(classes, new String[]{"수업 선택", "수업 기록"},
                new View[]{lessonChoices, recentLessons}, () -> {
                    stopPlayer();
                    contentScroll.scrollTo(0, 0);
                });
        // The recordings card starts hidden, so the periodic re-listing in `refresh` does nothing
        // until it is shown.
        recordings.setVisibility(View.GONE);

        LinearLayout review = pages[StudentTabs.REVIEW];
        LinearLayout reviewCard = StudentUi.card(review);
        reviewCard.addView(StudentUi.text(this, "오늘의 표현 복습", 21, true));
        reviewCard.addView(StudentUi.text(this, "수업에서 교정한 문장을 다시 만나보세요.\n카드를 열면 발음 연습까지 이어집니다.", 14, false));
        // Both review buttons open the same screen and differ only in the "filter" extra: "due" or
        // "all".
        StudentUi.button(reviewCard, "오늘 복습할 카드", true,
                () -> { if (canNavigate()) { stopPlayer(); startActivity(new Intent(this,
                        ReviewCardsActivity.class).putExtra("filter", "due")); } });
        StudentUi.button(reviewCard, "전체 카드 보기", false,
                () -> { if (canNavigate()) { stopPlayer(); startActivity(new Intent(this,
                        ReviewCardsActivity.class).putExtra("filter", "all")); } });
        LinearLayout diagnosis = StudentUi.card(review);
        diagnosis.addView(StudentUi.text(
                this, "내 영어, 어디쯤일까요?", 19, true));
        diagnosis.addView(StudentUi.text(
                this, "3~5분 말하기로 추천 수준을 확인해요.", 14, false));
        StudentUi.button(diagnosis, "말하기 수준 진단", false,
                () -> openScreen(AssessmentActivity.class));

        LinearLayout my = pages[StudentTabs.MY];
        LinearLayout account = StudentUi.card(my);
        account.addView(StudentUi.text(this, "나에게 맞는 배움", 20, true));
        StudentUi.row(account, "학습 프로필", "계정 · 언어별 목표 · 수준 · 수업 기억",
                () -> openScreen(StudentAccountActivity.class));
        homePasses = StudentUi.text(this, "수강권을 확인하고 있어요.", 14, false);
        account.addView(homePasses);
        StudentUi.row(account, "내 수강권", "잔여 횟수와 사용 내역",
                () -> openScreen(EntitlementsActivity.class));
        StudentUi.row(account, "수업 상품", "나에게 맞는 수업 선택",
                () -> openScreen(ShopActivity.class));
        StudentUi.row(account, "알림 설정", "복습·예약 알림 시간과 수신 설정",
                () -> openScreen(NotificationInboxActivity.class));

        LinearLayout settings = StudentUi.card(my);
        settings.addView(StudentUi.text(this, "전화·녹음 설정", 19, true));
        settings.addView(StudentUi.text(this, "전화는 자동으로 수신합니다. 녹음·영상 저장은 직접 선택해요.", 13, false));
        // Every preference in this class lives in the private "call" file, which is shared with
        // sign-in, pairing and the incoming-call policy.
        SharedPreferences pref = getSharedPreferences("call", MODE_PRIVATE);
        consent = new CheckBox(this); consent.setText("통화 중 양쪽 음성을 이 휴대폰에 저장합니다.");
        consent.setTextSize(14); consent.setChecked(pref.getBoolean("consent", false));
        LinearLayout recordingSettings = StudyPageUi.fold(settings, "녹음·영상 저장 동의");
        recordingSettings.addView(consent);
        // Each change is saved at once. `setChecked` calls from `showHumanPreparation`,
        // `answerIncoming` and `intent` also fire this listener, so they persist too.
        consent.setOnCheckedChangeListener((v, checked) -> pref.edit().putBoolean("consent", checked).apply());
        videoConsent = new CheckBox(this);
        videoConsent.setText("상대방 동의를 확인하고 양쪽 영상·음성도 저장합니다.");
        videoConsent.setTextSize(14); videoConsent.setChecked(pref.getBoolean("recordVideo", false));
        recordingSettings.addView(videoConsent);
        recordingSettings.addView(StudentUi.text(this,
                "파일은 이 휴대폰에 저장돼요. 영상은 상대방 동의 후 켜주세요. 기존 파일은 설정을 꺼도 유지돼요.",
                12, false));
        videoConsent.setOnCheckedChangeListener((v, checked) ->
                pref.edit().putBoolean("recordVideo", checked).apply());
        LinearLayout receivingSettings = StudyPageUi.fold(settings, "전화 수신 설정");
        receivingSettings.addView(StudentUi.text(this,
                "로그인한 기기는 자동으로 전화를 받습니다. 앱 화면을 닫아도 수신 알림이 표시됩니다.",
                13, false));
        StudentUi.button(receivingSettings, "전체 화면 수신 설정", false, () -> {
            if (!canNavigate()) return;
            // Android 14 and later open the full-screen-intent permission page for this package.
            // Older versions open the app's notification settings.
            startActivity(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                    Uri.parse("package:" + getPackageName()))
                    : new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
        });
        // Flips `setupExpanded` and keeps the panel's visibility and the button label in step. The
        // same labels are used when `onCreate` restores the fold.
        setupToggle = StudentUi.button(
                settings, "기기 연결 고급 설정 펼치기", false, () -> {
                setupExpanded = !setupExpanded;
                setupPanel.setVisibility(setupExpanded ? View.VISIBLE : View.GONE);
                setupToggle.setText(setupExpanded ? "기기 연결 고급 설정 접기"
                        : "기기 연결 고급 설정 펼치기");
                });
        setupPanel = StudentUi.column(this);
        settings.addView(setupPanel);
        setupPanel.setVisibility(View.GONE);
        setupPanel.addView(StudentUi.text(this,
                "학생 계정은 프로필에서 로그인하세요.\n연결 코드는 기존 기기 연결을 사용할 때만 필요해요.", 13, false));
        // Defaults apply only to the first build. `onResume` re-reads both fields and disables the
        // setup fields while an account is signed in.
        server = field(setupPanel, "서버 주소", pref.getString("server", "https://turn.example"));
        server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        name = field(setupPanel, "학생 이름", pref.getString("name", "학생"));
        code = field(setupPanel, "강사 연결 코드 (선택)", "");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        StudentUi.button(setupPanel, "코드로 연결하고 수신 대기", false, this::pair);

        // Temporary call card. `styleHumanRoom()` moves its parts into the lesson room and then
        // removes it from the content column.
        LinearLayout live = card(content); livePanel = live;
        // Replaced by `humanRoom.status` in `styleHumanRoom()`, which is hidden there.
        state = text(CallApp.app.status, 21); live.addView(state);
        detail = text("", 12); detail.setTextColor(StudentUi.MUTED); live.addView(detail);
        observerPanel = card(live);
        observerText = text("관리자 참관", 15); observerPanel.addView(observerText);
        observerAllow = button(observerPanel, "참관 허용", () -> {
            if (CallApp.app.service != null) CallApp.app.service.observerDecision(true);
        });
        observerDecline = button(observerPanel, "참관 거절", () -> {
            if (CallApp.app.service != null) CallApp.app.service.observerDecision(false);
        });
        button(observerPanel, "참관만 종료", () -> {
            if (CallApp.app.service != null) CallApp.app.service.stopObserver(true);
        });
        observerPanel.setVisibility(View.GONE);
        // Both renderers share the EGL context from `CallApp`. The local one uses media-overlay Z
        // order so its surface draws above the remote surface where the preview overlaps it.
        remoteRenderer = new SurfaceViewRenderer(this);
        remoteRenderer.init(CallApp.app.egl.getEglBaseContext(), null);
        remoteRenderer.setEnableHardwareScaler(true);
        localRenderer = new SurfaceViewRenderer(this);
        localRenderer.init(CallApp.app.egl.getEglBaseContext(), null);
        localRenderer.setEnableHardwareScaler(true);
        localRenderer.setZOrderMediaOverlay(true);
        camera = button(live, "카메라 켜기", this::toggleCamera);
        // Holds the brand logo, the recording note and the reject/answer row. It is moved into the
        // lesson room body later and shown only while ringing.
        incoming = StudentUi.column(this); live.addView(incoming);
        incomingBrandLogo = new ImageView(this);
        incomingBrandLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        incomingBrandLogo.setVisibility(View.GONE);
        incoming.addView(incomingBrandLogo, new LinearLayout.LayoutParams(
                StudentUi.dp(this, 52), StudentUi.dp(this, 52)));
        // `onDestroy` closes this; `updateCallBrandLogo` binds the incoming logo through it.
        callBrandImages = new AvatarFaces(this);
        incoming.addView(text("전화를 받으면 양쪽 음성을 녹음합니다.", 15));
        // Reject ends the call through the service with a reason. Answer goes through
        // `answerIncoming`, which defers the actual pick-up to `refresh`.
        LinearLayout responses = new LinearLayout(this); incoming.addView(responses);
        Button reject = StudentUi.button(responses, "거절", false, () -> { if (CallApp.app.service != null) CallApp.app.service.finish("거절됨", true); });
        Button answer = StudentUi.button(responses, "전화 받기", true, this::answerIncoming);
        reject.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); answer.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ((LinearLayout.LayoutParams) reject.getLayoutParams()).setMargins(dp(4), 0, dp(4), 0); ((LinearLayout.LayoutParams) answer.getLayoutParams()).setMargins(dp(4), 0, dp(4), 0);
        // Works only when connected. The local flag and label flip at once, but `updateCallLayout`
        // then re-reads `roomMuted()` from the service on the next tick.
        mute = button(live, "마이크 끄기", () -> {
            if (CallApp.app.service != null && CallApp.app.connected) { muted = !muted; CallApp.app.service.mute(); mute.setText(muted ? "마이크 켜기" : "마이크 끄기"); }
        });
        // Ending needs a confirmation from `humanRoom.confirmEnd` before the service finishes the
        // call.
        endCall = button(live, "통화 종료", () -> humanRoom.confirmEnd(() -> {
            if (CallApp.app.service != null) CallApp.app.service.finish("통화 종료", true);
        }));
        live.setVisibility(View.GONE);

        navBar = new LinearLayout(this);
        navBar.setGravity(Gravity.CENTER_VERTICAL);
        navBar.setPadding(dp(12), dp(8), dp(12), dp(8));
        navBar.setBackgroundColor(Color.WHITE);
        shell.addView(navBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // One equal-width button per `StudentTabs` entry, with a 23 dp top icon. Clicks go through
        // `selectTab`, so tabs cannot change while a call or recording is in progress.
        for (int index = 0; index < tabs.length; index++) {
            final int value = index;
            Button tab = new Button(this);
            tabs[index] = tab;
            tab.setStateListAnimator(null);
            tab.setElevation(0);
            tab.setText(StudentTabs.LABELS[index]);
            tab.setTextSize(12);
            tab.setAllCaps(false); tab.setMinWidth(0);
            tab.setMinimumWidth(0); tab.setMinHeight(dp(58));
            tab.setPadding(0, dp(6), 0, dp(4));
            Drawable icon = getDrawable(StudentTabs.ICONS[value]);
            icon.setBounds(0, 0, dp(23), dp(23));
            tab.setCompoundDrawables(null, icon, null, null);
            tab.setCompoundDrawablePadding(dp(4));
            navBar.addView(tab, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            tab.setOnClickListener(unused -> selectTab(value));
        }
        // Pads the shell by the system bar and keyboard insets. The window uses
        // `SOFT_INPUT_ADJUST_NOTHING`, so this padding is what keeps content above the keyboard.
        shell.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        styleHumanRoom();
        // Mounted after the pages exist and before `applyTab`, which calls into `dashboard` for
        // the first data loads.
        dashboard = new StudentDashboard(this);
        dashboard.mount();
        applyTab(selectedTab);
    }

    /**
     * True only when there is no call id, no busy AI lesson, and no service that is dialling or
     * saving. Otherwise it reports the reason both through `CallApp.show` and a toast. Every
     * screen change in this activity checks it first.
     */
    boolean canNavigate() {
        if (CallApp.app.callId == null && !CallApp.app.aiBusy()
                && (CallApp.app.service == null || (!CallApp.app.service.isDialing()
                && !CallApp.app.service.isSaving()))) return true;
        CallApp.app.show("진행 중인 수업·녹음을 먼저 마쳐주세요.");
        Toast.makeText(this, "진행 중인 수업·녹음을 먼저 "
                + "마쳐주세요.", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Stops local playback before opening `target`, so a recording does not keep playing under the
     * next screen.
     */
    void openScreen(Class<?> target) {
        if (!canNavigate()) return;
        stopPlayer();
        startActivity(new Intent(this, target));
    }

    /**
     * Checks the navigation guard. `applyTab` is the unguarded form used when the tab is restored
     * during build.
     */
    void selectTab(int index) {
        // Out-of-range indexes are ignored.
        if (index < 0 || index >= StudentTabs.COUNT || !canNavigate()) return;
        applyTab(index);
    }

    /**
     * Shows one page and styles its tab, tinting the top compound drawable (index 1). It then
     * loads data: home and my-page load bookings, passes and the summary; home and review load
     * review cards; the lessons tab loads the friend panel.
     */
    void applyTab(int index) {
        selectedTab = index;
        for (int page = 0; page < pages.length; page++) {
            pages[page].setVisibility(page == index ? View.VISIBLE : View.GONE);
            tabs[page].setSelected(page == index);
            tabs[page].setTextColor(page == index ? StudentUi.BLUE : StudentUi.MUTED);
            tabs[page].setTypeface(StudentUi.font(this), page == index
                    ? Typeface.BOLD : Typeface.NORMAL);
            tabs[page].setBackgroundColor(Color.TRANSPARENT);
            tabs[page].getCompoundDrawables()[1].setTint(
                    page == index ? StudentUi.BLUE : StudentUi.MUTED);
        }
        contentScroll.scrollTo(0, 0);
        if (dashboard != null) {
            dashboard.identity();
            if (index == StudentTabs.HOME || index == StudentTabs.MY) {
                loadUpcoming();
                loadHomePasses();
                dashboard.loadSummary();
            }
            if (index == StudentTabs.HOME || index == StudentTabs.REVIEW) dashboard.loadReview();
            if (index == StudentTabs.LESSONS && buddyPanel != null) buddyPanel.load();
        }
    }

    /**
     * Switches to lessons and returns if the guard blocked the switch; `selectTab` gives no
     * result, so `selectedTab` is checked. After the next layout it scrolls the friend panel into
     * view.
     */
    void openFriendRequests() {
        if (!canNavigate() || dashboard == null || buddyPanel == null) return;
        selectTab(StudentTabs.LESSONS);
        if (selectedTab != StudentTabs.LESSONS) return;
        dashboard.showLessonTask();
        View target = buddyPanel.root;
        // The scroll view's only child. The loop stops there, so `top` is measured within the
        // scroll content. For example, a panel at 40 px inside a card at 600 px gives 640, and the
        // scroll goes to 640 minus 8 dp.
        View content = contentScroll.getChildAt(0);
        ViewTreeObserver.OnGlobalLayoutListener reveal =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        // Removed on its first call, so the scroll happens once rather than after
                        // every later layout.
                        contentScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // Sum offsets up to the scroll content to find the panel's position.
                        int top = 0;
                        for (View view = target; view != null && view != content;
                             view = view.getParent() instanceof View ? (View) view.getParent() : null)
                            top += view.getTop();
                        contentScroll.scrollTo(0, Math.max(0, top - dp(8)));
                    }
                };
        contentScroll.getViewTreeObserver().addOnGlobalLayoutListener(reveal);
        // Forces a layout pass, so the listener fires even when the tab switch changed nothing
        // that needs layout.
        contentScroll.requestLayout();
    }

    /**
     * A null id opens the booking list without a `bookingId` extra.
     */
    void openBooking(String bookingId) {
        if (!canNavigate()) return;
        stopPlayer();
        Intent intent = new Intent(this, BookingsActivity.class);
        if (bookingId != null) intent.putExtra("bookingId", bookingId);
        startActivity(intent);
    }

    void prepareReceiving() {
        if (!canNavigate()) return;
        SharedPreferences p = getSharedPreferences("call", MODE_PRIVATE);
        // Without recording consent or a stored pairing token, the user is sent to the my-page tab
        // with a toast and nothing starts.
        if (!consent.isChecked()) {
            selectTab(StudentTabs.MY);
            Toast.makeText(this, "전화·녹음 설정에서 녹음 안내를 확인해주세요.",
                    Toast.LENGTH_LONG).show(); return;
        }
        if (p.getString("token", "").isEmpty()) {
            selectTab(StudentTabs.MY);
            Toast.makeText(this, "학습 프로필에서 학생 계정으로 로그인해주세요.",
                    Toast.LENGTH_LONG).show(); return;
        }
        // The permission request is asynchronous. The waiting service starts at once without
        // waiting for the result.
        requestPermissionsIfNeeded();
        startWaiting();
    }

    /**
     * The activity shows over the lock screen while a call id exists, and turns the screen on only
     * while ringing. It is re-synced on create, resume, new intent and every layout update.
     */
    void syncCallLockScreen() {
        setShowWhenLocked(CallApp.app.callId != null);
        setTurnScreenOn(CallApp.app.ringing);
    }

    /**
     * Called every 500 ms by `refresh`. It derives `inCall`, `connectedCall` and `videoCall` from
     * the shared state and sets all call-room views from them. For example, with a connected call,
     * `remoteCamera` true and `cameraOn` false, the stage and remote renderer show while the local
     * preview and camera-switch button stay hidden.
     */
    void updateCallLayout() {
        syncCallLockScreen();
        syncRecordingReview();
        CallApp app = CallApp.app;
        // Dialling counts as in a call before a call id exists, so the room replaces the home as
        // soon as an outgoing call starts.
        boolean inCall = app.callId != null
                || (app.service != null && app.service.isDialing());
        boolean connectedCall = app.connected && !app.ringing;
        boolean videoCall = connectedCall && (app.remoteCamera || app.cameraOn);
        homePanel.setVisibility(inCall ? View.GONE : View.VISIBLE);
        livePanel.setVisibility(inCall ? View.VISIBLE : View.GONE);
        contentScroll.setVisibility(inCall ? View.GONE : View.VISIBLE);
        appHeader.setVisibility(inCall ? View.GONE : View.VISIBLE);
        navBar.setVisibility(inCall ? View.GONE : View.VISIBLE);
        // Scrolls to the top only when the call view switches on or off, not on every tick.
        if (inCall != callVisible) {
            callVisible = inCall; contentScroll.scrollTo(0, 0);
        }
        // Uses the caller's display name when a caller is known. Otherwise it falls back to a
        // friend-call or teacher title.
        humanRoom.title.setText(app.caller.isEmpty() ? (app.friendCall ? "친구 통화" : "외국인 강사")
                : app.callerDisplayName());
        updateCallBrandLogo(app);
        incoming.setVisibility(app.ringing ? View.VISIBLE : View.GONE);
        humanRoom.scroll.setVisibility(app.ringing ? View.VISIBLE : View.GONE);
        humanRoom.controls.setVisibility(inCall && !app.ringing ? View.VISIBLE : View.GONE);
        // Finds, by its tag, the background tool added in `styleHumanRoom()`. It shows only for
        // connected calls that are not friend calls.
        humanRoom.root.findViewWithTag("lesson-background").setVisibility(
                app.connected && !app.friendCall ? View.VISIBLE : View.GONE);
        mute.setVisibility(connectedCall ? View.VISIBLE : View.GONE);
        camera.setVisibility(connectedCall ? View.VISIBLE : View.GONE);
        bookButton.setVisibility(connectedCall && !app.friendCall
                ? View.VISIBLE : View.GONE);
        speaker.setVisibility(connectedCall ? View.VISIBLE : View.GONE);
        speaker.setContentDescription(app.speakerOn ? "스피커 끄기" : "스피커 켜기");
        speaker.setTooltipText(app.speakerOn ? "스피커 끄기" : "스피커 켜기");
        speaker.setSelected(app.speakerOn);
        speaker.setColorFilter(app.speakerOn ? StudentUi.BLUE : StudentUi.INK);
        // Camera switching is offered only while this device's own camera is sending in a video
        // call.
        switchCamera.setVisibility(videoCall && app.cameraOn ? View.VISIBLE : View.GONE);
        humanVideoStage.setVisibility(videoCall ? View.VISIBLE : View.GONE);
        // The placeholder covers the stage whenever the other side's camera is off.
        humanCameraPlaceholder.setVisibility(app.remoteCamera ? View.GONE : View.VISIBLE);
        humanAvatar.setVisibility(inCall && !app.ringing && !videoCall
                ? View.VISIBLE : View.GONE);
        humanAvatar.setText(connectedCall ? "음성 수업" : "연결 중…");
        if (connectedCall && app.friendCall) humanAvatar.setText("음성 통화");
        localRenderer.setMirror(app.frontCamera);
        localRenderer.setVisibility(videoCall && app.cameraOn ? View.VISIBLE : View.GONE);
        remoteRenderer.setVisibility(videoCall && app.remoteCamera ? View.VISIBLE : View.GONE);
        camera.setEnabled(connectedCall);
        camera.setText(app.cameraOn ? "카메라 끄기" : "카메라 켜기");
        // Three possible texts: auto-receiving when the policy is on and `app.waiting` is set,
        // connecting when the policy is on but not waiting yet, and a sign-in hint when the policy
        // is off.
        receiveStatus.setText(IncomingCallPolicy.enabled(
                getSharedPreferences("call", MODE_PRIVATE)) ? (app.waiting
                ? "● 전화 자동 수신 중" : "전화 수신 연결 중…")
                : "로그인하면 전화가 자동으로 수신돼요");
        // Network bars show only during a non-ringing call; without a service, 0 bars are passed.
        humanRoom.network.show(inCall && !app.ringing,
                app.service == null ? 0 : app.service.roomNetworkBars());
        // Elapsed call time in whole seconds, clamped at zero. For example, a start 125,000 ms ago
        // gives 125 s, shown as "02:05". While ringing, a label is shown instead; in other cases
        // the timer text is empty.
        long started = app.service == null ? 0 : app.service.roomStarted();
        long seconds = Math.max(0, (System.currentTimeMillis() - started) / 1000);
        humanRoom.timer.setText(connectedCall && started > 0
                ? String.format(Locale.KOREA, "%02d:%02d", seconds / 60, seconds % 60)
                : app.ringing ? "수신 전화" : "");
        // Reads mute state from the service on every tick, so the button follows changes made
        // outside this screen.
        if (app.service != null) muted = app.service.roomMuted();
        mute.setText(muted ? "마이크 켜기" : "마이크 끄기");
        mute.setEnabled(connectedCall);
        // Audio and video indicators take the service's room states and fall back to "off" when
        // not connected.
        humanRoom.showRecordingIndicator(humanAudioIcon,
                connectedCall && app.service != null
                        ? app.service.roomAudio() : "off", false);
        humanRoom.showRecordingIndicator(humanVideoIcon,
                connectedCall && app.service != null
                        ? app.service.roomVideo() : "off", true);
        // An error takes priority. Otherwise a status is shown only when it contains 불안정, and only
        // during a call.
        String message = !app.error.isEmpty() ? app.error
                : app.status.contains("불안정") ? app.status : "";
        detail.setText(message);
        detail.setVisibility(inCall && !message.isEmpty() ? View.VISIBLE : View.GONE);
        updateHumanRecordingResult(app, inCall);
    }

    /**
     * A friend call in progress asks before ending it. Other calls and AI lessons block leaving
     * with a toast. A tab other than home returns to home first, and only from home does back
     * leave the activity.
     */
    @Override public void onBackPressed() {
        if (CallApp.app.friendCall && (CallApp.app.callId != null
                || CallApp.app.service != null && CallApp.app.service.isDialing())) {
            humanRoom.confirmEnd(() -> { if (CallApp.app.service != null)
                CallApp.app.service.finish("친구 통화 종료", true); });
        } else if (CallApp.app.callId != null || CallApp.app.aiBusy()) {
            Toast.makeText(this, "진행 중인 수업을 먼저 종료해주세요.",
                    Toast.LENGTH_SHORT).show();
        } else if (selectedTab != StudentTabs.HOME) {
            selectTab(StudentTabs.HOME);
        } else super.onBackPressed();
    }

    /**
     * Transparent icon button. `label` serves as both the content description and the tooltip.
     */
    ImageButton humanTool(int icon, String label, int tint, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageResource(icon); button.setColorFilter(tint);
        button.setContentDescription(label); button.setTooltipText(label);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setOnClickListener(ignored -> action.run());
        return button;
    }

    /**
     * Replaces the temporary call card with a `LessonRoomUi`. Each insertion uses the current
     * index of `scroll` or `controls`, so inserted views stack in call order: tools, detail and
     * observer panel above the scroll area, then avatar and video stage above the controls. The
     * room is placed at shell index 2, between the scrolling pages and the nav bar.
     */
    void styleHumanRoom() {
        LinearLayout old = livePanel;
        humanRoom = new LessonRoomUi(this, "외국인 강사", false);
        // Removes the room's own inset handling; the shell's listener already pads for bars and
        // keyboard.
        humanRoom.root.setOnApplyWindowInsetsListener(null);
        humanRoom.status.setVisibility(View.GONE);
        ((View) humanRoom.audioStatus.getParent()).setVisibility(View.GONE);
        // Two separate indicators; `updateCallLayout` drives the first from `roomAudio()` and the
        // second from `roomVideo()`.
        humanAudioIcon = humanRoom.recordingIndicator();
        humanVideoIcon = humanRoom.recordingIndicator();
        humanRoom.prepare.setVisibility(View.GONE);
        humanRoom.conversation.setVisibility(View.GONE);
        // `incoming` moves into the room body, so ringing controls appear inside the room.
        LessonRoomUi.move(incoming, humanRoom.body);
        LinearLayout headerTools = new LinearLayout(this);
        headerTools.setGravity(Gravity.END);
        bookButton = humanTool(R.drawable.call_book, "교재 함께 보기", StudentUi.INK,
                () -> SharedBookActivity.open(this));
        speaker = humanTool(R.drawable.call_speaker, "스피커 켜기", StudentUi.INK, () -> {
            CallApp current = CallApp.app;
            if (current.service != null && current.connected) current.service.speaker(!current.speakerOn);
        });
        // Starts hidden and tagged "lesson-background", so `updateCallLayout` can find it by tag
        // and show it only for connected lesson calls.
        ImageButton backgroundTool = humanTool(R.drawable.call_background,
                "가상 배경", StudentUi.INK, () -> VideoBackgroundDialog.open(this, true));
        backgroundTool.setVisibility(View.GONE);
        backgroundTool.setTag("lesson-background");
        headerTools.addView(backgroundTool, new LinearLayout.LayoutParams(dp(48), dp(48)));
        headerTools.addView(bookButton, new LinearLayout.LayoutParams(dp(48), dp(48)));
        headerTools.addView(speaker, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // Each view is first detached from its old parent, because Android does not allow adding a
        // view that already has a parent.
        humanRoom.root.addView(headerTools, humanRoom.root.indexOfChild(humanRoom.scroll));
        ((ViewGroup) detail.getParent()).removeView(detail);
        detail.setPadding(dp(20), 0, dp(20), dp(8));
        detail.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        humanRoom.root.addView(detail, humanRoom.root.indexOfChild(humanRoom.scroll));
        ((ViewGroup) observerPanel.getParent()).removeView(observerPanel);
        humanRoom.root.addView(observerPanel, humanRoom.root.indexOfChild(humanRoom.scroll));
        humanAvatar = StudentUi.text(this, "연결 중…", 20, true); humanAvatar.setGravity(Gravity.CENTER);
        // The avatar text and the video stage each take weight 1. `updateCallLayout` shows one or
        // neither, so the visible one fills the middle of the room.
        humanRoom.root.addView(humanAvatar, humanRoom.root.indexOfChild(humanRoom.controls),
                new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        humanVideoStage = new FrameLayout(this);
        humanVideoStage.setBackground(StudentUi.surface(this, 0xFF29273E, 20, false));
        humanVideoStage.setClipToOutline(true);
        remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        humanVideoStage.addView(remoteRenderer, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        humanCameraPlaceholder = StudentUi.text(this, "상대 카메라 꺼짐", 16, false);
        humanCameraPlaceholder.setGravity(Gravity.CENTER); humanCameraPlaceholder.setTextColor(Color.WHITE);
        humanVideoStage.addView(humanCameraPlaceholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Picture-in-picture preview of 88 by 116 dp in the bottom-end corner, with a 10 dp
        // margin, drawn over the remote video.
        FrameLayout.LayoutParams localParams = new FrameLayout.LayoutParams(dp(88), dp(116), Gravity.BOTTOM | Gravity.END);
        localParams.setMargins(0, 0, dp(10), dp(10));
        humanVideoStage.addView(localRenderer, localParams);
        switchCamera = humanTool(R.drawable.call_camera_switch, "전면·후면 카메라 전환",
                Color.WHITE, () -> {
                    if (CallApp.app.service != null) CallApp.app.service.switchCamera();
                });
        humanVideoStage.addView(switchCamera, new FrameLayout.LayoutParams(dp(48), dp(48),
                Gravity.TOP | Gravity.END));
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1);
        stageParams.setMargins(dp(12), 0, dp(12), 0);
        // Inserted at the current index of `controls` after the avatar, so it sits between the
        // avatar and the controls.
        humanRoom.root.addView(humanVideoStage, humanRoom.root.indexOfChild(humanRoom.controls), stageParams);
        humanRoom.control(mute, false);
        humanRoom.control(camera, false);
        humanRoom.control(endCall, true);
        // `state` now points at the room's hidden status view rather than the discarded card's
        // text.
        state = humanRoom.status;
        ((ViewGroup) old.getParent()).removeView(old);
        shell.addView(humanRoom.root, 2, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        livePanel = humanRoom.root; livePanel.setVisibility(View.GONE);
        // Summary goes to index 0 of the lessons page. The record button, added at the end by
        // `StudentUi.button`, is then moved to index 1, right below the summary.
        humanRecordingSummary = StudentUi.text(this, "", 13, false);
        humanRecordingSummary.setVisibility(View.GONE); pages[StudentTabs.LESSONS].addView(humanRecordingSummary, 0);
        humanRecordButton = StudentUi.button(pages[StudentTabs.LESSONS],
                "수업 기록 보기", true, this::openCompletedHumanLesson);
        pages[StudentTabs.LESSONS].removeView(humanRecordButton);
        pages[StudentTabs.LESSONS].addView(humanRecordButton, 1);
        humanRecordButton.setVisibility(View.GONE);
    }

    /**
     * Returns the shared completed lesson only when its owner matches the signed-in account. A
     * signed-out user (`accountId` "") matches only an owner of "".
     */
    CallApp.CompletedHumanLesson ownCompletedHumanLesson() {
        CallApp.CompletedHumanLesson completed = CallApp.app.completedHumanLesson;
        String owner = getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "");
        return completed != null && completed.owner.equals(owner) ? completed : null;
    }

    void openCompletedHumanLesson() {
        CallApp.CompletedHumanLesson completed = ownCompletedHumanLesson();
        if (completed == null || !canNavigate()) return;
        startActivity(new Intent(this, LessonResultActivity.class)
                .putExtra("lessonId", completed.id));
    }

    /**
     * The header tools row shows only during a connected call that is not ringing. A saving state
     * outranks errors, so audio "saving" with video "error" still shows the saving message, while
     * a finished audio with video "error" shows the partial message.
     */
    void updateHumanRecordingResult(CallApp app, boolean inCall) {
        ((View) bookButton.getParent()).setVisibility(app.connected && !app.ringing
                ? View.VISIBLE : View.GONE);
        CallApp.CompletedHumanLesson completed = ownCompletedHumanLesson();
        humanRecordButton.setVisibility(completed == null ? View.GONE : View.VISIBLE);
        OperationStatus status = completed == null ? null : completed.recording;
        String message = "";
        if (status != null) {
            String audio = status.audioState, video = status.videoState;
            if (audio.equals("saving") || video.equals("saving"))
                message = "녹음·영상을 저장하고 있어요.";
            else if (audio.equals("partial") || audio.equals("error")
                    || video.equals("error"))
                message = "일부 기록이 저장되지 않았어요. 수업 기록에서 확인해주세요.";
        }
        humanRecordingSummary.setText(message);
        humanRecordingSummary.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        // After the call, with nothing busy or saving, the lessons tab opens once. `presented` is
        // set before `selectTab`, so a blocked tab switch is not retried.
        if (completed != null && !completed.presented && !inCall && !app.aiBusy()
                && (app.service == null || !app.service.isSaving())) {
            completed.presented = true;
            selectTab(StudentTabs.LESSONS);
            if (dashboard != null && selectedTab == StudentTabs.LESSONS) {
                dashboard.showRecords();
            }
        }
    }

    /**
     * Dialog that edits copies of the two consent boxes. The positive button's listener is
     * replaced in `OnShowListener`, so an unchecked audio box keeps the dialog open instead of
     * dismissing it automatically.
     */
    void showHumanPreparation() {
        if (!canNavigate()) return;
        LinearLayout panel = StudentUi.column(this);
        panel.setPadding(dp(20), dp(8), dp(20), dp(8));
        panel.addView(StudentUi.text(this, "통화·녹음 설정", 20, true));
        panel.addView(StudentUi.text(this, "마이크로 대화하고, 카메라는 수업 중 원할 때 켤 수 있어요. 전화는 자동으로 수신되며, 예약 입장은 예약 화면에서 확인해주세요.", 14, false));
        CheckBox audioConsent = new CheckBox(this);
        audioConsent.setText("양쪽 음성을 이 휴대폰에 녹음합니다.");
        audioConsent.setChecked(consent.isChecked());
        panel.addView(audioConsent);
        CheckBox videoConsentCheckBox = new CheckBox(this);
        videoConsentCheckBox.setText("상대방 동의를 확인하고 영상도 저장합니다.");
        videoConsentCheckBox.setChecked(videoConsent.isChecked());
        panel.addView(videoConsentCheckBox);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(panel)
                .setNegativeButton("닫기", null).setPositiveButton("설정 저장", null).create();
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(clicked -> {
                    if (!audioConsent.isChecked()) {
                        Toast.makeText(this, "음성 녹음 안내를 확인해주세요.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Writes back through the main checkboxes, whose listeners persist the values,
                    // and then prepares receiving with the new consent.
                    consent.setChecked(true);
                    videoConsent.setChecked(videoConsentCheckBox.isChecked());
                    dialog.dismiss();
                    prepareReceiving();
                }));
        dialog.show();
    }

    private void syncRecordingReview() {
        CallApp app = CallApp.app;
        // A review offer applies only while a non-friend call rings. In every other state
        // `seeking` is null and the checkbox hides.
        String seeking = app.ringing && !app.friendCall ? app.callId : null;
        // Created on first use and inserted at index 1 of `incoming`, just below the brand logo.
        if (recordingReviewChoice == null) {
            recordingReviewChoice = new CheckBox(this);
            recordingReviewChoice.setText("복습 카드 만들기 · 양쪽 음성을 배로에 보내 저장·분석하는 데 상대방도 동의했어요.");
            recordingReviewChoice.setVisibility(View.GONE);
            incoming.addView(recordingReviewChoice, 1);
            // Records consent for the call only when the offer still belongs to the current call
            // id. The offer's id is stored, or null when unchecked.
            recordingReviewChoice.setOnCheckedChangeListener((view, checked) -> {
                if (recordingReviewOffer != null && recordingReviewOffer.equals(CallApp.app.callId))
                    CallApp.app.recordingReviewConsentCall = checked ? recordingReviewOffer : null;
            });
        }
        // Called every tick; it returns early while the offer is unchanged, so availability is
        // queried once per ringing call.
        if (Objects.equals(seeking, recordingReviewOffer)) return;
        // The offer is cleared before unchecking, so the listener ignores this reset and leaves
        // the app's consent for an earlier call alone.
        recordingReviewOffer = null;
        recordingReviewChoice.setChecked(false);
        recordingReviewChoice.setVisibility(View.GONE);
        recordingReviewOffer = seeking;
        if (seeking == null) return;
        // Asynchronous check. The box appears only if the activity is alive, the service is
        // enabled, and the same call is still the current offer and call. For example, call "A"
        // rings, the check returns after "A" was answered, and the box stays hidden.
        RecordingReviewClient.available(this, enabled -> {
            if (!isDestroyed() && enabled && seeking.equals(recordingReviewOffer)
                    && seeking.equals(CallApp.app.callId))
                recordingReviewChoice.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Friend calls read a stored friend permission; lesson calls read the recording checkbox.
     */
    boolean currentRecordingConsent() {
        return CallApp.app.friendCall
                ? FriendPermissions.get(this, "consent") : consent.isChecked();
    }

    /**
     * Without consent, a dialog asks first and saves consent in the store that matches the call
     * type. In both paths the answer is only requested: `refresh` picks the call up once the
     * microphone is granted.
     */
    void answerIncoming() {
        if (!currentRecordingConsent()) {
            new AlertDialog.Builder(this)
                    .setTitle("전화 받기 전 녹음 안내")
                    .setMessage("통화 중 양쪽 음성이 녹음됩니다. 친구 통화는 상대 기기에도 녹음됩니다. 카메라는 직접 켤 수 있어요.")
                    .setNegativeButton("취소", null)
                    .setPositiveButton("동의하고 받기", (dialog, which) -> {
                        if (CallApp.app.friendCall) {
                            FriendPermissions.set(this, "consent", true);
                        } else consent.setChecked(true);
                        answerRequested = true; requestPermissionsIfNeeded();
                    }).show();
        } else { answerRequested = true; requestPermissionsIfNeeded(); }
    }

    void toggleCamera() {
        if (CallApp.app.service == null || !CallApp.app.connected) return;
        // Turning off happens at once. Turning on needs a confirmation dialog and the camera
        // permission; request code 8 continues in `onRequestPermissionsResult`.
        if (CallApp.app.cameraOn) { CallApp.app.service.camera(false); return; }
        new AlertDialog.Builder(this)
                .setTitle("화상으로 전환").setMessage(
                        "내 카메라 영상이 강사에게 전달됩니다. 강사가 영상 녹화를 선택하면 켜진 영상과 양쪽 음성이 강사 브라우저에 저장될 수 있습니다. 내 기기의 영상 저장을 선택한 경우 양쪽 영상과 음성이 이 휴대폰에도 저장됩니다.")
                .setNegativeButton("취소", null).setPositiveButton("카메라 켜기", (dialog, which) -> {
                    if (checkSelfPermission(Manifest.permission.CAMERA)
                            == PackageManager.PERMISSION_GRANTED) CallApp.app.service.camera(true);
                    else requestPermissions(new String[]{Manifest.permission.CAMERA}, 8);
                }).show();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        // Only request code 8 is handled here. Any code-8 outcome that cannot turn the camera on —
        // denied, or the call gone — stores an error and the call stays audio-only. A microphone
        // grant (code 7) is noticed by `refresh` on its next check.
        if (request == 8 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED
                && CallApp.app.service != null && CallApp.app.connected) CallApp.app.service.camera(true);
        else if (request == 8) CallApp.app.error = "카메라 권한이 없어 음성 통화를 유지합니다.";
    }

    private void requestPermissionsIfNeeded() {
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.RECORD_AUDIO);
        // Notification permission exists only on Android 13 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        // One combined request with code 7; nothing is requested when everything is already
        // granted.
        if (!permissions.isEmpty()) requestPermissions(permissions.toArray(new String[0]), 7);
    }

    private void pair() {
        // Pairing by code is only for devices without a student account; signed-in devices receive
        // calls through the account.
        if (!getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "").isEmpty()) {
            CallApp.app.show("학생 계정이 연결되어 있습니다. 전화는 자동으로 수신됩니다.");
            return;
        }
        if (!consent.isChecked()) { CallApp.app.show("녹음 안내를 확인해주세요"); return; }
        requestPermissionsIfNeeded();
        String base = server.getText().toString().trim().replaceAll("/+$", "");
        String pairCode = code.getText().toString().trim();
        String student = name.getText().toString().trim();
        if (!base.startsWith("https://")
                && !base.startsWith("http://127.0.0.1:")
                && !base.startsWith("http://localhost:")) {
            CallApp.app.show("원격 서버에는 HTTPS 주소를 사용해주세요");
            return;
        }
        if (CallApp.app.callId != null || CallApp.app.aiBusy()) { CallApp.app.show("통화 종료 후 기기를 연결해주세요"); return; }
        CallApp.app.show("학생 기기 연결 중…");
        // Runs on `io`. The JSON body holds the code and the student name; the reply must contain
        // "token".
        io.execute(() -> {
            try {
                JSONObject body = new JSONObject().put("code", pairCode).put("name", student);
                Request request = new Request.Builder().url(base + "/api/pair")
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // The body is parsed before the status check, so an error reply's "error"
                    // field can become the message shown.
                    JSONObject json = new JSONObject(response.body().string());
                    if (!response.isSuccessful())
                        throw new IOException(json.optString("error", "연결 실패"));
                    // Token, server and name are stored together, so the waiting service reads a
                    // matching pair.
                    getSharedPreferences("call", MODE_PRIVATE).edit()
                            .putString("token", json.getString("token")).putString("server", base)
                            .putString("name", student).apply();
                    runOnUiThread(() -> {
                        // A running service is stopped and restarted after 800 ms so that it picks
                        // up the new token; otherwise waiting starts at once.
                        if (CallApp.app.service != null) {
                            stopService(new Intent(this, CallService.class)); handler.postDelayed(this::startWaiting, 800);
                        } else startWaiting();
                    });
                }
            } catch (Exception e) { CallApp.app.show("연결 실패: " + e.getMessage()); }
        });
    }
    /**
     * Starts `CallService` as a foreground service with action "wait".
     */
    private void startWaiting() { startForegroundService(new Intent(this, CallService.class).setAction("wait")); }

    /**
     * Lists `.wav` files in the app's "recordings" folder, newest first, and skips any that
     * `ownsRecording` rejects. The placeholder appears only when the folder holds no `.wav` at
     * all; if every file is rejected, the list stays empty.
     */
    private void renderFiles() {
        files.removeAllViews(); File d = new File(getFilesDir(), "recordings");
        File[] recs = d.listFiles((dir, filename) -> filename.endsWith(".wav"));
        if (recs == null || recs.length == 0) {
            files.addView(text("아직 녹음된 통화가 없습니다.", 13)); return;
        }
        // Newest recordings first.
        Arrays.sort(recs, (left, right) -> Long.compare(
                right.lastModified(), left.lastModified()));
        for (File recording : recs) {
            if (!ownsRecording(recording)) continue;
            boolean complete = false; String caller = "";
            // Reads the sidecar "name.wav.json". A missing or unreadable sidecar leaves the row as
            // partial with no friend label.
            try { JSONObject meta = new JSONObject(new String(Files.readAllBytes(
                    new File(d, recording.getName() + ".json").toPath()))); complete = meta.optBoolean("complete");
                if (meta.optString("kind").equals("friend")) caller = "친구 · " + meta.optString("teacherName", "친구") + " · ";
            } catch (Exception ignore) { }
            // Size uses integer division by 1024. For example, 1,500,000 bytes shows as 1464KB.
            files.addView(text(caller + new SimpleDateFormat("MM월 dd일 HH:mm", Locale.KOREA)
                    .format(new Date(recording.lastModified())) + " · "
                    + (complete ? "양쪽 녹음 저장" : "부분 녹음 / 상태 확인") + " · "
                    + (recording.length() / 1024) + "KB", 12));
            button(files, "▶ 녹음 듣기", () -> play(recording));
            renderVideoStatus(recording);
        }
    }

    void renderVideoStatus(File audio) {
        // The video is found by swapping ".wav" for ".mp4" in the path; its status lives in
        // "name.mp4.json".
        File video = new File(audio.getPath().replace(".wav", ".mp4")),
                meta = new File(video.getPath() + ".json");
        if (!meta.exists()) return;
        try {
            JSONObject info = new JSONObject(new String(Files.readAllBytes(
                    meta.toPath()), StandardCharsets.UTF_8));
            // Video rows show only for the account stored in the video's own metadata.
            if (!getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "")
                    .equals(info.optString("accountId"))) return;
            // A complete video that exists gets a playback button keyed by the metadata's callId.
            // Otherwise a "failed" status shows a failure note, and any other status shows a
            // processing note.
            if (info.optBoolean("complete") && video.exists())
                button(files, "▶ 양쪽 영상·음성 다시 보기", () -> {
                    if (CallApp.app.callId == null && !CallApp.app.aiBusy()) {
                        stopPlayer();
                        startActivity(new Intent(this, RecordingPlaybackActivity.class)
                                .putExtra("recordingId", info.optString("callId")));
                    } else CallApp.app.show("통화를 종료한 뒤 재생해주세요.");
                });
            else files.addView(text(info.optString("status").equals("failed")
                    ? "영상 저장 실패 · 음성 녹음은 보존됩니다."
                    : "영상 저장 처리 중 · 잠시 후 다시 확인해주세요.", 12));
        } catch (Exception ignored) { }
    }

    /**
     * Compares the signed-in `accountId` with the sidecar's "accountId". For example, signed out
     * with a sidecar `accountId` of "" also counts as owned, since both are empty.
     */
    boolean ownsRecording(File audio) {
        String account = getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "");
        // Recordings without readable owner metadata are only shown while no
        // account is signed in.
        try {
            JSONObject meta = new JSONObject(new String(Files.readAllBytes(
                    new File(audio.getPath() + ".json").toPath()), StandardCharsets.UTF_8));
            return account.equals(meta.optString("accountId"));
        } catch (Exception legacy) { return account.isEmpty(); }
    }

    void play(File f) {
        // Ownership is checked again here because `intent()` and rows can reach this method
        // separately.
        if (!ownsRecording(f)) { CallApp.app.show("이 계정의 녹음이 아닙니다."); return; }
        if (CallApp.app.callId != null || CallApp.app.aiBusy()) {
            CallApp.app.show("통화를 종료한 후 재생해주세요"); return;
        }
        stopPlayer();
        try {
            // Forces normal mode and, on Android 12 and later, clears the communication device, so
            // playback is not routed as call audio.
            AudioManager audio = getSystemService(AudioManager.class);
            audio.setMode(AudioManager.MODE_NORMAL);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
            // Transient focus. Any loss of focus, reported as a negative change, stops playback.
            playbackFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs).setOnAudioFocusChangeListener(change -> {
                        if (change < 0) stopPlayer();
                    }).build();
            // A refused focus request is turned into an exception, so the catch below reports it
            // and cleans up.
            if (audio.requestAudioFocus(playbackFocus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                throw new IOException("다른 통화가 오디오를 사용 중입니다. 잠시 후 재생해주세요.");
            // Prepared synchronously with media usage. Error and completion both end in
            // `stopPlayer()`, which frees focus.
            player = new MediaPlayer(); player.setAudioAttributes(attrs);
            player.setDataSource(f.getAbsolutePath()); player.prepare();
            player.setOnErrorListener((mp, what, extra) -> {
                CallApp.app.error = "재생 오류: " + what + " / " + extra; stopPlayer(); return true;
            });
            player.setOnCompletionListener(mp -> { stopPlayer(); CallApp.app.show("재생 완료"); });
            player.start(); CallApp.app.show("저장된 수업 재생 중");
        } catch (Exception e) { CallApp.app.error = "재생 실패: " + e.getMessage(); stopPlayer(); }
    }
    /**
     * Returns -1 position and 0 duration when nothing is playing.
     */
    int playbackPosition() { return player == null ? -1 : player.getCurrentPosition(); }
    int playbackDuration() { return player == null ? 0 : player.getDuration(); }

    /**
     * Can be called repeatedly. It releases the player and abandons focus, then clears both fields
     * so a second call does nothing.
     */
    private void stopPlayer() {
        if (player != null) { player.release(); player = null; }
        if (playbackFocus != null) {
            getSystemService(AudioManager.class).abandonAudioFocusRequest(playbackFocus);
            playbackFocus = null;
        }
    }

    /**
     * Each handled action is cleared from the intent afterwards, so a later pass over the same
     * intent does not repeat it. A `booking_join` first selects lessons and may then move to the
     * my-page tab if consent or the token is missing.
     */
    private void intent(Intent i) {
        if (ACTION_OPEN_TODAY.equals(i.getAction())) {
            selectTab(StudentTabs.HOME);
            i.setAction(null);
        }
        // Friend recordings open the archive view of the lesson history, but only when no call or
        // AI lesson is running.
        if ("friend_recordings".equals(i.getAction()) && CallApp.app.callId == null && !CallApp.app.aiBusy()) {
            startActivity(new Intent(this, LessonHistoryActivity.class).putExtra("archive", true));
            i.setAction(null);
        }
        if ("booking_join".equals(i.getAction()) || i.hasExtra("recordingId")) selectTab(StudentTabs.LESSONS);
        if ("booking_join".equals(i.getAction())) {
            if (CallApp.app.callId == null && !CallApp.app.aiBusy()) {
                SharedPreferences bookingPrefs = getSharedPreferences("call", MODE_PRIVATE);
                consent.setChecked(bookingPrefs.getBoolean("consent", false));
                videoConsent.setChecked(bookingPrefs.getBoolean("recordVideo", false));
                requestPermissionsIfNeeded();
                if (consent.isChecked() && !getSharedPreferences("call", MODE_PRIVATE).getString("token", "").isEmpty()) {
                    startWaiting();
                } else {
                    selectTab(StudentTabs.MY);
                    Toast.makeText(this, "로그인 상태와 전화·녹음 설정을 확인해주세요.",
                            Toast.LENGTH_LONG).show();
                }
            }
            i.setAction(null);
        }
        String recording = i.getStringExtra("recordingId");
        // Only a 36-character id of hex digits and hyphens is accepted, so nothing else is joined
        // into the file path.
        if (recording != null && recording.matches("[a-fA-F0-9-]{36}")) {
            File file = new File(getFilesDir(), "recordings/" + recording + ".wav");
            // Playback is posted, so it starts after the current intent handling finishes.
            if (file.exists() && ownsRecording(file)) handler.post(() -> play(file));
            i.removeExtra("recordingId");
        }
        if ("answer".equals(i.getAction())) {
            answerIncoming();
            i.setAction(null);
        }
    }

    void loadHomePasses() {
        SharedPreferences prefs = getSharedPreferences("call", MODE_PRIVATE);
        String owner = prefs.getString("accountId", "");
        String session = prefs.getString("accountSession", "");
        // A signed-out user gets a sign-in hint and no request is made.
        if (owner.isEmpty()) {
            homePasses.setText("학생 계정으로 로그인하면 체험 수강권을 확인할 수 있어요.");
            return;
        }
        io.execute(() -> {
            try {
                // The bearer header re-reads the session when the job runs, while the owner and
                // session captured above decide whether the result is still used.
                Request request = new Request.Builder()
                        .url(prefs.getString("server", "") + "/api/entitlements")
                        .header("Authorization", "Bearer " + prefs.getString("accountSession", "")).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new IOException();
                    JSONArray products = new JSONObject(response.body().string()).getJSONArray("products");
                    StringBuilder summary = new StringBuilder("내 수강권  ·  ");
                    for (int index = 0; index < products.length(); index++) {
                        JSONObject product = products.getJSONObject(index);
                        if (index > 0) summary.append("  /  ");
                        // Builds lines such as "음성 AI 3회  /  외국인 강사 1회". "voice" and "avatar" get
                        // their own labels, and any other kind counts as the teacher lesson.
                        summary.append(product.getString("kind").equals("voice")
                                ? "음성 AI" : product.getString("kind").equals("avatar")
                                ? "디지털 휴먼" : "외국인 강사")
                                .append(" ").append(product.getInt("remaining")).append("회");
                    }
                    // Applied only if the activity is alive and both account and session still
                    // match the ones captured when the load started.
                    runOnUiThread(() -> {
                        if (!isDestroyed() && owner.equals(prefs.getString("accountId", "")) && session.equals(prefs.getString("accountSession", ""))) {
                            homePasses.setText(summary.toString());
                            if (dashboard != null) dashboard.passes(products);
                        }
                    });
                }
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (currentStudent(owner, session) && dashboard != null) dashboard.passError();
                });
            }
        });
    }

    /**
     * Guard for asynchronous results: the activity must not be finishing or destroyed, and the
     * stored account and session must still match the captured values.
     */
    boolean currentStudent(String owner, String session) {
        SharedPreferences p = getSharedPreferences("call", MODE_PRIVATE);
        return !isFinishing() && !isDestroyed()
                && owner.equals(p.getString("accountId", ""))
                && session.equals(p.getString("accountSession", ""));
    }

    void loadHomeProfile() {
        SharedPreferences prefs = getSharedPreferences("call", MODE_PRIVATE);
        String owner = prefs.getString("accountId", ""), session = prefs.getString("accountSession", "");
        // The language button shows only for a signed-in account.
        homeLanguage.setVisibility(owner.isEmpty() ? View.GONE : View.VISIBLE);
        // A different account first clears the previous account's booking, passes and greeting, so
        // its data is never shown under the new one.
        if (!owner.equals(profileOwner)) {
            profileOwner = owner; upcomingId = null; upcomingCard.setVisibility(View.GONE);
            todayLearning.booking(null, null);
            homePasses.setText("수강권을 확인하고 있어요.");
            homeGreeting.setText("오늘도, 한 걸음 더."); homeLearning.setText("한 문장부터 가볍게 시작해요.");
        }
        if (owner.isEmpty()) { homeGreeting.setText("오늘도, 한 걸음 더."); homeLearning.setText("나의 속도로 영어를 시작해요."); return; }
        io.execute(() -> {
            try {
                Request request = new Request.Builder().url(prefs.getString("server", "") + "/api/workspace")
                        .header("Authorization", "Bearer " + session).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) throw new IOException();
                    JSONObject profile = new JSONObject(response.body().string()).getJSONObject("profile");
                    runOnUiThread(() -> {
                        // Results for a replaced account or session are dropped.
                        if (!currentStudent(owner, session)) return;
                        homeGreeting.setText(profile.optString("name") + "님, 반가워요.");
                        if (dashboard != null) dashboard.profile(profile);
                        // Label falls back to the raw "language" code and then to "en", followed
                        // by the level.
                        homeLearning.setText(profile.optString("language_label", profile.optString("language", "en"))
                                + " · " + profile.optString("level") + " · 한 문장씩, 나의 속도로.");
                    });
                }
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (currentStudent(owner, session) && dashboard != null) {
                        dashboard.profileError();
                    }
                });
            }
        });
    }

    private void loadUpcoming() {
        SharedPreferences p = getSharedPreferences("call", MODE_PRIVATE);
        String owner = p.getString("accountId", ""), session = p.getString("accountSession", "");
        // Signed out: no booking is shown and today's view gets no booking.
        if (owner.isEmpty()) {
            upcomingId = null; upcomingCard.setVisibility(View.GONE);
            todayLearning.booking(null, null); return;
        }
        io.execute(() -> {
            try {
                Request request = new Request.Builder().url(p.getString("server", "") + "/api/bookings")
                        .header("Authorization", "Bearer " + session).build();
                try (Response r = new OkHttpClient().newCall(request).execute()) {
                    if (!r.isSuccessful()) throw new IOException();
                    JSONObject payload = new JSONObject(r.body().string());
                    JSONArray bookings = payload.optJSONArray("bookings");
                    // Server time is preferred, so entry windows do not depend on the phone's
                    // clock.
                    long now = payload.optLong("serverTime", System.currentTimeMillis());
                    JSONObject found = null;
                    // Keeps the earliest start among bookings that are booked, connecting, active
                    // or rejoinable, and that end after now. For example, at 14:10, a cancelled
                    // booking without rejoin is skipped, and between a booking at 15:00 and an
                    // active one from 14:00 to 14:25, the 14:00 one is chosen.
                    for (int i = 0; bookings != null && i < bookings.length(); i++) {
                        JSONObject b = bookings.getJSONObject(i);
                        String status = b.optString("status");
                        if ((!Arrays.asList("booked", "connecting", "active")
                                .contains(status) && !b.optBoolean("canRejoin"))
                                || b.optLong("ends_at") <= now) continue;
                        if (found == null || b.optLong("starts_at") < found.optLong("starts_at")) found = b;
                    }
                    JSONObject upcoming = found;
                    runOnUiThread(() -> {
                        if (!currentStudent(owner, session)) return;
                        // The dashboard gets every result, including null, before the card is
                        // updated.
                        if (dashboard != null) dashboard.booking(upcoming, now);
                        if (upcoming == null) {
                            upcomingId = null; upcomingCard.setVisibility(View.GONE);
                            todayLearning.booking(null, null); return;
                        }
                        upcomingId = upcoming.optString("id");
                        SimpleDateFormat kst = new SimpleDateFormat(
                                "M월 d일 (E) HH:mm", Locale.KOREA);
                        // Times are shown in Korea time regardless of the device's time zone.
                        kst.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                        String title = kst.format(new Date(upcoming.optLong("starts_at"))) +
                                " · " + upcoming.optString("teacherName", "선생님");
                        upcomingTitle.setText(title);
                        // Entry opens five minutes before the lesson starts.
                        boolean soon = now >= upcoming.optLong("starts_at") - 300000;
                        JSONObject transfer = payload.optJSONObject("assignmentChange");
                        // A teacher change counts only when the flag is set and the "upcoming"
                        // list is non-empty.
                        boolean transferred = transfer != null
                                && transfer.optBoolean("transferred")
                                && transfer.optJSONArray("upcoming") != null
                                && transfer.optJSONArray("upcoming").length() > 0;
                        upcomingNote.setText((transferred ? "선생님·예약 변경 · "
                                + transfer.optString("fromTeacherName")
                                + " → " + transfer.optString("teacherName") + "\n"
                                : "") + (soon ? "입장 가능 시간을 확인하고 전화 받을 준비를 해주세요."
                                : "수업 5분 전부터 입장할 수 있어요."));
                        upcomingAction.setText(soon ? "예약 수업 확인·입장" : "예약 확인하기");
                        // Inside the entry window the card hides and the booking moves to today's
                        // view. For example, with a start at 14:00 and server time 13:56, the
                        // window began at 13:55, so `soon` is true.
                        upcomingCard.setVisibility(soon ? View.GONE : View.VISIBLE);
                        todayLearning.booking(soon ? upcomingId : null, soon ? title : null);
                    });
                }
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!currentStudent(owner, session)) return;
                    // On failure the card shows an error with a null id, so its button opens the
                    // booking list.
                    upcomingCard.setVisibility(View.VISIBLE); upcomingId = null;
                    upcomingTitle.setText("예약 상태를 확인해주세요");
                    if (dashboard != null) {
                        dashboard.bookingError("예약 상태를 확인해주세요");
                    }
                    upcomingNote.setText("예약을 불러오지 못했어요. 예약 화면에서 다시 확인할 수 있어요.");
                    upcomingAction.setText("예약 확인하기");
                    todayLearning.booking(null, null);
                });
            }
        });
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A finishing activity or a redirect to sign-in ignores the new intent.
        if (isFinishing() || showSignInIfNeeded()) return;
        // `setIntent` makes `getIntent()` return this newest intent before it is handled.
        setIntent(intent);
        syncCallLockScreen();
        intent(intent);
    }
    @Override public void onResume() {
        super.onResume();
        if (isFinishing() || showSignInIfNeeded()) return;
        ServiceDomain.check(this, () -> !isFinishing() && !isDestroyed());
        syncCallLockScreen();
        QualityDiagnostics.flush(this);
        LearningNotificationClient.register(this);
        todayLearning.load();
        if (dashboard != null) {
            dashboard.loadReview();
            dashboard.loadSummary();
        }
        if (buddyPanel != null && CallApp.app.callId == null
                && !CallApp.app.aiBusy()) {
            buddyPanel.loadIfStale(20_000L);
        }
        // Renderers are bound to the shared video targets, and the refresh loop starts; `onPause`
        // undoes both.
        loadHomeProfile(); loadHomePasses(); loadUpcoming(); CallApp.app.localVideo.setTarget(localRenderer);
        CallApp.app.remoteVideo.setTarget(remoteRenderer); handler.post(refresh);
        SharedPreferences p = getSharedPreferences("call", MODE_PRIVATE);
        // Setup fields are reloaded from preferences and locked while an account is signed in.
        server.setText(p.getString("server", "https://turn.example"));
        name.setText(p.getString("name", "학생"));
        boolean hasAccount = !p.getString("accountId", "").isEmpty();
        server.setEnabled(!hasAccount);
        name.setEnabled(!hasAccount);
        code.setEnabled(!hasAccount);
        // When the policy allows incoming calls, waiting starts if no service runs yet.
        if (IncomingCallPolicy.enabled(p)) {
            if (CallApp.app.service == null) startWaiting();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED
                    && !p.getBoolean("incomingNotificationAsked", false)) {
                // The flag is saved before asking, so notification permission is requested at most
                // once with code 9, even if it is denied.
                p.edit().putBoolean("incomingNotificationAsked", true).apply();
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9);
            }
        }
    }
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when build never ran.
        if (shell == null) return;
        outState.putInt("studentTab", selectedTab);
        // The tab layout version is saved with the index, so `StudentTabs.migrate` can map it
        // after an update.
        outState.putInt("studentTabVersion", StudentTabs.VERSION);
        outState.putBoolean("setupExpanded", setupExpanded);
        outState.putInt("mainScroll", contentScroll.getScrollY());
        StudyPageUi.saveFolds(pages[StudentTabs.MY], outState);
    }
    /**
     * Stops the refresh loop and unbinds video. The camera is switched off unless
     * `CallApp.app.bookVisible` is set.
     */
    @Override public void onPause() { if (shell == null) { super.onPause(); return; }
        handler.removeCallbacks(refresh); CallApp.app.localVideo.setTarget(null);
        CallApp.app.remoteVideo.setTarget(null);
        if (!CallApp.app.bookVisible && CallApp.app.cameraOn && CallApp.app.service != null)
            CallApp.app.service.camera(false);
        super.onPause(); }
    @Override public void onDestroy() {
        // The logo loader is closed even when build never ran.
        if (callBrandImages != null) callBrandImages.close();
        // View-owned resources exist only after build: panels, renderers and the player.
        if (shell != null) {
            if (dashboard != null) dashboard.close();
            if (buddyPanel != null) buddyPanel.close();
            todayLearning.close();
            CallApp.app.localVideo.setTarget(null);
            CallApp.app.remoteVideo.setTarget(null); localRenderer.release();
            remoteRenderer.release(); stopPlayer();
        }
        // `shutdown` accepts no new jobs but lets queued ones finish; their main-thread callbacks
        // check `isDestroyed` or `currentStudent`.
        io.shutdown(); super.onDestroy();
    }

    private void updateCallBrandLogo(CallApp app) {
        String path = app.callBrandLogo;
        // CallBrandLogo.url gives "" for any path it would not load, which leaves the logo hidden.
        String url = CallBrandLogo.url(getSharedPreferences("call", MODE_PRIVATE).getString("server", ""), path);
        // An empty URL means no logo for this path.
        boolean safePath = !url.isEmpty();
        // The key needs a ringing call with a call id and a usable path. For example, call "c1"
        // with path "/logo.png" gives "c1|/logo.png", and answering turns it back to "".
        String next = app.ringing && safePath && app.callId != null
                ? app.callId + "|" + path : "";
        // An unchanged key means the logo is already bound or already hidden.
        if (next.equals(loadedCallBrand)) return;
        loadedCallBrand = next;
        // The logo is hidden before every new bind, so a previous call's logo never shows for the
        // next one.
        incomingBrandLogo.setVisibility(View.GONE);
        if (next.isEmpty()) return;
        // The callback shows the logo only if the key is still current and the activity is alive,
        // and returns whether it did.
        callBrandImages.bind(incomingBrandLogo, url, () -> {
            if (!next.equals(loadedCallBrand) || isDestroyed()) return false;
            incomingBrandLogo.setVisibility(View.VISIBLE);
            return true;
        });
    }
}
