/*
 * Runs a live spoken or typed English lesson with an avatar teacher. The activity builds its
 * views, checks the student's profile and lesson pass over HTTP, and then opens a WebSocket
 * session whose messages drive the avatar media connection, local recording, microphone streaming
 * and camera upload. requestStart gates a start behind several asynchronous steps (pass check,
 * greeting-choice preparation, permission dialogs), and each of them calls requestStart again
 * until begin runs. A shared generation counter and the active and closing flags guard the
 * callbacks, so results from an earlier attempt are dropped. finishLesson is the teardown path: it
 * stops traffic and closes the socket and media, then closes the recorders on the io thread and
 * finally restores audio routing on the main thread.
 */
package com.peltedor.call;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * Work is split among the main thread (views), the single io executor (HTTP checks and recorder
 * file work), OkHttp's socket threads and one microphone thread; volatile fields and synchronized
 * blocks on this instance coordinate them.
 */
public class AvatarLessonActivity extends LearningActivity {
  /**
   * Carries every view update plus the timers: the 500 ms room refresh, the one-second tick, the
   * connect timeout and the delayed socket cancel.
   */
  final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One worker thread runs the profile load, the pass check, recorder setup and recorder teardown
   * in order, so a teardown queued by finishLesson runs after any recorder setup already queued.
   */
  final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * A read timeout of 0 disables OkHttp's read timeout, so the long-lived lesson WebSocket is not
   * dropped during quiet stretches.
   */
  final OkHttpClient http = new OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build();
  // The profile and pass checks give up after 12 s instead of waiting as long as the lesson stream.
  final OkHttpClient checks = http.newBuilder().callTimeout(12, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).build();
  /**
   * Frame routers: annaFrames feeds the avatar renderer and, while recording, video track 1;
   * studentFrames feeds the self preview and track 0.
   */
  final VideoSlot annaFrames = new VideoSlot();
  final VideoSlot studentFrames = new VideoSlot();
  SharedPreferences prefs;
  LinearLayout root, liveContent, setup;
  AvatarChooser avatarChooser;
  LessonRoomUi room;
  ScrollView captions;
  FrameLayout videoStage;
  TextView profile, state, timer, transcript, feedback, recordingRequired, placeholder, qualityHint;
  Spinner topic, lessonLength;
  CheckBox consent;
  SurfaceViewRenderer annaView, selfView;
  LiveAvatarMedia media;
  WebSocket socket;
  Button start, chatStart, mute, camera, send, end, recapButton, todayButton, passWallet;
  EditText message;
  ImageView audioIndicator;
  ImageView videoIndicator;
  ImageButton zoom;
  AudioFocusRequest focus;
  int previousMode;
  String profileId, owner, resultLessonId;
  CheckBox videoConsent;
  /**
   * Volatile because the microphone thread, media callbacks and the io thread read these while the
   * main thread replaces or clears them.
   */
  volatile AudioRecord capture;
  volatile DualRecorder recording;
  volatile LessonVideoRecorder movie;
  File wav;
  AcousticEchoCanceler echo;
  AudioManager audio;
  AvatarCamera localCamera;
  long began;
  /**
   * Re-syncs the room layout every 500 ms; onResume starts it and onPause and onDestroy remove it.
   */
  final Runnable roomRefresh = new Runnable() {
    @Override public void run() { syncRoomUi(); main.postDelayed(this, 500L); }
  };
  /**
   * active runs from begin until finishLesson; ready becomes true only after the recorders exist;
   * closing covers the save phase; remoteSeen flips on the first avatar frame; usedMic records
   * whether any microphone audio reached the recorder.
   */
  volatile boolean active = false, ready = false, closing = false, remoteSeen = false, usedMic = false;
  String recordingId;
  QualityDiagnostics diagnostics;
  SmallTalkSettings smallTalkSettings;
  /**
   * Incremented by begin and by finishLesson; callbacks capture it as epoch and do nothing once it
   * no longer matches.
   */
  volatile int generation = 0;
  boolean micMode = false, permissionPending = false, configured = false, largeFace = false;
  /**
   * resumePermissionStart defers a restart to onResume when a permission result arrives while
   * paused; greetingCameraDeclined stops the greeting camera from being requested again after a
   * denial.
   */
  boolean resumedForLesson = false, resumePermissionStart = false, greetingCameraDeclined = false, checkingGreetingChoice = false, greetingChoiceReady = false;
  boolean checkingPass = false, passChecked = false, avatarListReady = false;
  /**
   * Ticket for pass checks; checkPass, onPause and onStop bump it so that a late response is
   * ignored.
   */
  int passGeneration = 0;
  String captionRole = "";
  /**
   * Lesson length in seconds; 900 is the 15-minute default, and the server's "duration" replaces
   * it on ready.
   */
  int lessonDuration = 900;
  // Lesson generation that asked for the microphone permission, or -1 when no request is open.
  int microphonePermissionEpoch = -1;

