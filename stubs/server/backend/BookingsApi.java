// Part of the replacement of the app's backend, written for this project: lessons with a human teacher booked in 15-minute slots, and their notices (api.md §6).
package backend;

import backend.Server.Fail;
import backend.State.Account;
import backend.State.Usage;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Slots come from the seed (minutes after the server's start). A booking holds one human pass (a Usage with status
 * booked) from booking until it is cancelled or missed (the pass goes back) or the call area uses it. Other areas read
 * and change the records in state.table("bookings") (id → Booking) and state.table("slots") (id → Slot).
 */
public final class BookingsApi {
  static final long MINUTE = 60_000;
  static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("M월 d일 (E) HH:mm", Locale.KOREAN).withZone(ZoneId.of("Asia/Seoul"));
  public static final class Slot {
    public final String id = State.uuid(), teacherId, brandId, course; public final long startsAt, endsAt;
    Slot(JSONObject seed, long startsAt) { teacherId = seed.optString("teacher"); brandId = seed.optString("brand"); course = seed.optString("course"); this.startsAt = startsAt; endsAt = startsAt + 15 * MINUTE; }
  }
  /** status booked/connecting/active/cancelled/missed/interrupted/completed; callId and attempts ({call_id, connected_at}) are the call area's. */
  public static final class Booking {
    public final String id = State.uuid(), accountId; public Slot slot; public final Usage usage; public String status = "booked", callId;
    public final JSONArray attempts = new JSONArray();
    Booking(String accountId, Slot slot, Usage usage) { this.accountId = accountId; this.slot = slot; this.usage = usage; }
  }

  static void install(Server s) {
    State st = s.state; long start = System.currentTimeMillis() / MINUTE * MINUTE;
    for (int i = 0; i < s.seed.array("slots").length(); i++) { JSONObject seed = s.seed.array("slots").optJSONObject(i);
      Slot slot = new Slot(seed, start + seed.optLong("offsetMinutes") * MINUTE); st.<Slot>table("slots").put(slot.id, slot); }
    s.route("GET", "/api/bookings", r -> {
      Account a = r.account(); long now = System.currentTimeMillis(); JSONArray bookings = new JSONArray(), teachers = new JSONArray(), slots = new JSONArray();
      List<Booking> mine = new ArrayList<>();
      for (Booking b : st.<Booking>table("bookings").values()) if (b.accountId.equals(a.id)) {
        // A booking whose end passed without a call is missed, and its pass goes back.
        if (b.status.equals("booked") && b.slot.endsAt <= now) { b.status = "missed"; st.release(b.usage); }
        mine.add(b);
      }
      mine.sort(Comparator.comparingLong((Booking b) -> b.slot.startsAt).reversed());
      for (Booking b : mine) bookings.put(json(s, b, now));
      for (int i = 0; i < s.seed.array("teachers").length(); i++) { JSONObject t = s.seed.array("teachers").getJSONObject(i);
        teachers.put(Server.json("id", t.optString("id"), "name", t.optString("name"), "bio", t.optString("bio"))); }
      List<Slot> open = new ArrayList<>(); for (Slot slot : st.<Slot>table("slots").values()) if (free(st, slot, now)) open.add(slot);
      open.sort(Comparator.comparingLong(slot -> slot.startsAt));
      for (Slot slot : open) slots.put(slot(s, slot));
      JSONArray notices = new JSONArray(); List<JSONObject> own = st.<List<JSONObject>>table("bookingNotices").getOrDefault(a.id, List.of());
      for (int i = own.size() - 1; i >= 0; i--) notices.put(own.get(i));
      return Server.json("serverTime", now, "bookings", bookings, "teachers", teachers, "slots", slots, "notifications", notices, "policy", s.seed.json.optString("bookingPolicy"));
    });
    s.route("POST", "/api/bookings", r -> {
      Account a = r.account(); Slot slot = freeSlot(r);
      Usage pass = st.take(a.id, "human", "booked");
      if (pass == null) throw new Fail(402, "사람 강사 수강권이 없어요. 내 수강권에서 남은 횟수를 확인하거나 수강권을 구매해주세요.");
      Booking b = new Booking(a.id, slot, pass); st.<Booking>table("bookings").put(b.id, b); notice(s, b, "confirmed");
      return Server.json("booking", json(s, b, System.currentTimeMillis()));
    });
    s.route("POST", "/api/bookings/([^/]+)/reschedule", r -> {
      Booking b = before(r, "시작 전의 예약만 시간을 바꿀 수 있어요."); Slot to = freeSlot(r);
      if (!to.teacherId.equals(b.slot.teacherId) || !to.brandId.equals(b.slot.brandId) || !to.course.equalsIgnoreCase(b.slot.course) || to.startsAt <= System.currentTimeMillis() + 5 * MINUTE)
        throw new Fail(409, "같은 선생님·과정에서 지금부터 5분 넘게 남은 시간으로만 바꿀 수 있어요.");
      b.slot = to; notice(s, b, "rescheduled");
      return Server.json("booking", json(s, b, System.currentTimeMillis()));
    });
    s.route("POST", "/api/bookings/([^/]+)/cancel", r -> {
      Booking b = before(r, "시작 전의 예약만 취소할 수 있어요."); b.status = "cancelled"; st.release(b.usage); notice(s, b, "cancelled");
      return Server.json("booking", json(s, b, System.currentTimeMillis()));
    });
    s.route("POST", "/api/bookings/([^/]+)/join", r -> {
      Booking b = booking(r); long now = System.currentTimeMillis();
      if (!(b.status.equals("booked") || rejoin(b, now)) || now < b.slot.startsAt - 5 * MINUTE || now >= b.slot.endsAt)
        throw new Fail(409, "입장 시간이 아니에요. 수업 5분 전부터 예약 종료 시각까지 입장할 수 있어요.");
      return Server.json("booking", json(s, b, now));
    });
    s.route("POST", "/api/bookings/notifications/([^/]+)/read", r -> {
      for (JSONObject n : st.<List<JSONObject>>table("bookingNotices").getOrDefault(r.account().id, List.of()))
        if (n.optString("id").equals(r.group(1))) { if (n.isNull("read_at")) n.put("read_at", System.currentTimeMillis()); return n; }
      throw new Fail(404, "알림을 찾을 수 없어요.");
    });
  }

