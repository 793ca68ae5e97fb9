package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import backend.BookingsApi;
import backend.HomeApi;
import backend.Server;
import backend.State;
import java.util.concurrent.TimeUnit;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The home, review and my tabs and the call settings dialog against the server replacement (issue 7, jobs 1-3). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends ServerFixture {
  @Test public void homeTabShowsTodayBookingWeekAndPassesAndReloadsOnResume() throws Exception {
    State.Session me = student(server, prefs, "minji@example.com", "김민지");
    String lesson = State.uuid();
    // One 15-minute lesson is logged today, and two human passes are granted.
    synchronized (server.state) { HomeApi.activity(server, me.accountId, "lesson", lesson, 15); server.grantPass(me.accountId, "human", 2); }
    BookingsApi.Slot slot = null;
    // Picks the earliest slot starting more than 30 minutes from now. Booking it takes one human
    // pass, so the pass line later shows "강사 1". If no slot qualifies, slot stays null and the
    // next line fails.
    synchronized (server.state) { for (BookingsApi.Slot s : server.state.<BookingsApi.Slot>table("slots").values()) if (s.startsAt > System.currentTimeMillis() + 30 * 60_000 && (slot == null || s.startsAt < slot.startsAt)) slot = s; }
    call(server, me.token, "POST", "/api/bookings", new JSONObject().put("slotId", slot.id));
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); MainActivity home = c.get();
    // heroTitle stays null until the first load has finished.
    until(() -> home.todayLearning.heroTitle != null && home.todayLearning.heroTitle.getText().toString().equals("수업 결과 확인"));
    until(() -> home.dashboard.bookingTime.getText().toString().equals("Emma Clark · 15분"));
    assertEquals("예약 확정", home.dashboard.bookingNote.getText().toString());
    until(() -> home.dashboard.passLine.getText().toString().equals("수강권 · 음성 AI 0 · 디지털 휴먼 0 · 강사 1"));
    until(() -> home.dashboard.weekDays.getChildCount() == 7);
    boolean todayActive = false;
    // Only one of the seven days needs to carry today's marker.
    for (int i = 0; i < 7; i++) todayActive |= String.valueOf(home.dashboard.weekDays.getChildAt(i).getContentDescription()).contains("오늘, 학습함");
    assertTrue(todayActive);
    assertEquals("수업 결과 보기", home.todayLearning.primary.getText().toString());
    home.todayLearning.primary.performClick();
    Intent opened = shadowOf(home).getNextStartedActivity();
    assertEquals(LessonResultActivity.class.getName(), opened.getComponent().getClassName());
    assertEquals(lesson, opened.getStringExtra("lessonId"));
    // Marking the result viewed and then pausing and resuming must reload, moving the hero card on
    // to review.
    call(server, me.token, "POST", "/api/daily-learning/results/" + lesson + "/viewed", new JSONObject());
    c.pause().resume();
    until(() -> home.todayLearning.heroTitle != null && home.todayLearning.heroTitle.getText().toString().equals("표현 복습"));
    // A step entry that is not an object lands in the choice's catch instead of a NullPointerException.
    JSONObject broken = new JSONObject().put("nextKey", "review").put("nextAction", new JSONObject().put("type", "review")).put("steps", new JSONArray().put("review"));
    assertThrows(IllegalStateException.class, () -> StudentNextAction.choose(broken, null, null, null));
  }

  @Test public void reviewAndMyTabsShowDueCardsProfileGrowthAndWallet() throws Exception {
    State.Session me = student(server, prefs, "jun@example.com", "박준");
    String card = State.uuid();
    synchronized (server.state) {
      HomeApi.activity(server, me.accountId, "lesson", State.uuid(), 15); server.grantPass(me.accountId, "voice", 3);
      // A correction card as the learning area keeps it, due now.
      server.state.table("reviewCards").put(card, new JSONObject().put("id", card).put("accountId", me.accountId).put("original", "I goed to school.").put("improved", "I went to school.")
          .put("hidden_at", JSONObject.NULL).put("due_at", System.currentTimeMillis() - 1000).put("version", 1));
      // Links the card to the day's activity as an expression.
      HomeApi.activity(server, me.accountId, "expression", card, 0);
    }
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    home.selectTab(2);
    // The card counts as due because due_at is one second in the past and hidden_at is null.
    until(() -> home.dashboard.reviewCount.getText().toString().equals("1개"));
    assertEquals("“I goed to school.”", home.dashboard.reviewSentence.getText().toString());
    home.dashboard.reviewStart.performClick();
    assertEquals("due", shadowOf(home).getNextStartedActivity().getStringExtra("filter"));
    tap(home.pages[2], "발음 연습");
    assertEquals(card, shadowOf(home).getNextStartedActivity().getStringExtra("cardId"));
    home.selectTab(3);
    until(() -> home.dashboard.myName.getText().toString().equals("박준") && home.dashboard.myBalances[0].getText().toString().equals("3회"));
    assertEquals("현재 수준 A2", home.dashboard.myLevelText.getText().toString());
    // The stats are one lesson, one expression and 15 minutes, all from the activity logged above.
    until(() -> home.dashboard.myStatValues[2].getText().toString().equals("15분"));
    assertEquals("1회", home.dashboard.myStatValues[0].getText().toString());
    assertEquals("1개", home.dashboard.myStatValues[1].getText().toString());
    // Only voice passes were granted, so this balance stays at 0.
    assertEquals("0회", home.dashboard.myBalances[2].getText().toString());
    tap(home.pages[3], "알림");
    assertEquals(NotificationInboxActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    tap(home.pages[3], "계정 관리");
    assertEquals("account", shadowOf(home).getNextStartedActivity().getStringExtra("section"));
  }

  @Test public void settingsDialogKeepsConsentsAndPairsADeviceByCode() throws Exception {
    student(server, prefs, "sora@example.com", "한소라");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    home.selectTab(3);
    tap(home.pages[3], "통화·녹음 설정");
    View dialog = dialogView();
    // The section headers ending in "+" must be expanded before their checkboxes can be found.
    tap(dialog, "녹음·영상 저장 동의  +");
    CheckBox consent = find(dialog, CheckBox.class, "통화 중 양쪽 음성을 이 휴대폰에 저장합니다.");
    consent.performClick();
    // The consent is written to prefs on the click itself, with no save button.
    assertTrue(prefs.getBoolean("consent", false));
    find(dialog, CheckBox.class, "상대방 동의를 확인하고 양쪽 영상·음성도 저장합니다.").performClick();
    assertTrue(prefs.getBoolean("recordVideo", false));
    tap(dialog, "전화 수신 설정  +"); tap(dialog, "전체 화면 수신 설정");
    assertEquals(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(home).getNextStartedActivity().getAction());
    tap(dialog, "기기 연결 고급 설정 펼치기"); tap(dialog, "코드로 연결하고 수신 대기");
    // With an account signed in, the code button does not pair; it reports the linked account
    // instead.
    assertEquals("학생 계정이 연결되어 있습니다. 전화는 자동으로 수신됩니다.", CallApp.app.status);
    // Pairing is open only without an account: the home stays up without one while an account closure is pending.
    prefs.edit().remove("accountId").remove("accountSession").remove("token").putString("closureReceipt", "r").commit();
    MainActivity bare = Robolectric.buildActivity(MainActivity.class).setup().get();
    View settings = bare.dashboard.settings;
    find(settings, CheckBox.class, "통화 중 양쪽 음성을 이 휴대폰에 저장합니다.").setChecked(true);
    // A wrong code must fail with the message before the accepted code is tried.
    bare.server.setText(prefs.getString("server", "")); bare.name.setText("한소라"); bare.code.setText("000000");
    tap(settings, "코드로 연결하고 수신 대기");
    until(() -> CallApp.app.status.equals("연결 실패: 강사 연결 코드를 확인해주세요."));
    bare.code.setText("482913");
    // Drains earlier services so the wait below comes from this pairing.
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {}
    tap(settings, "코드로 연결하고 수신 대기");
    until(() -> !prefs.getString("token", "").isEmpty());
    State.Device device;
    // A device paired by code carries no account, only the entered name.
    synchronized (server.state) { device = server.state.devices.get(prefs.getString("token", "")); assertNotNull(device); assertEquals(null, device.accountId); assertEquals("한소라", device.name); }
    until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
    Intent wait = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("wait", wait.getAction());
    // Robolectric does not run started services, so the service is built by hand to bring the
    // device online on /signal.
    Robolectric.buildService(CallService.class, wait).create().startCommand(0, 1);
    until(() -> { synchronized (server.state) { return server.signal.online.containsKey(device.token); } });
  }

  /** A signed-in student on this phone (prefs as login leaves them). */
  static State.Session student(Server server, SharedPreferences prefs, String email, String name) {
    State.Session session = account(server, email, name);
    // The same keys a login leaves behind: account, session, device token and name.
    prefs.edit().putString("accountId", session.accountId).putString("accountSession", session.token).putString("token", session.device).putString("name", name).commit();
    return session;
  }
  /** Another student's account and session (a second phone, driven over HTTP). */
  static State.Session account(Server server, String email, String name) {
    // Every test account shares this password and signs in on a new device.
    synchronized (server.state) { State.Account a = server.state.add(State.uuid(), "student", email, name); a.password("password-1234"); return server.state.signIn(a, server.state.device(a.id)); }
  }
  static JSONObject call(Server server, String session, String method, String path, JSONObject body) throws Exception {
    Request.Builder b = new Request.Builder().url(server.base() + path).header("Authorization", "Bearer " + session);
    // Without a body the builder's default GET is used and method is ignored.
    if (body != null) b.method(method, RequestBody.create(body.toString(), MediaType.get("application/json")));
    try (Response r = new OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build().newCall(b.build()).execute()) {
      // A non-JSON body throws before the assert. The failure message carries the path and the
      // response.
      JSONObject json = new JSONObject(r.body().string()); assertTrue(path + " " + json, r.isSuccessful()); return json;
    }
  }
  /** Clicks the view whose text or description is text, or its nearest clickable parent. */
  static void tap(View root, String text) {
    View v = find(root, TextView.class, text);
    if (v == null) v = described(root, text);
    assertNotNull(text, v);
    while (!v.hasOnClickListeners()) v = (View) v.getParent();
    v.performClick();
  }
  static View described(View v, String text) {
    // A description only counts on a view that is itself clickable.
    if (text.contentEquals(String.valueOf(v.getContentDescription())) && v.hasOnClickListeners()) return v;
    if (v instanceof android.view.ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { View f = described(g.getChildAt(i), text); if (f != null) return f; }
    return null;
  }
  static View dialogView() { Dialog d = ShadowDialog.getLatestDialog(); return d.getWindow().getDecorView(); }
}
