package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.BackendReplacementTest.until;
import static com.peltedor.call.HomeTest.account;
import static com.peltedor.call.HomeTest.call;
import static com.peltedor.call.HomeTest.student;
import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import backend.FriendsApi;
import backend.State;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** BuddyPanel on the lessons tab against the server replacement; the other students act over HTTP and /signal (issue 7, job 7). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest extends ServerFixture {
  @Test public void findRequestAnswerBlockAndDialFriends() throws Exception {
    // Only me is signed in on this phone's prefs. 박준 and 한소라 have sessions alone and act over
    // HTTP.
    State.Session me = student(server, prefs, "minji@example.com", "김민지"), jun = account(server, "jun@example.com", "박준"), sora = account(server, "sora@example.com", "한소라");
    MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
    home.selectTab(1);
    BuddyPanel panel = home.buddyPanel;
    until(() -> panel.data != null && !panel.busy);
    tap(panel.root, "+ 친구 ID로 추가 · 내 ID 공유");
    // FriendsApi.code reads server state, so it runs under the state lock.
    synchronized (server.state) { assertEquals(FriendsApi.code(server, me.accountId), panel.myId.getText().toString()); }
    // A well-formed ID that matches no account must end in the not-found message.
    panel.idSearch.setText("0123456789ABCDEF"); tap(panel.manage, "ID로 찾기");
    until(() -> panel.manageMessage.getText().toString().equals("일치하는 친구를 찾지 못했어요. 다시 확인해주세요."));
    // Request by ID, then cancel it.
    panel.idSearch.setText(call(server, jun.token, "GET", "/api/friends", null).getString("code").toLowerCase()); tap(panel.manage, "ID로 찾기");
    until(() -> !panel.busy && panel.searchResultDialog != null);
    panel.searchResultDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !panel.busy && find(panel.manage, TextView.class, "수락을 기다리고 있어요.") != null);
    tap(panel.manage, "요청 취소");
    until(() -> !panel.busy && find(panel.manage, TextView.class, "수락을 기다리고 있어요.") == null);
    // Found by e-mail; a request from 한소라 is declined.
    tap(panel.manage, "가입 이메일로 찾기");
    panel.search.setText("sora@example.com"); panel.searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !panel.busy && panel.searchResultDialog != null);
    assertEquals("한소라 · 친구 추가", shadowOf(panel.searchResultDialog).getTitle().toString());
    // After the cancel, 박준 sees no relation to me: the status is "none".
    assertEquals("none", status(jun.token, me.accountId));
    panel.searchResultDialog.dismiss();
    // My own friend code, which the other students post to send me requests.
    String code = call(server, me.token, "GET", "/api/friends", null).getString("code");
    call(server, sora.token, "POST", "/api/friends/requests", new JSONObject().put("code", code));
    // Reloads so the panel picks up the request made over HTTP.
    panel.load(); until(() -> !panel.busy && find(panel.manage, TextView.class, "거절") != null);
    tap(panel.manage, "거절");
    until(() -> !panel.busy && find(panel.manage, TextView.class, "거절") == null);
    // 박준's request is accepted, the friendship removed, asked and accepted again.
    for (String end : new String[] {"remove", "keep"}) {
      call(server, jun.token, "POST", "/api/friends/requests", new JSONObject().put("code", code));
      panel.load(); until(() -> !panel.busy && find(panel.manage, TextView.class, "수락") != null);
      tap(panel.manage, "수락");
      until(() -> !panel.busy && find(panel.list, TextView.class, "박준") != null);
      if (end.equals("keep")) break;
      // Menu item 0 is remove; the positive button confirms it.
      tap(panel.list, "박준 친구 관리"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
      ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      until(() -> !panel.busy && find(panel.list, TextView.class, "박준") == null);
    }
    // 박준 has not turned on receiving yet, so he shows as not waiting.
    assertNotNull(find(panel.list, TextView.class, "지금은 수신 대기 중이 아니에요"));
    // 박준 receives friend calls and waits on /signal: available; a past call shows in the recent calls.
    call(server, jun.token, "POST", "/api/friends/settings", new JSONObject().put("receiving", true));
    WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder().url(server.base().replace("http", "ws") + "/signal").build(), new WebSocketListener() {});
    // The first message identifies the socket by 박준's device token. The second marks him
    // available.
    socket.send(new JSONObject().put("token", jun.device).toString()); socket.send(new JSONObject().put("type", "availability").put("available", true).toString());
    until(() -> { synchronized (server.state) { return FriendsApi.available(server, jun.accountId); } });
    // A call made two minutes ago that lasted 60 000 ms, shown below as "60초".
    long t = System.currentTimeMillis() - 120_000;
    synchronized (server.state) { server.state.table("friendCalls").put(State.uuid(), new JSONObject().put("caller", me.accountId).put("callee", jun.accountId).put("mode", "video")
        .put("status", "ended").put("connectedAt", t).put("endedAt", t + 60_000).put("createdAt", t)); }
    panel.load(); until(() -> !panel.busy && find(panel.list, TextView.class, "지금 통화 가능") != null);
    assertNotNull(find(panel.manage, TextView.class, "영상 · 통화 종료 · 60초"));
    // The panel clears manageDialog on dismiss; waiting for that keeps later taps off the old
    // dialog.
    panel.manageDialog.dismiss(); until(() -> panel.manageDialog == null);
    // Receive-and-record settings, then a voice dial hands the request to CallService.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    tap(panel.root, "통화 수신·녹음 설정");
    // Idles the main looper so the dialog's views exist before the checkboxes are searched.
    AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog(); shadowOf(Looper.getMainLooper()).idle();
    find(settings.getWindow().getDecorView(), CheckBox.class, "수락한 친구의 전화 받기").performClick();
    find(settings.getWindow().getDecorView(), CheckBox.class, "양쪽 음성이 서로의 기기에 녹음됨을 확인합니다.").performClick();
    // Drains services started earlier, so the next one read is the one the settings save starts.
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {}
    settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !panel.busy && panel.data.optBoolean("receiving"));
    // Turning on receiving starts CallService with the "wait" action.
    assertEquals("wait", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    tap(panel.list, "박준 음성 전화");
    Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("friendDial", dial.getAction());
    // The dial request travels as a JSON string extra. Its friendId must resolve to 박준.
    JSONObject request = new JSONObject(dial.getStringExtra("request"));
    assertEquals("voice", request.getString("mode"));
    synchronized (server.state) { assertEquals(jun.accountId, FriendsApi.friend(server, me.accountId, request.getString("friendId")).id); }
    // Block, then unblock from the request list.
    tap(panel.list, "박준 친구 관리"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> !panel.busy && find(panel.list, TextView.class, "박준") == null);
    // While blocked, 박준's new request is refused with 409.
    assertEquals(409, code(jun.token, "POST", "/api/friends/requests", new JSONObject().put("code", code)));
    tap(panel.root, "+ 친구 ID로 추가 · 내 ID 공유");
    tap(panel.manage, "차단 해제");
    until(() -> !panel.busy && find(panel.manage, TextView.class, "차단 해제") == null);
    // After an unblock the relation reads "removed", not "none".
    assertEquals("removed", status(jun.token, me.accountId));
    socket.close(1000, "done");
  }

  /** The friend-search status of target as the holder of session sees it, by the target's e-mail. */
  String status(String session, String target) throws Exception {
    // The e-mail is read under the state lock.
    String email; synchronized (server.state) { email = server.state.accounts.get(target).email; }
    return call(server, session, "POST", "/api/friends/search", new JSONObject().put("email", email)).getString("status");
  }
  /**
   * Unlike HomeTest.call this returns the status code without asserting success. body must not be
   * null.
   */
  int code(String session, String method, String path, JSONObject body) throws Exception {
    try (okhttp3.Response r = new OkHttpClient().newCall(new Request.Builder().url(server.base() + path).header("Authorization", "Bearer " + session)
        .method(method, okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json"))).build()).execute()) { return r.code(); }
  }
}
