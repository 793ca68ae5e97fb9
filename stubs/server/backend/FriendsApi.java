// Part of the replacement of the app's backend, written for this project: friends, friend IDs, requests, blocks and the friend-call settings (api.md §4).
package backend;

import backend.Server.Fail;
import backend.State.Account;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Rel per pair of students: pending (from asked to), accepted, declined, cancelled, removed, or blocked by blockedBy.
 * The [Calls] area reaches a friend with friend(…) and receiving(…) and keeps friend calls in table "friendCalls" as
 * {caller, callee, mode, status, connectedAt, endedAt, createdAt} (account ids, epoch ms); GET /api/friends lists them.
 */
public final class FriendsApi {
  public static final class Rel { public final String id = State.uuid(), from, to; public String status = "pending", blockedBy; Rel(String from, String to) { this.from = from; this.to = to; }
    String other(String me) { return from.equals(me) ? to : from; } }

  static void install(Server s) {
    State st = s.state;
    s.route("GET", "/api/friends", r -> {
      Account me = r.account(); JSONArray items = new JSONArray(), calls = new JSONArray();
      for (Rel rel : rels(s).values()) {
        if (!rel.from.equals(me.id) && !rel.to.equals(me.id)) continue;
        boolean mine = me.id.equals(rel.blockedBy);
        if (!mine && !rel.status.equals("accepted") && !rel.status.equals("pending")) continue;
        Account other = st.accounts.get(rel.other(me.id));
        items.put(Server.json("id", rel.id, "name", other.name, "status", rel.status, "incoming", rel.to.equals(me.id), "blockedByMe", mine,
            "available", rel.status.equals("accepted") && available(s, other.id)));
      }
      List<JSONObject> mineCalls = new ArrayList<>();
      for (Object c : st.table("friendCalls").values()) { JSONObject call = (JSONObject) c; if (me.id.equals(call.optString("caller")) || me.id.equals(call.optString("callee"))) mineCalls.add(call); }
      mineCalls.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
      for (JSONObject call : mineCalls.subList(0, Math.min(20, mineCalls.size()))) {
        Account other = st.accounts.get(me.id.equals(call.optString("caller")) ? call.optString("callee") : call.optString("caller"));
        calls.put(Server.json("name", other == null ? "친구" : other.name, "mode", call.optString("mode", "voice"), "status", call.optString("status"),
            "connectedAt", call.optLong("connectedAt"), "endedAt", call.optLong("endedAt")));
      }
      return Server.json("receiving", receiving(s, me.id), "code", code(s, me.id), "items", items, "calls", calls);
    });
    s.route("GET", "/api/friends/search", r -> { Account me = r.account(); limit(s, me.id);
      String code = r.query("code") == null ? "" : r.query("code").trim().toUpperCase(Locale.ROOT);
      String found = null; for (Map.Entry<String, String> e : st.<String>table("friendCodes").entrySet()) if (e.getValue().equals(code)) found = e.getKey();
      return found(s, me, found == null ? null : st.accounts.get(found)); });
    s.route("POST", "/api/friends/search", r -> { Account me = r.account(); limit(s, me.id); return found(s, me, st.byEmail(r.body().optString("email"))); });
    s.route("POST", "/api/friends/requests", r -> {
      Account me = r.account(), other = null; String code = r.body().optString("code").trim().toUpperCase(Locale.ROOT);
      for (Map.Entry<String, String> e : st.<String>table("friendCodes").entrySet()) if (e.getValue().equals(code)) other = st.accounts.get(e.getKey());
      if (other == null || !other.role.equals("student")) throw new Fail(404, "친구 ID를 찾지 못했어요. ID를 다시 확인해주세요.");
      if (other.id.equals(me.id)) throw new Fail(400, "내 친구 ID예요. 친구의 ID를 입력해주세요.");
      Rel rel = rel(s, me.id, other.id);
      if (rel != null && rel.blockedBy != null) throw new Fail(409, rel.blockedBy.equals(me.id) ? "차단한 친구예요. 차단을 해제한 뒤 요청해주세요." : "친구 요청을 보낼 수 없어요.");
      if (rel != null && rel.status.equals("accepted")) throw new Fail(409, "이미 친구예요.");
      if (rel != null && rel.status.equals("pending")) throw new Fail(409, rel.from.equals(me.id) ? "이미 친구 요청을 보냈어요." : "받은 친구 요청이 있어요. 요청 목록에서 수락해주세요.");
      if (rel != null) rels(s).remove(rel.id);
      Rel fresh = new Rel(me.id, other.id); rels(s).put(fresh.id, fresh);
      return Server.json("id", fresh.id, "status", fresh.status);
    });
    s.route("POST", "/api/friends/relationships/([^/]+)", r -> {
      Account me = r.account(); Rel rel = rels(s).get(r.group(1)); String action = r.body().optString("action");
      if (rel == null || !rel.from.equals(me.id) && !rel.to.equals(me.id)) throw new Fail(404, "친구 요청을 찾지 못했어요. 목록을 다시 확인해주세요.");
      boolean pending = rel.status.equals("pending") && rel.blockedBy == null, incoming = rel.to.equals(me.id);
      String next = switch (action) {
        case "accept" -> pending && incoming ? "accepted" : null;
        case "decline" -> pending && incoming ? "declined" : null;
        case "cancel" -> pending && !incoming ? "cancelled" : null;
        case "remove" -> rel.status.equals("accepted") ? "removed" : null;
        case "block" -> rel.blockedBy == null ? "blocked" : null;
        case "unblock" -> me.id.equals(rel.blockedBy) ? "removed" : null;
        default -> throw new Fail(400, "요청 형식을 확인해주세요.");
      };
      if (next == null) throw new Fail(409, "친구 상태가 바뀌었어요. 목록을 다시 확인해주세요.");
      rel.status = next; rel.blockedBy = next.equals("blocked") ? me.id : null;
      return Server.json("id", rel.id, "status", rel.status);
    });
    s.route("POST", "/api/friends/settings", r -> {
      Account me = r.account(); st.<Boolean>table("friendReceiving").put(me.id, r.body().optBoolean("receiving"));
      return Server.json("receiving", receiving(s, me.id));
    });
  }

