package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.BackendReplacementTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import backend.BookingsApi;
import backend.Server;
import backend.State;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Bookings with a human teacher (BookingsActivity) against the server replacement; seed slots start 3, 60 and 1440 minutes after it. */
@RunWith(RobolectricTestRunner.class)
public class BookingsTest {
  Server server;
  State.Account student;

  @Before public void start() throws Exception { server = new Server(); student = ShopTest.signIn(server); }
  @After public void stop() { server.stop(); }

  /** Emma Clark's slots in start order. */
  List<BookingsApi.Slot> emma() {
    List<BookingsApi.Slot> out = new ArrayList<>();
    // Reads the shared slot table under the server's lock.
    synchronized (server.state) { for (BookingsApi.Slot s : server.state.<BookingsApi.Slot>table("slots").values()) if (s.teacherId.endsWith("a01")) out.add(s); }
    // Sorted by start, index 0, 1 and 2 are the seed slots 3, 60 and 1440 minutes after the server
    // starts.
    out.sort((a, b) -> Long.compare(a.startsAt, b.startsAt)); return out;
  }
  /** The student's bookings. */
  List<BookingsApi.Booking> bookings() {
    List<BookingsApi.Booking> out = new ArrayList<>();
    synchronized (server.state) { for (BookingsApi.Booking b : server.state.<BookingsApi.Booking>table("bookings").values()) if (b.accountId.equals(student.id)) out.add(b); }
    return out;
  }
  BookingsActivity open() {
    BookingsActivity screen = Robolectric.buildActivity(BookingsActivity.class).setup().get();
    // Actions need the first load finished, with no request in flight.
    until(() -> screen.data != null && !screen.busy); return screen;
  }
  /** Picks the slot on the screen and confirms the dialog, as the student does. */
  void book(BookingsActivity screen, BookingsApi.Slot slot) {
    // A new booking needs its teacher chosen first. While rescheduling, the teacher is already
    // fixed and the card is not tapped.
    if (screen.editingBooking.isEmpty()) view(screen, "Emma Clark · 영어").performClick();
    // Sets the selection directly instead of tapping day and slot views; updateFooter then
    // refreshes the action button for it.
    screen.selectedDay = screen.day(slot.startsAt); screen.selectedSlotId = slot.id; screen.updateFooter();
    screen.page.action.performClick();
    confirm(screen);
  }
  /** Presses the open dialog's positive button (its listeners run on the main looper) and waits for the request. */
  static void confirm(BookingsActivity screen) {
    // The first idle lets the dialog finish showing; the second runs the click's listeners.
    shadowOf(Looper.getMainLooper()).idle();
    screen.bookingDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    until(() -> !screen.busy);
  }

  @Test public void bookHoldsAPassRescheduleKeepsItCancelReturnsIt() {
    server.grantPass(student.id, "human", 1);
    BookingsActivity screen = open();
    book(screen, emma().get(1));
    until(() -> find(screen.getWindow().getDecorView(), TextView.class, "예약 확정") != null);
    BookingsApi.Booking b = bookings().get(0);
    // A booking holds the pass: one granted, none remaining.
    assertEquals(0, ShopTest.remaining(server, student.id, "human"));
    view(screen, "예약 시간 변경").performClick();
    book(screen, emma().get(2));
    // Identity comparison: the server changes this booking object in place, so b sees the new
    // slot.
    until(() -> b.slot == emma().get(2) && screen.data != null && !screen.busy);
    // Rescheduling moves the held pass with the booking and takes no second one.
    assertEquals(0, ShopTest.remaining(server, student.id, "human"));
    view(screen, "예약 취소 · 수강권 반환").performClick();
    confirm(screen);
    until(() -> "cancelled".equals(b.status));
    // Cancelling returns the held pass.
    assertEquals(1, ShopTest.remaining(server, student.id, "human"));
  }

  @Test public void noPassNoBooking() {
    BookingsActivity screen = open();
    book(screen, emma().get(1));
    until(() -> "사람 강사 수강권이 없어요. 내 수강권에서 남은 횟수를 확인하거나 수강권을 구매해주세요.".contentEquals(screen.status.getText()));
    assertTrue(bookings().isEmpty());
  }

