package com.peltedor.call;

import static com.peltedor.call.LessonResultTest.find;
import static com.peltedor.call.LessonResultTest.until;
import static com.peltedor.call.LessonResultTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import backend.AccountApi;
import backend.AiLessonsApi;
import backend.State;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speaking assessment screen on assessments made through the app's assessment lesson, with its reading part (PronunciationActivity). */
@RunWith(RobolectricTestRunner.class)
public class AssessmentTest extends ServerFixture {
  State.Account student;

  /**
   * The student is signed in on the fixture's server before each test, and the speaker keeps pace
   * with the microphone.
   */
  @Before public void start() throws Exception {
    student = LessonResultTest.student(server, prefs, "ara@example.com", "이아라");
    ShadowAudioTrack.addAudioDataListener(SPEAKER);
  }
  /**
   * Both are static Robolectric hooks, so clearing them stops the next test from inheriting this
   * test's microphone source or speaker.
   */
  @After public void stop() { ShadowAudioRecord.clearSource(); ShadowAudioTrack.removeAudioDataListener(SPEAKER); }
  /** The speaker plays in time with the microphone (VoiceLessonTest's pace), as a phone's blocking writes do. */
  static final ShadowAudioTrack.OnAudioDataWrittenListener SPEAKER = (track, data, format) -> VoiceLessonTest.play(data);

  @Test public void anAssessmentGoesFromConsentToAReportWithItsReadingAndItsPlanIsApplied() throws Exception {
    ActivityController<AssessmentActivity> list = Robolectric.buildActivity(AssessmentActivity.class).setup(); AssessmentActivity a = list.get();
    until(() -> find(a.root, "마이크로 진단 준비하기 ↗") != null);
    view(a, "마이크로 진단 준비하기 ↗").performClick();
    // Without consent, the first tap only shows this status and starts nothing.
    assertEquals("진단 처리·저장 안내를 확인해주세요.", a.status.getText().toString());
    ((CheckBox) view(a, "진단 발화를 Gemini로 처리하고 결과·근거 문장을 내 계정에 저장하는 데 동의합니다.")).setChecked(true);
    view(a, "마이크로 진단 준비하기 ↗").performClick();
    Intent start = shadowOf(a).getNextStartedActivity();
    assertTrue(start.getBooleanExtra("assessment", false));
    // The chooser screen is closed before the lesson runs.
    list.pause().stop().destroy();
    // A first, short assessment comes before the one under test, so the report has an earlier
    // assessment ("지난 진단", "A1  →  A2") to show.
    assessment(start, 21, null);
    String id = assessment(start, 61, sessionId -> {
      // While the assessment runs, its screen polls until the report is ready.
      AssessmentActivity running = Robolectric.buildActivity(AssessmentActivity.class, new Intent().putExtra("assessmentId", sessionId)).setup().get();
      until(() -> find(running.root, "진단 중") != null);
      return running;
    });
    ActivityController<AssessmentActivity> screen = Robolectric.buildActivity(AssessmentActivity.class, new Intent().putExtra("assessmentId", id)).setup(); AssessmentActivity r = screen.get();
    until(() -> find(r.root, "진단 요약") != null);
    view(r, "A2"); view(r, "A1  →  A2"); view(r, "지난 진단"); view(r, "말하기 근거 보기  +");
    // The server's threads change its state, so reads hold the same lock.
    synchronized (server.state) { view(r, "“" + server.state.<JSONObject>table("assessments").get(id).getJSONObject("report").getJSONArray("reasons").getJSONObject(0).getString("evidence") + "”"); }
    view(r, "10초 읽기 시작").performClick();
    Intent reading = shadowOf(r).getNextStartedActivity();
    assertEquals(id, reading.getStringExtra("assessmentId"));
    PronunciationActivity p = Robolectric.buildActivity(PronunciationActivity.class, reading).setup().get();
    until(() -> p.data != null);
    assertEquals("I usually take the bus to work in the morning. Could you tell me where the nearest station is?", p.sentence.getText().toString());
    ReviewCardsTest.read(p, 8000, 7.6);
    view(p, "완성도  100 / 100");
    // Pausing and resuming makes the report screen load again and show the finished reading.
    screen.pause().resume();
    until(() -> find(r.root, "같은 문장 다시 읽기") != null);
    synchronized (server.state) { assertEquals("ready", server.state.<JSONObject>table("assessments").get(id).getJSONObject("reading").getString("status")); }
    view(r, "확인한 수준·주제를 프로필에 적용").performClick();
    until(() -> find(r.root, "내 목표에 맞춘 커리큘럼") != null);
    view(r, "A2 · 일상 대화 힌트 없이 해내기"); view(r, "0 / 4단계 완료"); view(r, "다음 연습 · 1단계 일상 대화 · 핵심 표현");
    view(r, "나의 진단과 연습"); view(r, "AI 0회 · 강사 0회 · 3회 연습 후 재진단을 권장해요."); view(r, "A1  →  A2");
    synchronized (server.state) { assertEquals("A2", AccountApi.profile(server, student).getString("level")); }
  }

  interface During { AssessmentActivity run(String sessionId); }
  /** An assessment lesson on the app's screen that speaks seconds of (silent) voice, five times real speed; returns its id. */
  String assessment(Intent intent, int seconds, During during) {
    VoiceLessonTest.microphone();
    ActivityController<VoiceLessonActivity> c = Robolectric.buildActivity(VoiceLessonActivity.class, intent).setup(); VoiceLessonActivity v = c.get();
    v.consent.setChecked(true);
    // A start is refused while the previous lesson still closes; the student taps again.
    until(() -> { if (!v.ready && v.start.isEnabled() && !CallApp.app.aiBusy()) v.start.performClick(); return v.ready; });
    // The watcher opens only once the session id exists.
    AssessmentActivity watching = during == null ? null : during.run(v.sessionId);
    AiLessonsApi.Lesson lesson; synchronized (server.state) { lesson = server.state.<AiLessonsApi.Lesson>table("aiLessons").get(v.sessionId); }
    until(() -> { synchronized (server.state) { return lesson.audioBytes >= seconds * 32_000L; } });
    // Stopping asks for confirmation, and the positive button confirms it.
    v.stop.performClick(); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> v.resultButton.getVisibility() == View.VISIBLE);
    // Each check moves the main looper 1.5 s so the watching screen's polling runs until its
    // report appears.
    if (watching != null) until(() -> { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)); return find(watching.root, "진단 요약") != null; });
    // The microphone source is cleared so the next assessment starts from a new one.
    String id = v.sessionId; c.pause().stop().destroy(); ShadowAudioRecord.clearSource();
    return id;
  }
}
