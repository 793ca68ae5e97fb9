// Part of the replacement of the app's backend, written for this project: calls relayed between devices on /signal (lesson, teacher and friend calls, the admin observer), lesson quality, operations status, recording review and brand logos (api.md §14, §16, §19).
package backend;

import backend.Server.Fail;
import backend.Server.Reply;
import backend.Server.Sock;
import backend.State.Account;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.json.JSONObject;

/**
 * A call joins the caller's socket with the callee account's devices: each of them gets incoming (or a push when none is
 * waiting) until one accepts; from then on offer, answer, ice and media pass between the two sockets only. Unanswered
 * calls end after 45 s. Acts of the other party (the teacher's browser, a friend's phone, the admin) are the public
 * methods; the console and tests call them.
 */
public final class CallsApi {
  static final long RING_MS = 45_000;
  /** status ringing/connecting/active, then ended/missed/declined/cancelled/interrupted/failed. */
  public static final class Call {
    public final String id = State.uuid(), kind, mode, callerId, calleeId, bookingId; public final long createdAt = System.currentTimeMillis();
    public String status = "ringing", reason = "", observerRequest, observerStatus = ""; public long connectedAt, endedAt;
    public final List<JSONObject> quality = new ArrayList<>(), operations = new ArrayList<>();
    final JSONObject incoming; Sock caller, callee; final List<Sock> rung = new ArrayList<>(); PeerStandIn.Viewer viewer;
    Call(String kind, String mode, String callerId, String calleeId, String bookingId, Sock caller, JSONObject incoming) {
      this.kind = kind; this.mode = mode; this.callerId = callerId; this.calleeId = calleeId; this.bookingId = bookingId; this.caller = caller; this.incoming = incoming; }
    public boolean live() { return List.of("ringing", "connecting", "active").contains(status); }
    Sock other(Sock s) { return s == caller ? callee : s == callee ? caller : null; }
  }

