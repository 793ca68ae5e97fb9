package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.HomeTest.student;
import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;
import backend.NotificationsApi;
import backend.State;
import com.google.firebase.messaging.RemoteMessage;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notice inbox, learning reminders and booking and call pushes against the server replacement (issue 7, jobs 4-6). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends ServerFixture {
  Application app;

  @Before public void start() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Without this permission, posting notifications is blocked on recent Android versions.
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @Test public void inboxListsNoticesOpensOwnNoticeAndSavesReminderSettings() throws Exception {
    State.Session me = student(server, prefs, "minji@example.com", "김민지"), other = HomeTest.account(server, "jun@example.com", "박준");
    NotificationsApi.Notice mine, theirs;
    synchronized (server.state) {
      // All notices are due an hour ahead.
      mine = NotificationsApi.learning(server, me.accountId, "복습 알림", "교정한 표현 3개가 기다려요.", System.currentTimeMillis() + 3_600_000);
      // The booking runs from 1 h to 1 h 15 min ahead (3,600,000 to 4,500,000 ms), matching "15분"
      // in its text.
      NotificationsApi.booking(server, me.accountId, State.uuid(), "confirmed", System.currentTimeMillis() + 3_600_000, System.currentTimeMillis() + 4_500_000, "예약이 확정됐어요", "Emma Clark · 15분");
      theirs = NotificationsApi.learning(server, other.accountId, "남의 알림", "보이면 안 돼요.", System.currentTimeMillis() + 3_600_000);
    }
    NotificationInboxActivity inbox = Robolectric.buildActivity(NotificationInboxActivity.class,
        new Intent(app, NotificationInboxActivity.class).putExtra("noticeId", mine.id).putExtra("accountId", me.accountId)).setup().get();
    until(() -> inbox.status.getText().toString().equals("최근 알림이에요."));
    assertNotNull(find(inbox.rows, TextView.class, "예약이 확정됐어요"));
    // The other account's notice must not be listed.
    assertNull(find(inbox.rows, TextView.class, "남의 알림"));
    until(() -> find(inbox.opened, TextView.class, "교정한 표현 3개가 기다려요.") != null);
    // Unticks review reminders; the server then stores reviewEnabled false.
    find(inbox.settings, CheckBox.class, "복습 알림 받기").performClick();
    tap(inbox.settings, "알림 설정 저장");
    until(() -> inbox.status.getText().toString().equals("알림 설정을 저장했어요."));
    synchronized (server.state) { assertFalse(server.state.<JSONObject>table("notificationSettings").get(me.accountId).getBoolean("reviewEnabled")); }
    // A notice named for another account is not fetched.
    inbox.onNewIntent(new Intent().putExtra("noticeId", theirs.id).putExtra("accountId", other.accountId));
    until(() -> find(inbox.opened, TextView.class, "현재 로그인한 학생의 알림만 열 수 있어요.") != null);
  }

  @Test public void newTokenRegistersAndLearningPushPostsReminderThatOpensTheInbox() throws Exception {
    State.Session me = student(server, prefs, "sora@example.com", "한소라");
    // A new token is sent to the server, which keeps it in notificationDevices.
    fcm().onNewToken("fcm-token-1");
    until(() -> { synchronized (server.state) { return server.state.table("notificationDevices").values().toString().contains("fcm-token-1"); } });
    synchronized (server.state) {
      // A review time of 00:00 has already passed whatever the time of day, so this round reminds
      // this student.
      server.state.<JSONObject>table("notificationSettings").put(me.accountId, new JSONObject().put("reviewEnabled", true).put("bookingEnabled", true).put("reviewTime", "00:00"));
      NotificationsApi.remind(server, System.currentTimeMillis());
    }
    // Seeded students with a device may be reminded in the same round, so the push is the one sent to this device.
    JSONObject push = null;
    // If no push went to this token, push stays null and the next line throws.
    synchronized (server.state) { for (Object sent : server.state.table("pushes").values()) if (((JSONObject) sent).getString("token").equals("fcm-token-1")) push = ((JSONObject) sent).getJSONObject("data"); }
    assertEquals("learning", push.getString("type"));
    // An expired copy is dropped; the live one is posted on the learning channel.
    fcm().onMessageReceived(message(new JSONObject(push.toString()).put("expiresAt", "1000")));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
    fcm().onMessageReceived(message(push));
    List<Notification> posted = shadowOf(manager).getAllNotifications();
    assertEquals(1, posted.size());
    assertEquals("learning-reminders", posted.get(0).getChannelId());
    // 0/4 because this student has done no learning today.
    assertEquals("복습 알림 · 오늘의 학습 0/4", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
    NotificationInboxActivity inbox = Robolectric.buildActivity(NotificationInboxActivity.class, open).setup().get();
    until(() -> find(inbox.opened, TextView.class, "오늘의 학습이 4단계 남았어요. 교정한 표현을 다시 만나볼까요?") != null);
    // A learning push expires at the next midnight in Asia/Seoul, in epoch ms.
    assertEquals(LocalDate.now(ZoneId.of("Asia/Seoul")).plusDays(1).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli(), push.getLong("expiresAt"));
  }

  @Test public void bookingPushesPostOnlyForThisAccountAndIncomingStartsTheCallService() throws Exception {
    State.Session me = student(server, prefs, "hana@example.com", "이하나");
    String booking = State.uuid(); long startsAt = System.currentTimeMillis() + 3_600_000;
    // FCM data values are strings, so numbers are sent as strings.
    JSONObject push = new JSONObject().put("type", "booking").put("accountId", me.accountId).put("bookingId", booking).put("event", "reminder")
        .put("startsAt", String.valueOf(startsAt)).put("expiresAt", String.valueOf(startsAt + 900_000)).put("noticeId", State.uuid());
    // A push for another account and one with a bookingId that is not a uuid are both dropped;
    // nothing is posted before the real one.
    fcm().onMessageReceived(message(new JSONObject(push.toString()).put("accountId", State.uuid())));
    fcm().onMessageReceived(message(new JSONObject(push.toString()).put("bookingId", "b-1")));
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertEquals(0, shadowOf(manager).getAllNotifications().size());
    fcm().onMessageReceived(message(push));
    Notification posted = shadowOf(manager).getAllNotifications().get(0);
    assertEquals("lesson-bookings", posted.getChannelId());
    assertEquals("5분 뒤 수업이 시작돼요", posted.extras.getString(Notification.EXTRA_TITLE));
    // A call push that expires 30 s from now starts the call service with the whole payload.
    fcm().onMessageReceived(message(new JSONObject().put("type", "incoming").put("kind", "lesson").put("expiresAt", String.valueOf(System.currentTimeMillis() + 30_000))));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals("push", started.getAction());
    assertTrue(started.getStringExtra("payload").contains("lesson"));
  }

  /**
   * A fresh service each call, created the way the system would start it.
   */
  static CallMessagingService fcm() { return Robolectric.buildService(CallMessagingService.class).create().get(); }
  /**
   * Every value goes into the Bundle as a string, the only type FCM data carries.
   */
  static RemoteMessage message(JSONObject data) { Bundle b = new Bundle(); for (String k : data.keySet()) b.putString(k, data.optString(k)); return new RemoteMessage(b); }
}
