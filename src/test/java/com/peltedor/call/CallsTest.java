package com.peltedor.call;

import static com.peltedor.call.BackendReplacementTest.find;
import static com.peltedor.call.HomeTest.account;
import static com.peltedor.call.HomeTest.student;
import static com.peltedor.call.HomeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.telecom.CallAudioState;
import android.widget.CheckBox;
import android.widget.TextView;
import backend.CallsApi;
import backend.PeerStandIn;
import backend.Server;
import backend.State;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import phone.CallHost;
import phone.HostMedia;

/** Lesson and friend calls between the app and the server's stand-in party, relayed over /signal (issue 8). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.Codec.class, HostMedia.Extractor.class, CallHost.Endpoints.class})
public class CallsTest extends CallFixture {
  State.Session me; MainActivity home;

  @Override void start(Server s) throws Exception {
    super.start(s);
    me = student(server, prefs, "minji@example.com", "김민지");
    HostMedia.player();
  }

  /** The home screen, and the CallService it starts, waiting on /signal. */
  void home() { home = Robolectric.buildActivity(MainActivity.class).setup().get(); until(this::waiting); }
  // The student counts as waiting once any of the account's signal sockets has its device marked
  // available.
  boolean waiting() { synchronized (server.state) { for (Server.Sock s : server.signal.of(me.accountId)) if (s.device.available) return true; return false; } }
  CallsApi.Call call() { return server.calls.latest(me.accountId); }
  PeerStandIn ring(String kind, String mode) throws Exception { PeerStandIn p = server.calls.ringStudent(me.accountId, kind, mode); until(() -> CallApp.app.ringing); return p; }
  void answer() { tap(home.getWindow().getDecorView(), "전화 받기"); until(() -> CallApp.app.connected && server.calls.party.state.equals("connected")); }
  void end() {
    tap(home.getWindow().getDecorView(), "통화 종료");
    // Ending a call asks for confirmation first.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Waits for saving to finish, so recording files and their metadata are final.
    until(() -> CallApp.app.callId == null && !service.get().isSaving());
  }
  // Each recording's metadata sits next to it as recordings/<id>.<ext>.json.
  JSONObject meta(String id, String ext) throws Exception { return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "recordings/" + id + "." + ext + ".json").toPath()), StandardCharsets.UTF_8)); }

  @Test public void waitsForCallsAndReconnects() throws Exception {
    Relay relay = new Relay(Integer.parseInt(server.base().replaceAll(".*:", "")));
    // Points the app at the relay, so the test can cut the link without stopping the server.
    prefs.edit().putString("server", "http://127.0.0.1:" + relay.port).commit();
    home();
    assertEquals("전화 수신 대기 중", CallApp.app.status);
    Server.Sock first;
    synchronized (server.state) { first = server.signal.of(me.accountId).get(0); assertEquals(1, first.data.get("observerCapability")); assertEquals(1, first.data.get("friendCapability")); }
    // The link drops (the relay goes down and comes back): the service reconnects after 5 s.
    relay.down();
    until(() -> CallApp.app.status.equals("수신 연결 끊김 · 재연결 중"));
    relay.up();
    until(() -> CallApp.app.status.equals("전화 수신 대기 중"));
    // Identity check: reconnecting must register a new socket rather than keep the old one.
    synchronized (server.state) { assertTrue(server.signal.of(me.accountId).get(0) != first); }
    relay.close();
  }

  @Test public void lessonCallRingsConnectsRecordsAndShowsTheFinishedLesson() throws Exception {
    home();
    PeerStandIn teacher = ring("lesson", "voice");
    // The ring notification on call-ring-v2 with the brand, over the telecom connection's incoming UI.
    NotificationManager n = app.getSystemService(NotificationManager.class);
    until(() -> shadowOf(n).getNotification(102) != null);
    assertEquals(NotificationManager.IMPORTANCE_HIGH, n.getNotificationChannel(CallService.RING).getImportance());
    Notification ringing = shadowOf(n).getNotification(102);
    assertEquals(CallService.RING, ringing.getChannelId());
    assertEquals("Learnex 회화 · Emma Clark", ringing.extras.getString(Notification.EXTRA_TITLE));
    assertNotNull(StudioConnectionService.current);
    assertEquals("/assets/brands/learnex.png", CallApp.app.callBrandLogo);
    // The logo path is relative to the server and must be served as PNG.
    try (Response logo = new OkHttpClient().newCall(new Request.Builder().url(server.base() + CallApp.app.callBrandLogo).build()).execute()) { assertEquals("image/png", logo.header("Content-Type")); }
    answer();
    // The teacher's offer carried the video line and the book channel; the book said hello both ways.
    until(() -> teacher.bookMessages > 0 && teacher.audioChunks > 0);
    assertTrue(CallApp.app.book.channel != null);
    tap(home.getWindow().getDecorView(), "마이크 끄기");
    until(() -> CallApp.app.service.roomMuted());
    tap(home.getWindow().getDecorView(), "카메라 켜기");
    // Turning the camera on asks for confirmation.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    until(() -> CallApp.app.cameraOn && teacher.videoFrames > 0 && teacher.events.contains("Emma Clark: student camera on"));
    tap(home.getWindow().getDecorView(), "전면·후면 카메라 전환");
    until(() -> !CallApp.app.frontCamera);
    String id = CallApp.app.callId;
    end();
    JSONObject wav = meta(id, "wav");
    assertTrue(wav.optBoolean("complete"));
    assertTrue(wav.optLong("localSamples") > 0 && wav.optLong("remoteSamples") > 0);
    assertEquals("lesson", wav.optString("kind"));
    until(() -> teacher.state.equals("ended"));
    assertEquals("ended", call().status);
    // The finished-lesson card: the classes tab with the lesson's records.
    until(() -> CallApp.app.completedHumanLesson != null && CallApp.app.completedHumanLesson.presented);
    assertEquals(1, home.selectedTab);
  }

  @Test public void staleAnswerRequestDoesNotAnswerTheNextCall() throws Exception {
    home();
    // With the microphone denied, the answer tap cannot take effect before the hangup.
    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
    ring("lesson", "voice");
    tap(home.getWindow().getDecorView(), "전화 받기");
    server.calls.hangup();
    until(() -> !CallApp.app.ringing && !service.get().isSaving());
    // Lets delayed work from the abandoned answer run out before the next ring.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ring("lesson", "voice");
    // Two seconds after the next ring, the old answer request must not have answered it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(CallApp.app.ringing);
    assertEquals("ringing", call().status);
  }

  @Test public void videoRecorderSavesTheSideBySideMp4AndRecovers() throws Exception {
    prefs.edit().putBoolean("recordVideo", true).commit();
    home();
    ring("lesson", "video");
    answer();
    until(() -> CallApp.app.remoteCamera && CallApp.app.remoteVideo.frames > 0);
    String id = CallApp.app.callId;
    assertEquals("recording", meta(id, "mp4").optString("status"));
    end();
    // Recorder writes finish in the background; the metadata is read only after they end.
    LessonVideoRecorder.awaitPendingWrites();
    JSONObject mp4 = meta(id, "mp4");
    assertEquals("saved", mp4.optString("status"));
    assertTrue(mp4.optBoolean("complete"));
    assertEquals(me.accountId, mp4.optString("accountId"));
    assertTrue(new File(app.getFilesDir(), "recordings/" + id + ".mp4").length() > 0);
    // The separate video track file must be gone once muxing has finished.
    assertFalse(new File(app.getFilesDir(), "recordings/" + id + ".mp4.video.mp4").exists());
    // A lesson cut off while recording is marked failed; one cut off while saving is muxed again.
    File dir = new File(app.getFilesDir(), "recordings");
    String cut = State.uuid(), saving = State.uuid();
    // A lesson left at "recording" must be marked failed by recover.
    LessonVideoRecorder.write(new File(dir, cut + ".mp4.json"), new JSONObject().put("accountId", me.accountId).put("callId", cut).put("complete", false).put("status", "recording"));
    Files.copy(new File(dir, id + ".wav").toPath(), new File(dir, saving + ".wav").toPath());
    // A lesson left at "saving" with a video track and a wav must be muxed again by recover.
    Files.write(new File(dir, saving + ".mp4.video.mp4").toPath(), new byte[] {1, 2, 3, 4});
    LessonVideoRecorder.write(new File(dir, saving + ".mp4.json"), new JSONObject().put("accountId", me.accountId).put("callId", saving).put("complete", false).put("status", "saving"));
    LessonVideoRecorder.recover(app);
    LessonVideoRecorder.awaitPendingWrites();
    assertEquals("failed", meta(cut, "mp4").optString("status"));
    assertEquals("saved", meta(saving, "mp4").optString("status"));
    assertTrue(new File(dir, saving + ".mp4").length() > 0);
  }

  @Test public void friendCallsOutAndIn() throws Exception {
    friend(); home();
    PeerStandIn phone = server.calls.friendOnline(me.accountId);
    home.selectTab(1);
    until(() -> home.buddyPanel.data != null && find(home.buddyPanel.list, TextView.class, "지금 통화 가능") != null);
    tap(home.buddyPanel.list, "박준 음성 전화");
    until(() -> phone.state.equals("incoming") && CallApp.app.callId != null);
    assertEquals("friend", call().kind);
    server.calls.answer();
    until(() -> CallApp.app.connected && phone.state.equals("connected"));
    assertNull(CallApp.app.book);
    service.get().finish("친구 통화 종료", true);
    until(() -> phone.state.equals("ended") && !service.get().isSaving());
    assertEquals("ended", call().status);
    // The friend call row is stored as a JSON object and must end as well.
    synchronized (server.state) { assertEquals("ended", ((JSONObject) server.state.table("friendCalls").get(call().id)).optString("status")); }
    // In: rings with receiving on, refused with it off.
    FriendPermissions.set(app, "receiving", true); FriendPermissions.set(app, "consent", true);
    ring("friend", "voice");
    assertTrue(CallApp.app.friendCall);
    answer();
    server.calls.hangup();
    until(() -> CallApp.app.callId == null && !service.get().isSaving());
    assertEquals("friend", meta(call().id, "wav").optString("kind"));
    FriendPermissions.set(app, "receiving", false);
    // Called directly instead of through ring(), because with receiving off the app must never
    // ring.
    server.calls.ringStudent(me.accountId, "friend", "voice");
    until(() -> call().status.equals("declined") && phone.state.equals("ended"));
    assertFalse(CallApp.app.ringing);
  }
  @Test public void aRedialKeepsItsOwnMinuteAndAnIncomingCallDoesNotTakeOverAPendingDial() throws Exception {
    friend(); home();
    PeerStandIn phone = server.calls.friendOnline(me.accountId);
    home.selectTab(1);
    until(() -> home.buddyPanel.data != null && find(home.buddyPanel.list, TextView.class, "지금 통화 가능") != null);
    // With receiving off for the friend, the server refuses the first dial.
    String jun; synchronized (server.state) { jun = server.state.byEmail("jun@example.com").id; server.state.table("friendReceiving").put(jun, false); }
    tap(home.buddyPanel.list, "박준 음성 전화");
    until(() -> "박준님은 지금 전화를 받을 수 없어요.".equals(CallApp.app.error) && !service.get().teacherPending);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    // Holding the lock keeps the server from answering the redial. Looper time then passes 2 + 59
    // = 61 s beyond the first dial but only 59 s beyond the redial, so the redial must still be
    // pending.
    synchronized (server.state) {
      server.state.table("friendReceiving").put(jun, true);
      // The redial waits for the server's answer past the first dial's minute, not past its own.
      tap(home.buddyPanel.list, "박준 음성 전화");
      until(() -> service.get().teacherPending);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
      assertTrue(service.get().teacherPending);
    }
    until(() -> phone.state.equals("incoming"));
    server.calls.hangup();
    // The app may see the server's "ringing" only after the friend hung up, so the dial is waited out as well.
    until(() -> CallApp.app.callId == null && !service.get().teacherPending && !service.get().isSaving() && phone.state.equals("ended"));
    // The friend's call reaches the phone before the server has answered the student's own dial.
    tap(home.buddyPanel.list, "박준 음성 전화");
    server.calls.ringStudent(me.accountId, "friend", "voice");
    // Waits up to 5 s for the friend's phone to ring, then lets the incoming ring reach the app.
    for (long end = System.currentTimeMillis() + 5_000; !phone.state.equals("ringing") && System.currentTimeMillis() < end; ) BackendReplacementTest.sleep(20);
    BackendReplacementTest.sleep(300);
    // Under the lock the server cannot answer the student's dial, so the incoming ring arrives
    // while the dial is still pending and must not ring.
    synchronized (server.state) { until(() -> service.get().teacherPending); BackendReplacementTest.idle(); assertFalse(CallApp.app.ringing); }
    until(() -> !service.get().teacherPending);
    // Once the dial resolves, the pending call is refused and none is kept.
    assertEquals("진행 중인 통화가 있어요.", CallApp.app.error);
    assertNull(CallApp.app.callId);
  }
  /** 박준 becomes an accepted friend; both receive friend calls. Returns the relationship id. */
  String friend() throws Exception {
    State.Session jun = account(server, "jun@example.com", "박준");
    // The friend sends a request with the student's own friend code, taken from /api/friends.
    HomeTest.call(server, jun.token, "POST", "/api/friends/requests", new JSONObject().put("code", HomeTest.call(server, me.token, "GET", "/api/friends", null).getString("code")));
    String rel = HomeTest.call(server, me.token, "GET", "/api/friends", null).getJSONArray("items").getJSONObject(0).getString("id");
    HomeTest.call(server, me.token, "POST", "/api/friends/relationships/" + rel, new JSONObject().put("action", "accept"));
    HomeTest.call(server, me.token, "POST", "/api/friends/settings", new JSONObject().put("receiving", true));
    FriendPermissions.set(app, "consent", true); FriendPermissions.set(app, "receiving", true);
    return rel;
  }

  @Test public void adminObserverIsAllowedAndStoppedFromEitherSide() throws Exception {
    home(); ring("lesson", "voice"); answer();
    String first = server.calls.observe(me.accountId, "운영 관리자", "수업 품질 점검");
    until(() -> CallApp.app.observerStage.equals("pending"));
    tap(home.getWindow().getDecorView(), "참관 허용");
    until(() -> CallApp.app.observerStage.equals("active"));
    assertEquals("active", call().observerStatus);
    tap(home.getWindow().getDecorView(), "참관만 종료");
    until(() -> call().observerStatus.equals("stopped"));
    assertTrue(!first.isEmpty() && CallApp.app.observerRequest == null);
    server.calls.observe(me.accountId, "운영 관리자", "다시 점검");
    until(() -> CallApp.app.observerStage.equals("pending"));
    tap(home.getWindow().getDecorView(), "참관 허용");
    until(() -> CallApp.app.observerStage.equals("active"));
    server.calls.stopObserving(me.accountId);
    until(() -> CallApp.app.observerStage.isEmpty());
  }

  @Test public void recordingReviewUploadsTheWavAfterConsent() throws Exception {
    home(); ring("lesson", "voice");
    // Both sides must consent before a review upload; the box appears only while ringing.
    until(() -> find(home.getWindow().getDecorView(), CheckBox.class, "복습 카드 만들기 · 양쪽 음성을 배로에 보내 저장·분석하는 데 상대방도 동의했어요.").isShown());
    find(home.getWindow().getDecorView(), CheckBox.class, "복습 카드 만들기 · 양쪽 음성을 배로에 보내 저장·분석하는 데 상대방도 동의했어요.").performClick();
    answer();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    String id = CallApp.app.callId;
    end();
    until(() -> server.calls.reviews.containsKey(id) && ShadowToast.getTextOfLatestToast() != null);
    // The upload must carry the whole wav file, byte for byte.
    assertEquals(new File(app.getFilesDir(), "recordings/" + id + ".wav").length(), server.calls.reviews.get(id).optLong("bytes"));
    assertEquals("분석이 끝나면 영어 복습 카드에 연습 문장이 추가됩니다.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void playsOwnedRecordingsAndRefusesAnotherAccounts() throws Exception {
    prefs.edit().putBoolean("recordVideo", true).commit();
    home(); ring("lesson", "video"); answer();
    String id = CallApp.app.callId;
    end(); LessonVideoRecorder.awaitPendingWrites();
    RecordingPlaybackActivity video = Robolectric.buildActivity(RecordingPlaybackActivity.class, new Intent(app, RecordingPlaybackActivity.class).putExtra("recordingId", id)).setup().get();
    assertEquals("수업 영상 다시 보기 · 학생 왼쪽 / 강사 오른쪽", video.status.getText().toString());
    assertEquals(new File(app.getFilesDir(), "recordings/" + id + ".mp4").getPath(), shadowOf(video.video).getVideoPath());
    Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("recordingId", id)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("저장된 수업 재생 중", CallApp.app.status);
    // Signed in as another account, neither file plays.
    prefs.edit().putString("accountId", State.uuid()).commit();
    video = Robolectric.buildActivity(RecordingPlaybackActivity.class, new Intent(app, RecordingPlaybackActivity.class).putExtra("recordingId", id)).setup().get();
    assertEquals("이 계정에서 재생할 수 있는 영상이 아닙니다.", video.status.getText().toString());
    // Clears the status so the assertion below reflects this play call alone.
    CallApp.app.show("");
    home.play(new File(app.getFilesDir(), "recordings/" + id + ".wav"));
    assertEquals("이 계정의 녹음이 아닙니다.", CallApp.app.status);
  }

  @Test public void qualityAndOperationsReportsReachTheServerAndTheOutboxRetries() throws Exception {
    Relay relay = new Relay(Integer.parseInt(server.base().replaceAll(".*:", "")));
    prefs.edit().putString("server", "http://127.0.0.1:" + relay.port).commit();
    home(); ring("lesson", "voice"); answer();
    until(() -> call().quality.size() > 0 && call().operations.size() > 0);
    String id = CallApp.app.callId;
    // The server goes down: the call is saved locally and the closing reports wait in the outbox.
    relay.down();
    until(() -> CallApp.app.callId == null && !service.get().isSaving());
    // Reports wait per account in the "quality" preferences; "[]" means the outbox is empty.
    until(() -> !app.getSharedPreferences("quality", 0).getString("outbox:" + me.accountId, "[]").equals("[]"));
    int before; synchronized (server.state) { before = call().quality.size(); }
    relay.up();
    QualityDiagnostics.flush(app);
    until(() -> app.getSharedPreferences("quality", 0).getString("outbox:" + me.accountId, "[]").equals("[]"));
    synchronized (server.state) {
      assertTrue(call().quality.size() > before);
      // The last report to arrive must be the closing one.
      assertEquals("closed", call().quality.get(call().quality.size() - 1).optString("connection"));
      assertEquals(id, call().id);
    }
    relay.close();
  }
  /** A loopback port that forwards to the server and can go down and come back on the same port. */
  static final class Relay {
    /**
     * Open sockets are kept, so going down also cuts live connections rather than only refusing
     * new ones.
     */
    final int port, target; volatile ServerSocket listen; final List<Socket> open = new CopyOnWriteArrayList<>();
    Relay(int target) throws Exception { this.target = target; ServerSocket s = new ServerSocket(0); port = s.getLocalPort(); serve(s); }
    void serve(ServerSocket s) {
      listen = s;
      // The accept loop ends when its server socket closes; the exception is its exit. Each
      // connection gets a pipe in each direction.
      new Thread(() -> { try { while (true) { Socket in = s.accept(), out = new Socket("127.0.0.1", target); open.add(in); open.add(out); pipe(in, out); pipe(out, in); } } catch (Exception closed) {} }).start();
    }
    /**
     * When one direction ends, its target is closed, so the other side sees the connection end.
     */
    void pipe(Socket from, Socket to) { new Thread(() -> { try (InputStream i = from.getInputStream(); OutputStream o = to.getOutputStream()) { i.transferTo(o); } catch (Exception ignored) {} try { to.close(); } catch (Exception ignored) {} }).start(); }
    void down() throws Exception { listen.close(); for (Socket s : open) s.close(); open.clear(); }
    /**
     * setReuseAddress must precede bind, so the same port can be bound again while old connections
     * still linger.
     */
    void up() throws Exception { ServerSocket s = new ServerSocket(); s.setReuseAddress(true); s.bind(new InetSocketAddress("127.0.0.1", port)); serve(s); }
    void close() throws Exception { down(); }
  }

  /** The outgoing connection the app's connection service creates for a friend call. */
  android.telecom.Connection outgoingConnection() {
    return Robolectric.buildService(StudioConnectionService.class).create().get().onCreateOutgoingConnection(StudioConnectionService.account(app),
        new android.telecom.ConnectionRequest(StudioConnectionService.account(app), android.net.Uri.parse("learnex:friend"), new android.os.Bundle()));
  }

  @Test public void outgoingCallBelowApi34SwitchesBackToTheEarpiece() throws Exception {
    // The finally block sets 35 regardless of the value before.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 33);
    try {
      // The system reports each route the app asked for; the outgoing connection follows it.
      android.telecom.Connection c = outgoingConnection();
      c.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_SPEAKER, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
      assertTrue(CallApp.app.speakerOn);
      c.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
      assertFalse(CallApp.app.speakerOn);
    } finally { ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35); }
  }

  @Test public void speakerAskedBeforeTheEndpointsAreListedIsAppliedOnceTheyAre() throws Exception {
    android.telecom.Connection c = outgoingConnection();
    // The request is accepted before any endpoints exist and only takes effect once they are
    // listed.
    assertTrue(StudioConnectionService.routeSpeaker(true));
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(CallApp.app.speakerOn);
    CallHost.endpoints(c);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(CallApp.app.speakerOn);
    StudioConnectionService.routeSpeaker(false);
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(CallApp.app.speakerOn);
    StudioConnectionService.ended();
  }

  @Test public void expiredAndDuplicateIncomingAreIgnored() throws Exception {
    home();
    String stale = State.uuid();
    // Expired one second ago, so the app must ignore it.
    synchronized (server.state) { server.signal.send(me.accountId, Server.json("type", "incoming", "callId", stale, "kind", "lesson", "from", "Emma Clark", "mode", "voice", "expiresAt", System.currentTimeMillis() - 1000)); }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle();
    assertFalse(CallApp.app.ringing);
    ring("lesson", "voice");
    String id = CallApp.app.callId;
    // A repeat of the ringing call's id must keep one call and one telecom incoming call.
    synchronized (server.state) { server.signal.send(me.accountId, Server.json("type", "incoming", "callId", id, "kind", "lesson", "from", "Emma Clark", "mode", "voice", "expiresAt", System.currentTimeMillis() + 30_000)); }
    Thread.sleep(300); shadowOf(Looper.getMainLooper()).idle(); CallHost.telecom(app);
    assertEquals(id, CallApp.app.callId);
    assertEquals(1, shadowOf(app.getSystemService(android.telecom.TelecomManager.class)).getAllIncomingCalls().size());
  }

  @Test public void incomingIsRejectedWhileAnAiLessonRuns() throws Exception {
    home();
    // The flag is static and set directly; the finally block clears it so later tests see no AI
    // lesson.
    CallApp.app.aiVoiceActive = true;
    try {
      PeerStandIn teacher = server.calls.ringStudent(me.accountId, "lesson", "voice");
      until(() -> teacher.state.equals("ended"));
      assertEquals("declined", call().status);
      assertNull(CallApp.app.callId);
    } finally { CallApp.app.aiVoiceActive = false; }
  }

  @Test public void callsEndAtThirtyMinutes() throws Exception {
    home(); PeerStandIn teacher = ring("lesson", "voice"); answer();
    // Moving looper time 30 minutes forward triggers the call length limit without waiting in real
    // time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
    until(() -> teacher.state.equals("ended") && !service.get().isSaving());
    assertTrue(CallApp.app.status, CallApp.app.status.startsWith("최대 통화 시간 30분 종료"));
    assertEquals("ended", call().status);
  }

  @Test public void helloWithoutIceServersIsAConnectionError() throws Exception {
    server.stop();
    // A copy of the seed without "iceServers" serves a server with the same seed otherwise.
    JSONObject seed = new JSONObject(new String(Files.readAllBytes(backend.Seed.FILE), StandardCharsets.UTF_8)); seed.remove("iceServers");
    Path file = Files.createTempFile("seed", ".json"); Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
    start(new Server(file));
    home = Robolectric.buildActivity(MainActivity.class).setup().get();
    until(() -> CallApp.app.status.equals("연결 오류"));
    assertEquals("연결 메시지 처리 실패", CallApp.app.error);
  }

  @Test public void recorderFailureEndsTheCallWithAMessage() throws Exception {
    home(); PeerStandIn teacher = ring("lesson", "voice");
    // A directory at the wav path makes the recorder fail to open its file, so the call must end
    // as failed.
    assertTrue(new File(app.getFilesDir(), "recordings/" + CallApp.app.callId + ".wav").mkdirs());
    tap(home.getWindow().getDecorView(), "전화 받기");
    until(() -> teacher.state.equals("ended") && CallApp.app.callId == null && !service.get().isSaving());
    assertEquals("failed", call().status);
    assertTrue(CallApp.app.error, CallApp.app.error.contains("Is a directory"));
    assertTrue(CallApp.app.status, CallApp.app.status.startsWith("수업 준비 실패"));
  }
}
