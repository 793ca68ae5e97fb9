package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.sleep;
import static com.peltedor.call.LessonResultTest.lesson;
import static com.peltedor.call.LessonResultTest.until;
import static com.peltedor.call.LessonResultTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import backend.LearningApi;
import backend.State;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Review cards made from a lesson's corrections, and reading a card's sentence aloud (PronunciationActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReviewCardsTest extends ServerFixture {
  /**
   * One day in ms.
   */
  static final long DAY = 86_400_000;
  State.Account student;

  @Before public void start() throws Exception {
    student = LessonResultTest.student(server, prefs, "ara@example.com", "이아라");
  }
  @After public void stop() { ShadowAudioRecord.clearSource(); }

  @Test public void cardsFlipSpeakAndAreScheduledAsTheirButtonsSayAndReserveTheNextLesson() throws Exception {
    // The two corrected lines become the two cards.
    lesson(server, student, "i like coffee", "we went home");
    // Without registered availability, the text-to-speech shadow treats US English as unsupported.
    ShadowTextToSpeech.addLanguageAvailability(Locale.US);
    ReviewCardsActivity a = loaded(Robolectric.buildActivity(ReviewCardsActivity.class).setup().get());
    assertEquals(2, a.deck.length());
    assertEquals("기억나요, 내일", a.ratings[2].getContentDescription().toString());
    // Rating stays disabled until the card is flipped.
    assertFalse(a.ratings[2].isEnabled());
    a.flip.performClick();
    // The shadow never calls onInit by itself, so the test reports a successful start.
    shadowOf(a.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertTrue(a.ttsReady);
    view(a, "예시 듣기").performClick();
    assertEquals("I like coffee.", shadowOf(a.tts).getLastSpokenText());
    // before is taken before grading. due_at must lie between before + DAY and now + DAY.
    long before = System.currentTimeMillis(); String coffee = a.deck.getJSONObject(0).getString("id");
    a.ratings[2].performClick();
    until(() -> a.at == 1 && !a.loading);
    JSONObject graded = card(coffee);
    assertTrue(graded.getLong("due_at") >= before + DAY && graded.getLong("due_at") <= System.currentTimeMillis() + DAY);
    assertEquals(1, graded.getInt("streak"));
    a.flip.performClick(); before = System.currentTimeMillis();
    a.ratings[0].performClick();
    until(() -> a.at == 2 && !a.loading);
    // The lowest rating brings the card back no sooner than 10 minutes (600,000 ms).
    assertTrue(card(a.deck.getJSONObject(1).getString("id")).getLong("due_at") >= before + 600_000);
    view(a, "이번 묶음 연습을 마쳤어요.");
    assertEquals("We went home.", a.data.getJSONObject("plan").getString("improved"));
    view(a, "이 카드 복습 예약 해제").performClick();
    until(() -> !a.loading && a.data.optJSONObject("plan") == null);
    // A reviewed card that is not due yet keeps its schedule: the button says so and the server agrees.
    a.filter = "all"; a.load(); until(() -> !a.loading && a.deck.length() == 2);
    // Deck order is not assumed; the coffee card is found by id.
    for (int i = 0; i < 2; i++) if (a.deck.getJSONObject(i).getString("id").equals(coffee)) a.at = i;
    a.render();
    assertEquals("기억나요, 일정 유지", a.ratings[2].getContentDescription().toString());
    a.flip.performClick(); a.ratings[2].performClick();
    until(() -> !a.loading);
    // graded is a copy taken before, so this shows due_at did not move while the review count
    // rose.
    assertEquals(graded.getLong("due_at"), card(coffee).getLong("due_at"));
    assertEquals(2, card(coffee).getInt("review_count"));
    a.at = 0; a.render(); a.flip.performClick();
    view(a, "다음 AI 수업에서 이 표현 다시 쓰기").performClick();
    until(() -> !a.loading && a.data.optJSONObject("plan") != null);
    synchronized (server.state) { assertEquals(a.deck.getJSONObject(0).getString("id"), LearningApi.reviewPlan(server, student.id).getString("cardId")); }
  }

  @Test public void editHideRestoreResetAndAStaleVersionReloads() throws Exception {
    lesson(server, student, "i like coffee");
    ReviewCardsActivity a = loaded(Robolectric.buildActivity(ReviewCardsActivity.class).setup().get());
    String id = a.deck.getJSONObject(0).getString("id");
    // Another device edits the card first.
    try (Response r = new OkHttpClient().newCall(new Request.Builder().url(prefs.getString("server", "") + "/api/review-cards/" + id).header("Authorization", "Bearer " + prefs.getString("accountSession", ""))
        .patch(RequestBody.create(new JSONObject().put("action", "edit").put("version", 1).put("requestId", State.uuid()).put("original", "i like coffee").put("improved", "I really like coffee.").put("explanation", "").toString(), MediaType.get("application/json"))).build()).execute()) { assertEquals(200, r.code()); }
    // The card is still at version 1 here, so the screen reloads it at version 2 and shows the
    // toast.
    view(a, "이 카드 숨기기").performClick();
    until(() -> !a.loading && a.deck.optJSONObject(0).optInt("version") == 2);
    assertEquals("다른 기기에서 이 카드가 바뀌었어요.", ShadowToast.getTextOfLatestToast());
    assertEquals("I really like coffee.", a.deck.getJSONObject(0).getString("improved"));
    view(a, "카드 문장 수정").performClick();
    // Fields are gathered in view order; the second one becomes the improved sentence, as the
    // check after saving shows.
    List<EditText> fields = new ArrayList<>(); fields(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), fields);
    fields.get(1).setText("I like black coffee.");
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !a.loading && a.deck.optJSONObject(0).optString("improved").equals("I like black coffee."));
    view(a, "직접 수정한 카드 · AI 검증 없음");
    view(a, "수업 원문으로 카드 되돌리기").performClick();
    until(() -> !a.loading && a.deck.optJSONObject(0).optString("improved").equals("I like coffee."));
    // Going back to the lesson text also clears edited_at.
    assertTrue(card(id).isNull("edited_at"));
    view(a, "이 카드 숨기기").performClick();
    // Hiding moves on to the next card.
    until(() -> !a.loading && a.at == 1);
    view(a, "숨긴 카드 (1)").performClick();
    until(() -> !a.loading && a.filter.equals("hidden") && a.deck.length() == 1);
    view(a, "복습 카드로 복원").performClick();
    until(() -> !a.loading && a.data.optJSONObject("stats").optInt("hidden") == 0);
    assertTrue(card(id).isNull("hidden_at"));
  }

  @Test public void readingACardsSentenceAloudIsScoredFromTheTakeAndComparedWithTheLastOne() throws Exception {
    lesson(server, student, "i like coffee");
    ReviewCardsActivity cards = loaded(Robolectric.buildActivity(ReviewCardsActivity.class).setup().get());
    cards.flip.performClick(); view(cards, "발음 연습").performClick();
    Intent next = shadowOf(cards).getNextStartedActivity();
    assertEquals(cards.deck.getJSONObject(0).getString("id"), next.getStringExtra("cardId"));
    PronunciationActivity p = Robolectric.buildActivity(PronunciationActivity.class, next).setup().get();
    until(() -> p.data != null);
    assertEquals("I like coffee.", p.sentence.getText().toString());
    // Amplitude 8000 scores 100. Amplitude 600 then gives 84.5, a change of 84.5 - 100 = -15.5.
    read(p, 8000, 1.2);
    view(p, "정확도  100 / 100"); view(p, "문장 발음 참고 점수 100 / 100");
    read(p, 600, 1.2);
    view(p, "이전 100 → 이번 84.5 / 100 (변화 -15.5)"); view(p, "같은 문장을 다시 읽으면 이번 점수와 비교해요."); view(p, "목소리 크기");
  }

  /** Reads into the phone's microphone: a 440 Hz tone of the amplitude for the seconds, then silence, until the 15 s take ends. */
  static void read(PronunciationActivity p, int amplitude, double seconds) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    long[] at = {0};
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
        // 5 ms per read paces the capture.
        sleep(5);
        // 16 kHz, 16-bit, low byte first. at counts samples across reads: 1.2 s is 19,200 tone
        // samples, then zeros. An odd last byte is left as it was.
        for (int i = 0; i + 1 < size; i += 2, at[0]++) { short v = at[0] < seconds * 16_000 ? (short) (amplitude * Math.sin(2 * Math.PI * 440 * at[0] / 16_000.0)) : 0; audio[offset + i] = (byte) v; audio[offset + i + 1] = (byte) (v >> 8); }
        return size;
      }
    });
    p.page.action.performClick();
    // The take holds the AI as busy from the moment it starts.
    assertTrue(CallApp.app.aiBusy());
    // Waits for both the result and the AI to be free again, so a second take can start.
    until(() -> p.status.getText().toString().equals("결과를 확인해보세요.") && !CallApp.app.aiBusy());
  }
  ReviewCardsActivity loaded(ReviewCardsActivity a) { until(() -> a.data != null && !a.loading); return a; }
  /**
   * A copy, so later server changes do not alter what the test keeps.
   */
  JSONObject card(String id) throws Exception { synchronized (server.state) { return new JSONObject(server.state.<JSONObject>table("reviewCards").get(id).toString()); } }
  /**
   * Collects EditTexts depth-first, in child order.
   */
  static void fields(View v, List<EditText> out) { if (v instanceof EditText e) out.add(e); if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) fields(g.getChildAt(i), out); }
}
