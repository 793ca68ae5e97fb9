package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.idle;
import static com.peltedor.call.BackendReplacementTest.sleep;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.VoiceLessonTest.confirm;
import static com.peltedor.call.VoiceLessonTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import backend.AiLessonsApi;
import backend.Seed;
import backend.Server;
import backend.State;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Digital-human lessons (AvatarLessonActivity, LiveAvatarMedia on the LiveKit stand-in) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AvatarCameraTest.ShadowYuvImage.class)
public class AvatarLessonTest {
  Server server; SharedPreferences prefs; State.Account student;

  /**
   * The "call" preferences hold the server address that restart writes.
   */
  @Before public void start() throws Exception { prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0); restart(Seed.FILE); }
  @After public void stop() { server.stop(); }

  @Test public void avatarLessonFromTheChooserToItsResult() {
    // The profile is changed under the state lock, and JSON's checked exception becomes a test
    // failure.
    synchronized (server.state) { try { backend.AccountApi.profile(server, student).put("history_enabled", true); } catch (Exception e) { throw new AssertionError(e); } }
    // This single avatar pass must end up "used" once the lesson completes.
    State.Pass pass = server.grantPass(student.id, "avatar", 1);
    // Granting the camera up front lets the greeting's camera start without a permission prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    AvatarLessonActivity a = Robolectric.buildActivity(AvatarLessonActivity.class).setup().get();
    until(() -> a.avatarListReady);
    assertEquals("avatar-mia-casual", a.avatarChooser.selectedId);
    // The chooser: two people in the catalog, one per gender tab; search; Mia's two looks; the choice is kept per account.
    a.avatarChooser.choose.performClick();
    Dialog picker = ShadowDialog.getLatestDialog(); View panel = picker.getWindow().getDecorView();
    assertNotNull(find(panel, "1명의 디지털 휴먼"));
    find(panel, "남성").performClick();
    ListView list = list(panel);
    assertEquals(1, list.getAdapter().getCount());
    assertNotNull(find(list.getAdapter().getView(0, null, list), "Noah"));
    ((EditText) find(panel, "디지털 휴먼 이름 검색")).setText("zzz");
    assertNotNull(find(panel, "조건에 맞는 디지털 휴먼이 없어요."));
    ((EditText) find(panel, "디지털 휴먼 이름 검색")).setText("mia");
    find(panel, "여성").performClick();
    View mia = list.getAdapter().getView(0, null, list);
    assertNotNull(find(mia, "옆으로 넘겨 2가지 모습을 확인하세요"));
    find(mia, "Mia · 오피스 · 이 모습 선택").performClick();
    assertFalse(picker.isShowing());
    // The choice is stored under the student's id, so another account keeps its own.
    assertEquals("avatar-mia-office", prefs.getString("avatarChoice:" + student.id, ""));
    // Start by chat: the pass check, then the first-time greeting choice.
    a.chatStart.performClick();
    // A new dialog, not the closed picker, has to be showing before it is answered.
    until(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().isShowing());
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "인사와 기억 사용").performClick();
    until(() -> a.ready);
    until(() -> a.transcript.getText().toString().equals("디지털 휴먼: Hi 이아라! Thanks for saying hello on camera. Hi! How was your day today?"));
    // The recording belongs to the same lesson the result screen opens.
    assertEquals(a.resultLessonId, a.recordingId);
    AiLessonsApi.Lesson lesson = lesson(a.resultLessonId);
    assertEquals("avatar-mia-office", lesson.avatarId);
    // The camera greeting sends a still at most every 3 s of the phone's clock.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    until(() -> { synchronized (server.state) { return lesson.stills > 0; } });
    a.message.setText("i went hiking"); a.send.performClick();
    until(() -> a.transcript.getText().toString().endsWith("나: i went hiking\n\n디지털 휴먼: You wrote 3 words: \"i went hiking\". Please tell me a little more."));
    until(() -> a.feedback.getText().toString().startsWith("i went hiking → I went hiking.\n"));
    a.end.performClick(); confirm();
    until(() -> a.recapButton.getVisibility() == View.VISIBLE);
    a.recapButton.performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(LessonResultActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(lesson.id, next.getStringExtra("lessonId"));
    synchronized (server.state) {
      assertEquals("completed", lesson.status);
      assertEquals("I went hiking.", lesson.corrections.get(0).optString("improved"));
      assertEquals("used", VoiceLessonTest.use(server, pass));
      AiLessonsApi.SmallTalk talk = server.state.<AiLessonsApi.SmallTalk>table("smallTalk").get(student.id);
      assertTrue(talk.camera && talk.remember);
      assertEquals("i went hiking", talk.facts.get(0).optString("quote"));
    }
  }

  @Test public void withoutADefaultTheFirstAvatarIsChosenButWithoutAPassTheAppRefusesToStart() throws Exception {
    // Removing the default makes the chooser fall back to the first avatar. No pass is granted, so
    // starting shows the pass wallet instead.
    JSONObject seed = new JSONObject(Files.readString(Seed.FILE)); seed.remove("defaultAvatarId");
    Path file = Files.createTempFile("seed", ".json"); Files.writeString(file, seed.toString()); restart(file);
    AvatarLessonActivity a = ready();
    assertEquals("avatar-mia-casual", a.avatarChooser.selectedId);
    a.chatStart.performClick();
    until(() -> a.passWallet.getVisibility() == View.VISIBLE);
    assertEquals("디지털 휴먼 수강권이 없어요. 내 수강권에서 잔여 횟수와 유효기간을 확인해주세요.", a.state.getText().toString());
    assertFalse(a.active);
  }

  @Test public void aProfileWithoutAvatarAvailableCannotStart() throws Exception {
    // With no avatars the screen is not configured, and both start buttons stay disabled.
    JSONObject seed = new JSONObject(Files.readString(Seed.FILE)).put("avatars", new JSONArray());
    Path file = Files.createTempFile("seed", ".json"); Files.writeString(file, seed.toString()); restart(file);
    AvatarLessonActivity a = Robolectric.buildActivity(AvatarLessonActivity.class).setup().get();
    until(() -> a.profileId != null); idle();
    assertEquals("LiveAvatar와 Gemini 연결 설정을 확인해주세요.", a.state.getText().toString());
    assertFalse(a.configured || a.start.isEnabled() || a.chatStart.isEnabled());
  }

  @Test public void withoutReadyInTimeTheLessonStops() {
    // An earlier greeting choice with the camera skips the first-time dialog and goes straight to
    // asking for the camera.
    State.Pass pass = server.grantPass(student.id, "avatar", 1); greeting(true);
    AvatarLessonActivity a = ready();
    a.chatStart.performClick();
    // The greeting's camera asks for permission; while it is open the server is held busy, so it answers nothing.
    until(() -> a.permissionPending);
    // Holding the state lock blocks the server, so the lesson never becomes ready. The real sleep
    // lets the app's requests reach it, and 100 s of looper time passes the connection timeout.
    synchronized (server.state) {
      a.onRequestPermissionsResult(405, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
      assertTrue(a.active);
      sleep(500);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
      assertFalse(a.active);
    }
    until(() -> a.state.getText().toString().equals("수업 연결 시간이 초과되었습니다."));
    // The start and stop it sent reach the server afterwards: the pass taken at start goes back.
    until(() -> "released".equals(VoiceLessonTest.use(server, pass)));
    // No lesson ever recorded a ready time, yet each one was closed.
    synchronized (server.state) { for (AiLessonsApi.Lesson l : server.state.<AiLessonsApi.Lesson>table("aiLessons").values()) { assertEquals("completed", l.status); assertEquals(0, l.readyAt); } }
  }

  @Test public void anErrorFromTheServerEndsTheLesson() {
    server.grantPass(student.id, "avatar", 1); greeting(false);
    AvatarLessonActivity a = ready();
    // The language changes after the screen has prepared the lesson, so the start is refused and
    // nothing is recorded.
    synchronized (server.state) { student.language = "ja"; }
    a.chatStart.performClick();
    until(() -> a.state.getText().toString().equals("학습 언어가 바뀌었어요. 화면을 다시 열어 수업을 준비해주세요."));
    assertFalse(a.active);
    assertNull(a.recordingId);
  }

  @Test public void aListThatAnswersAfterAnotherStudentSignedInLeavesTheNextLoadFree() throws Exception {
    AvatarLessonActivity a = ready();
    a.avatarChooser.refresh();
    VoiceLessonTest.student(server, prefs, "min@example.com", "김민");
    // The empty task waits on the chooser's io executor behind the first refresh, and idling then
    // delivers its late answer after the student change.
    a.avatarChooser.io.submit(() -> {}).get(); idle();
    a.avatarChooser.refresh();
    assertTrue(a.avatarChooser.current());
  }

  @Test public void aProfileRequestThatGetsNoAnswerGivesUpAndFreesTheQueue() throws Exception {
    // With a backlog of 1 and no accept, the connection opens but no answer ever comes, so the
    // request has to time out.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      prefs.edit().putString("server", "http://127.0.0.1:" + silent.getLocalPort()).commit();
      AvatarLessonActivity a = Robolectric.buildActivity(AvatarLessonActivity.class).setup().get();
      // The empty task finishes only after the profile request has given up, within 30 s, leaving
      // no profile.
      a.io.submit(() -> {}).get(30, TimeUnit.SECONDS);
      assertNull(a.profileId);
    }
  }

  /**
   * A screen counts as ready once chat start is enabled.
   */
  AvatarLessonActivity ready() { AvatarLessonActivity a = Robolectric.buildActivity(AvatarLessonActivity.class).setup().get(); until(a.chatStart::isEnabled); return a; }
  void restart(Path seed) throws Exception {
    // The old server is stopped first, and the new server's address goes into the preferences
    // before the student signs in.
    if (server != null) server.stop();
    server = new Server(seed); prefs.edit().putString("server", server.start()).commit();
    student = VoiceLessonTest.student(server, prefs, "ara@example.com", "이아라");
  }
  /** A greeting choice made earlier (version 1), with or without the camera. */
  void greeting(boolean camera) {
    AiLessonsApi.SmallTalk t = new AiLessonsApi.SmallTalk(); t.version = 1; t.camera = camera;
    synchronized (server.state) { server.state.table("smallTalk").put(student.id, t); }
  }
  AiLessonsApi.Lesson lesson(String id) { synchronized (server.state) { AiLessonsApi.Lesson l = server.state.<AiLessonsApi.Lesson>table("aiLessons").get(id); assertNotNull(l); return l; } }
  /**
   * A depth-first search that returns the first ListView found, or null.
   */
  static ListView list(View v) {
    if (v instanceof ListView l) return l;
    if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { ListView found = list(g.getChildAt(i)); if (found != null) return found; }
    return null;
  }
}
