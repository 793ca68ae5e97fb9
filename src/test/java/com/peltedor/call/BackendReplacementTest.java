package com.peltedor.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import backend.State;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The app's account screens and call service against the server replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class BackendReplacementTest extends ServerFixture {
  @Test public void newStudentSignsUpAndLandsOnTheHomeTabs() {
    Activity account = Robolectric.buildActivity(StudentAccountActivity.class).setup().get();
    view(account, "이메일로 가입하기").performClick();
    TextView terms = view(account, "(필수) 이용약관에 동의합니다."), privacy = view(account, "(필수) 개인정보 처리 안내를 확인했습니다.");
    // A click on a disabled check box does nothing, so both must be enabled before they are
    // clicked below.
    until(terms::isEnabled);
    field(account, "이메일").setText("minji@example.com");
    field(account, "비밀번호 (10자 이상)").setText("correct-horse-1");
    field(account, "학생 이름").setText("김민지");
    terms.performClick(); privacy.performClick();
    view(account, "동의하고 가입하기").performClick();
    // The next activity starts on the main looper once the sign-up reply arrives; peek leaves it
    // queued for the get that follows.
    until(() -> shadowOf(account).peekNextStartedActivity() != null);
    Intent next = shadowOf(account).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    State.Account created;
    // The server changes its state on its own threads, so every read here holds the state's lock.
    synchronized (server.state) { created = server.state.byEmail("minji@example.com"); }
    assertEquals(created.id, prefs.getString("accountId", ""));
    assertTrue(created.matches("correct-horse-1"));
    MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    assertFalse(home.isFinishing());
    for (int i = 0; i < StudentTabs.COUNT; i++) { assertEquals(StudentTabs.LABELS[i], home.tabs[i].getText().toString()); assertTrue(home.tabs[i].isShown()); }
    until(() -> home.homeGreeting.getText().toString().startsWith("김민지님"));
  }

  @Test public void wrongPasswordShowsTheServersError() {
    synchronized (server.state) { server.state.add(State.uuid(), "student", "jun@example.com", "박준").password("right-password-1"); }
    Activity account = Robolectric.buildActivity(StudentAccountActivity.class).setup().get();
    field(account, "이메일").setText("jun@example.com");
    field(account, "비밀번호 (10자 이상)").setText("wrong-password-1");
    view(account, "학생 로그인").performClick();
    until(() -> find(account.getWindow().getDecorView(), TextView.class, "이메일 또는 비밀번호가 맞지 않아요.") != null);
    // An empty default means a failed sign-in leaves no session stored.
    assertEquals("", prefs.getString("accountSession", ""));
    assertNull(shadowOf(account).peekNextStartedActivity());
  }

  @Test public void signalHandshakeLeavesCallServiceWaiting() {
    State.Device device;
    synchronized (server.state) {
      State.Account a = server.state.add(State.uuid(), "student", "sora@example.com", "한소라");
      device = server.state.device(a.id);
      // commit writes synchronously, so the service created next already reads the account, device
      // token and session.
      prefs.edit().putString("accountId", a.id).putString("token", device.token).putString("accountSession", server.state.signIn(a, device).token).commit();
    }
    ServiceController<CallService> service = Robolectric.buildService(CallService.class, new Intent().setAction("wait")).create().startCommand(0, 1);
    until(() -> "전화 수신 대기 중".equals(CallApp.app.status));
    // Waiting on the status alone is not enough: the server must also have marked the device
    // available and registered its signal socket.
    until(() -> { synchronized (server.state) { return device.available && server.signal.online.containsKey(device.token); } });
    assertTrue(CallApp.app.waiting);
    service.destroy();
  }

  /** Runs the main looper until the condition holds (background replies arrive through it), at most 60 s. */
  static void until(BooleanSupplier condition) { until(condition, 60_000); }
  static void until(BooleanSupplier condition, long ms) {
    // The condition is checked before each round, so one that already holds returns without
    // idling. Each round idles and then sleeps 20 ms, so 60_000 ms allows at most about 3000
    // rounds.
    for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); ) { assertTrue("timed out", System.currentTimeMillis() < end); idle(); sleep(20); }
  }
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); } }
  static TextView view(Activity a, String text) { TextView v = find(a.getWindow().getDecorView(), TextView.class, text); assertNotNull(text, v); return v; }
  static EditText field(Activity a, String hint) { EditText v = find(a.getWindow().getDecorView(), EditText.class, hint); assertNotNull(hint, v); return v; }
  /** The first view of the type whose text (or, for an empty field, hint) is text. */
  static <T extends TextView> T find(View v, Class<T> type, String text) {
    // The hint counts only while the field is empty, so a field stops matching its hint once text
    // is set.
    if (type.isInstance(v)) { TextView t = (TextView) v; CharSequence shown = t.getText().length() == 0 && t.getHint() != null ? t.getHint() : t.getText();
      if (text.equals(shown.toString())) return type.cast(v); }
    // Depth-first in child order: the first match in the view tree wins.
    if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) { T found = find(g.getChildAt(i), type, text); if (found != null) return found; }
    return null;
  }
}