  /**
   * Converts dp to pixels by truncation; at density 2.75, dp(20) gives 55.
   */
  int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }
  TextView text(String value, int size) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size);
    view.setTextColor(0xFF403D5A); view.setPadding(0, dp(6), 0, dp(6)); return view;
  }
  Button button(LinearLayout parent, String value, Runnable action) {
    // Passes true as the third argument only when the label is the start-lesson text.
    return StudentUi.button(parent, value, value.equals("수업 시작하기"), action);
  }
  /**
   * Zero width with weight 1 makes the buttons share the row equally; the buttons must already be
   * children of a LinearLayout.
   */
  void rowButtons(LinearLayout row, Button... buttons) {
    for (Button button : buttons) {
      LinearLayout.LayoutParams params =
          new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
      button.setLayoutParams(params);
    }
  }
  /**
   * Safe to call from any thread because it posts; setStatus must run on the main thread and hides
   * the line for null or empty text.
   */
  void status(String value) { main.post(() -> setStatus(value)); }
  void setStatus(String value) {
    state.setText(value);
    state.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
  }

  /**
   * PeerConnectionFactory is initialized before build() creates the WebRTC renderers, and
   * styleRoom must follow build because it re-parents the views build made.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState); prefs = getSharedPreferences("call", MODE_PRIVATE);
    audio = getSystemService(AudioManager.class);
    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
        .builder(this).createInitializationOptions());
    build();
    styleRoom();
    loadProfile();
  }

  /**
   * Creates every view in a plain scrolling column; styleRoom later moves most of them into the
   * LessonRoomUi containers, so the fields set here stay valid.
   */
  void build() {
    ScrollView scroll = new ScrollView(this);
    root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(24), dp(20), dp(28)); root.setBackgroundColor(0xFFF5EDE4);
    scroll.addView(root); setContentView(scroll);
    root.addView(text("디지털 휴먼  ·  YOUR PRIVATE CLASSROOM", 11));
    root.addView(text("마주 보며, 영어가 가까워지는 시간.", 23));
    profile = text("학생 계정과 학습 프로필을 확인하고 있어요.", 13); root.addView(profile);

    FrameLayout stage = new FrameLayout(this); stage.setBackgroundColor(0xFF29273E);
    GradientDrawable stageBg = new GradientDrawable(); stageBg.setColor(0xFF29273E);
    stageBg.setCornerRadius(dp(20)); stage.setBackground(stageBg); stage.setClipToOutline(true);
    stage.setClipChildren(true);
    root.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        dp(300)));
    annaView = new SurfaceViewRenderer(this);
    // The renderer uses the app-wide EGL context, which the video recorder also receives.
    annaView.init(CallApp.app.egl.getEglBaseContext(), null);
    annaView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    annaView.setEnableHardwareScaler(true);
    stage.addView(annaView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)); annaFrames.setTarget(annaView);
    placeholder = text("디지털 휴먼\n마주 보며, 편하게 대화해요.\n수업을 시작하면 실시간 영상이 나타나요.", 20); placeholder.setGravity(Gravity.CENTER);
    placeholder.setTextColor(Color.WHITE); stage.addView(placeholder, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    selfView = new SurfaceViewRenderer(this);
    // Draws the self-preview surface above the avatar's surface within the same stage.
    selfView.init(CallApp.app.egl.getEglBaseContext(), null); selfView.setZOrderMediaOverlay(true);
    selfView.setMirror(true); selfView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
    FrameLayout.LayoutParams selfBounds =
        new FrameLayout.LayoutParams(dp(86), dp(112), Gravity.END|Gravity.BOTTOM);
    selfBounds.setMargins(0, 0, dp(12), dp(12)); stage.addView(selfView, selfBounds);
    selfView.setVisibility(View.GONE); studentFrames.setTarget(selfView);

    state = text("수업 준비", 14); root.addView(state);
    qualityHint = new TextView(this); qualityHint.setTextSize(12f);
    root.addView(qualityHint);
    // The initial text matches the 15-minute default; the ready handler rewrites it with the
    // server's duration.
    timer = text("00:00 / 15:00", 12); root.addView(timer);
    LinearLayout tools = new LinearLayout(this); root.addView(tools);
    mute = button(tools, "마이크 끄기", this::toggleMicrophone);
    camera = button(tools, "카메라 켜기", this::toggleCamera);
    zoom = new ImageButton(this); zoom.setBackgroundColor(Color.TRANSPARENT);
    zoom.setScaleType(ImageView.ScaleType.CENTER); updateZoom();
    zoom.setOnClickListener(view -> { largeFace = !largeFace; updateZoom(); });
    // Microphone and camera controls stay disabled until the ready handler has set up recording.
    mute.setEnabled(false); camera.setEnabled(false);
    // Ending goes through a confirmation, and notify is true so the server is sent a stop message.
    end = button(root, "수업 종료",
        () -> room.confirmEnd(() -> finishLesson("수업을 마쳤어요. 내역에서 녹음·영상을 다시 볼 수 있어요.", true)));
    end.setEnabled(false);
    recapButton = button(root, "수업 결과 보기", () -> {
      // Opening results is refused while a lesson runs, while it is still saving, or while the app
      // reports another AI session busy.
      if (!active && !closing && !CallApp.app.aiBusy()) {
        startActivity(new Intent(this, LessonResultActivity.class)
            .putExtra("lessonId", resultLessonId));
      }
    });
    recapButton.setVisibility(View.GONE);
    // Returns to the main screen's today view, reusing an existing instance through CLEAR_TOP and
    // SINGLE_TOP, then closes this screen.
    todayButton = button(root, "오늘의 학습으로 돌아가기", () -> {
      if (!active && !closing && !CallApp.app.aiBusy()) {
        startActivity(new Intent(this, MainActivity.class)
            .setAction(MainActivity.ACTION_OPEN_TODAY)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
      } else status("수업과 녹음 저장을 마친 뒤 이동해주세요.");
    });
    todayButton.setVisibility(View.GONE);
    setup = new LinearLayout(this); setup.setOrientation(LinearLayout.VERTICAL);
    root.addView(setup);
    setup.addView(text("오늘은 어떤 이야기를 나눌까요?", 17));
    topic = new Spinner(this);
    // The order must match the id array in begin: position 0 is daily, 1 travel and 2 work.
    topic.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,
        new String[]{"일상 이야기", "여행 영어", "비즈니스 영어"}));
    setup.addView(topic);
    lessonLength = new Spinner(this); lessonLength.setAdapter(new ArrayAdapter<>(this,
        android.R.layout.simple_spinner_dropdown_item, new String[]{"15분 · 영어 수업", "2분 · 연결 확인"}));
    setup.addView(lessonLength);
    // Records whether an avatar is selectable; the null check covers a callback that runs before
    // start is created further down.
    avatarChooser = new AvatarChooser(this, setup, available -> {
      avatarListReady = available; if (start != null) passControls();
    });
    smallTalkSettings = new SmallTalkSettings(this, null);
    consent = new CheckBox(this); consent.setText("이 기기에 수업 녹화 (MP4)");
    // The same checkbox is both the start requirement and the switch for MP4 recording, through
    // the videoConsent alias.
    consent.setChecked(true); setup.addView(consent); videoConsent = consent;
    setup.addView(text("디지털 휴먼 영상과 양쪽 음성이 함께 저장돼요. 내 카메라를 켜면 내 영상도 포함됩니다. 카메라 없이도 저장할 수 있어요.", 12));
    setup.addView(text("마이크·카메라는 수업 중 AI 서비스로 전송됩니다. 대화 기억 설정은 학습 프로필을 따릅니다. 녹음·영상은 이 기기에만 저장되며, 화면을 떠나면 수업이 종료됩니다.", 12));
    recordingRequired = text("녹화 저장에 체크하면 수업을 시작할 수 있어요.", 12); setup.addView(recordingRequired);
    LinearLayout starts = new LinearLayout(this); starts.setOrientation(LinearLayout.HORIZONTAL);
    setup.addView(starts);
    start = button(starts, "수업 시작하기", () -> requestStart(true));
    chatStart = button(starts, "채팅으로 시작", () -> requestStart(false));
    rowButtons(starts, start, chatStart);
    Button[] startButtons = {start, chatStart};
    for (Button startButton : startButtons) {
      startButton.setMinWidth(0); startButton.setMinimumWidth(0); startButton.setMinHeight(dp(48));
      startButton.setPadding(dp(6), dp(8), dp(6), dp(8));
    }
    ((LinearLayout.LayoutParams)chatStart.getLayoutParams()).setMarginStart(dp(8));
    // Toggling consent re-evaluates whether the start buttons are enabled.
    consent.setOnCheckedChangeListener((v, checked) -> passControls());
    passControls();
    passWallet = button(setup, "내 수강권 확인", () -> {
      if (!active && !closing && !checkingPass) startActivity(new Intent(this, EntitlementsActivity.class));
    });
    passWallet.setVisibility(View.GONE);

    root.addView(text("우리의 대화", 18));
    ScrollView conversation = new ScrollView(this);
    transcript = text("디지털 휴먼과 나눈 대화가 여기에 표시돼요.", 15); conversation.addView(transcript);
    root.addView(conversation, new LinearLayout.LayoutParams(MATCH_PARENT, dp(145)));
    feedback = text("", 13); root.addView(feedback);
    message = new EditText(this); message.setHint("메시지 입력"); message.setMaxLines(2);
    message.setTextSize(15f);
    // Sends a typing notice at most once every 2000 ms, and only when the lesson is ready and
    // characters were added; keystrokes at 0 s, 1.5 s and 2.1 s send notices at 0 s and 2.1 s.
    message.addTextChangedListener(new TextWatcher() {
      private long lastTypingNotice;
      @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
        long now = SystemClock.elapsedRealtime();
        if (ready && count > 0 && now - lastTypingNotice >= 2000) {
          lastTypingNotice = now; wire("typing", null);
        }
      }
      @Override public void afterTextChanged(Editable value) {}
    });
    root.addView(message);
    send = button(root, "보내기", () -> {
      String value = message.getText().toString().trim();
      if (ready && !value.isEmpty()) {
        // Caps the message at 1000 characters, so a 1500-character entry sends only its first
        // 1000; captionRole is cleared afterwards so the next caption starts a new block.
        value = value.substring(0, Math.min(1000, value.length()));
        wire("text", value); appendTranscript("user", value); captionRole = "";
        message.setText("");
      }
    });
    send.setEnabled(false);
  }
  void updateZoom() {
    // A 1.5x scale enlarges the avatar inside the stage, which clips its children, so the enlarged
    // edges are cropped.
    float scale = largeFace ? 1.5f : 1f;
    annaView.setScaleX(scale); annaView.setScaleY(scale);
    zoom.setImageResource(largeFace ? R.drawable.avatar_contract : R.drawable.avatar_expand);
    zoom.setContentDescription(largeFace ? "원래 크기" : "확대");
  }

  void styleRoom() {
    // From here root points at the room body, so later addView calls on root land inside the room
    // layout.
    room = new LessonRoomUi(this, "디지털 휴먼", false);
    room.attach(); root = room.body;
    ((View)room.audioStatus.getParent()).setVisibility(View.GONE);
    audioIndicator = room.recordingIndicator();
    videoIndicator = room.recordingIndicator();
    liveContent = StudentUi.column(this);
    liveContent.setPadding(dp(20), 0, dp(20), dp(4));
    // Inserts the live column just above the controls, with weight 1 so it fills the remaining
    // height.
    room.root.addView(liveContent, room.root.indexOfChild(room.controls),
        new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    videoStage = (FrameLayout)annaView.getParent();
    ((ViewGroup)videoStage.getParent()).removeView(videoStage);
    liveContent.addView(videoStage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 3));
    FrameLayout.LayoutParams zoomPosition =
        new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.TOP);
    videoStage.addView(zoom, zoomPosition);
    // Keep the self preview at most half the stage height, preserving its 86:112 shape.
    videoStage.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
      // Runs only when the stage height changes. At density 1, a 300-pixel stage gives min(112,
      // 142) = 112 with width 86, and a 160-pixel stage gives 72 with width 72 * 86 / 112 = 55.
      if (b - t == ob - ot) return;
      int height = Math.min(dp(112), Math.max(1, (b - t) / 2 - dp(8)));
      FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams)selfView.getLayoutParams();
      preview.height = height;
      preview.width = Math.max(1, height * 86 / 112);
      selfView.setLayoutParams(preview);
    });
    room.prepare.addView(StudentUi.text(this, "디지털 휴먼과 얼굴을 보며 대화해요", 22, true));
    LessonRoomUi.move(profile, room.prepare); profile.setMaxLines(3);
    profile.setEllipsize(TextUtils.TruncateAt.END);
    // The state and timer fields are re-pointed at the room's views, so every later setStatus and
    // timer update writes there.
    LessonRoomUi.move(setup, room.prepare); state = room.status; timer = room.timer;
    room.control(mute, false); room.control(camera, false); room.control(end, true);
    ((ViewGroup)qualityHint.getParent()).removeView(qualityHint);
    qualityHint.setPadding(dp(20), 0, dp(20), dp(8));
    qualityHint.setVisibility(View.GONE);
    qualityHint.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Places the quality hint directly above the room's scrolling area.
    room.root.addView(qualityHint, room.root.indexOfChild(room.scroll));
    room.conversation.setPadding(dp(12), dp(8), dp(12), dp(8));
    captions = (ScrollView)transcript.getParent();
    room.conversation.addView(StudentUi.text(this, "우리의 대화", 14, true));
    LessonRoomUi.move(captions, room.conversation);
    // Wraps the transcript and the feedback in one column inside the caption scroller, so both
    // scroll together.
    captions.removeView(transcript); LinearLayout dialogue = StudentUi.column(this);
    captions.addView(dialogue); dialogue.addView(transcript); LessonRoomUi.move(feedback, dialogue);
    room.followTranscript(transcript, captions);
    LinearLayout composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL);
    room.conversation.addView(composer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    LessonRoomUi.move(message, composer);
    message.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    LessonRoomUi.move(send, composer);
    send.setLayoutParams(new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    send.setMinimumHeight(dp(48)); send.setMinHeight(dp(48));
    send.setPadding(dp(12), 0, dp(12), 0);
    LessonRoomUi.move(recapButton, room.results);
    LessonRoomUi.move(todayButton, room.results);
    // Moves the results block to the top of the body, where finishLesson scrolls to it.
    root.removeView(room.results); root.addView(room.results, 0); syncRoomUi();
  }

  /**
   * Called every 500 ms and after teardown; it derives the layout from active, closing and the
   * diagnostics, so repeated calls are harmless.
   */
  void syncRoomUi() {
    if (room == null) return;
    avatarChooser.busy(active || closing || checkingPass);
    smallTalkSettings.busy(active || closing || checkingPass);
    room.phase(active, closing);
    boolean live = active || closing;
    room.scroll.setVisibility(live ? View.GONE : View.VISIBLE);
    liveContent.setVisibility(live ? View.VISIBLE : View.GONE);
    LinearLayout destination = live ? liveContent : room.body;
    // The conversation card is re-parented only when its parent changes: while live it takes
    // weight 2 beside the stage, and afterwards it wraps its content with a 112 dp caption box.
    if (room.conversation.getParent() != destination) {
      LessonRoomUi.move(room.conversation, destination);
      LinearLayout.LayoutParams card = new LinearLayout.LayoutParams(MATCH_PARENT,
          live ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, live ? 2 : 0);
      card.topMargin = dp(8);
      room.conversation.setLayoutParams(card);
      captions.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT,
          live ? 0 : dp(112), live ? 1 : 0));
    }
    // After a lesson ends, the conversation stays visible as long as a recording id was assigned.
    room.conversation.setVisibility(live || recordingId != null ? View.VISIBLE : View.GONE);
    syncMicrophoneUi();
    camera.setText(localCamera != null ? "카메라 켜짐\n끄기" : "카메라 꺼짐\n켜기");
    end.setEnabled(active && !closing);
    room.showRecordingIndicator(audioIndicator,
        diagnostics != null ? diagnostics.audio : "off", false);
    room.showRecordingIndicator(videoIndicator,
        diagnostics != null ? diagnostics.video : "off", true);
    zoom.setEnabled(active && !closing);
    // Results appear only outside a live lesson and only when finishLesson has shown the today
    // button for a valid recording id.
    room.results.setVisibility(!live && todayButton.getVisibility() == View.VISIBLE
        ? View.VISIBLE : View.GONE);
  }

  /**
   * A start blocked by a permission result that arrived while paused is retried here; the refresh
   * runnable is removed before posting so it never runs twice.
   */
  @Override public void onResume() {
    super.onResume(); resumedForLesson = true;
    if (resumePermissionStart) { resumePermissionStart = false; main.post(() ->
        requestStart(micMode)); }
    main.removeCallbacks(roomRefresh); main.post(roomRefresh);
  }

  /**
   * Back is blocked while saving, asks for confirmation during a lesson, and otherwise leaves
   * normally.
   */
  @Override public void onBackPressed() {
    if (closing) status("녹음 저장을 기다려주세요.");
    else if (active) room.confirmEnd(() -> finishLesson("수업을 마쳤어요.", true));
    else super.onBackPressed();
  }

  /**
   * Snapshots the session, account and server, so the reply can be discarded if any of them
   * changed during the request.
   */
  void loadProfile() {
    final String token = prefs.getString("accountSession", "");
    final String account = prefs.getString("accountId", "");
    final String profileServer = prefs.getString("server", "");
    // Without a session token there is nothing to load, and the start buttons stay disabled
    // because configured remains false.
    if (token.isEmpty()) { status("학생 계정으로 로그인한 뒤 디지털 휴먼을 만나세요."); return; }
    io.execute(() -> {
      try (Response response = checks.newCall(new Request.Builder()
          .url(prefs.getString("server", "") + "/api/workspace")
          .header("Authorization", "Bearer " + token).build()).execute()) {
        if (!response.isSuccessful()) throw new IOException("학생 로그인 상태를 확인해주세요.");
        JSONObject data = new JSONObject(response.body().string());
        JSONObject p = data.getJSONObject("profile"); String id = p.getString("id");
        // A missing avatarAvailable reads as false, which keeps the lesson unconfigured.
        boolean available = data.optBoolean("avatarAvailable");
        // Ignore the answer if the account or server changed while it was loading.
        main.post(() -> {
          if (!isFinishing() && token.equals(prefs.getString("accountSession", ""))
              && account.equals(prefs.getString("accountId", ""))
              && profileServer.equals(prefs.getString("server", ""))) {
            profileId = id; configured = available;
            profile.setText(p.optString("language_label", p.optString("language", "en"))
                + " · " + p.optString("name") + " · " + p.optString("level") + "\n"
                + (p.optString("goal").isEmpty() ? "같은 학습 프로필과 지난 AI 대화로 이어갑니다."
                    : p.optString("goal")));
            passControls();
            // The avatar list and greeting settings load only when the server reports the avatar
            // lesson available.
            if (available) { avatarChooser.load(); smallTalkSettings.load(); }
            if (!available) status("LiveAvatar와 Gemini 연결 설정을 확인해주세요.");
          }
        });
      } catch (Exception e) { status(e.getMessage()); }
    });
  }

  /**
   * The gates run in this order: resumed and idle, no other call, avatar selected, profile
   * configured, consent checked, pass checked, greeting choice prepared, microphone permission for
   * voice, greeting camera permission, and finally begin.
   */
  void requestStart(boolean voice) {
    if (!resumedForLesson || active || closing || checkingGreetingChoice || checkingPass) return;
    if (CallApp.app.callId != null || CallApp.app.aiBusy()) {
      status("진행 중인 수업을 먼저 종료해주세요."); return;
    }
    if (!avatarListReady || !avatarChooser.current()) {
      status("함께할 디지털 휴먼을 먼저 선택해주세요."); return;
    }
    if (!configured || profileId == null) { status("학생 프로필을 먼저 연결해주세요."); return; }
    if (!consent.isChecked()) { status("영상·음성 저장 안내를 먼저 확인해주세요."); return; }
    // checkPass calls requestStart again with the same mode once the pass is confirmed.
    if (!passChecked) { checkPass(voice); return; }
    micMode = voice;
    if (!greetingChoiceReady) {
      checkingGreetingChoice = true; smallTalkSettings.busy(false);
      smallTalkSettings.prepare(() -> {
        checkingGreetingChoice = false;
        // A preparation that completes after the screen was paused is dropped instead of starting
        // a lesson.
        if (!resumedForLesson) return;
        greetingChoiceReady = true; requestStart(voice);
      }, () -> {
        checkingGreetingChoice = false; greetingChoiceReady = false;
        status("설정을 확인하지 못했거나 시작을 취소했어요. 다시 시작해주세요.");
      });
      return;
    }
    // Request codes: 401 is the voice start, 405 the greeting camera, 402 the camera toggle and
    // 406 the microphone toggle; permissionPending stops onPause from ending a lesson while a
    // dialog is shown.
    if (voice && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      permissionPending = true;
      requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 401);
      return;
    }
    // The greeting camera is requested only when the settings enable it and the student has not
    // already declined it.
    if (smallTalkSettings.cameraEnabled() && !greetingCameraDeclined
        && checkSelfPermission(android.Manifest.permission.CAMERA)
          != PackageManager.PERMISSION_GRANTED) {
      permissionPending = true;
      requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 405);
      return;
    }
    begin();
  }

  /**
   * Save-related codes are shown at any time, live-quality codes only during a lesson, and any
   * other code, such as the "none" sent by begin, hides the hint. The local active shadows the
   * field.
   */
  void showQualityIssue(String code, String message) {
    boolean stored = "save_failed".equals(code) || "save_partial".equals(code)
        || "video_failed".equals(code);
    boolean active = this.active && ("mic_quiet".equals(code)
        || "network_degraded".equals(code) || "connection_lost".equals(code));
    if (!stored && !active) { qualityHint.setVisibility(View.GONE); return; }
    // setText is skipped when the text is unchanged.
    if (!message.contentEquals(qualityHint.getText())) qualityHint.setText(message);
    qualityHint.setVisibility(View.VISIBLE);
  }

  /**
   * Enables both start buttons only when the profile is configured, an avatar is selectable,
   * consent is checked and no lesson, save or pass check is running.
   */
  void passControls() {
    start.setText(checkingPass ? "수강권 확인 중…" : "수업 시작하기");
    boolean enabled = configured && avatarListReady && consent.isChecked()
        && !active && !closing && !checkingPass;
    start.setEnabled(enabled); chatStart.setEnabled(enabled);
    recordingRequired.setVisibility(consent.isChecked() ? View.GONE : View.VISIBLE);
  }

  void checkPass(boolean voice) {
    final String account = prefs.getString("accountId", "");
    final String auth = prefs.getString("accountSession", "");
    final String base = prefs.getString("server", "");
    // The ticket lets the main-thread reply see whether a newer check, a pause or a stop
    // superseded it.
    int ticket = ++passGeneration; checkingPass = true; passChecked = false;
    passWallet.setVisibility(View.GONE); passControls();
    status("수강권을 확인하고 있어요.");
    io.execute(() -> {
      boolean available = false; String problem = null;
      try (Response response = checks.newCall(new Request.Builder()
          .url(base + "/api/entitlements").header("Authorization", "Bearer " + auth)
          .build()).execute()) {
        if (!response.isSuccessful()) throw new IOException();
        JSONArray products = new JSONObject(response.body().string()).optJSONArray("products");
        JSONObject avatar = null;
        // Scans every product; if several have kind "avatar", the last one wins.
        if (products != null) for (int i = 0; i < products.length(); i++)
          if ("avatar".equals(products.getJSONObject(i).optString("kind")))
            avatar = products.getJSONObject(i);
        if (avatar == null) throw new IOException();
        // A missing "remaining" reads as 0 and counts as no pass; paymentHeld chooses which
        // explanation to show.
        available = avatar.optInt("remaining") > 0;
        if (!available) problem = avatar.optInt("paymentHeld") > 0
            ? "결제·환불 확인 중인 수강권이 있어요. 내 수강권에서 확인해주세요."
            : "디지털 휴먼 수강권이 없어요. 내 수강권에서 잔여 횟수와 유효기간을 확인해주세요.";
      } catch (Exception e) {
        problem = "수강권을 확인하지 못했어요. 연결을 확인한 뒤 다시 시도해주세요.";
      }
      boolean allowed = available; String message = problem;
      main.post(() -> {
        // The result is dropped if it is stale, the screen is gone or paused, or the account,
        // session or server changed.
        if (ticket != passGeneration || isFinishing() || isDestroyed() || !resumedForLesson
            || !account.equals(prefs.getString("accountId", ""))
            || !auth.equals(prefs.getString("accountSession", ""))
            || !base.equals(prefs.getString("server", ""))) return;
        checkingPass = false; passChecked = allowed; passControls();
        // On success passChecked is true, so the repeated requestStart moves past the pass gate;
        // begin clears it again, so each lesson needs a fresh check.
        if (!allowed) { setStatus(message); passWallet.setVisibility(View.VISIBLE); }
        else requestStart(voice);
      });
    });
  }

  /**
   * Starts one lesson attempt and resets any results left from the previous lesson before touching
   * audio or the network.
   */
  void begin() {
    passChecked = false; passWallet.setVisibility(View.GONE);
    if (!avatarListReady || !avatarChooser.current()) return;
    greetingChoiceReady = false;
    avatarChooser.busy(true); smallTalkSettings.busy(true);
    final String avatarId = avatarChooser.selectedId; diagnostics = null;
    resultLessonId = null; recapButton.setVisibility(View.GONE);
    todayButton.setVisibility(View.GONE);
    showQualityIssue("none", "");
    // aiAvatarActive is set for the app here and cleared only at the end of finishLesson's restore
    // step.
    active = true; CallApp.app.aiAvatarActive = true; ready = remoteSeen = usedMic = false;
    owner = prefs.getString("accountId", ""); recordingId = null; wav = null;
    // Every callback created below captures this epoch and acts only while it still matches
    // generation.
    final int epoch = ++generation;
    setup.setVisibility(View.GONE); start.setEnabled(false); chatStart.setEnabled(false);
    end.setEnabled(true); transcript.setText(""); captionRole = "";
    placeholder.setVisibility(View.VISIBLE); feedback.setText(""); setStatus("디지털 휴먼과 연결하고 있어요.");
    try {
      String base = prefs.getString("server", "");
      // Plain http is accepted only for loopback addresses; any other non-https server ends the
      // attempt through the catch below.
      if (!base.startsWith("https://") && !base.startsWith("http://127.0.0.1:")
          && !base.startsWith("http://localhost:"))
        throw new IOException("원격 서버에는 HTTPS 주소를 사용해주세요.");
      // Saved so finishLesson can restore the audio mode that was in use before the lesson.
      previousMode = audio.getMode();
      AudioAttributes attributes = new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
      focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(attributes)
          .setOnAudioFocusChangeListener(change -> {
            // Negative focus changes mean focus was lost, so the lesson ends with a stop message.
            if (change < 0) finishLesson("다른 통화가 시작되어 수업을 종료했습니다.", true);
          }, main).build();
      if (audio.requestAudioFocus(focus) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        throw new IOException("다른 앱의 오디오 사용을 확인해주세요.");
      final int chosenDuration = lessonLength.getSelectedItemPosition() == 1 ? 120 : 900;
      final String chosenTopic = new String[]{"daily", "travel", "work"}
          [topic.getSelectedItemPosition()];
      Request request = new Request.Builder()
          .url(base.replaceFirst("^http", "ws") + "/avatar/lesson")
          .header("Authorization", "Bearer " + prefs.getString("accountSession", "")).build();
      socket = http.newWebSocket(request, new WebSocketListener() {
        @Override public void onOpen(WebSocket webSocket, Response response) {
          // An attempt cancelled before the socket opened closes it instead of sending start.
          if (!active || epoch != generation) { webSocket.close(1000, "Cancelled"); return; }
          try { webSocket.send(new JSONObject().put("type", "start")
              .put("avatarId", avatarId).put("profileId", profileId)
              .put("topic", chosenTopic).put("duration", chosenDuration)
              .put("inputMode", micMode ? "voice" : "chat")
              .put("deferGreeting", true).toString()); }
          catch (Exception error) { finishLesson("수업 시작 요청 실패", true); }
        }
        @Override public void onMessage(WebSocket s, String value) {
          if (!active || epoch != generation) return;
          // JSON is parsed on the socket thread and handled on the main thread; the epoch is
          // checked again after posting because the lesson may end in between.
          try { JSONObject message = new JSONObject(value); main.post(() -> {
            if (active && epoch == generation) handle(message, epoch);
          }); }
          catch (Exception error) { finishLesson("수업 응답 처리 실패", true); }
        }
        @Override public void onFailure(WebSocket s, Throwable error, Response response) {
          // notify is false here because the socket has already failed or closed, so there is no
          // point sending stop.
          if (active && epoch == generation) finishLesson("디지털 휴먼 수업 서버에 연결하지 못했습니다.", false);
        }
        @Override public void onClosed(WebSocket s, int code, String reason) {
          if (active && epoch == generation) finishLesson("연결이 종료됐어요. 기록은 다음 수업에 이어집니다.", false);
        }
      });
      // Gives the session 100 seconds to reach ready, which happens only after recording setup
      // succeeds.
      main.postDelayed(() -> { if (active && epoch == generation && !ready)
          finishLesson("수업 연결 시간이 초과되었습니다.", true); }, 100_000);
    } catch (Exception error) { finishLesson(error.getMessage(), true); }
  }

  /**
   * Runs on the main thread for each server message; unknown types fall through and are ignored.
   */
  void handle(JSONObject message, int epoch) {
    switch (message.optString("type")) {
      case "qualityPong" -> {
        // The server echoes the send time. An echo stamped 1000 ms ago gives an rtt of 1000, clock
        // skew producing a negative value gives 0, and the result never exceeds 60000.
        if (diagnostics != null) diagnostics.rtt = Math.min(60_000,
            Math.max(0, System.currentTimeMillis() - message.optLong("at")));
      }
      case "session" -> {
        // Only the first session message creates the media connection; later ones are ignored.
        if (media != null) return;
        media = new LiveAvatarMedia(this, new LiveAvatarMedia.Listener() {
            @Override public void onReady() { main.post(() -> {
              // Output is routed to the call device before the server is told the media is ready.
              if (active && epoch == generation) { routeOutput();
                wire("mediaReady", null);
              } }); }
            @Override public void onAudio(byte[] pcm, int rate, int channels) {
              // recording is read once into a local so a concurrent null from teardown cannot
              // change it mid-call; avatar audio goes to recorder track 1.
              DualRecorder current = recording;
              if (active && current != null) current.offer(1, pcm, rate, channels, false);
            }
            @Override public void onFrame(VideoFrame frame) {
              if (!active || epoch != generation) return;
              // The first avatar frame hides the placeholder and marks video track 1 visible.
              boolean first = !remoteSeen; remoteSeen = true;
              LessonVideoRecorder current = movie;
              if (current != null) current.setVisible(1, true);
              annaFrames.onFrame(frame);
              if (first) main.post(() -> {
                if (active) placeholder.setVisibility(View.GONE);
              });
            }
            @Override public void onStatus(String value) {
              // A status containing the recovery word marks the connection as reconnecting, any
              // other status marks it connected, and the reconnected notice itself is blanked from
              // the status line.
              if (diagnostics != null) diagnostics.connection =
                  value.contains("복구") ? "reconnecting" : "connected";
              status(value.contains("다시 연결") ? "" : value);
            }
            @Override public void onFailure(String value) {
              if (active && diagnostics != null) {
                diagnostics.connection = "failed"; diagnostics.report("connection_lost");
              }
              if (active && epoch == generation) finishLesson(value, true);
            }
          });
          media.connect(message.optString("url"), message.optString("token"));
      }
      case "ready" -> {
        // Only the first ready message sets up recording; repeats are ignored once recordingId
        // exists.
        if (recordingId != null) return;
        resultLessonId = message.optString("lessonId", "");
        lessonDuration = message.optInt("duration", 900);
        recordingId = message.optString("recordingId", message.optString("lessonId"));
        // The id must be exactly 36 hex digits or hyphens, the length of a UUID string, so
        // "123e4567-e89b-12d3-a456-426614174000" passes; it becomes a file name below.
        if (!recordingId.matches("[a-fA-F0-9-]{36}")) {
          finishLesson("수업 녹음 ID를 확인하지 못했습니다.", true); return;
        }
        diagnostics = new QualityDiagnostics(this, recordingId); diagnostics.webSocket = socket;
        QualityDiagnostics currentDiagnostics = diagnostics;
        // The hint callback checks that the diagnostics it belongs to are still current, so an old
        // lesson cannot post hints.
        diagnostics.issueHint = (code, hint) -> {
          if (!isDestroyed() && diagnostics == currentDiagnostics)
            showQualityIssue(code, hint);
        };
        diagnostics.set("connected", "recording", videoConsent.isChecked() ? "recording" : "off");
        diagnostics.mic = micMode ? "active" : "off";
        // began drives the tick timer and the metadata date.
        began = System.currentTimeMillis(); boolean video = videoConsent.isChecked();
        io.execute(() -> {
          try {
            File directory = new File(getFilesDir(), "recordings"); directory.mkdirs();
            // Requires at least 100 MiB free (104857600 bytes) before recording.
            if (directory.getUsableSpace() < 100L * 1024 * 1024)
              throw new IOException("음성 녹음 저장 공간이 부족합니다.");
            wav = new File(directory, recordingId + ".wav");
            // A recorder failure ends the lesson and sends stop.
            recording = new DualRecorder(wav, () -> finishLesson(
                "음성 녹음 오류로 수업을 종료했습니다.", true));
            // Metadata is written first with complete set to false, so a save that never finishes
            // is still marked incomplete on disk.
            writeAudioMeta(false, "recording");
            if (video) {
              // Track 1 is the avatar, track 0 the student.
              movie = new LessonVideoRecorder(wav, owner, recording.startedAtNanos(),
                  CallApp.app.egl.getEglBaseContext(), this::status);
              // Carries over a remote frame that may have arrived before the video recorder
              // existed.
              movie.setVisible(1, remoteSeen);
              annaFrames.setRecorder(frame -> { LessonVideoRecorder m = movie; if (m != null)
                m.offer(1, frame); });
              studentFrames.setRecorder(frame -> { LessonVideoRecorder m = movie; if (m != null)
                m.offer(0, frame); });
            }
            main.post(() -> {
              // ready is set only if this is still the same lesson; after it the microphone,
              // camera and send controls work.
              if (!active || epoch != generation) return; ready = true;
              syncMicrophoneUi(); camera.setEnabled(true); send.setEnabled(true); setStatus("");
              // A 900-second lesson shows "00:00 / 15:00".
              timer.setText("00:00 / " + lessonDuration / 60 + ":00"); main.post(tick);
              if (micMode) enableMicrophone();
              wire("recordingReady", null);
              // The greeting camera starts only if its permission is already granted; the request
              // itself happened before begin.
              if (smallTalkSettings.cameraEnabled() && !greetingCameraDeclined
                  && checkSelfPermission(android.Manifest.permission.CAMERA)
                  == PackageManager.PERMISSION_GRANTED) startCamera();
            });
          } catch (Exception error) { finishLesson(error.getMessage(), true); }
        });
      }
      case "transcript" -> appendTranscript(message.optString("role"),
          message.optString("text"));
      // Ending a turn clears the caption role so the next caption opens a new labelled block even
      // from the same speaker.
      case "turnComplete" -> captionRole = "";
      case "smalltalkState", "speaking" -> {}
      // Each correction is appended as "original → improved" followed by its explanation.
      case "feedback" -> feedback.append(message.optString("original") + " → "
          + message.optString("improved") + "\n" + message.optString("explanation") + "\n");
      case "status" -> {
        String value = message.optString("message");
        status(value.startsWith("대화가 다시 연결되었어요") ? "" : value);
      }
      case "error" -> { if (diagnostics != null) {
        diagnostics.connection = "failed"; diagnostics.report("connection_lost");
      } finishLesson(message.optString("message"), true); }
      // The server ended the lesson, so no stop message is sent back.
      case "ended" -> finishLesson(message.optString("message"), false);
    }
  }
  /**
   * Text with the same role joins the current block; a role change adds a blank line and a speaker
   * label, so two assistant chunks "Hi " and "there" show as one line.
   */
  void appendTranscript(String role, String value) {
    if (value.isEmpty()) return;
    if (!role.equals(captionRole)) {
      if (transcript.length() > 0) transcript.append("\n\n");
      transcript.append(role.equals("user") ? "나: " : "디지털 휴먼: ");
      captionRole = role;
    }
    transcript.append(value);
  }
  void syncMicrophoneUi() {
    // The mute button stays disabled while a microphone permission request is open.
    mute.setEnabled(active && ready && !closing && microphonePermissionEpoch < 0);
    mute.setText(capture == null ? "마이크 켜기" : "마이크 끄기");
  }

  void toggleMicrophone() {
    if (!active || !ready || closing || microphonePermissionEpoch >= 0) return;
    if (capture != null) { stopMicrophone(); wire("muted", null);
      if (diagnostics != null) diagnostics.mic = "muted"; setStatus(""); syncMicrophoneUi(); }
    else if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      // Remembers which lesson asked, so a result arriving after that lesson ended is ignored.
      microphonePermissionEpoch = generation; permissionPending = true; syncMicrophoneUi();
      requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 406);
    }
    else enableMicrophone();
  }

  /**
   * Needs an open recorder, because every captured chunk is written to it as well as sent.
   */
  @SuppressLint("MissingPermission") void enableMicrophone() {
    if (!active || !ready || closing || capture != null || recording == null) return;
    AudioRecord microphone = null;
    try {
      // At least 6400 bytes, which is 200 ms of 16 kHz mono 16-bit audio (32000 bytes per second).
      int size = Math.max(6400,
          AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
      microphone = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
          16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
      if (microphone.getState() != AudioRecord.STATE_INITIALIZED)
        throw new IOException("마이크 준비 실패");
      // capture is set before recording starts so the failure path can release the record through
      // stopMicrophone.
      capture = microphone;
      if (AcousticEchoCanceler.isAvailable()) {
        echo = AcousticEchoCanceler.create(microphone.getAudioSessionId());
        if (echo != null) echo.setEnabled(true);
      }
      microphone.startRecording();
      if (microphone.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        throw new IOException("마이크 시작 실패");
      if (diagnostics != null) diagnostics.mic = "active";
      syncMicrophoneUi();
      setStatus("");
      // The current generation is passed so the streaming thread stops once the lesson ends.
      streamMicrophone(microphone, recording, generation);
    } catch (Exception error) {
      if (capture == microphone && microphone != null) stopMicrophone();
      else if (microphone != null) microphone.release();
      syncMicrophoneUi();
      status("마이크를 켜지 못했어요. 채팅으로 계속할 수 있어요.");
    }
  }

  /**
   * The swap happens under the same lock the streaming loop uses, so after it returns no further
   * chunk is recorded or sent.
   */
  void stopMicrophone() {
    AudioRecord old;
    synchronized (this) { old = capture; capture = null; }
    if (old != null) {
      try { old.stop(); } catch (Exception ignored) {}
      old.release();
    }
    if (echo != null) { echo.release(); echo = null; }
  }

  void streamMicrophone(AudioRecord microphone, DualRecorder current, int epoch) {
    new Thread(() -> {
      // 3200 bytes holds 100 ms of 16 kHz mono 16-bit audio.
      try { byte[] buffer = new byte[3_200];
        while (active && epoch == generation && capture == microphone) {
          int read = microphone.read(buffer, 0, buffer.length);
          if (read < 0) throw new IOException("마이크 오류");
          if (read == 0) continue;
          // A copy is taken because buffer is reused on the next read while the copy is queued for
          // sending and recording.
          byte[] copy = java.util.Arrays.copyOf(buffer, read);
          // Checked under the lock shared with stopMicrophone and finishLesson, so no chunk goes
          // out after teardown begins.
          synchronized (AvatarLessonActivity.this) {
            if (!active || epoch != generation || capture != microphone) break;
            usedMic = true;
            if (diagnostics != null) diagnostics.pcm(copy, read, false, true);
            // The student's voice is recorder track 0.
            current.offer(0, copy, 16_000, 1, false);
            WebSocket currentSocket = socket; JSONObject outgoing = new JSONObject()
                .put("type", "audio").put("data", Base64.encodeToString(copy, Base64.NO_WRAP));
            // A long send queue means the connection can't keep up with live audio.
            if (currentSocket == null || currentSocket.queueSize() > 256_000
                || !currentSocket.send(outgoing.toString())) throw new IOException("음성 전송 지연");
          }
        }
      } catch (Exception error) {
        // Failure handling runs only if this microphone is still current, so a deliberate mute or
        // a lesson end does not trigger the message.
        main.post(() -> {
          if (!active || epoch != generation || capture != microphone) return;
          stopMicrophone(); wire("muted", null);
          if (diagnostics != null) diagnostics.mic = "off"; syncMicrophoneUi();
          status("마이크 연결이 끊겼어요. 다시 켜거나 채팅으로 계속할 수 있어요.");
        });
      }
    }, "AvatarStudentAudio").start();
  }
  /**
   * Switches to communication mode so the voice-communication capture and playback pair up for
   * echo handling.
   */
  void routeOutput() {
    audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Keep an external device if one is already in use; otherwise switch to the speaker.
      AudioDeviceInfo current = audio.getCommunicationDevice();
      if (current != null && current.getType() != AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
          && current.getType() != AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) return;
      for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices())
        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
          audio.setCommunicationDevice(device); return;
        }
    } else if (!audio.isBluetoothScoOn() && !audio.isWiredHeadsetOn())
      audio.setSpeakerphoneOn(true);
  }
  /**
   * Tells the server whether the student's camera is on; send failures are ignored.
   */
  void cameraState(boolean enabled) {
    try { if (socket != null) socket.send(new JSONObject().put("type", "cameraState")
        .put("enabled", enabled).toString()); } catch (Exception ignored) {}
  }
  /**
   * Available only after ready; a missing permission goes through request 402.
   */
  void toggleCamera() {
    if (!ready) return;
    if (localCamera != null) stopCamera();
    else if (checkSelfPermission(android.Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {
      permissionPending = true;
      requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 402);
    }
    else startCamera();
  }

  void startCamera() {
    if (!active || !ready || localCamera != null) return;
    // JPEG frames are sent only while the same lesson is ready, and send errors are ignored.
    try { final int epoch = generation;
      AvatarCamera current = new AvatarCamera(this, studentFrames,
          jpeg -> {
            if (!active || !ready || epoch != generation) return;
            try { socket.send(new JSONObject().put("type", "video")
                .put("data", jpeg).toString()); } catch (Exception ignored) {}
          }, this::status);
      // Marks video track 0 visible so the student's frames appear in the recording.
      localCamera = current; LessonVideoRecorder m = movie;
      if (m != null) m.setVisible(0, true);
      current.start(); cameraState(true); selfView.setVisibility(View.VISIBLE);
      camera.setText("카메라 끄기");
    } catch (Exception e) { stopCamera(); status(e.getMessage()); }
  }

  /**
   * Safe to call with no camera running; the server is told only while the lesson is live and
   * ready.
   */
  void stopCamera() {
    AvatarCamera current = localCamera; localCamera = null;
    LessonVideoRecorder m = movie; if (m != null) m.setVisible(0, false);
    if (current != null) current.close(); selfView.setVisibility(View.GONE);
    camera.setText("카메라 켜기"); if (active && ready) cameraState(false);
  }

  /**
   * An empty results array, such as one from a cancelled dialog, counts as denied.
   */
  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results); permissionPending = false;
    boolean allowed = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
    // The open request is cleared before anything else, so the mute button re-enables even when
    // the result is stale.
    if (code == 406) { int requested = microphonePermissionEpoch; microphonePermissionEpoch = -1;
      syncMicrophoneUi();
      if (active && requested == generation) { if (allowed) enableMicrophone();
        else status("마이크 권한을 허용하면 말로 답할 수 있어요."); } }
    // A granted voice start retries at once, or waits for onResume if the screen is not resumed
    // yet.
    if (code == 401) { if (allowed) { micMode = true;
        if (resumedForLesson) requestStart(true); else resumePermissionStart = true;
      } else status("마이크 권한 없이 채팅으로 시작할 수 있어요.");
    }
    // A greeting-camera denial only skips the camera; the start resumes in either case.
    if (code == 405) { greetingCameraDeclined = !allowed;
      if (resumedForLesson) requestStart(micMode); else resumePermissionStart = true; }
    // The toggle camera starts only if permission was granted and the lesson is still live; a
    // grant also clears an earlier greeting denial.
    if (code == 402) {
      if (!allowed || !active) {
        status("카메라 없이도 수업을 계속할 수 있어요."); return;
      }
      greetingCameraDeclined = false; startCamera();
    }
  }

  /**
   * Best-effort send: nothing happens without a socket, and JSON or send errors are dropped.
   */
  void wire(String type, String value) {
    try { JSONObject message = new JSONObject().put("type", type);
      if (value != null) message.put("text", value);
      WebSocket current = socket; if (current != null) current.send(message.toString());
    } catch (Exception ignored) {}
  }

  /**
   * Writes a JSON file beside the WAV and syncs it to disk, so the completion flag survives a
   * crash; it does nothing before the WAV path is set.
   */
  void writeAudioMeta(boolean complete, String reason) throws Exception {
    if (wav == null) return;
    JSONObject metadata = new JSONObject().put("accountId", owner).put("callId", recordingId)
        .put("teacherType", "avatar").put("teacherName", "디지털 휴먼").put("date", began)
        .put("complete", complete).put("reason", reason);
    try (FileOutputStream output = new FileOutputStream(wav.getPath() + ".json")) {
      output.write(metadata.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
  }

  void finishLesson(String reason, boolean notify) {
    // The check and the flag changes run under the lock, so only the first of several concurrent
    // callers performs teardown.
    synchronized (this) { if (!active) return; active = false; ready = false;
      // Bumping generation invalidates every callback, timer and microphone loop from this lesson.
      closing = true; generation++; }
    if (diagnostics != null) {
      diagnostics.stop(); diagnostics.set("closed", "saving",
          movie != null ? "saving" : "off");
      diagnostics.report(null);
    }
    if (notify) wire("stop", null);
    WebSocket current = socket; socket = null;
    if (current != null) { current.close(1000, "Lesson ended");
      // A graceful close is tried first; if the handshake has not finished after 25 seconds, the
      // socket is cancelled.
      main.postDelayed(current::cancel, 25_000); }
    main.removeCallbacks(tick);
    main.post(() -> {
      // Camera and media are closed and the frame recorders detached on the main thread before the
      // files are closed.
      stopCamera(); LiveAvatarMedia currentMedia = media; media = null;
      if (currentMedia != null) currentMedia.close(); annaFrames.setRecorder(null);
      studentFrames.setRecorder(null); mute.setEnabled(false); camera.setEnabled(false);
      send.setEnabled(false); end.setEnabled(false); setStatus("녹음을 저장하고 있어요.");
      // Runs on io after any recorder setup already queued; the audio file is closed and its
      // metadata finalized before the video finishes.
      io.execute(() -> { try { stopMicrophone(); DualRecorder currentRecording = recording;
        recording = null;
        // The argument is true when the lesson was in voice mode or any microphone audio was
        // captured.
        boolean saved = currentRecording != null && currentRecording.close(micMode || usedMic);
        if (currentRecording != null) writeAudioMeta(saved, reason);
        LessonVideoRecorder currentVideo = movie; movie = null;
        if (currentVideo != null) currentVideo.finish();
        if (diagnostics != null) diagnostics.finish(wav, saved, currentVideo != null);
        } catch (Exception error) {
          if (diagnostics != null) {
            diagnostics.stop(); diagnostics.set("closed", "error", "error");
            diagnostics.report("save_failed");
          }
          status("녹음 저장 상태를 수업 내역에서 확인해주세요.");
        }
        finally { main.post(() -> { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          audio.clearCommunicationDevice(); else audio.setSpeakerphoneOn(false);
        audio.setMode(previousMode); if (focus != null) audio.abandonAudioFocusRequest(focus);
        CallApp.app.aiAvatarActive = false; closing = false;
        // The today and recap buttons need ids of the same 36-character form checked on ready.
        todayButton.setVisibility(recordingId != null
            && recordingId.matches("[a-fA-F0-9-]{36}") ? View.VISIBLE : View.GONE);
        recapButton.setVisibility(resultLessonId != null
            && resultLessonId.matches("[a-fA-F0-9-]{36}") ? View.VISIBLE : View.GONE);
        setup.setVisibility(View.VISIBLE); passControls(); setStatus(reason);
        syncRoomUi();
        if (room.results.getVisibility() == View.VISIBLE) {
          room.scroll.post(() -> room.scroll.scrollTo(0, 0));
        } }); } });
    });
  }
  /**
   * Updates the timer each second until the lesson ends; 125 seconds into a 900-second lesson
   * shows "02:05 / 15:00".
   */
  final Runnable tick = new Runnable() {
    @Override public void run() { if (!active) return;
      long seconds = (System.currentTimeMillis() - began) / 1_000;
      timer.setText(String.format(Locale.KOREA, "%02d:%02d / %02d:00",
          seconds / 60, seconds % 60, lessonDuration / 60));
      main.postDelayed(this, 1_000); }
  };

  /**
   * A permission dialog also pauses the activity, so pending-start state and the lesson are kept
   * while one is open.
   */
  @Override public void onPause() {
    resumedForLesson = false;
    if (!permissionPending) { passGeneration++; checkingPass = false; passChecked = false;
      passControls(); smallTalkSettings.cancelPreparation(); checkingGreetingChoice = false; greetingChoiceReady = false; }
    main.removeCallbacks(roomRefresh);
    if (active && !permissionPending) finishLesson("화면을 떠나 수업을 종료했습니다. 다음 수업에서 이어가세요.", true);
    super.onPause();
  }
  /**
   * Stopping ends any lesson and cancels pending starts even while a permission dialog is open.
   */
  @Override public void onStop() { passGeneration++; checkingPass = false;
    passChecked = false; passControls(); resumePermissionStart = false; smallTalkSettings.cancelPreparation(); checkingGreetingChoice = false;
    if (active) finishLesson("화면을 떠나 수업을 종료했습니다.", true); super.onStop(); }
  /**
   * Lesson teardown runs before the renderers are released and their frame targets cleared.
   */
  @Override public void onDestroy() { if (avatarChooser != null) avatarChooser.close(); if (smallTalkSettings != null) smallTalkSettings.close(); main.removeCallbacks(roomRefresh); if (active) finishLesson("수업이 종료되었습니다.", true);
    annaFrames.setTarget(null); studentFrames.setTarget(null); annaView.release();
    // Shutdown is posted so it runs after finishLesson's main-thread step has queued the save
    // work, which still completes.
    selfView.release(); main.post(io::shutdown); super.onDestroy(); }
}