  static Map<String, Rel> rels(Server s) { return s.state.table("friends"); }
  static Rel rel(Server s, String a, String b) {
    for (Rel rel : rels(s).values()) if (rel.from.equals(a) && rel.to.equals(b) || rel.from.equals(b) && rel.to.equals(a)) return rel;
    return null;
  }
  /** The account's friend ID, 16 upper-case hex characters, made on first use. */
  public static String code(Server s, String accountId) {
    Map<String, String> codes = s.state.table("friendCodes"); String code = codes.get(accountId);
    while (code == null) {
      byte[] b = new byte[8]; State.random.nextBytes(b); StringBuilder hex = new StringBuilder(); for (byte x : b) hex.append(String.format("%02X", x));
      if (!codes.containsValue(hex.toString())) codes.put(accountId, code = hex.toString());
    }
    return code;
  }
  public static boolean receiving(Server s, String accountId) { return Boolean.TRUE.equals(s.state.<Boolean>table("friendReceiving").get(accountId)); }
  /** Receiving friend calls and waiting on /signal with availability on. */
  public static boolean available(Server s, String accountId) {
    if (!receiving(s, accountId)) return false;
    for (Server.Sock sock : s.signal.of(accountId)) if (sock.device.available) return true;
    return false;
  }
  /** The other account of an accepted, unblocked relationship of accountId, or null. */
  public static Account friend(Server s, String accountId, String relationshipId) {
    Rel rel = rels(s).get(relationshipId);
    if (rel == null || !rel.status.equals("accepted") || !rel.from.equals(accountId) && !rel.to.equals(accountId)) return null;
    return s.state.accounts.get(rel.other(accountId));
  }

  /** 30 searches per account in any minute. */
  static void limit(Server s, String accountId) {
    long now = System.currentTimeMillis(); List<Long> times = s.state.<List<Long>>table("friendSearches").computeIfAbsent(accountId, k -> new ArrayList<>());
    times.removeIf(t -> t <= now - 60_000);
    if (times.size() >= 30) throw new Fail(429, "검색은 1분에 30회까지 할 수 있어요. 잠시 후 다시 검색해주세요.");
    times.add(now);
  }
  static JSONObject found(Server s, Account me, Account other) {
    if (other == null || !other.role.equals("student")) throw new Fail(404, "일치하는 친구를 찾지 못했어요. 다시 확인해주세요.");
    if (other.id.equals(me.id)) throw new Fail(400, "내 계정이에요. 친구의 ID나 이메일을 입력해주세요.");
    Rel rel = rel(s, me.id, other.id);
    if (rel != null && rel.blockedBy != null && !rel.blockedBy.equals(me.id)) throw new Fail(404, "일치하는 친구를 찾지 못했어요. 다시 확인해주세요.");
    String status = rel == null || List.of("declined", "cancelled").contains(rel.status) ? "none" : rel.status;
    return Server.json("status", status, "name", other.name, "code", code(s, other.id));
  }
}
