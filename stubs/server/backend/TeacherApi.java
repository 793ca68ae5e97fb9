// Part of the replacement of the app's backend, written for this project: the teacher screen's endpoints (api.md §15) and its dial to a student, whose phone the server's stand-in plays when it is not on /signal.
package backend;

import backend.BookingsApi.Booking;
import backend.Server.Fail;
import backend.Server.Sock;
import backend.State.Account;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * A teacher sees the students assigned to them (Account.teacherId, set by the connection code) with their coming bookings
 * of that teacher. Confirmed preparations are kept in state.table("preparations") (booking id → {snapshot, teacherId,
 * confirmedAt}); a confirmation holds only while the handover still has the snapshot it was made on.
 */
public final class TeacherApi {
  static final long MINUTE = 60_000;

  static void install(Server s) {
    State st = s.state; seed(s);
    s.route("POST", "/api/teaching/mobile/login", r -> {
      JSONObject b = r.body(); Account a = st.byEmail(b.optString("email"));
      if (a == null || !a.matches(b.optString("password"))) throw new Fail(401, "이메일 또는 비밀번호가 맞지 않아요.");
      if (!a.role.equals("teacher")) throw new Fail(403, "강사 계정이 아니에요. 관리자가 발급한 강사 계정으로 로그인해주세요.");
      return AccountApi.signedIn(s, a, b.optString("deviceToken"), false);
    });
    s.route("GET", "/api/teaching/calls/students", r -> {
      Account me = teacher(r); long now = System.currentTimeMillis(); JSONArray students = new JSONArray();
      for (Account a : st.accounts.values()) if (a.role.equals("student") && me.id.equals(a.teacherId)) {
        JSONArray devices = new JSONArray(), bookings = new JSONArray();
        for (State.Device d : st.devices.values()) if (a.id.equals(d.accountId))
          devices.put(Server.json("receiving", d.available, "online", s.signal.online.containsKey(d.token), "push", !d.pushToken.isEmpty()));
        for (Booking b : coming(s, me, a, now)) { JSONObject brand = s.seed.find("brands", "id", b.slot.brandId);
          bookings.put(Server.json("id", b.id, "brandName", brand == null ? "" : brand.optString("name"), "brandCode", brand == null ? "" : brand.optString("code"),
              "course", b.slot.course, "startsAt", b.slot.startsAt, "endsAt", b.slot.endsAt, "status", b.status)); }
        students.put(Server.json("id", a.id, "name", a.name, "devices", devices, "bookings", bookings));
      }
      return Server.json("students", students, "serverTime", now, "policy", s.seed.json.optString("teachingPolicy"));
    });
    s.route("GET", "/api/teaching/students/([^/]+)/handover", r -> {
      Account me = teacher(r), student = assigned(s, me, r.group(1));
      return handover(s, student, booking(s, me, student, r.query("bookingId")));
    });
    s.route("POST", "/api/teaching/students/([^/]+)/prepare", r -> {
      Account me = teacher(r), student = assigned(s, me, r.group(1)); Booking b = booking(s, me, student, r.body().optString("bookingId"));
      JSONObject now = handover(s, student, b);
      if (now.isNull("prescription")) throw new Fail(409, "확정할 학습 처방이 없어요.");
      if (!now.getString("snapshot").equals(r.body().optString("snapshot"))) throw new Fail(409, "학생의 학습 정보가 바뀌었어요. 수업 준비 내용을 다시 확인해주세요.");
      st.table("preparations").put(b.id, Server.json("snapshot", now.getString("snapshot"), "teacherId", me.id, "confirmedAt", System.currentTimeMillis()));
      return Server.json("preparation", Server.json("confirmed", true));
    });
    s.route("POST", "/api/teaching/calls/preflight", r -> {
      Account me = teacher(r); JSONObject in = r.body(); long now = System.currentTimeMillis();
      Account student = assigned(s, me, in.optString("studentId"));
      Booking b = st.<Booking>table("bookings").get(in.optString("bookingId"));
      if (b == null || !b.accountId.equals(student.id) || !b.slot.teacherId.equals(me.id)) throw new Fail(404, "이 학생과 선생님의 예약을 찾을 수 없어요.");
      if (!b.status.equals("booked") && !BookingsApi.rejoin(b, now)) throw new Fail(409, "전화할 수 있는 예약이 아니에요. 학생·예약을 새로고침해주세요.");
      if (now < b.slot.startsAt - 5 * MINUTE || now >= b.slot.endsAt) throw new Fail(409, "수업 5분 전부터 예약 종료 시각까지 전화할 수 있어요.");
      if (b.status.equals("booked") && !passHeld(st, b, now)) throw new Fail(402, "이 예약에 확보된 수강권을 확인할 수 없어요. 학생에게 수강권을 확인해 달라고 알려주세요.");
      if (!receiving(s, student.id)) throw new Fail(409, student.name + " 학생의 전화 수신이 꺼져 있어요. 학생에게 앱에서 수신 대기를 켜 달라고 알려주세요.");
      if (s.calls.busy(me.id) || s.calls.busy(student.id)) throw new Fail(409, "학생 또는 선생님이 다른 통화 중이에요.");
      return Server.json("student", Server.json("id", student.id, "name", student.name), "booking", Server.json("id", b.id, "status", b.status));
    });
    s.signal.on("teacherCall", (sock, m) -> teacherCall(s, sock, m));
  }

