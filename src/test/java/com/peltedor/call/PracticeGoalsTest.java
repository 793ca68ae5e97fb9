package com.peltedor.call;

import static com.peltedor.call.LessonResultTest.find;
import static com.peltedor.call.LessonResultTest.first;
import static com.peltedor.call.LessonResultTest.lesson;
import static com.peltedor.call.LessonResultTest.until;
import static com.peltedor.call.LessonResultTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import backend.State;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

/** Practice goals: a plan from the student's request, its goal lessons and what carries them on. */
@RunWith(RobolectricTestRunner.class)
public class PracticeGoalsTest extends ServerFixture {
  State.Account student;

  /**
   * The same signed-in student as in LessonResultTest, with conversation saving on.
   */
  @Before public void start() throws Exception {
    student = LessonResultTest.student(server, prefs, "ara@example.com", "이아라");
  }
  @After public void stop() { ShadowAudioRecord.clearSource(); }

  @Test public void aPlanFromTheRequestIsConfirmedPractisedAndCarriedOn() throws Exception {
    ActivityController<PracticeGoalsActivity> c = Robolectric.buildActivity(PracticeGoalsActivity.class).setup(); PracticeGoalsActivity a = c.get();
    // Actions wait until loading is over and busy has cleared.
    until(() -> a.data != null && !a.busy);
    a.input.setText("토요일에 일본 식당에 전화로 예약하고 싶어요"); a.create.performClick();
    until(() -> a.selected != null && !a.busy);
    // The request's first three words, '토요일에', '일본' and '식당에', become the key-speaking step.
    view(a, "토요일에 일본 식당에 전화로 예약"); view(a, "2. 핵심 말하기 · '토요일에', '일본', '식당에'에 맞는 표현을 넣어 요청하기");
    assertEquals("이 계획으로 연습 준비", a.page.action.getText().toString());
    a.page.action.performClick();
    until(() -> !a.busy && a.selected != null && a.selected.optString("state").equals("active"));
    // Confirming the plan opens the voice lesson with goalTitle. That same intent runs the lesson
    // below, so the lesson belongs to the goal.
    Intent voice = shadowOf(a).getNextStartedActivity();
    assertEquals("토요일에 일본 식당에 전화로 예약 · 시작하기 · 영어로 인사하고 용건을 한 문장으로 말하기", voice.getStringExtra("goalTitle"));
    String lessonId = lesson(server, student, voice, "i want a table for two");
    // Pause and resume, as after coming back from the lesson screen. The wait below expects the
    // reloaded plans with the experience form.
    c.pause().resume();
    until(() -> !a.busy && find(a.plans, "경험 저장하기") != null);
    ((EditText) first(a.plans, EditText.class)).setText("전화했더니 시간을 바꿔 달라고 했어요");
    view(a, "경험 저장하기").performClick();
    until(() -> a.status.getText().toString().equals("경험을 저장했어요. 다음 목표 수업에서 먼저 반영합니다."));
    view(a, "다음 수업에 반영할 실제 경험: 전화했더니 시간을 바꿔 달라고 했어요"); view(a, "경험에서 이어서 연습 준비");
    view(a, "다음 연습으로 넘어가기").performClick();
    until(() -> a.status.getText().toString().equals("다음 연습으로 이동했어요."));
    view(a, "지금 연습 · 핵심 말하기 · '토요일에', '일본', '식당에'에 맞는 표현을 넣어 요청하기");
    view(a, "최근 목표 수업 결과 · 녹음 확인").performClick();
    Intent result = shadowOf(a).getNextStartedActivity();
    assertEquals(lessonId, result.getStringExtra("lessonId"));
    // The result of a goal lesson shows the goal's conversation and its current step.
    LessonResultActivity r = Robolectric.buildActivity(LessonResultActivity.class, result).setup().get();
    until(() -> r.data != null);
    view(r, "준비 중인 대화"); view(r, "이번 연습 · 핵심 말하기 · '토요일에', '일본', '식당에'에 맞는 표현을 넣어 요청하기");
  }

  /**
   * " 식당 " is two characters once trimmed. It is refused on the phone: busy stays false and no
   * goal is stored.
   */
  @Test public void aRequestShorterThanFourCharactersIsRefused() {
    PracticeGoalsActivity a = Robolectric.buildActivity(PracticeGoalsActivity.class).setup().get();
    until(() -> a.data != null && !a.busy);
    a.input.setText(" 식당 "); a.create.performClick();
    assertEquals("원하는 대화를 네 글자 이상 입력해주세요.", a.status.getText().toString());
    assertTrue(!a.busy);
    synchronized (server.state) { assertTrue(server.state.table("practiceGoals").isEmpty()); }
  }
}
