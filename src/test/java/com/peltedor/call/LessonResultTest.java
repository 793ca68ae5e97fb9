package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.idle;
import static com.peltedor.call.BackendReplacementTest.sleep;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import backend.AccountApi;
import backend.LearningApi;
import backend.Server;
import backend.State;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The lesson result and the lesson history, on lessons made through the app's voice lesson. */
@RunWith(RobolectricTestRunner.class)
public class LessonResultTest extends ServerFixture {
  /**
   * Set fresh before each test by start().
   */
  State.Account student;

  /**
   * Every test here signs in the same student with conversation saving turned on, which the lesson
   * history and results depend on.
   */
  @Before public void start() throws Exception {
    student = student(server, prefs, "ara@example.com", "이아라");
  }
  /**
   * lesson() installs a microphone source; clearing it here keeps a failed test's source from
   * reaching the next test.
   */
  @After public void stop() { ShadowAudioRecord.clearSource(); }

  @Test public void theResultShowsWhatTheLessonKeptTakesFeedbackBooksTheReviewAndPlaysTheRecording() throws Exception {
    String id = lesson(server, student, "i like coffee", "we went home", "I like tea.");
    LessonResultActivity a = Robolectric.buildActivity(LessonResultActivity.class, new Intent().putExtra("lessonId", id)).setup().get();
    // Both conditions are awaited because the result data and the daily line can arrive
    // separately; asserting right after setup would race the load.
    until(() -> a.data != null && a.dailyText.getText().toString().startsWith("오늘의 학습 2/4"));
    // The spoken count is matched with \d+ so the test does not pin how many times the lesson
    // counted speech.
    assertTrue(a.status.getText().toString(), a.status.getText().toString().matches("음성 AI와 1분 미만 대화하며 \\d+번 말했어요. 교정 표현 2개를 저장했어요."));
    assertEquals("2개", a.correctionValue.getText().toString());
    assertEquals("i like coffee", a.keyOriginal.getText().toString());
    // view() fails the test, naming the text, when that text is nowhere on screen.
    view(a, "교정 표현 1개 더 보기  +"); view(a, "We went home."); view(a, "나: I like tea."); view(a, "맞게 쓴 문장 1개");
    assertEquals("다음 · 복습", a.nextText.getText().toString());
    // The feedback form: rating, issues, comment.
    TextView submit = view(a, "피드백 저장");
    until(submit::isEnabled);
    // The first Spinner in the window is the rating; position 4 is saved as rating 4, as the check
    // below shows. The ticked "연결" box is saved as the issue "connection".
    Spinner rating = (Spinner) first(a.getWindow().getDecorView(), Spinner.class); rating.setSelection(4);
    ((CheckBox) view(a, "연결")).setChecked(true); ((EditText) first(a.getWindow().getDecorView(), EditText.class)).setText("소리가 잘 들렸어요");
    submit.performClick();
    until(() -> find(a.getWindow().getDecorView(), "저장 완료 · 다음 수업 개선에 참고하겠습니다.") != null);
    // Server tables are read under server.state's lock, which the server's own threads also take.
    synchronized (server.state) { JSONObject saved = server.state.<JSONObject>table("lessonFeedback").get(id); assertEquals(4, saved.getInt("rating")); assertEquals("connection", saved.getJSONArray("issues").getString(0)); }
    // Book this lesson for review in the next AI lesson.
    view(a, "다음 AI 수업에 복습 예약").performClick();
    until(() -> a.status.getText().toString().equals("복습 준비 완료 · 웹·앱의 다음 AI 수업에 반영됩니다."));
    synchronized (server.state) { assertEquals("I like coffee.", LearningApi.reviewPlan(server, student.id).getString("improved")); }
    // The recording the lesson left on this phone plays.
    File wav = new File(a.getFilesDir(), "recordings/" + id + ".wav");
    // ShadowMediaPlayer plays only sources it has media info for: here 3000 ms long with no
    // preparation delay. Without this the play button cannot reach the playing state.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
    view(a, "▶ 이 수업 음성 듣기").performClick();
    until(() -> a.audioButton.getText().toString().equals("Ⅱ 일시 정지"));
    assertTrue(a.audioPlayer.isPlaying());
  }

  /**
   * A 9-character id is refused before anything loads, so data stays null.
   */
  @Test public void aLessonIdThatIsNotThirtySixCharactersIsRefused() {
    LessonResultActivity a = Robolectric.buildActivity(LessonResultActivity.class, new Intent().putExtra("lessonId", "0123-abcd")).setup().get();
    // Runs the posted work so the refusal text is set before it is read.
    idle();
    assertEquals("학생 계정과 수업을 확인해주세요.", a.status.getText().toString());
    assertNull(a.data);
  }