  static Account teacher(Server.Req r) { Account a = r.account(); if (!a.role.equals("teacher")) throw new Fail(403, "강사 계정으로 로그인해주세요."); return a; }
  static Account assigned(Server s, Account me, String studentId) {
    Account a = s.state.accounts.get(studentId);
    if (a == null || !a.role.equals("student") || !me.id.equals(a.teacherId)) throw new Fail(403, "담당으로 배정된 학생이 아니에요. 관리자에게 배정을 확인해주세요.");
    return a;
  }
  /** The student's bookings with this teacher that can still be called: booked or to be rejoined, not yet over. */
  static List<Booking> coming(Server s, Account me, Account student, long now) {
    List<Booking> list = new ArrayList<>();
    for (Booking b : s.state.<Booking>table("bookings").values())
      if (b.accountId.equals(student.id) && b.slot.teacherId.equals(me.id) && b.slot.endsAt > now && (b.status.equals("booked") || BookingsApi.rejoin(b, now))) list.add(b);
    list.sort(Comparator.comparingLong(b -> b.slot.startsAt));
    return list;
  }
  static Booking booking(Server s, Account me, Account student, String id) {
    for (Booking b : coming(s, me, student, System.currentTimeMillis())) if (b.id.equals(id)) return b;
    throw new Fail(404, "예정된 예약을 찾을 수 없어요. 학생·예약을 새로고침해주세요.");
  }
  /** The booking's pass is still held for it, unexpired and not held back by a payment. */
  static boolean passHeld(State st, Booking b, long now) {
    if (!b.usage.status.equals("booked")) return false;
    for (State.Pass p : st.passes) if (p.id.equals(b.usage.passId)) return p.expiresAt > now && p.paymentHold == null;
    return false;
  }
  /** Some device of the student waits for calls and is online or reachable by push. */
  static boolean receiving(Server s, String studentId) {
    for (State.Device d : s.state.devices.values()) if (studentId.equals(d.accountId) && d.available && (s.signal.online.containsKey(d.token) || !d.pushToken.isEmpty())) return true;
    return false;
  }

  /**
   * What the teacher reads before the lesson: the profile, expressions still to practise (the improved forms of the
   * student's AI-lesson corrections, newest first), recent lessons, and a prescription once there is a goal or an
   * expression to build it on (else a first topic). The snapshot is a hash of all of it.
   */
  static JSONObject handover(Server s, Account student, Booking b) throws Exception {
    JSONObject profile = AccountApi.profile(s, student); String key = profile.optString("practice_topic");
    JSONObject topic = s.seed.object("topics").optJSONObject(key.isEmpty() ? "daily" : key); if (topic == null) topic = s.seed.object("topics").optJSONObject("daily");
    Set<String> open = new LinkedHashSet<>(); List<AiLessonsApi.Lesson> mine = new ArrayList<>();
    for (AiLessonsApi.Lesson l : s.state.<AiLessonsApi.Lesson>table("aiLessons").values()) if (l.accountId.equals(student.id)) mine.add(0, l);
    for (AiLessonsApi.Lesson l : mine) for (int i = l.corrections.size() - 1; i >= 0 && open.size() < 5; i--) open.add(l.corrections.get(i).optString("improved"));
    JSONArray expressions = new JSONArray(), recent = new JSONArray(), sequence = new JSONArray();
    for (String e : open) expressions.put(Server.json("improved", e));
    List<JSONObject> rows = LearningApi.lessons(s, student);
    for (int i = 0; i < Math.min(3, rows.size()); i++) { JSONObject row = rows.get(i);
      recent.put(Server.json("summary", row.optString("teacherName") + " · " + row.optString("status") + " · " + row.optLong("durationSeconds") / 60 + "분 " + row.optLong("durationSeconds") % 60 + "초")); }
    String goal = profile.optString("goal");
    JSONObject prescription = null;
    if (!goal.isEmpty() || !open.isEmpty()) {
      sequence.put(topic.optString("label") + " 질문으로 시작: " + topic.optString("opening"));
      for (String e : open) sequence.put("“" + e + "”를 넣어 다시 말하기");
      sequence.put((goal.isEmpty() ? "오늘 쓴 표현" : goal) + "에 맞춰 1분 동안 이어 말하며 마무리");
      prescription = Server.json("level", profile.optString("level"), "topic", topic.optString("label") + (goal.isEmpty() ? "" : " · " + goal),
          "criterion", open.isEmpty() ? "도움 없이 1분 동안 이어 말하기" : "연습할 표현 " + open.size() + "개를 스스로 문장에 넣어 말하기", "sequence", sequence);
    }
    JSONObject body = Server.json("student", Server.json("id", student.id, "name", student.name), "booking", Server.json("id", b.id, "status", b.status),
        "profile", Server.json("level", profile.optString("level"), "goal", goal), "prescription", prescription,
        "nextPractice", Server.json("title", topic.optString("label"), "prompt", topic.optString("opening")), "expressions", expressions, "recent", recent);
    String snapshot = HexFormat.of().formatHex(State.sha256(body.toString())).substring(0, 16);
    JSONObject done = s.state.<JSONObject>table("preparations").get(b.id);
    return body.put("snapshot", snapshot).put("preparation", Server.json("confirmed", done != null && done.optString("snapshot").equals(snapshot)));
  }

