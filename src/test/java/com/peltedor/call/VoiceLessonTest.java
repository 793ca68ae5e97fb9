package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.idle;
import static com.peltedor.call.BackendReplacementTest.sleep;
import static com.peltedor.call.BackendReplacementTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.AccountApi;
import backend.AiLessonsApi;
import backend.Seed;
import backend.Server;
import backend.State;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Voice AI lessons and the speaking assessment (VoiceLessonActivity) against the server replacement's tutor. */
@RunWith(RobolectricTestRunner.class)
public class VoiceLessonTest {
  Server server; SharedPreferences prefs; State.Account student;
  /**
   * The bytes and the sample rate of everything the tutor plays through AudioTrack.
   */
  final AtomicInteger tutorAudio = new AtomicInteger(), tutorRate = new AtomicInteger();
  /** The phone's speaker: plays at five times real speed (24 kHz 16-bit mono), as the microphone records. */
  static void play(byte[] data) { sleep(data.length / 240); }
  final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> { tutorAudio.addAndGet(data.length); tutorRate.set(format.getSampleRate()); play(data); };

  @Before public void start() throws Exception {
    prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);
    // Null starts the server on the seed file as it is.
    restart(null);
    ShadowAudioTrack.addAudioDataListener(speaker);
  }
  /**
   * The audio listener and microphone source are static shadow state. They are cleared so the next
   * test starts without them.
   */
  @After public void stop() { server.stop(); ShadowAudioTrack.removeAudioDataListener(speaker); ShadowAudioRecord.clearSource(); }

  @Test public void voiceLessonTalksByMicAndTextThenOpensItsResult() {
    history(true); State.Pass pass = server.grantPass(student.id, "voice", 1); microphone();
    VoiceLessonActivity a = Robolectric.buildActivity(VoiceLessonActivity.class).setup().get();
    until(a.start::isEnabled);
    // Start without consent must be refused. idle runs the main looper so the status is set before
    // the check.
    a.start.performClick(); idle();
    assertEquals("녹음 안내에 체크하면 수업을 시작할 수 있어요.", a.status.getText().toString());
    a.consent.setChecked(true); a.start.performClick();
    until(() -> a.transcript.getText().toString().startsWith("AI: Hi! How was your day today?\n"));
    // The microphone source only reports sizes, so the tutor's reply reflects the amount of audio,
    // not its content.
    until(() -> a.transcript.getText().toString().contains("나: [음성 4.0초]\nAI: I heard 4.0 seconds of your voice. Please go on.\n"));
    until(() -> tutorAudio.get() > 0);
    assertEquals(24_000, tutorRate.get());
    a.message.setText("i like coffee"); a.send.performClick();
    until(() -> a.transcript.getText().toString().contains("나: i like coffee\nAI: You wrote 3 words: \"i like coffee\". Please tell me a little more.\n"));
    // The feedback must match exactly, trailing newline included.
    until(() -> a.feedback.getText().toString().equals("i like coffee → I like coffee.\n문장의 첫 글자는 대문자로 써요. 문장 끝에는 마침표·물음표·느낌표를 붙여요.\n"));
    AiLessonsApi.Lesson lesson = lesson(a.sessionId);
    a.mute.performClick();
    assertEquals("마이크 켜기", a.mute.getText().toString());
    // The first 300 ms let audio already in flight arrive. The count must then stay the same for
    // 500 ms while muted.
    sleep(300); long heard = heard(lesson); sleep(500);
    assertEquals(heard, heard(lesson));
    a.stop.performClick(); confirm();
    until(() -> a.resultButton.getVisibility() == View.VISIBLE);
    a.resultButton.performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(LessonResultActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(a.sessionId, next.getStringExtra("lessonId"));
    // Server threads change this state, so it is read under its lock.
    synchronized (server.state) {
      assertEquals("completed", lesson.status);
      assertEquals("I like coffee.", lesson.corrections.get(0).optString("improved"));
      assertTrue(lesson.transcript.stream().anyMatch(line -> line.optString("text").equals("i like coffee")));
      // Finishing the lesson uses the pass: usage "used", 0 left.
      assertEquals("used", use(server, pass));
      assertEquals(0, pass.remaining);
    }
  }

  @Test public void withoutAPassTheAppRefusesToStart() {
    VoiceLessonActivity a = Robolectric.buildActivity(VoiceLessonActivity.class).setup().get();
    until(a.textStart::isEnabled);
    a.consent.setChecked(true); a.textStart.performClick();
    until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals("음성 AI 수강권이 없어요. 내 수강권에서 잔여 횟수와 유효기간을 확인해주세요.", a.status.getText().toString());
    // Refused before any lesson exists, so the lesson table stays empty.
    assertFalse(a.active);
    synchronized (server.state) { assertTrue(server.state.table("aiLessons").isEmpty()); }
  }

  @Test public void aChatLessonEndsAtItsDurationAndWithoutHistoryOpensTheRecording() throws Exception {
    // The lesson is cut to 2 s by a changed seed, which restart writes to a temp file for a new
    // server.
    JSONObject seed = new JSONObject(Files.readString(Seed.FILE)); seed.getJSONObject("aiLessons").put("voiceSeconds", 2); restart(seed);
    State.Pass pass = server.grantPass(student.id, "voice", 1);
    VoiceLessonActivity a = started(new Intent(RuntimeEnvironment.getApplication(), VoiceLessonActivity.class));
    until(() -> a.status.getText().toString().equals("수업 시간이 다 되어 수업을 마쳤어요. 오늘의 대화는 수업 결과에서 확인해요."));
    until(() -> a.resultButton.getVisibility() == View.VISIBLE);
    // History was never turned on here, so the button offers the recording instead of the result
    // screen.
    assertEquals("이번 수업 녹음 듣기 · 대화 저장 꺼짐", a.resultButton.getText().toString());
    a.resultButton.performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(a.sessionId, next.getStringExtra("recordingId"));
    AiLessonsApi.Lesson lesson = lesson(a.sessionId);
    // With history off, no transcript is kept, but the pass is still used.
    synchronized (server.state) { assertEquals("completed", lesson.status); assertTrue(lesson.transcript.isEmpty()); assertEquals("used", use(server, pass)); }
  }

  @Test public void aGoalLessonRunsUnderItsProfileOnlyEvenAfterAPause() throws Exception {
    server.grantPass(student.id, "voice", 1);
    Intent goal = new Intent(RuntimeEnvironment.getApplication(), VoiceLessonActivity.class).putExtra("goalId", State.uuid()).putExtra("goalVersion", 2)
        .putExtra("goalTitle", "카페에서 주문하기").putExtra("goalVariant", "constraint");
    // The same goal under another profile id must be refused.
    ActivityController<VoiceLessonActivity> other = Robolectric.buildActivity(VoiceLessonActivity.class, new Intent(goal).putExtra("goalProfileId", State.uuid())).setup();
    VoiceLessonActivity refused = other.get();
    until(() -> refused.status.getText().toString().equals("학습 언어가 변경됐어요. 저장한 목표에서 다시 수업을 준비해주세요."));
    // A pause and resume must not clear the refusal or leave start disabled.
    other.pause().resume();
    assertTrue(refused.textStart.isEnabled());
    // The status is cleared so the check shows the tap sets the refusal again.
    refused.consent.setChecked(true); refused.status.setText(""); refused.textStart.performClick();
    idle();
    assertEquals("학습 언어가 변경됐어요. 저장한 목표에서 다시 수업을 준비해주세요.", refused.status.getText().toString());
    // The refusal leaves neither a pass check nor a lesson running.
    assertFalse(refused.checkingPass || refused.active);
    other.pause().stop().destroy();
    // The refused screen used a copy, so goal gets a profile id only here, and it is the student's
    // own.
    VoiceLessonActivity a = started(goal.putExtra("goalProfileId", profileId()));
    until(() -> a.transcript.getText().toString().startsWith("AI: Let's work on your practice goal today. Hi! How was your day today?"));
    AiLessonsApi.Lesson lesson = lesson(a.sessionId);
    assertEquals(goal.getStringExtra("goalId"), lesson.goalId);
    assertEquals(2, lesson.goalVersion);
  }

  @Test public void aPrescriptionLessonPractisesTheAssessmentsTopic() throws Exception {
    server.grantPass(student.id, "voice", 1);
    String assessment = State.uuid();
    // A ready assessment is put straight into server state, with the topic the lesson must
    // practise.
    synchronized (server.state) { server.state.table("assessments").put(assessment, Server.json("id", assessment, "accountId", student.id, "status", "ready",
        "created_at", System.currentTimeMillis(), "report", Server.json("level", "A2", "topic", "일상 대화"), "accepted_topic", "주말 계획 말하기")); }
    VoiceLessonActivity a = started(new Intent(RuntimeEnvironment.getApplication(), VoiceLessonActivity.class).putExtra("prescriptionId", assessment));
    until(() -> a.transcript.getText().toString().startsWith("AI: Today we practise: 주말 계획 말하기. Hi! How was your day today?"));
    assertEquals(assessment, lesson(a.sessionId).prescriptionId);
  }

  @Test public void anErrorFromTheServerEndsTheLesson() {
    State.Pass pass = server.grantPass(student.id, "voice", 1);
    VoiceLessonActivity a = Robolectric.buildActivity(VoiceLessonActivity.class).setup().get();
    until(a.textStart::isEnabled);
    // Changing the language on the server after the screen is ready makes the server refuse the
    // start.
    synchronized (server.state) { student.language = "ja"; }
    a.consent.setChecked(true); a.textStart.performClick();
    until(() -> a.status.getText().toString().equals("학습 언어가 바뀌었어요. 화면을 다시 열어 수업을 준비해주세요."));
    // Waits for the close to finish before checking that nothing started.
    until(() -> !a.closing && a.textStart.isEnabled());
    assertFalse(a.active);
    assertNull(a.sessionId);
    assertEquals(1, pass.remaining);
    // A failed start leaves the pass untouched and records no usage.
    assertNull(use(server, pass));
  }

  @Test public void speakingAssessmentTakesNoPassAndLeavesAnAssessment() {
    microphone();
    VoiceLessonActivity a = Robolectric.buildActivity(VoiceLessonActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), VoiceLessonActivity.class).putExtra("assessment", true).putExtra("assessmentConsent", true)).setup().get();
    assertEquals(View.GONE, a.textStart.getVisibility());
    assertEquals(View.GONE, a.message.getVisibility());
    until(a.start::isEnabled);
    a.consent.setChecked(true); a.start.performClick();
    until(() -> a.transcript.getText().toString().startsWith("AI: Let's find your starting level."));
    assertEquals("편하게 말씀하세요. AI가 듣고 있어요.", a.status.getText().toString());
    AiLessonsApi.Lesson lesson = lesson(a.sessionId);
    // 25 × 32,000 = 800,000 bytes. The level check below counts 32,000 bytes as one second, so
    // anything under 60 s gives A1.
    until(() -> heard(lesson) >= 25 * 32_000);
    a.stop.performClick(); confirm();
    until(() -> a.resultButton.getVisibility() == View.VISIBLE);
    assertEquals("진단 결과 확인 · 수준 선택", a.resultButton.getText().toString());
    a.resultButton.performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(AssessmentActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(a.sessionId, next.getStringExtra("assessmentId"));
    synchronized (server.state) {
      JSONObject assessment = server.state.<JSONObject>table("assessments").get(a.sessionId);
      assertEquals("ready", assessment.optString("status"));
      assertEquals(lesson.audioBytes / 32_000 < 60 ? "A1" : "A2", assessment.optJSONObject("report").optString("level"));
      // The assessment records no usage for the student, so no pass is taken.
      assertTrue(server.state.usage.stream().noneMatch(u -> u.accountId.equals(student.id)));
    }
  }

  /** A chat lesson started on the screen the intent opens, once ready. */
  VoiceLessonActivity started(Intent intent) {
    VoiceLessonActivity a = Robolectric.buildActivity(VoiceLessonActivity.class, intent).setup().get();
    until(a.textStart::isEnabled);
    a.consent.setChecked(true); a.textStart.performClick();
    // Returns only after the screen reports the lesson ready, so callers can read sessionId.
    until(() -> a.ready);
    return a;
  }
  void restart(JSONObject seed) throws Exception {
    if (server != null) server.stop();
    // A changed seed goes to a temp file, so the shared seed file is never rewritten.
    Path file = seed == null ? Seed.FILE : Files.createTempFile("seed", ".json");
    if (seed != null) Files.writeString(file, seed.toString());
    server = new Server(file);
    // The app finds the server through the "server" pref, set to the address start returns.
    prefs.edit().putString("server", server.start()).commit();
    // A new server starts from fresh state, so the student is signed in again each time.
    student = student(server, prefs, "ara@example.com", "이아라");
  }
  /**
   * Checked exceptions from the JSON put fail the test as an AssertionError.
   */
  void history(boolean on) { synchronized (server.state) { try { AccountApi.profile(server, student).put("history_enabled", on); } catch (Exception e) { throw new AssertionError(e); } } }
  String profileId() throws Exception { synchronized (server.state) { return AccountApi.profile(server, student).getString("id"); } }
  /**
   * Fails the test when no lesson exists under id.
   */
  AiLessonsApi.Lesson lesson(String id) { synchronized (server.state) { AiLessonsApi.Lesson l = server.state.<AiLessonsApi.Lesson>table("aiLessons").get(id); assertNotNull(l); return l; } }
  long heard(AiLessonsApi.Lesson l) { synchronized (server.state) { return l.audioBytes; } }

  /** The status of the lesson's use of the pass, or null when no lesson took it. */
  static String use(Server server, State.Pass pass) { synchronized (server.state) { for (State.Usage u : server.state.usage) if (u.passId.equals(pass.id)) return u.status; return null; } }
  /** A signed-in student: the prefs a login leaves. */
  static State.Account student(Server server, SharedPreferences prefs, String email, String name) {
    // Signs in through HomeTest, then reads the account under the server lock.
    State.Session session = HomeTest.student(server, prefs, email, name); synchronized (server.state) { return server.state.accounts.get(session.accountId); }
  }
  /** The phone's microphone, allowed: 100 ms of (silent) audio every 20 ms, five times real speed. */
  static void microphone() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      // Each read waits 20 ms and reports the whole requested size as read.
      @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) { sleep(20); return size; }
    });
  }
  /** Answers the open "수업을 마칠까요?" dialog with its end button. */
  static void confirm() { ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); }
  /** The first text view (or button) anywhere under v whose text or content description is text. */
  static TextView find(View v, String text) {
    // Matches either text or content description. String.valueOf turns a null description into
    // "null".
    if (v instanceof TextView t && (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getContentDescription())))) return t;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { TextView found = find(g.getChildAt(i), text); if (found != null) return found; }
    return null;
  }
  /**
   * Fails with the searched text as the message when no view matches.
   */
  static TextView view(Activity a, String text) { TextView v = find(a.getWindow().getDecorView(), text); assertNotNull(text, v); return v; }
}