  @Test public void rescheduleToAnEarlierSlotIsRefused() throws Exception {
    server.grantPass(student.id, "human", 1);
    BookingsActivity screen = open();
    book(screen, emma().get(1));
    BookingsApi.Booking b = bookings().get(0);
    // Waits until the screen has loaded the booking, so the action below goes out against current
    // data.
    until(() -> !screen.busy && screen.data.optJSONArray("bookings").length() == 1);
    // Slot 0 starts 3 minutes after the server, earlier than slot 1 and inside the 5-minute limit,
    // so the server must refuse.
    screen.action("/api/bookings/" + b.id + "/reschedule", new JSONObject().put("slotId", emma().get(0).id), false);
    until(() -> "같은 선생님·과정에서 지금부터 5분 넘게 남은 시간으로만 바꿀 수 있어요.".contentEquals(screen.status.getText()));
    assertEquals(emma().get(1), b.slot);
  }

  @Test public void joinInTheWindowWaitsForTheTeachersCall() {
    server.grantPass(student.id, "human", 1);
    BookingsActivity screen = open();
    book(screen, emma().get(0)); // starts within 3 minutes: the door is open
    until(() -> "수업 참여 준비".contentEquals(screen.page.action.getText()) && screen.page.action.isEnabled());
    screen.page.action.performClick();
    // Preparation requires the audio check box before the dialog is confirmed.
    screen.preparationAudio.setChecked(true);
    confirm(screen);
    until(() -> shadowOf(screen).peekNextStartedActivity() != null);
    Intent room = shadowOf(screen).getNextStartedActivity();
    assertEquals("booking_join", room.getAction());
    // The started intent is handed to the home screen, which must start CallService with "wait".
    MainActivity home = Robolectric.buildActivity(MainActivity.class, room).setup().get();
    Intent wait = shadowOf(home).getNextStartedService();
    assertEquals("wait", wait.getAction());
    ServiceController<CallService> service = Robolectric.buildService(CallService.class, wait).create().startCommand(0, 1);
    until(() -> "전화 수신 대기 중".equals(CallApp.app.status));
    service.destroy();
  }

  @Test public void joinOutsideTheWindowIsRefused() throws Exception {
    server.grantPass(student.id, "human", 1);
    BookingsActivity screen = open();
    book(screen, emma().get(1));
    until(() -> !screen.busy && screen.data.optJSONArray("bookings").length() == 1);
    JSONObject booked = screen.data.optJSONArray("bookings").getJSONObject(0);
    // Slot 1 starts 60 minutes out, beyond the 5-minute join window. The screen refuses locally
    // first; the request below checks that the server refuses too.
    screen.prepareJoin(booked);
    assertEquals("수업 5분 전부터 예약 종료 시각까지 입장할 수 있어요.", screen.status.getText().toString());
    screen.action("/api/bookings/" + booked.getString("id") + "/join", new JSONObject(), true);
    until(() -> "입장 시간이 아니에요. 수업 5분 전부터 예약 종료 시각까지 입장할 수 있어요.".contentEquals(screen.status.getText()));
    assertNull(shadowOf(screen).peekNextStartedActivity());
  }

  @Test public void noticesGetTheirReadMarkAndPastBookingsOpenTheirResult() {
    server.grantPass(student.id, "human", 1);
    BookingsActivity screen = open();
    book(screen, emma().get(2));
    until(() -> find(screen.getWindow().getDecorView(), TextView.class, "알림 확인") != null && !screen.busy);
    view(screen, "알림 확인").performClick();
    until(() -> find(screen.getWindow().getDecorView(), TextView.class, "알림 확인") == null && !screen.busy);
    BookingsApi.Booking b = bookings().get(0);
    String call = State.uuid();
    synchronized (server.state) { b.status = "completed"; b.callId = call; } // what the call area leaves behind
    // The screen shows the changed status only after it reloads.
    screen.load(); until(() -> find(screen.getWindow().getDecorView(), TextView.class, "수업 완료") != null);
    view(screen, "수업 결과·녹음·영상").performClick();
    Intent result = shadowOf(screen).getNextStartedActivity();
    assertEquals(LessonResultActivity.class.getName(), result.getComponent().getClassName());
    assertEquals(call, result.getStringExtra("lessonId"));
  }
}
