// Part of the replacement of the app's backend, written for this project: the notice inbox, reminder settings, push devices and the push sender (api.md §5); it stands in for Firebase Cloud Messaging by logging each push.
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A notice is kind "review" (learning reminders) or "booking"; push is allowed while the account's setting of that kind is
 * on. Other areas call learning(…) and booking(…); each push goes to the account's FCM tokens (POST
 * /api/notifications/devices and the /signal pushToken) as a line "[push] to <token>: <data>" and into table "pushes".
 */
public final class NotificationsApi {
  static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");
  public static final class Notice { public final String id = State.uuid(), accountId, kind, title, body; public final long createdAt = System.currentTimeMillis(), expiresAt;
    Notice(String accountId, String kind, String title, String body, long expiresAt) { this.accountId = accountId; this.kind = kind; this.title = title; this.body = body; this.expiresAt = expiresAt; }
    JSONObject json(Server s) { return Server.json("id", id, "kind", kind, "title", title, "body", body, "createdAt", createdAt, "active", expiresAt > System.currentTimeMillis(),
        "pushAllowed", settings(s, accountId).optBoolean(kind.equals("booking") ? "bookingEnabled" : "reviewEnabled")); } }

  static void install(Server s) {
    State st = s.state;
    s.route("POST", "/api/notifications/devices", r -> {
      Account me = r.account(); JSONObject b = r.body();
      if (!b.optString("id").matches("[a-fA-F0-9-]{36}") || b.optString("token").isBlank()) throw new Fail(400, "알림 기기 정보를 확인해주세요.");
      st.table("notificationDevices").put(b.optString("id"), Server.json("accountId", me.id, "token", b.optString("token"), "updatedAt", System.currentTimeMillis()));
      return Server.json("registered", true);
    });
    s.route("GET", "/api/notifications", r -> {
      Account me = r.account(); List<JSONObject> items = new ArrayList<>();
      for (Notice n : notices(s).values()) if (n.accountId.equals(me.id)) items.add(0, n.json(s));
      return Server.json("notifications", new JSONArray(items.subList(0, Math.min(50, items.size()))), "settings", settings(s, me.id));
    });
    s.route("GET", "/api/notifications/([^/]+)", r -> {
      Account me = r.account(); Notice n = notices(s).get(r.group(1));
      if (n == null || !n.accountId.equals(me.id)) throw new Fail(404, "알림을 찾지 못했어요.");
      return Server.json("notification", n.json(s));
    });
    s.route("PATCH", "/api/notifications/settings", r -> {
      Account me = r.account(); JSONObject b = r.body();
      if (!b.optString("reviewTime").matches("([01]\\d|2[0-3]):[0-5]\\d")) throw new Fail(400, "복습 알림 시간을 다시 선택해주세요.");
      JSONObject settings = settings(s, me.id).put("reviewEnabled", b.optBoolean("reviewEnabled")).put("bookingEnabled", b.optBoolean("bookingEnabled")).put("reviewTime", b.optString("reviewTime"));
      st.<String>table("reminded").remove(me.id);
      return Server.json("settings", settings);
    });
    ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(task -> { Thread t = new Thread(task, "review-reminders"); t.setDaemon(true); return t; });
    // The clock ends with its server.
    clock.scheduleWithFixedDelay(() -> { if (s.http.wasStarted() && !s.http.isAlive()) { clock.shutdown(); return; }
      synchronized (st) { try { remind(s, System.currentTimeMillis()); } catch (Exception e) { e.printStackTrace(); } } }, 20, 20, TimeUnit.SECONDS);
  }

  static Map<String, Notice> notices(Server s) { return s.state.table("notices"); }
  static JSONObject settings(Server s, String accountId) {
    return s.state.<JSONObject>table("notificationSettings").computeIfAbsent(accountId, k -> Server.json("reviewEnabled", true, "bookingEnabled", true, "reviewTime", "20:00"));
  }

  /**
   * The daily review reminder: once per Seoul day, at or after the account's review time, for an account with a push device
   * and reminders on; it tells what is left of today's learning. The server's clock runs it every 20 s.
   */
  public static void remind(Server s, long now) throws Exception {
    ZonedDateTime at = Instant.ofEpochMilli(now).atZone(SEOUL); String today = at.toLocalDate().toString();
    for (Account a : s.state.accounts.values()) {
      JSONObject settings = settings(s, a.id);
      if (!a.role.equals("student") || !settings.optBoolean("reviewEnabled") || today.equals(s.state.<String>table("reminded").get(a.id)) || tokens(s, a.id).isEmpty()) continue;
      LocalTime time = LocalTime.parse(settings.optString("reviewTime"));
      if (at.toLocalTime().isBefore(time)) continue;
      s.state.<String>table("reminded").put(a.id, today);
      JSONObject daily = HomeApi.daily(s, a, now); int done = daily.optInt("completed");
      learning(s, a.id, "복습 알림 · 오늘의 학습 " + done + "/4", done >= 4 ? "오늘의 학습을 모두 마쳤어요. 내일도 이어가요." : "오늘의 학습이 " + (4 - done) + "단계 남았어요. 교정한 표현을 다시 만나볼까요?",
          LocalDate.parse(today).plusDays(1).atStartOfDay(SEOUL).toInstant().toEpochMilli());
    }
  }

  /** A learning notice for the inbox, pushed as {type:"learning", accountId, noticeId, expiresAt}. */
  public static Notice learning(Server s, String accountId, String title, String body, long expiresAt) throws Exception {
    Notice n = new Notice(accountId, "review", title, body, expiresAt); notices(s).put(n.id, n);
    if (n.json(s).optBoolean("pushAllowed")) push(s, accountId, Server.json("type", "learning", "accountId", accountId, "noticeId", n.id, "expiresAt", expiresAt));
    return n;
  }
  /** A booking notice (event confirmed/reminder/rescheduled/cancelled) for the inbox, pushed as type "booking" until the lesson ends. */
  public static Notice booking(Server s, String accountId, String bookingId, String event, long startsAt, long endsAt, String title, String body) throws Exception {
    Notice n = new Notice(accountId, "booking", title, body, endsAt); notices(s).put(n.id, n);
    if (n.json(s).optBoolean("pushAllowed")) push(s, accountId, Server.json("type", "booking", "accountId", accountId, "bookingId", bookingId, "event", event,
        "startsAt", startsAt, "expiresAt", endsAt, "noticeId", n.id));
    return n;
  }

  /** The account's FCM tokens: registered notification devices and the push tokens its call devices sent over /signal. */
  static Set<String> tokens(Server s, String accountId) {
    Set<String> tokens = new LinkedHashSet<>();
    for (Object d : s.state.table("notificationDevices").values()) if (accountId.equals(((JSONObject) d).optString("accountId"))) tokens.add(((JSONObject) d).optString("token"));
    for (State.Device d : s.state.devices.values()) if (accountId.equals(d.accountId) && !d.pushToken.isEmpty()) tokens.add(d.pushToken);
    return tokens;
  }
  /** The FCM stand-in: each data message (string values, as FCM carries them) is logged and kept in table "pushes". */
  public static void push(Server s, String accountId, JSONObject data) throws Exception {
    JSONObject strings = new JSONObject(); for (String k : data.keySet()) strings.put(k, String.valueOf(data.get(k)));
    for (String token : tokens(s, accountId)) {
      s.state.table("pushes").put(State.uuid(), Server.json("token", token, "data", strings, "at", System.currentTimeMillis()));
      System.out.println("[push] to " + token + ": " + strings);
    }
  }
}
