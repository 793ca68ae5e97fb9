package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.VoiceLessonTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import backend.AiLessonsApi;
import backend.Server;
import backend.State;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The small-talk settings panel on the account screen (SmallTalkSettings) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SmallTalkTest {
  Server server; SharedPreferences prefs; State.Account student; AiLessonsApi.SmallTalk talk;
  StudentAccountActivity screen; CheckBox camera, remember;

  @Before public void start() throws Exception {
    server = new Server(); prefs = RuntimeEnvironment.getApplication().getSharedPreferences("call", 0);
    prefs.edit().putString("server", server.start()).commit();
    student = VoiceLessonTest.student(server, prefs, "ara@example.com", "이아라");
    // Two things the student told the digital human in earlier lessons, remembered by choice.
    talk = new AiLessonsApi.SmallTalk(); talk.version = 1; talk.remember = true;
    talk.facts.add(Server.json("id", State.uuid(), "quote", "I have a cat named Bori.")); talk.facts.add(Server.json("id", State.uuid(), "quote", "I started running."));
    // The server's threads share this table, so it is written under the state lock.
    synchronized (server.state) { server.state.table("smallTalk").put(student.id, talk); }
    screen = Robolectric.buildActivity(StudentAccountActivity.class).setup().get();
    camera = (CheckBox) view(screen, "카메라로 가볍게 인사하기"); remember = (CheckBox) view(screen, "내가 직접 말한 일상 이야기를 기억하기");
    // The camera box stays disabled until the settings have loaded.
    until(camera::isEnabled);
  }
  @After public void stop() { server.stop(); }

  @Test public void cameraGreetingAndMemoriesAreChangedAndDeleted() {
    assertTrue(remember.isChecked());
    camera.performClick();
    until(() -> shown("웹과 앱에 같은 설정이 반영됐어요.") && camera.isEnabled());
    // "talk" is the very object the server holds, so its changes are read under the lock.
    synchronized (server.state) { assertTrue(talk.camera); assertEquals(2, talk.version); }
    view(screen, "I have a cat named Bori.");
    // Child 1 of the list is the Bori row; the remaining fact shows which one was deleted.
    delete(screen.smallTalkSettings.memories.getChildAt(1));
    until(() -> { synchronized (server.state) { return talk.facts.size() == 1; } });
    synchronized (server.state) { assertEquals("I started running.", talk.facts.get(0).optString("quote")); }
    // The controls are disabled while a request runs; each step waits for them before the next
    // one.
    until(camera::isEnabled);
    delete(view(screen, "잡담 기억과 인사 기록 모두 지우기"));
    until(() -> shown("아직 저장된 잡담 기억이 없어요."));
    synchronized (server.state) { assertTrue(talk.facts.isEmpty()); }
  }

  @Test public void aChoiceMadeOnAnotherDeviceFirstIsAVersionConflict() throws Exception {
    // Another client changes both choices at version 1, which moves the server to version 2 before
    // the app's change.
    RequestBody change = RequestBody.create("{\"cameraEnabled\":false,\"rememberEnabled\":false,\"version\":1}", MediaType.get("application/json"));
    try (Response r = new OkHttpClient().newCall(new Request.Builder().url(prefs.getString("server", "") + "/avatar/api/smalltalk")
        .header("Authorization", "Bearer " + prefs.getString("accountSession", "")).patch(change).build()).execute()) { assertTrue(r.isSuccessful()); }
    // The app's change still carries version 1, so the server refuses it as a conflict.
    camera.performClick();
    until(() -> shown("다른 기기에서 인사 설정이 바뀌었어요. 다시 불러와 선택해주세요.") && camera.isEnabled());
    assertFalse(camera.isChecked());
    // The remember box is not refreshed by the conflict; only a reload brings the server's value.
    assertTrue(remember.isChecked());
    // The refused change left the server untouched: both choices off, version 2.
    synchronized (server.state) { assertFalse(talk.camera || talk.remember); assertEquals(2, talk.version); }
    view(screen, "인사 설정 다시 불러오기").performClick();
    until(() -> camera.isEnabled() && !remember.isChecked());
  }

  /** Taps a delete button and confirms its dialog. */
  static void delete(android.view.View button) {
    button.performClick();
    // Confirms through the positive button of the most recently shown dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }
  boolean shown(String text) { return VoiceLessonTest.find(screen.getWindow().getDecorView(), text) != null; }
}