  final Server s; final State st;
  /** Every call since the start, by id. */
  public final Map<String, Call> calls = new LinkedHashMap<>();
  /** Recording review uploads by call id: {callId, accountId, bytes, receivedAt, state}. */
  public final Map<String, JSONObject> reviews = new LinkedHashMap<>();
  /** The other party the acts drive: a teacher's browser or a friend's phone (one at a time). */
  public volatile PeerStandIn party;
  final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "calls-timer"); t.setDaemon(true); return t; });
  static final List<CallsApi> RUNNING = new ArrayList<>();

  CallsApi(Server s) { this.s = s; st = s.state; }

  static CallsApi install(Server s) {
    CallsApi c = new CallsApi(s); SignalSocket sig = s.signal;
    synchronized (RUNNING) { RUNNING.add(c); }
    sig.on("friendCall", c::friendCall);
    sig.on("teacherCall", c::teacherCall);
    sig.on("accept", (sock, m) -> { Call call = c.mine(sock, m, false);
      if (call == null || !call.status.equals("ringing") || sock.account == null || !sock.account.id.equals(call.calleeId)) return;
      call.callee = sock; call.status = "connecting"; c.record(call);
      call.caller.send(Server.json("type", "accepted", "callId", call.id));
      for (Sock other : call.rung) if (other != sock) other.send(Server.json("type", "ended", "callId", call.id, "reason", "다른 기기에서 받았어요"));
    });
    sig.on("reject", (sock, m) -> { Call call = c.mine(sock, m, true); if (call != null) c.end(call, sock, call.status.equals("ringing") ? "declined" : "ended", "상대가 전화를 거절했어요"); });
    sig.on("end", (sock, m) -> { Call call = c.mine(sock, m, true); if (call != null) c.end(call, sock, call.connectedAt > 0 ? "ended" : "cancelled", "상대가 통화를 종료했어요"); });
    sig.on("recordingError", (sock, m) -> { Call call = c.mine(sock, m, true); if (call != null) c.end(call, sock, "failed", "상대 기기의 녹음 오류로 통화를 종료했어요"); });
    sig.on("friendCancel", (sock, m) -> { for (Call call : new ArrayList<>(c.calls.values())) if (call.caller == sock && call.status.equals("ringing")) c.end(call, sock, "cancelled", "상대가 전화를 취소했어요"); });
    for (String relay : List.of("offer", "answer", "ice", "media")) sig.on(relay, (sock, m) -> {
      Call call = c.mine(sock, m, true); Sock to = call == null ? null : call.other(sock); if (to != null) to.send(m); });
    sig.on("connected", (sock, m) -> { Call call = c.mine(sock, m, true); if (call == null || call.connectedAt > 0) return;
      call.connectedAt = System.currentTimeMillis(); call.status = "active"; c.record(call); });
    sig.on("observerDecision", (sock, m) -> { Call call = c.observed(sock, m); if (call == null || !call.observerStatus.equals("pending")) return;
      call.observerStatus = m.optBoolean("approved") ? "approved" : "declined";
      if (m.optBoolean("approved")) sock.send(Server.json("type", "observerStart", "callId", call.id, "requestId", call.observerRequest)); });
    sig.on("observerOffer", (sock, m) -> { Call call = c.observed(sock, m); if (call == null || !call.observerStatus.equals("approved")) return;
      String id = call.id, request = call.observerRequest;
      call.viewer = new PeerStandIn.Viewer(s.seed.array("iceServers"), (type, field, value) -> {
        JSONObject out = Server.json("type", type, "callId", id, "requestId", request); if (field != null) out.put(field, value);
        if (type.equals("observerState")) synchronized (c.st) { if (request.equals(call.observerRequest)) call.observerStatus = "active"; else return; }
        sock.send(out); });
      call.viewer.offer(m.optString("sdp")); });
    sig.on("observerIce", (sock, m) -> { Call call = c.observed(sock, m); if (call != null && call.viewer != null) call.viewer.candidate(m.optJSONObject("candidate")); });
    sig.on("observerStop", (sock, m) -> { Call call = c.observed(sock, m); if (call != null) c.stopObserving(call, "stopped", false); });
    sig.on("observerFailure", (sock, m) -> { Call call = c.observed(sock, m); if (call != null) c.stopObserving(call, "failed", false); });
    // A device that starts waiting (after hello, also after a reconnect or a push) gets the calls still ringing for its account.
    sig.on("availability", (sock, m) -> { sock.device.available = m.optBoolean("available");
      if (sock.device.available && sock.account != null) for (Call call : c.calls.values()) if (call.status.equals("ringing") && sock.account.id.equals(call.calleeId)) c.ring(call, sock); });
    sig.onClose.add(sock -> { for (Call call : new ArrayList<>(c.calls.values())) if (call.live() && (call.caller == sock || call.callee == sock))
      c.end(call, sock, call.connectedAt > 0 ? "interrupted" : "cancelled", "상대 연결이 끊겼어요"); });

    s.route("POST", "/api/lesson-quality/([^/]+)", r -> { Account a = r.account(); JSONObject b = r.body(); Call call = c.calls.get(r.group(1));
      if (!r.group(1).matches("[a-fA-F0-9-]{36}") || b.optString("clientId").isEmpty() || b.optInt("sequence") < 1) throw new Fail(400, "품질 보고 형식을 확인해주세요.");
      if (call != null && !a.id.equals(call.callerId) && !a.id.equals(call.calleeId)) throw new Fail(403, "이 수업의 참여자가 아니에요.");
      List<JSONObject> list = call != null ? call.quality : c.st.<List<JSONObject>>table("lessonQuality").computeIfAbsent(r.group(1), k -> new ArrayList<>());
      for (JSONObject q : list) if (q.optString("clientId").equals(b.optString("clientId")) && q.optInt("sequence") == b.optInt("sequence")) return new JSONObject();
      list.add(b.put("accountId", a.id).put("receivedAt", System.currentTimeMillis())); return new JSONObject(); });
    s.route("POST", "/api/operations/lessons/([^/]+)/status", r -> { Account a = r.account(); Call call = c.calls.get(r.group(1));
      if (call == null || !call.kind.equals("lesson") || !a.id.equals(call.callerId) && !a.id.equals(call.calleeId)) throw new Fail(404, "수업 통화를 찾지 못했어요.");
      call.operations.add(r.body().put("accountId", a.id).put("receivedAt", System.currentTimeMillis())); return new JSONObject(); });
    s.route("GET", "/api/recording-review", r -> { r.account(); return Server.json("enabled", s.seed.object("recordingReview").optBoolean("enabled")); });
    s.route("POST", "/api/recording-review/([^/]+)", r -> { Account a = r.account(); Call call = c.calls.get(r.group(1));
      if (!"1".equals(r.headers.get("x-recording-review-consent"))) throw new Fail(400, "consent_required");
      if (!s.seed.object("recordingReview").optBoolean("enabled")) throw new Fail(403, "review_disabled");
      if (call == null || !call.kind.equals("lesson") || !a.id.equals(call.calleeId) || call.connectedAt == 0) throw new Fail(404, "lesson_not_found");
      if (call.live()) throw new Fail(409, "lesson_not_ended");
      JSONObject done = c.reviews.get(call.id); if (done != null) return Server.json("state", done.optString("state"));
      ByteBuffer h = ByteBuffer.wrap(r.raw).order(ByteOrder.LITTLE_ENDIAN);
      if (r.raw.length <= 44 || !new String(r.raw, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") || !new String(r.raw, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")
          || h.getShort(22) != 2 || h.getInt(24) != 16000 || h.getShort(34) != 16) throw new Fail(400, "invalid_audio");
      c.reviews.put(call.id, Server.json("callId", call.id, "accountId", a.id, "bytes", r.raw.length, "receivedAt", System.currentTimeMillis(), "state", "received"));
      return Server.json("state", "received"); });
    s.route("GET", "(/assets/brands/[^/]+|/api/call-brand-logos/[0-9a-fA-F-]{36})", r -> {
      for (int i = 0; i < s.seed.array("brands").length(); i++) { JSONObject b = s.seed.array("brands").optJSONObject(i); if (b.optString("logoPath").equals(r.group(1))) return logo(b); }
      throw new Fail(404, "로고를 찾지 못했어요."); });
    return c;
  }

  // ---- the relay
  /** The call named by m's callId that sock is a party of (or, while ringing, one of the rung devices when anyRung). */
  Call mine(Sock sock, JSONObject m, boolean anyRung) {
    Call call = calls.get(m.optString("callId"));
    if (call == null || !call.live()) return null;
    return call.caller == sock || call.callee == sock || (anyRung || call.callee == null) && call.rung.contains(sock) ? call : null;
  }
  Call observed(Sock sock, JSONObject m) { Call call = mine(sock, m, false); return call != null && call.callee == sock && m.optString("requestId").equals(call.observerRequest) ? call : null; }
  boolean busy(String accountId) { for (Call c : calls.values()) if (c.live() && (c.callerId.equals(accountId) || c.calleeId.equals(accountId))) return true; return false; }

  void friendCall(Sock sock, JSONObject m) throws Exception {
    JSONObject req = m.optJSONObject("request"); Account me = sock.account;
    Account friend = me == null || req == null ? null : FriendsApi.friend(s, me.id, req.optString("friendId"));
    if (friend == null) throw new Fail(404, "친구를 찾지 못했어요. 친구 목록을 다시 확인해주세요.");
    if (busy(me.id)) throw new Fail(409, "진행 중인 통화가 있어요.");
    if (!FriendsApi.available(s, friend.id)) throw new Fail(409, friend.name + "님은 지금 전화를 받을 수 없어요.");
    if (busy(friend.id)) throw new Fail(409, friend.name + "님이 다른 통화 중이에요.");
    String mode = "video".equals(req.optString("mode")) ? "video" : "voice";
    dial(sock, new Call("friend", mode, me.id, friend.id, null, sock, Server.json("type", "incoming", "kind", "friend", "from", me.name, "mode", mode)));
  }

  void teacherCall(Sock sock, JSONObject m) throws Exception {
    JSONObject req = m.optJSONObject("request"); Account me = sock.account;
    if (me == null || !me.role.equals("teacher") || req == null) throw new Fail(403, "강사 계정으로 로그인해주세요.");
    Account student = st.accounts.get(req.optString("studentId"));
    if (student == null || !student.role.equals("student")) throw new Fail(404, "학생을 찾지 못했어요.");
    BookingsApi.Booking b = st.<BookingsApi.Booking>table("bookings").get(req.optString("bookingId"));
    if (!req.optString("bookingId").isEmpty() && (b == null || !b.accountId.equals(student.id) || !b.slot.teacherId.equals(me.id))) throw new Fail(404, "예약 정보를 확인해주세요.");
    if (busy(me.id) || busy(student.id)) throw new Fail(409, "학생 또는 강사가 다른 통화 중이에요.");
    JSONObject teacher = s.seed.find("teachers", "id", me.id), brand = s.seed.find("brands", "id", b != null ? b.slot.brandId : teacher == null ? "" : teacher.optString("brand"));
    String mode = "video".equals(req.optString("mode")) ? "video" : "voice";
    Call call = new Call("lesson", mode, me.id, student.id, b == null ? null : b.id, sock, Server.json("type", "incoming", "kind", "lesson", "from", me.name, "mode", mode,
        "brand", brand == null ? null : Server.json("name", brand.optString("name"), "logoPath", brand.optString("logoPath"))));
    if (b != null) { b.callId = call.id; b.status = "connecting"; }
    dial(sock, call);
  }

  /** Rings every waiting device of the callee, or pushes to it when none waits; ends the call unanswered after 45 s. */
  void dial(Sock sock, Call call) throws Exception {
    boolean waiting = false;
    for (Sock d : s.signal.of(call.calleeId)) if (d.device.available) { waiting = true; }
    boolean pushed = !waiting && !NotificationsApi.tokens(s, call.calleeId).isEmpty();
    if (!waiting && !pushed) throw new Fail(409, "상대 기기가 지금 전화를 받을 수 없어요.");
    calls.put(call.id, call); record(call);
    sock.send(Server.json("type", "ringing", "callId", call.id));
    for (Sock d : s.signal.of(call.calleeId)) if (d.device.available) ring(call, d);
    if (pushed) NotificationsApi.push(s, call.calleeId, Server.json("type", "incoming", "kind", call.kind, "expiresAt", String.valueOf(call.createdAt + RING_MS)));
    timer.schedule(() -> { synchronized (st) { if (call.status.equals("ringing")) end(call, null, "missed", "응답이 없어 전화를 종료했어요"); } }, RING_MS, TimeUnit.MILLISECONDS);
  }
  void ring(Call call, Sock d) throws Exception {
    if (!call.rung.contains(d)) call.rung.add(d);
    JSONObject m = new JSONObject(call.incoming.toString()).put("callId", call.id).put("expiresAt", call.createdAt + RING_MS);
    if (call.kind.equals("lesson")) m.put("iceServers", s.seed.array("iceServers"));
    d.send(m);
  }

  /** Ends a live call: every party but from (the caller, the callee or each rung device) gets ended{reason}. */
  void end(Call call, Sock from, String status, String reason) {
    if (!call.live()) return;
    call.status = status; call.reason = reason; call.endedAt = System.currentTimeMillis(); record(call);
    List<Sock> tell = new ArrayList<>(call.callee == null ? call.rung : List.of(call.callee)); tell.add(call.caller);
    for (Sock t : tell) if (t != from) t.send(Server.json("type", "ended", "callId", call.id, "reason", reason));
    if (call.viewer != null) stopObserving(call, "ended", false);
  }

  /** Keeps the friend-call list (FriendsApi) and the booking (BookingsApi) in step with the call. */
  void record(Call call) {
    if (call.kind.equals("friend")) st.table("friendCalls").put(call.id, Server.json("caller", call.callerId, "callee", call.calleeId, "mode", call.mode,
        "status", call.status.equals("declined") || call.status.equals("cancelled") || call.status.equals("failed") ? "ended" : call.status,
        "connectedAt", call.connectedAt, "endedAt", call.endedAt, "createdAt", call.createdAt));
    BookingsApi.Booking b = call.bookingId == null ? null : st.<BookingsApi.Booking>table("bookings").get(call.bookingId);
    if (b == null || !call.id.equals(b.callId)) return;
    if (call.status.equals("active")) { b.status = "active"; b.usage.status = "used"; b.attempts.put(Server.json("call_id", call.id, "connected_at", call.connectedAt)); }
    else if (!call.live()) b.status = call.connectedAt == 0 ? "booked" : call.status.equals("interrupted") ? "interrupted" : "completed";
  }

  void stopObserving(Call call, String status, boolean tell) {
    PeerStandIn.Viewer v = call.viewer; call.viewer = null;
    if (tell && call.callee != null) call.callee.send(Server.json("type", "observerStop", "callId", call.id, "requestId", call.observerRequest));
    call.observerStatus = status; call.observerRequest = null;
    if (v != null) timer.execute(v::close);
  }

  static Reply logo(JSONObject brand) throws Exception {
    BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB); Graphics2D g = image.createGraphics();
    g.setColor(new Color(0x4D50A2)); g.fillRoundRect(0, 0, 96, 96, 24, 24); g.setColor(Color.WHITE); g.fillOval(28, 28, 40, 40); g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out);
    return new Reply(200, "image/png", out.toByteArray());
  }

  // ---- acts of the other party (console and tests)
  /** The started server whose base is base (the console finds its server by the app's "server" setting). */
  public static CallsApi at(String base) { synchronized (RUNNING) { for (CallsApi c : RUNNING) if (c.s.base().equals(base)) return c; } return null; }

  /**
   * The other party calls the student: kind "lesson" is the teacher's browser (the teacher of the student's next booking,
   * else the first seeded teacher) dialing with teacherCall; kind "friend" is the phone of the student's first accepted
   * friend dialing with friendCall. Returns what the party saw first (ringing or an error).
   */
  public PeerStandIn ringStudent(String accountId, String kind, String mode) throws Exception {
    JSONObject request;
    if (kind.equals("friend")) {
      PeerStandIn p = friendOnline(accountId);
      String rel; synchronized (st) { rel = relationship(accountId, p.accountId); }
      p.dial("friendCall", Server.json("friendId", rel, "mode", mode));
      return p;
    }
    String teacherId; String bookingId = null;
    synchronized (st) {
      BookingsApi.Booking next = null;
      for (BookingsApi.Booking b : st.<BookingsApi.Booking>table("bookings").values())
        if (b.accountId.equals(accountId) && List.of("booked", "interrupted").contains(b.status) && (next == null || b.slot.startsAt < next.slot.startsAt)) next = b;
      teacherId = next != null ? next.slot.teacherId : s.seed.array("teachers").optJSONObject(0).optString("id");
      if (next != null) bookingId = next.id;
    }
    PeerStandIn p = party(teacherId, "teacher");
    p.dial("teacherCall", Server.json("studentId", accountId, "bookingId", bookingId == null ? "" : bookingId, "mode", mode));
    return p;
  }
  /** The phone of the student's first accepted friend starts waiting for calls (friend-call receiving on). */
  public PeerStandIn friendOnline(String accountId) throws Exception {
    String friendId = null;
    synchronized (st) {
      for (FriendsApi.Rel rel : FriendsApi.rels(s).values()) if (rel.status.equals("accepted") && (rel.from.equals(accountId) || rel.to.equals(accountId))) { friendId = rel.other(accountId); break; }
      if (friendId == null) throw new IllegalStateException("수락된 친구가 없어요. 먼저 친구를 맺어주세요.");
      st.<Boolean>table("friendReceiving").put(friendId, true);
    }
    return party(friendId, "friend");
  }
  String relationship(String a, String b) { FriendsApi.Rel rel = FriendsApi.rel(s, a, b); return rel == null ? "" : rel.id; }
  /** The party playing accountId, reusing a connected one. */
  PeerStandIn party(String accountId, String role) throws Exception {
    PeerStandIn p = party;
    if (p != null && p.accountId.equals(accountId) && p.open()) return p;
    if (p != null) p.close();
    State.Device d; String name;
    synchronized (st) { d = st.device(accountId); d.name = role.equals("teacher") ? "강사 브라우저" : "친구 휴대폰"; name = st.accounts.get(accountId).name; }
    return party = PeerStandIn.connect(s.base(), d.token, accountId, name, role);
  }
  /** The party answers the call ringing on it (the student's friend dial). */
  public void answer() { PeerStandIn p = party; if (p == null) throw new IllegalStateException("상대가 없어요."); p.answer(); }
  /** The party hangs up, cancels its dial or declines the ringing call. */
  public void hangup() { PeerStandIn p = party; if (p == null) throw new IllegalStateException("상대가 없어요."); p.hangup(); }
  /** The admin asks to observe the student's live lesson call; returns the request id. */
  public String observe(String accountId, String adminName, String reason) {
    synchronized (st) {
      for (Call call : calls.values()) if (call.kind.equals("lesson") && call.status.equals("active") && call.calleeId.equals(accountId) && call.callee != null) {
        if (call.viewer != null) stopObserving(call, "replaced", true);
        call.observerRequest = State.uuid(); call.observerStatus = "pending";
        call.callee.send(Server.json("type", "observerRequest", "callId", call.id, "requestId", call.observerRequest, "adminName", adminName, "reason", reason));
        return call.observerRequest;
      }
    }
    throw new IllegalStateException("참관할 수 있는 연결된 수업 통화가 없어요.");
  }
  /** The admin ends observing; the student gets observerStop. */
  public void stopObserving(String accountId) {
    synchronized (st) { for (Call call : calls.values()) if (call.calleeId.equals(accountId) && call.observerRequest != null) stopObserving(call, "stopped", true); }
  }
  /** The latest call of an account. */
  public Call latest(String accountId) { synchronized (st) { Call last = null; for (Call c : calls.values()) if (c.callerId.equals(accountId) || c.calleeId.equals(accountId)) last = c; return last; } }
  /** A summary of the latest call (console). */
  public String describe(String accountId) {
    synchronized (st) {
      Call c = latest(accountId); if (c == null) return "no call";
      return c.kind + " call " + c.id + " · " + c.status + (c.reason.isEmpty() ? "" : " (" + c.reason + ")")
          + (c.endedAt > 0 && c.connectedAt > 0 ? " · talked " + (c.endedAt - c.connectedAt) / 1000 + " s" : "")
          + " · quality reports " + c.quality.size() + " · status reports " + c.operations.size()
          + (c.operations.isEmpty() ? "" : " (last: " + c.operations.get(c.operations.size() - 1).optString("connection") + ", audio " + c.operations.get(c.operations.size() - 1).optString("audio")
              + ", video " + c.operations.get(c.operations.size() - 1).optString("video") + ")")
          + (c.observerStatus.isEmpty() ? "" : " · observer " + c.observerStatus) + (reviews.containsKey(c.id) ? " · review upload " + reviews.get(c.id).optInt("bytes") + " bytes" : "");
    }
  }
}