  @Test public void theHistoryMergesServerLessonsWithThisPhonesRecordingsInPagesOfTwenty() throws Exception {
    String id = lesson(server, student, "i like coffee");
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordings");
    // 24 local recordings plus the one server lesson make 25 entries. The archive's first page of
    // twenty shows 21 rows, and after "기록 더 보기" all 25 rows show.
    for (int i = 0; i < 24; i++) { String other = State.uuid(); Files.write(new File(dir, other + ".wav").toPath(), new byte[100]);
      // Each file carries this student's accountId and is marked complete; files of other accounts
      // are not listed. Dates differ by i ms so every file has its own date.
      Files.writeString(new File(dir, other + ".wav.json").toPath(), new JSONObject().put("accountId", student.id).put("kind", "friend").put("complete", true).put("date", 1_700_000_000_000L + i).toString()); }
    LessonHistoryActivity a = Robolectric.buildActivity(LessonHistoryActivity.class).setup().get();
    // Only the server lesson lands in lessons; the local recordings are not counted there.
    until(() -> a.lessons.length() == 1);
    assertEquals("선택한 학습 언어의 수업과 외국인 강사 수업이에요.", a.status.getText().toString());
    assertEquals(2, a.rows.getChildCount());
    assertNotNull(find(a.rows, "녹음 저장됨 · 이 기기에 영상 없음"));
    a.archiveButton.performClick();
    assertEquals(21, a.rows.getChildCount());
    view(a, "기록 더 보기").performClick();
    assertEquals(25, a.rows.getChildCount());
    a.archiveButton.performClick();
    view(a, "결과·녹음·영상 보기").performClick();
    Intent next = shadowOf(a).getNextStartedActivity();
    assertEquals(LessonResultActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(id, next.getStringExtra("lessonId"));
    // The default is true, so this fails both when the extra is missing and when the server lesson
    // is opened as local only.
    assertFalse(next.getBooleanExtra("localOnly", true));
  }

  // ---- shared by the learning tests
  /** A signed-in student with conversation saving on: the prefs a login leaves. */
  static State.Account student(Server server, SharedPreferences prefs, String email, String name) throws Exception {
    // The profile is changed under the state lock, like every other server write in these tests.
    State.Account a = VoiceLessonTest.student(server, prefs, email, name); synchronized (server.state) { AccountApi.profile(server, a).put("history_enabled", true); } return a;
  }
  /** A finished voice AI lesson made on the app's lesson screen (microphone on, the lines typed); returns its id. */
  static String lesson(Server server, State.Account student, String... typed) { return lesson(server, student, new Intent(RuntimeEnvironment.getApplication(), VoiceLessonActivity.class), typed); }
  /**
   * Runs a whole voice lesson on screen and returns its sessionId. The intent is passed in so
   * callers can add extras, such as a goal.
   */
  static String lesson(Server server, State.Account student, Intent intent, String... typed) {
    // One voice pass, so the lesson is allowed to start.
    server.grantPass(student.id, "voice", 1);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Each read waits 10 ms and reports the whole buffer as filled, so capture is paced rather
    // than spinning.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() { @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) { sleep(10); return size; } });
    ActivityController<VoiceLessonActivity> c = Robolectric.buildActivity(VoiceLessonActivity.class, intent).setup(); VoiceLessonActivity a = c.get();
    until(a.start::isEnabled);
    a.consent.setChecked(true); a.start.performClick();
    until(() -> a.ready);
    // The echo counts words by splitting on spaces: "i like coffee" gives "You wrote 3 words", and
    // a line with no space gives the singular "word".
    for (String line : typed) { a.message.setText(line); a.send.performClick(); until(() -> a.transcript.getText().toString().contains("AI: You wrote " + line.split(" ").length + (line.contains(" ") ? " words: \"" : " word: \"") + line)); }
    // Stopping asks for confirmation; the positive button confirms it.
    a.stop.performClick(); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> a.resultButton.getVisibility() == View.VISIBLE);
    // The id is read before the activity is destroyed. The source is cleared so the next lesson
    // starts with a fresh microphone.
    String id = a.sessionId; c.pause().stop().destroy(); ShadowAudioRecord.clearSource();
    return id;
  }
  /** Runs the main looper until the condition holds, at most 120 s. */
  static void until(BooleanSupplier condition) { BackendReplacementTest.until(condition, 120_000); }
  /** The first text view anywhere under v whose text is text. */
  static TextView find(View v, String text) {
    // Depth-first, in child order: the first match wins, and null means no view shows exactly this
    // text.
    if (v instanceof TextView t && text.equals(t.getText().toString())) return t;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { TextView found = find(g.getChildAt(i), text); if (found != null) return found; }
    return null;
  }
  /**
   * Depth-first search for the first view of the given type, v itself included. Returns null when
   * there is none.
   */
  static View first(View v, Class<?> type) {
    if (type.isInstance(v)) return v;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View found = first(g.getChildAt(i), type); if (found != null) return found; }
    return null;
  }
  /**
   * Searches the whole window, dialogs excluded, and fails naming the missing text.
   */
  static TextView view(Activity a, String text) { TextView v = find(a.getWindow().getDecorView(), text); assertNotNull(text, v); return v; }
}