  /**
   * A teacher's dial. When no phone of the student waits on /signal but one that receives calls is reachable by push,
   * that phone wakes (the stand-in plays it: it connects with the phone's call token, rings and answers after a second,
   * and stays on /signal for later dials); the call then runs through CallsApi as any teacherCall.
   */
  static void teacherCall(Server s, Sock sock, JSONObject m) throws Exception {
    JSONObject req = m.optJSONObject("request"); String id = req == null ? "" : req.optString("studentId");
    Account student = s.state.accounts.get(id); State.Device phone = null; PeerStandIn awake = s.calls.party;
    if (awake == null || !awake.accountId.equals(id) || !awake.role.equals("student") || !awake.open()) {
      awake = null;
      for (Sock d : s.signal.of(id)) if (d.device.available) { s.calls.teacherCall(sock, m); return; }
      for (State.Device d : s.state.devices.values()) if (id.equals(d.accountId) && d.available && !d.pushToken.isEmpty()) phone = d;
      if (phone == null || student == null || sock.account == null || !sock.account.role.equals("teacher")) { s.calls.teacherCall(sock, m); return; }
    }
    String token = phone == null ? null : phone.token, name = student.name; PeerStandIn woken = awake;
    new Thread(() -> {
      try {
        PeerStandIn p = woken != null ? woken : PeerStandIn.connect(s.base(), token, id, name, "student");
        synchronized (s.state) { PeerStandIn old = s.calls.party; if (old != null && old != p) old.close(); s.calls.party = p; s.calls.teacherCall(sock, m); }
        for (int i = 0; i < 50 && !p.state.equals("incoming"); i++) Thread.sleep(100);
        Thread.sleep(1000);
        if (p.state.equals("incoming")) p.answer();
      } catch (Fail f) { sock.send(Server.json("type", "error", "message", f.getMessage())); }
      catch (Exception e) { sock.send(Server.json("type", "error", "message", "학생 기기를 깨우지 못했어요. 잠시 후 다시 걸어주세요.")); }
    }, "student-phone").start();
  }

  /** The other party turns the shared book's page (book protocol: {type:"page", page, doc}); false when it has no open book channel. */
  public static boolean turnPage(PeerStandIn p, int page, String doc) {
    DataChannel book = p == null ? null : p.book;
    if (book == null || book.state() != DataChannel.State.OPEN) return false;
    book.send(new DataChannel.Buffer(ByteBuffer.wrap(Server.json("type", "page", "page", page, "doc", doc).toString().getBytes(StandardCharsets.UTF_8)), false));
    return true;
  }

  /**
   * seed "teachingStudents": students already assigned to a seeded teacher, each with a profile, a phone that receives
   * calls by push (not on /signal: the stand-in plays it) and one booking starting offsetMinutes after the start, which
   * holds a human pass that is still unpaid (payment held), so the preflight refuses it until a test releases the hold.
   */
  static void seed(Server s) {
    State st = s.state; long start = System.currentTimeMillis() / MINUTE * MINUTE;
    for (int i = 0; i < s.seed.array("teachingStudents").length(); i++) { JSONObject one = s.seed.array("teachingStudents").optJSONObject(i);
      Account a = st.add(one.optString("id"), "student", one.optString("email"), one.optString("name")); a.password(one.optString("password"));
      a.teacherId = one.optString("teacher"); a.verified = a.onboarded = true;
      try { AccountApi.profile(s, a).put("level", one.optString("level")).put("goal", one.optString("goal")).put("practice_topic", one.optString("topic")); } catch (Exception e) { throw new IllegalStateException(e); }
      State.Device phone = st.device(a.id); phone.available = true; phone.pushToken = "fcm-" + State.uuid(); phone.name = "학생 휴대폰";
      JSONObject b = one.optJSONObject("booking");
      State.Pass pass = st.grant(a.id, "human", 1, 30, one.optString("passNote"));
      BookingsApi.Slot slot = new BookingsApi.Slot(b, start + b.optLong("offsetMinutes") * MINUTE);
      Booking booking = new Booking(a.id, slot, st.take(a.id, "human", "booked")); pass.paymentHold = "결제 확인 전"; st.<Booking>table("bookings").put(booking.id, booking);
    }
  }
}