  static boolean rejoin(Booking b, long now) { return b.status.equals("interrupted") && now < b.slot.endsAt; }
  /** A slot still ahead that no live booking holds. */
  static boolean free(State st, Slot slot, long now) {
    if (slot.startsAt <= now) return false;
    for (Booking b : st.<Booking>table("bookings").values()) if (b.slot == slot && !b.status.equals("cancelled") && !b.status.equals("missed")) return false;
    return true;
  }
  static Slot freeSlot(Server.Req r) throws Exception {
    Slot slot = r.server.state.<Slot>table("slots").get(r.body().optString("slotId"));
    if (slot == null || !free(r.server.state, slot, System.currentTimeMillis())) throw new Fail(409, "이미 예약됐거나 지난 시간이에요. 가능한 시간을 다시 선택해주세요.");
    return slot;
  }
  static Booking booking(Server.Req r) {
    Booking b = r.server.state.<Booking>table("bookings").get(r.group(1));
    if (b == null || !b.accountId.equals(r.account().id)) throw new Fail(404, "예약을 찾을 수 없어요.");
    return b;
  }
  static Booking before(Server.Req r, String refusal) {
    Booking b = booking(r); if (!b.status.equals("booked") || b.slot.startsAt <= System.currentTimeMillis()) throw new Fail(409, refusal); return b;
  }
  /** A notice of the booking screen (with its read mark), also sent to the inbox and as a push (NotificationsApi). */
  static void notice(Server s, Booking b, String type) throws Exception {
    s.state.<List<JSONObject>>table("bookingNotices").computeIfAbsent(b.accountId, k -> new ArrayList<>())
        .add(Server.json("id", State.uuid(), "type", type, "starts_at", b.slot.startsAt, "read_at", null));
    NotificationsApi.booking(s, b.accountId, b.id, type, b.slot.startsAt, b.slot.endsAt, type.equals("confirmed") ? "예약 확정" : type.equals("rescheduled") ? "예약 시간 변경" : "예약 취소 · 수강권 반환",
        WHEN.format(Instant.ofEpochMilli(b.slot.startsAt)) + " · " + s.seed.find("teachers", "id", b.slot.teacherId).optString("name"));
  }

  static JSONObject slot(Server s, Slot slot) {
    return Server.json("id", slot.id, "teacher_id", slot.teacherId, "teacherName", s.seed.find("teachers", "id", slot.teacherId).optString("name"), "starts_at", slot.startsAt,
        "ends_at", slot.endsAt, "brand_id", slot.brandId, "brand_name", s.seed.find("brands", "id", slot.brandId).optString("name"), "course", slot.course);
  }
  /** A booking as GET /api/bookings lists it (public: other areas answer with the same shape). */
  public static JSONObject json(Server s, Booking b, long now) throws Exception {
    return slot(s, b.slot).put("id", b.id).put("slot_id", b.slot.id).put("status", b.status).put("canRejoin", rejoin(b, now))
        .put("call_id", b.callId == null ? JSONObject.NULL : b.callId).put("attempts", b.attempts);
  }
}
