package com.peltedor.call;

import static com.peltedor.call.HomeTest.account;
import static com.peltedor.call.HomeTest.call;
import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.BookingsApi;
import backend.CallsApi;
import backend.PeerStandIn;
import backend.State;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import phone.HostMedia;

/** The teacher screen against the server: login, students and bookings, handover, preflight, dial, history, logout (issue 9). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Extractor.class})
public class TeacherTest extends CallFixture {
  // EMMA is the account the teacher login signs in as; SEOYEON is the student who answers in the
  // dial test.
  static final String EMMA = "5d0b6f6e-1c1a-4c1e-9d55-0a6f3f2f6a01", SEOYEON = "8c1f2a9e-4b7d-4e21-a3c5-7d9e0f1b2c01";
  TeacherActivity screen;
  static TextView text(View v, String part) {
    // Only visible text views count. The search is depth-first, and the first view containing the
    // text is returned.
    if (v instanceof TextView t && t.getVisibility() == View.VISIBLE && t.getText().toString().contains(part)) return t;
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { TextView f = text(g.getChildAt(i), part); if (f != null) return f; }
    return null;
  }
  boolean shows(String part) { return text(screen.getWindow().getDecorView(), part) != null; }
  /** Taps the view whose text is label, or a student row (name, newline, status) whose first line is label. */
  void tapWhenShown(String label) {
    until(() -> shows(label)); TextView v = text(screen.getWindow().getDecorView(), label);
    // Unless the text is exactly the label or a row that starts with the label and a newline,
    // HomeTest.tap is used.
    if (!v.getText().toString().equals(label) && !v.getText().toString().startsWith(label + "\n")) { tap(screen.getWindow().getDecorView(), label); return; }
    // A student row's text view may have no click listener of its own, so the nearest ancestor
    // that has one is clicked.
    View c = v; while (!c.hasOnClickListeners()) c = (View) c.getParent();
    c.performClick();
  }

  /** Opens the teacher screen (its launcher entry) and signs in. */
  void login(String email, String password) {
    screen = Robolectric.buildActivity(TeacherActivity.class).setup().get();
    screen.server.setText(prefs.getString("server", "")); screen.email.setText(email); screen.password.setText(password);
    tap(screen.getWindow().getDecorView(), "강사 로그인");
  }
  /** A student assigned to Emma with a booking of Emma's next slot (a test's pass). */
  State.Session assignedStudent(String email, String name) throws Exception {
    State.Session s = account(server, email, name); String slot = null; long first = Long.MAX_VALUE;
    synchronized (server.state) {
      server.state.accounts.get(s.accountId).teacherId = EMMA;
      // Picks Emma's earliest slot by start time.
      for (BookingsApi.Slot x : server.state.<BookingsApi.Slot>table("slots").values()) if (x.teacherId.equals(EMMA) && x.startsAt < first) { first = x.startsAt; slot = x.id; }
    }
    // The pass is granted before the booking is requested.
    server.grantPass(s.accountId, "human", 1);
    call(server, s.token, "POST", "/api/bookings", new JSONObject().put("slotId", slot));
    return s;
  }

  @Test public void signsInListsAssignedStudentsFindsThemByBrandCodeAndConfirmsThePrescription() throws Exception {
    assignedStudent("minji@example.com", "김민지");
    login("emma@teacher.learnex.test", "teacher-pass-1");
    // The other student's name appearing means the list has loaded.
    until(() -> shows("박서연"));
    assertEquals(EMMA, prefs.getString("accountId", ""));
    assertFalse(prefs.getString("token", "").isEmpty());
    assertTrue(shows("김민지"));
    // The student's row shows that receiving is on and that one booking is upcoming.
    assertTrue(shows("수신 준비됨 · 예정 예약 1건"));
    // The brand code is upper case on the server; the lower-cased query still finds the bookings.
    screen.search.setText("lxtalk");
    assertTrue(shows("박서연") && shows("김민지"));
    // A brand code that matches nothing shows the empty message.
    screen.search.setText("없는업체");
    assertTrue(shows("일치하는 예약이 없어요"));
    screen.search.setText("서연");
    tapWhenShown("박서연");
    until(() -> shows("확정한 학습 처방 · B1"));
    assertTrue(shows("업무 · 해외 출장에서 자신 있게 말하기"));
    tapWhenShown("이 처방으로 수업 준비");
    until(() -> shows("확정한 학습 처방") && !shows("이 처방으로 수업 준비"));
    // Preparing the lesson stores exactly one preparation.
    synchronized (server.state) { assertEquals(1, server.state.table("preparations").size()); }
  }

  @Test public void aStudentAccountIsRefusedAtTeacherLogin() throws Exception {
    State.Session s = account(server, "student@example.com", "학생");
    login("student@example.com", "password-1234");
    until(() -> shows("강사 계정이 아니에요. 관리자가 발급한 강사 계정으로 로그인해주세요."));
    // A refused login leaves no session stored.
    assertEquals("", prefs.getString("accountSession", ""));
    assertTrue(shows("강사 로그인"));
  }

  @Test public void preflightRefusesAStudentWhoseReceivingIsOff() throws Exception {
    assignedStudent("minji@example.com", "김민지");
    login("emma@teacher.learnex.test", "teacher-pass-1");
    tapWhenShown("김민지");
    tapWhenShown("학생에게 전화 걸기");
    until(() -> shows("김민지 학생의 전화 수신이 꺼져 있어요. 학생에게 앱에서 수신 대기를 켜 달라고 알려주세요."));
    // Preflight stops before any call service starts or any call is created.
    assertNull(shadowOf(app).peekNextStartedService());
    synchronized (server.state) { assertNull(server.calls.latest(EMMA)); }
  }

  @Test public void dialRingsTheStudentWhosePhoneAnswersThenHistoryAndLogout() throws Exception {
    // Any payment hold on Seoyeon's passes is cleared before dialing.
    synchronized (server.state) { for (State.Pass p : server.state.passes) if (p.accountId.equals(SEOYEON)) p.paymentHold = null; }
    login("emma@teacher.learnex.test", "teacher-pass-1");
    tapWhenShown("박서연");
    tapWhenShown("학생에게 전화 걸기");
    // The student's phone (reachable by push) wakes as the server's stand-in, rings and answers.
    until(() -> CallApp.app.connected && server.calls.party != null && server.calls.party.state.equals("connected"));
    PeerStandIn student = server.calls.party;
    assertEquals(SEOYEON, student.accountId);
    CallsApi.Call call = server.calls.latest(EMMA);
    assertEquals("lesson", call.kind);
    assertEquals(SEOYEON, call.calleeId);
    until(() -> shows("학생과 수업") && call.status.equals("active"));
    // The teacher's offer carried the book channel: the student's side said hello on it.
    until(() -> CallApp.app.book != null && CallApp.app.book.agreed);
    CallApp.app.service.finish("통화 종료", true);
    // Ending the call from the phone ends it on the server too.
    until(() -> shows("담당 학생으로 돌아가기") && !call.live());
    tapWhenShown("수업 내역 확인");
    until(() -> shows("박서연 · "));
    assertTrue(shows("상태: completed"));
    tapWhenShown("담당 학생 목록");
    // The screen also waits for busy to clear before the next tap.
    until(() -> shows("박서연") && !screen.busy);
    tapWhenShown("로그아웃");
    until(() -> shows("강사 로그인"));
    assertEquals("", prefs.getString("accountSession", ""));
    assertNotNull(call.id);
  }
}
